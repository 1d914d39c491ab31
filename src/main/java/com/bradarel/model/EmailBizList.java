package com.bradarel.model;

import com.bradarel.model.biz.BaseEmailBizInfo;

import java.util.ArrayList;

/**
 * A mail reply: its result, and the mails of a box.
 */
public class EmailBizList {
    public Result result;
    public ArrayList<BaseEmailBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<BaseEmailBizInfo> getList() {
        return list;
    }
}
