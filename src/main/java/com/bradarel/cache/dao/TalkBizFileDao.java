/*
 * Maps file records of a talk to and from rows of the TalkBizFile table, and replaces and reads
 * them by code and talk. onCreate lists the columns, the cursor-side make reads them by position,
 * and the object-side make writes values in the same order, so the three lists must stay aligned
 * slot by slot. save hands each incoming item's code/talkId pair to delete before inserting the
 * list, and getList reads rows back by one such pair.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizFileInfo;

import java.util.ArrayList;

public class TalkBizFileDao extends Dao<TalkBizFileInfo> {

    public TalkBizFileDao(SQLiteHelper helper) {
        super(helper);
    }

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
        // The isShared flag is held as an INTEGER column and crosses between boolean and int
        // through the convert overloads used in both make methods.
        builder.append("isShared INTEGER");
        return String.valueOf(builder);
    }
    @Override
    public String table() {
        return "TalkBizFile";
    }

    @Override
    protected TalkBizFileInfo make(Cursor cursor) {
        TalkBizFileInfo bizInfo = new TalkBizFileInfo();
        bizInfo.setCode(cursor.getString(0));
        bizInfo.setTalkId(cursor.getLong(1));
        bizInfo.setServerId(cursor.getLong(2));
        bizInfo.setFileId(cursor.getLong(3));
        bizInfo.setParentFolderId(cursor.getLong(4));
        bizInfo.setFileName(cursor.getString(5));
        bizInfo.setVersion(cursor.getString(6));
        // Index 7 is isShared, the last column declared in onCreate; adding a column means adding
        // its index here and its slot in the array below.
        bizInfo.setShared(convert(cursor.getInt(7)));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkBizFileInfo data) {
        return new Object[] {
                data.getCode(),
                data.getTalkId(),
                data.getServerId(),
                data.getFileId(),
                data.getParentFolderId(),
                data.getFileName(),
                data.getVersion(),
                convert(data.isShared())
        };
    }

    public void save(ArrayList<TalkBizFileInfo> list) {
        // A null or empty list does nothing. Each item adds one code/talkId pair, so three files
        // from the same talk pass the same pair to delete three times; the whole delete runs
        // before any insert.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkBizFileInfo bizInfo : list) {
                Object[] keyValues = new Object[] {
                        bizInfo.getCode(),
                        bizInfo.getTalkId()
                };
                param.add(keyValues);
            }
            String[] key = new String[]{"code", "talkId"};
            delete(whereSql(key), param);
            insert(list);
        }
    }

    public ArrayList<TalkBizFileInfo> getList(String code, long talkId) {
        // The key names and values are matched by position, so code pairs with the first column
        // name and talkId with the second.
        String[] key = new String[]{"code", "talkId"};
        Object[] param = new Object[]{code, talkId};
        return list(key, param);
    }
}
