/*
 * Stores each talk's groups as rows keyed by code and talkId, replaced and read back per talk for
 * TalkBizDao.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizGroupInfo;

import java.util.ArrayList;

/**
 * 分组表
 */

public class TalkBizGroupDao extends Dao<TalkBizGroupInfo> {
    TalkBizGroupDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkBizGroup";
    }

    /**
     * Column order must stay in step with the indexes in make(Cursor) and make(TalkBizGroupInfo).
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("groupId INTEGER,");
        builder.append("groupName VARCHAR(20)");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizGroupInfo make(Cursor cursor) {
        TalkBizGroupInfo result = new TalkBizGroupInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setGroupId(cursor.getInt(2));
        result.setGroupName(cursor.getString(3));
        return result;
    }

    @Override
    protected Object[] make(TalkBizGroupInfo info) {
        Object[] result = new Object[4];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getGroupId();
        result[3] = info.getGroupName();
        return result;
    }

    /**
     * Old rows for the pair are removed before the list is inserted; a null or empty list leaves
     * the talk with no groups.
     */
    public void save(String code, long talkId, ArrayList<TalkBizGroupInfo> list) {
        Object[] args = new Object[]{code, talkId};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        if (null != list && !list.isEmpty()) {
            insert(list);
        }
    }

    /**
     * Matches on both code and talkId, so the same talkId under another code is not included.
     */
    public ArrayList<TalkBizGroupInfo> getList(String code, long talkId) {
        return list(new String[]{"code", "talkId"}, new Object[]{code, talkId});
    }
}
