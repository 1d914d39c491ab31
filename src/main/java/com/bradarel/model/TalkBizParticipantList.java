package com.bradarel.model;

import com.bradarel.model.biz.TalkBizParticipantInfo;

import java.util.ArrayList;

/**
 * A server reply that lists a talk's participants: the result and the participants.
 */
public class TalkBizParticipantList {
    private Result result;
    private ArrayList<TalkBizParticipantInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<TalkBizParticipantInfo> getList() {
        return list == null ? new ArrayList<TalkBizParticipantInfo>() : list;
    }
}
