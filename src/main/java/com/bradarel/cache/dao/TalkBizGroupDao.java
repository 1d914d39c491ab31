/*
 * Maps group records of a talk to and from rows of the TalkBizGroup table. Columns are declared in
 * onCreate and read and written by position in the two make methods, so the order must agree in
 * all three places. save passes each item's code/talkId pair to delete and then inserts the list,
 * and getList reads the groups stored under one pair.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizGroupInfo;

import java.util.ArrayList;

public class TalkBizGroupDao extends Dao<TalkBizGroupInfo> {

    public TalkBizGroupDao(SQLiteHelper helper) {
        super(helper);
    }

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
    public String table() {
        return "TalkBizGroup";
    }
    @Override
    protected TalkBizGroupInfo make(Cursor cursor) {
        TalkBizGroupInfo bizInfo = new TalkBizGroupInfo();
        bizInfo.setCode(cursor.getString(0));
        bizInfo.setTalkId(cursor.getLong(1));
        // groupId is read as an int while talkId above is read as a long.
        bizInfo.setGroupId(cursor.getInt(2));
        bizInfo.setGroupName(cursor.getString(3));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkBizGroupInfo data) {
        return new Object[] {
                data.getCode(),
                data.getTalkId(),
                data.getGroupId(),
                data.getGroupName()
        };
    }

    public void save(ArrayList<TalkBizGroupInfo> list) {
        // With a null or empty list nothing is deleted or inserted. Otherwise each item
        // contributes its code/talkId pair to delete before the insert of the whole list.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkBizGroupInfo bizInfo : list) {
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

    public ArrayList<TalkBizGroupInfo> getList(String code, long talkId) {
        // Values line up with key names by position: code, then talkId.
        String[] key = new String[]{"code", "talkId"};
        Object[] param = new Object[]{code, talkId};
        return list(key, param);
    }
}
