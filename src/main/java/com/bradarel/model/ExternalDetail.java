package com.bradarel.model;

import com.bradarel.model.biz.ExternalDetailBizInfo;

/**
 * One share link in detail: the reply's result, and the link.
 */
public class ExternalDetail {
    public Result result;
    public ExternalDetailBizInfo info;

    public Result getResult() {
        return result;
    }

    public ExternalDetailBizInfo getInfo() {
        return info;
    }
}
