/*
 * Sets up the operation log list with a LogBizAdapter built with the "add" key and pull-to-refresh
 * disabled; this fragment starts no loading of its own.
 */
package com.bradarel.activity.main.works;

import android.os.Bundle;

import com.bradarel.activity.adapter.LogBizAdapter;

/**
 * 操作日志 -> 新建的文档Fragment逻辑代码。
 */

public class OperateLogToCreate extends OperateLogF {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setEnabled(false);                        // 禁用加载更新

        adapter = new LogBizAdapter(getContext(), "add");
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
    }
}
