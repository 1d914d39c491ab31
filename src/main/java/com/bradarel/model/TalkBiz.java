package com.bradarel.model;

import com.bradarel.model.biz.TalkBizInfo;

/**
 * A server reply that carries one talk (a discussion or a meeting): the result and the talk.
 */
public class TalkBiz {
    private Result result;
    private TalkBizInfo info;

    public Result getResult() {
        return result;
    }

    public TalkBizInfo getInfo() {
        return info;
    }
}
