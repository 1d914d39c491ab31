/*
 * Maps server records of a talk to and from rows of the TalkBizServer table. The column order in
 * onCreate, the indexes in the cursor-side make and the array slots in the object-side make must
 * stay aligned. save passes each item's code/talkId pair to delete and then inserts the list, and
 * getList reads the servers stored under one pair.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizServerInfo;

import java.util.ArrayList;

public class TalkBizServerDao extends Dao<TalkBizServerInfo> {

    public TalkBizServerDao(SQLiteHelper helper) {
        super(helper);
    }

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
    public String table() {
        return "TalkBizServer";
    }

    @Override
    protected TalkBizServerInfo make(Cursor cursor) {
        TalkBizServerInfo bizInfo = new TalkBizServerInfo();
        bizInfo.setCode(cursor.getString(0));
        bizInfo.setTalkId(cursor.getLong(1));
        // serverId is read with getInt here, while talkId uses getLong.
        bizInfo.setServerId(cursor.getInt(2));
        bizInfo.setServerName(cursor.getString(3));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkBizServerInfo data) {
        return new Object[] {
                data.getCode(),
                data.getTalkId(),
                data.getServerId(),
                data.getServerName()
        };
    }

    public void save(ArrayList<TalkBizServerInfo> list) {
        // Null or empty input does nothing. For any other list the code/talkId pairs of all items
        // go to delete before the whole list is inserted.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkBizServerInfo info : list) {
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

    public ArrayList<TalkBizServerInfo> getList(String code, long talkId) {
        // Key names and values pair by position: code, then talkId.
        String[] key = new String[]{"code", "talkId"};
        Object[] param = new Object[]{code, talkId};
        return list(key, param);
    }
}
