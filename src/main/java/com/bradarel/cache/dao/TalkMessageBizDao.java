/*
 * Stores chat messages in the TalkMessageBiz table and serves them as pages by send time and
 * state. Every public method is synchronized on the DAO instance, so a delete-then-insert in save
 * does not interleave with another call on the same instance. Messages are keyed by serverCode and
 * msgId for saving, but by talkId and msgId for deleting and state changes. Reads split by
 * msgState: getMsgListBefore and getMsgListAfter return states 1 and 2, while getMsgPreSend
 * returns states 3 and -1, and the no-argument modifyState moves every state-3 row to -1.
 */
package com.bradarel.cache.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

public class TalkMessageBizDao extends Dao<TalkMessageBizInfo> {

    public TalkMessageBizDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("serverCode VARCHAR(10),");
        builder.append("msgId INTEGER,");
        builder.append("talkId INTEGER,");
        builder.append("userId INTEGER,");
        builder.append("content VARCHAR(50),");
        builder.append("sentTime INTEGER,");
        builder.append("userName VARCHAR(10),");
        builder.append("msgType INTEGER,");
        builder.append("font VARCHAR(10),");
        builder.append("color VARCHAR(10),");
        builder.append("style INTEGER,");
        builder.append("msgState INTEGER");
        return String.valueOf(builder);
    }

    @Override
    public String table() {
        return "TalkMessageBiz";
    }

    @Override
    protected TalkMessageBizInfo make(Cursor cursor) {
        TalkMessageBizInfo bizInfo = new TalkMessageBizInfo();
        bizInfo.setServerCode(cursor.getString(0));
        bizInfo.setMsgId(cursor.getLong(1));
        bizInfo.setTalkId(cursor.getLong(2));
        bizInfo.setUserId(cursor.getInt(3));
        bizInfo.setContent(cursor.getString(4));
        // sentTime is stored as a long; it fills both the formatted text field and the raw long,
        // and only the long is written back by the object-side make.
        bizInfo.setSentTime(TimeUtils.formatYearDayTime(new Date(cursor.getLong(5))));
        bizInfo.setSentTimeLong(cursor.getLong(5));
        bizInfo.setUserName(cursor.getString(6));
        bizInfo.setMsgType(cursor.getInt(7));
        bizInfo.setFont(cursor.getString(8));
        bizInfo.setColor(cursor.getString(9));
        bizInfo.setStyle(cursor.getInt(10));
        bizInfo.setMsgState(cursor.getInt(11));
        return bizInfo;
    }

    @Override
    protected Object[] make(TalkMessageBizInfo data) {
        return new Object[] {
                data.getServerCode(),
                data.getMsgId(),
                data.getTalkId(),
                data.getUserId(),
                data.getContent(),
                data.getSentTimeLong(),
                data.getUserName(),
                data.getMsgType(),
                data.getFont(),
                data.getColor(),
                data.getStyle(),
                data.getMsgState()
        };
    }

    public synchronized void save(ArrayList<TalkMessageBizInfo> list) {
        // A null or empty list does nothing. Each message adds its serverCode/msgId pair to
        // delete, so saving a message already stored replaces its row rather than adding a second
        // one.
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> param = new ArrayList<>();
            for (TalkMessageBizInfo bizInfo : list) {
                Object[] keyValues = new Object[] {
                        bizInfo.getServerCode(),
                        bizInfo.getMsgId()
                };
                param.add(keyValues);
            }
            String[] key = new String[]{"serverCode", "msgId"};
            delete(whereSql(key), param);
            insert(list);
        }
    }

    public synchronized void save(TalkMessageBizInfo data) {
        // The same serverCode/msgId delete-then-insert as the list version, for one message; both
        // steps run under this instance's lock.
        String[] key = new String[]{"serverCode", "msgId"};
        Object[] param = new Object[]{ data.getServerCode(), data.getMsgId() };
        delete(whereSql(key), param);
        insert(data);
    }

    public synchronized void deleteByMsgId(long talkId, long msgId) {
        // Matches on talkId and msgId rather than serverCode, so the row is found without the
        // server code.
        String[] key = new String[]{"talkId", "msgId"};
        Object[] param = new Object[]{talkId, msgId};
        delete(whereSql(key), param);
    }

    public synchronized void modifyState(long talkId, long msgId, int state) {
        ContentValues values = new ContentValues();
        // Only msgState is changed; the row is chosen by talkId and msgId.
        values.put("msgState", state);

        String[] key = new String[]{"talkId", "msgId"};
        Object[] param = new Object[]{talkId, msgId};
        update(values, whereSql(key), param);
    }

    public synchronized void modifyState() {
        ContentValues values = new ContentValues();
        // Sets msgState to -1 on every row whose state is 3, in every talk and for every server
        // code.
        values.put("msgState", -1);

        String[] key = new String[]{"msgState"};
        Object[] param = new Object[]{3};
        update(values, whereSql(key), param);
    }

    public synchronized ArrayList<TalkMessageBizInfo> getMsgListBefore(String code, long talkId, long sentTime, int count) {
        ArrayList<TalkMessageBizInfo> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // A sentTime of 0 means no upper bound, so the newest messages are paged; otherwise only
        // messages sent strictly before sentTime.
        if (sentTime == 0) {
            builder.append("SELECT * FROM ").append(table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" ORDER BY sentTime DESC");
            builder.append(" LIMIT ?");

            // Values follow the placeholders in order: serverCode, talkId, the two states 1 and 2,
            // then the LIMIT count.
            Object[] param = new Object[]{code, talkId, 1, 2, count};
            list.addAll(list(builder, param));
        } else {
            builder.append("SELECT * FROM ").append(table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" AND ");
            builder.append("sentTime < ?");
            builder.append(" ORDER BY sentTime DESC");
            builder.append(" LIMIT ?");

            Object[] param = new Object[]{code, talkId, 1, 2, sentTime, count};
            list.addAll(list(builder, param));
        }

        // The query returns newest first so that LIMIT keeps the latest rows; reversing gives
        // oldest first. With rows at times 10, 20, 30, 40 and count 2, sentTime 0 yields 40, 30
        // and returns 30, 40, while sentTime 35 yields 30, 20 and returns 20, 30.
        ArrayList<TalkMessageBizInfo> data = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            data.add(list.get(i));
        }
        return data;
    }

    /**
     * Reads states 3 and -1 after sentAfter; a sentBefore of 0 means no upper bound. There is no
     * ORDER BY, so the row order is whatever SQLite returns.
     */
    public synchronized ArrayList<TalkMessageBizInfo> getMsgPreSend(String code, long talkId, long sentAfter, long sentBefore) {
        ArrayList<TalkMessageBizInfo> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // The branch only decides whether to add the upper bound; the lower bound sentAfter is
        // always strict.
        if (sentBefore == 0) {
            builder.append("SELECT * FROM ").append(table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" AND ");
            builder.append("sentTime > ?");

            // Placeholders in order: serverCode, talkId, states 3 and -1, then sentAfter.
            Object[] param = new Object[]{code, talkId, 3, -1, sentAfter};
            list.addAll(list(builder, param));
        } else {
            builder.append("SELECT * FROM ").append(table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" AND ");
            builder.append("sentTime > ?");
            builder.append(" AND ");
            builder.append("sentTime < ?");

            Object[] param = new Object[]{code, talkId, 3, -1, sentAfter, sentBefore};
            list.addAll(list(builder, param));
        }
        return list;
    }

    public synchronized ArrayList<TalkMessageBizInfo> getMsgListAfter(String code, long talkId, long sentTime) {
        StringBuilder builder = new StringBuilder();
        // Messages in states 1 and 2 sent strictly after sentTime, oldest first, with no LIMIT, so
        // every newer row comes back at once.
        builder.append("SELECT * FROM ").append(table());
        builder.append(" WHERE ");
        builder.append("serverCode = ?");
        builder.append(" AND ");
        builder.append("talkId = ?");
        builder.append(" AND ");
        builder.append("msgState in(?, ?)");
        builder.append(" AND ");
        builder.append("sentTime > ?");
        builder.append(" ORDER BY ");
        builder.append("sentTime ASC");

        Object[] param = new Object[]{code, talkId, 1, 2, sentTime};
        return list(builder, param);
    }
}
