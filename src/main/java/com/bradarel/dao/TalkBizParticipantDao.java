/*
 * Keeps each talk's user rows keyed by code and talkId; TalkBizDao replaces and reloads them per
 * talk, and getByUser compares the userId values of two-row lists.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizParticipantInfo;

import java.util.ArrayList;

/**
 * 群聊、点聊用户表
 */

public class TalkBizParticipantDao extends Dao<TalkBizParticipantInfo> {
    TalkBizParticipantDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkBizParticipant";
    }

    /**
     * Six columns in this order map to cursor indexes 0 to 5 and to the six array slots in
     * make(TalkBizParticipantInfo).
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("userId INTEGER,");
        builder.append("userName VARCHAR(20),");
        builder.append("sex INTEGER,");
        builder.append("accountType INTEGER");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizParticipantInfo make(Cursor cursor) {
        TalkBizParticipantInfo result = new TalkBizParticipantInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setUserId(cursor.getInt(2));
        result.setUserName(cursor.getString(3));
        result.setSex(cursor.getInt(4));
        result.setAccountType(cursor.getInt(5));
        return result;
    }

    @Override
    protected Object[] make(TalkBizParticipantInfo info) {
        Object[] result = new Object[6];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getUserId();
        result[3] = info.getUserName();
        result[4] = info.getSex();
        result[5] = info.getAccountType();
        return result;
    }

    /**
     * Deletes every participant of the talk and then inserts the list, so the stored rows equal
     * the list given; null or empty removes them all.
     */
    public void save(String code, long talkId, ArrayList<TalkBizParticipantInfo> list) {
        Object[] args = new Object[]{code, talkId};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        if (null != list && !list.isEmpty()) {
            insert(list);
        }
    }

    /**
     * A result that does not hold exactly two rows makes getByUser skip the talk.
     */
    public ArrayList<TalkBizParticipantInfo> getList(String code, long talkId) {
        return list(new String[]{"code", "talkId"}, new Object[]{code, talkId});
    }
}
