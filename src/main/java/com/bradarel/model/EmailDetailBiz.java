package com.bradarel.model;

import com.bradarel.model.biz.EmailDetailBizInfo;

/**
 * One mail in detail: the reply's result, and the mail.
 */
public class EmailDetailBiz {
    public Result result;
    public EmailDetailBizInfo info;

    public Result getResult() {
        return result;
    }

    public EmailDetailBizInfo getInfo() {
        return info;
    }
}
