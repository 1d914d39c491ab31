/*
 * Second tab: it builds its adapter and loads the current type once the activity exists.
 * getQueryState maps type 153 to 14 and 256 to 12, and any other type to 0.
 */
package com.bradarel.activity.works;

import android.os.Bundle;

import com.bradarel.widget.RefreshLayout;

public class SigningTab2 extends SigningF implements RefreshLayout.OnRefreshListener {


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
            return 14;
        } else if (getListType() == 256) {
            return 12;
        }
        return 0;
    }
}
