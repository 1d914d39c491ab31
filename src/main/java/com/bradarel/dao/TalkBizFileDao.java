/*
 * Keeps each talk's file entries in a table keyed by code and talkId, written and read as a whole
 * list per talk through save and getList.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizFileInfo;

import java.util.ArrayList;

/**
 * 文件表
 */

public class TalkBizFileDao extends Dao<TalkBizFileInfo> {

    TalkBizFileDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkBizFile";
    }

    /**
     * make(Cursor) reads by index and make(TalkBizFileInfo) fills array slots in this same column
     * order, so all three must change together.
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("serverId INTEGER,");
        builder.append("fileId INTEGER,");
        builder.append("parentFolderId INTEGER,");
        builder.append("fileName VARCHAR(25),");
        builder.append("version VARCHAR(5),");
        builder.append("isShared INTEGER");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizFileInfo make(Cursor cursor) {
        TalkBizFileInfo result = new TalkBizFileInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setServerId(cursor.getLong(2));
        result.setFileId(cursor.getLong(3));
        result.setParentFolderId(cursor.getLong(4));
        result.setFileName(cursor.getString(5));
        result.setVersion(cursor.getString(6));
        // isShared is stored as an INTEGER; the boolean passes through the inherited convert
        // overloads both on write and on read.
        result.setShared(convert(cursor.getInt(7)));
        return result;
    }

    @Override
    protected Object[] make(TalkBizFileInfo info) {
        Object[] result = new Object[8];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getServerId();
        result[3] = info.getFileId();
        result[4] = info.getParentFolderId();
        result[5] = info.getFileName();
        result[6] = info.getVersion();
        result[7] = convert(info.isShared());
        return result;
    }

    /**
     * Replaces the talk's files: its rows are deleted first, then the list is inserted, so a null
     * or empty list leaves the talk with no file rows.
     */
    public void save(String code, long talkId, ArrayList<TalkBizFileInfo> list) {
        Object[] args = new Object[]{code, talkId};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        if (null != list && !list.isEmpty()) {
            insert(list);
        }
    }

    public ArrayList<TalkBizFileInfo> getList(String code, long talkId) {
        return list(new String[]{"code", "talkId"}, new Object[]{code, talkId});
    }
}
