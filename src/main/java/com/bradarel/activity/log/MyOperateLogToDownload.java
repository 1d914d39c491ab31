/*
 * Lists entries of the adapter's "download" kind; pull-to-refresh is disabled and loadLog stays a
 * no-op, so rows arrive only through onLoad.
 */
package com.bradarel.activity.log;

import android.os.Bundle;

import com.bradarel.activity.adapter.LogBizAdapter;

/**
 * 我的操作日志
 */
public class MyOperateLogToDownload extends MyOperateLogF {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setEnabled(false);
        adapter = new LogBizAdapter(getContext(), "download");
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
    }
}
