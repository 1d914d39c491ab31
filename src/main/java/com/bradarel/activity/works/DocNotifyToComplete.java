/*
 * Page for the completed list: once the host activity exists, it builds its list adapter, routes
 * menu and item events to itself and loads using the current list type. Its onNotify does nothing,
 * so this page never changes the unread badge.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.bradarel.activity.adapter.DocNotifyListAdapter;
import com.bradarel.widget.RefreshLayout;

public class DocNotifyToComplete extends DocNotifyF implements RefreshLayout.OnRefreshListener {
    static final String TAG = DocNotifyToComplete.class.getName();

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

    }

    @Override
    protected int queryType() {
        // Both known list types query with 2, so the type affects only the value passed to load,
        // not the query type; any other type gives 0.
        if (getListType() == 256) {
            return 2;
        } else if (getListType() == 153) {
            return 2;
        }
        return 0;
    }
}
