/*
 * First tab: once the activity exists, it builds its list adapter and loads the current list type.
 * getQueryState maps type 153 to 1 and 256 to 3, and any other type to 0.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import com.bradarel.widget.RefreshLayout;

public class SigningTab1 extends SigningF implements RefreshLayout.OnRefreshListener {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        mAdapter = new SigningListAdapter(mActivity);
        mAdapter.setOnItemListener(this);
        mRecyclerView.setAdapter(mAdapter);
        load(getListType(), true);
    }


    @Override
    protected int getQueryState() {
        if (getListType() == 153) {
            return 1;
        } else if (getListType() == 256) {
            return 3;
        }
        return 0;
    }
}
