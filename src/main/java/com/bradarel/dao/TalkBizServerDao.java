/*
 * Stores each talk's server entries under code and talkId, replaced and read per talk by
 * TalkBizDao.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizServerInfo;

import java.util.ArrayList;

/**
 * 企业表
 */

public class TalkBizServerDao extends Dao<TalkBizServerInfo> {
    TalkBizServerDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkBizServer";
    }

    /**
     * make(Cursor) and make(TalkBizServerInfo) rely on this column order by position.
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("serverId INTEGER,");
        builder.append("serverName VARCHAR(50)");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizServerInfo make(Cursor cursor) {
        TalkBizServerInfo result = new TalkBizServerInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setServerId(cursor.getInt(2));
        result.setServerName(cursor.getString(3));
        return result;
    }

    @Override
    protected Object[] make(TalkBizServerInfo info) {
        Object[] result = new Object[4];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getServerId();
        result[3] = info.getServerName();
        return result;
    }

    /**
     * Replaces the talk's server rows: delete by (code, talkId), then insert only if the list has
     * entries, so null just clears them.
     */
    public void save(String code, long talkId, ArrayList<TalkBizServerInfo> list) {
        Object[] args = new Object[]{code, talkId};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        if (null != list && !list.isEmpty()) {
            insert(list);
        }
    }

    /**
     * Each call is one query; TalkBizDao makes it once for each talk it loads.
     */
    public ArrayList<TalkBizServerInfo> getList(String code, long talkId) {
        return list(new String[]{"code", "talkId"}, new Object[]{code, talkId});
    }
}
