/*
 * Page for the uncompleted list: it builds its list adapter once the host activity exists, routes
 * menu and item events to itself and loads using the current list type. It always queries with
 * type 1 for both known list types, and after a notify it reports whether its list has entries.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bradarel.activity.adapter.DocNotifyListAdapter;
import com.bradarel.widget.RefreshLayout;

public class DocNotifyToUnComplete extends DocNotifyF implements RefreshLayout.OnRefreshListener {
    static final String TAG = DocNotifyToUnComplete.class.getName();

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new DocNotifyListAdapter(mActivity);
        mAdapter.setOnMenuListener(this);
        mAdapter.setOnItemListener(this);
        mRecyclerView.setAdapter(mAdapter);
        load(getListType(), true);
    }

    @Override
    protected void onNotify() {
        // The badge is shown while this list has entries; hosted by any other activity, this step
        // does nothing.
        if (mActivity instanceof DocNotifyListActivity) {
            ((DocNotifyListActivity) mActivity).unread(!mAdapter.isEmpty());
        }
    }

    @Override
    protected int queryType() {
        if (getListType() == 256) {
            return 1;
        } else if (getListType() == 153) {
            return 1;
        }
        return 0;
    }
}
