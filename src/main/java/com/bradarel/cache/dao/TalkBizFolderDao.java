/*
 * Maps folder records of a talk to and from rows of the TalkBizFolder table. The column list in
 * onCreate, the indexes read in the cursor-side make and the array built in the object-side make
 * follow one order, so they must change together. save passes each item's code/talkId pair to
 * delete and then inserts the list, and getList reads back the folders stored under one pair.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizFolderInfo;

import java.util.ArrayList;

public class TalkBizFolderDao extends Dao<TalkBizFolderInfo> {

    public TalkBizFolderDao(SQLiteHelper helper) {
        super(helper);
    }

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
    public String table() {
        return "TalkBizFolder";
    }

    @Override
    protected TalkBizFolderInfo make(Cursor cursor) {
        TalkBizFolderInfo bizInfo = new TalkBizFolderInfo();
        bizInfo.setCode(cursor.getString(0));
        bizInfo.setTalkId(cursor.getLong(1));
        bizInfo.setServerId(cursor.getLong(2));
        bizInfo.setFolderId(cursor.getLong(3));
        bizInfo.setParentFolderId(cursor.getLong(4));
        bizInfo.setFolderName(cursor.getString(5));
        // Index 6 is isShared, turned from its stored int into the boolean field by convert.
        bizInfo.setShared(convert(cursor.getInt(6)));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkBizFolderInfo data) {
        return new Object[] {
                data.getCode(),
                data.getTalkId(),
                data.getServerId(),
                data.getFolderId(),
                data.getParentFolderId(),
                data.getFolderName(),
                convert(data.isShared())
        };
    }

    public void save(ArrayList<TalkBizFolderInfo> list) {
        // Null or empty input skips both steps. Delete receives one code/talkId pair per item,
        // with repeats when several folders share a talk, and runs in full before the insert.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkBizFolderInfo info : list) {
                Object[] keyValues = new Object[] {
                        info.getCode(),
                        info.getTalkId()
                };
                param.add(keyValues);
            }
            String[] key = new String[]{"code", "talkId"};
            delete(whereSql(key), param);
            insert(list);
        }
    }

    public ArrayList<TalkBizFolderInfo> getList(String code, long talkId) {
        // Pairs code with the first key name and talkId with the second, so both arrays must keep
        // the same order.
        String[] key = new String[]{"code", "talkId"};
        Object[] param = new Object[]{code, talkId};
        return list(key, param);
    }
}
