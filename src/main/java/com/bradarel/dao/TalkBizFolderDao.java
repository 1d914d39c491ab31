/*
 * Holds each talk's folders keyed by code and talkId; TalkBizDao rewrites and reloads them as a
 * whole list per talk.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizFolderInfo;

import java.util.ArrayList;

/**
 * 文件夹表
 */

public class TalkBizFolderDao extends Dao<TalkBizFolderInfo> {

    TalkBizFolderDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkBizFolder";
    }

    /**
     * Seven columns; cursor indexes 0 to 6 in make(Cursor) and the array slots in
     * make(TalkBizFolderInfo) follow this order.
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("serverId INTEGER,");
        builder.append("folderId INTEGER,");
        builder.append("parentFolderId INTEGER,");
        builder.append("folderName VARCHAR(25),");
        builder.append("isShared INTEGER");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizFolderInfo make(Cursor cursor) {
        TalkBizFolderInfo result = new TalkBizFolderInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setServerId(cursor.getLong(2));
        result.setFolderId(cursor.getLong(3));
        result.setParentFolderId(cursor.getLong(4));
        result.setFolderName(cursor.getString(5));
        // The shared flag is stored as an integer and turned back into a boolean through convert.
        result.setShared(convert(cursor.getInt(6)));
        return result;
    }

    @Override
    protected Object[] make(TalkBizFolderInfo info) {
        Object[] result = new Object[7];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getServerId();
        result[3] = info.getFolderId();
        result[4] = info.getParentFolderId();
        result[5] = info.getFolderName();
        result[6] = convert(info.isShared());
        return result;
    }

    /**
     * Delete-then-insert gives replace semantics for one talk: calling it twice with the same list
     * leaves one copy, and a null list only deletes.
     */
    public void save(String code, long talkId, ArrayList<TalkBizFolderInfo> list) {
        Object[] args = new Object[]{code, talkId};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        if (null != list && !list.isEmpty()) {
            insert(list);
        }
    }

    /**
     * Rows come back flat; nesting by parentFolderId is left to the caller.
     */
    public ArrayList<TalkBizFolderInfo> getList(String code, long talkId) {
        return list(new String[]{"code", "talkId"}, new Object[]{code, talkId});
    }
}
