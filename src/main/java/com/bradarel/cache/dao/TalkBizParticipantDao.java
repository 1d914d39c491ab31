/*
 * Maps participant records of a talk to and from rows of the TalkBizParticipant table. The columns
 * declared in onCreate are read back by index in the cursor-side make and written in the same
 * order by the object-side make, so a change to one list must be made in all three. save passes
 * each item's code/talkId pair to delete before inserting the list, and getList returns the
 * participants stored under one pair.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizParticipantInfo;

import java.util.ArrayList;

public class TalkBizParticipantDao extends Dao<TalkBizParticipantInfo> {

    public TalkBizParticipantDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("userId INTEGER,");
        builder.append("userName VARCHAR(20),");
        builder.append("sex INTEGER");
        return String.valueOf(builder);
    }

    @Override
    public String table() {
        return "TalkBizParticipant";
    }

    @Override
    protected TalkBizParticipantInfo make(Cursor cursor) {
        TalkBizParticipantInfo bizInfo = new TalkBizParticipantInfo();
        bizInfo.setCode(cursor.getString(0));
        bizInfo.setTalkId(cursor.getLong(1));
        bizInfo.setUserId(cursor.getInt(2));
        bizInfo.setUserName(cursor.getString(3));
        // Index 4 is the sex column, copied as a plain int with no conversion.
        bizInfo.setSex(cursor.getInt(4));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkBizParticipantInfo data) {
        return new Object[] {
                data.getCode(),
                data.getTalkId(),
                data.getUserId(),
                data.getUserName(),
                data.getSex()
        };
    }

    public void save(ArrayList<TalkBizParticipantInfo> list) {
        // A null or empty list leaves the table untouched. Each participant adds its code/talkId
        // pair to the delete parameters, so a talk with five participants gives five copies of the
        // same pair, and all deletes come before the insert.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkBizParticipantInfo info : list) {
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

    public ArrayList<TalkBizParticipantInfo> getList(String code, long talkId) {
        String[] key = new String[]{"code", "talkId"};
        // code goes with the first key name and talkId with the second.
        Object[] param = new Object[]{code, talkId};
        return list(key, param);
    }
}
