package com.bradarel.model;

import com.bradarel.model.biz.TalkBizInfo;

import java.util.ArrayList;

/**
 * A server reply that lists the user's talks (discussions and meetings): the result and the talks.
 */
public class WorkShopBiz {
    private Result result;
    private ArrayList<TalkBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<TalkBizInfo> getList() {
        return list == null ? new ArrayList<TalkBizInfo>() : list;
    }
}
