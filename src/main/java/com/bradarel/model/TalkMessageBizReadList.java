package com.bradarel.model;

import com.bradarel.model.biz.TalkMessageBizReadInfo;

import java.util.ArrayList;

/**
 * A server reply with the read state of a talk's messages: the result and one entry per message.
 */
public class TalkMessageBizReadList {
    private Result result;
    private ArrayList<TalkMessageBizReadInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<TalkMessageBizReadInfo> getList() {
        return list == null ? new ArrayList<TalkMessageBizReadInfo>() : list;
    }
}
