package com.bradarel.model;

import com.bradarel.model.biz.EmailContactBizInfo;

import java.util.ArrayList;

/**
 * A mail reply: its result, and the mail contacts.
 */
public class EmailContactBizList {
    public Result result;
    public ArrayList<EmailContactBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<EmailContactBizInfo> getList() {
        return list;
    }
}
