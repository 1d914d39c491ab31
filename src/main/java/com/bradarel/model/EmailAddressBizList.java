package com.bradarel.model;

import com.bradarel.model.biz.EmailAddressBizInfo;

import java.util.ArrayList;

/**
 * A mail reply: its result, and the mailboxes I can send from.
 */
public class EmailAddressBizList {
    public Result result;
    public ArrayList<EmailAddressBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<EmailAddressBizInfo> getList() {
        return list;
    }
}
