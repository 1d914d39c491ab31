/*
 * Sets up the operation log list with a LogBizAdapter built with the "edit" key and
 * pull-to-refresh disabled; this fragment starts no loading of its own.
 */
package com.bradarel.activity.main.works;

import android.os.Bundle;

import com.bradarel.activity.adapter.LogBizAdapter;

/**
 * 操作日志 -> 编辑的文档Fragment逻辑代码。
 */

public class OperateLogToEdit extends OperateLogF {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setEnabled(false);                        // 禁用加载更新

        adapter = new LogBizAdapter(getContext(), "edit");
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
    }
}
