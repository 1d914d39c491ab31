package com.bradarel.model;

import com.bradarel.model.biz.bpm.ProcessDetailBizInfo;

/**
 * A process detail reply: its result, and the process in detail.
 */
public class ProcessDetailBiz {
    public Result result;
    public ProcessDetailBizInfo info;

    public Result getResult() {
        return result;
    }

    public ProcessDetailBizInfo getInfo() {
        return info;
    }
}
