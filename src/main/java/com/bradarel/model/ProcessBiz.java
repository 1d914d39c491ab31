package com.bradarel.model;

import com.bradarel.model.biz.bpm.ProcessBizInfo;

import java.util.ArrayList;

/**
 * A process list reply: its result, and the processes.
 */
public class ProcessBiz {
    public Result result;
    public ArrayList<ProcessBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<ProcessBizInfo> getList() {
        return list;
    }
}
