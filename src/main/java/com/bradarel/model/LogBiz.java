package com.bradarel.model;

import com.bradarel.model.biz.LogBizInfo;

import java.util.ArrayList;

/**
 * A server reply that carries operation logs: the result and the log entries.
 */
public class LogBiz {
    private Result result;
    private ArrayList<LogBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<LogBizInfo> getList() {
        return list == null ? new ArrayList<LogBizInfo>() : list;
    }
}
