package com.bradarel.model;

import com.bradarel.model.biz.TalkMessageBizInfo;

import java.util.ArrayList;

/**
 * A server reply with one page of a talk's messages: the result and the messages.
 */
public class TalkMessageBizList {
    private Result result;
    private ArrayList<TalkMessageBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<TalkMessageBizInfo> getList() {
        return list == null ? new ArrayList<TalkMessageBizInfo>() : list;
    }
}
