/*
 * Download tab, holding only items the all tab's pull passes with operate "download";
 * pull-to-refresh is disabled and it never loads data itself.
 */
package com.bradarel.activity.files.log;

import android.os.Bundle;

import com.bradarel.activity.adapter.LogBizAdapter;

public class MyOperateLogToDownload extends MyOperateLogF {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setEnabled(false);
        adapter = new LogBizAdapter(mActivity);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
    }
}
