/*
 * Persists chat messages in one table and serves the reads a chat view needs: pages of older
 * messages, messages newer than a time, and messages in a time range. msgState splits rows into
 * two sets: isEmpty, getMsgListBefore and getMsgListAfter see only states 1 and 2, getMsgPreSend
 * sees only 3 and -1, and modifyState() moves every 3 to -1. Every public method is synchronized,
 * so calls on one instance run one at a time. Messages are replaced by (serverCode, msgId) on save
 * but targeted by (talkId, msgId) when deleted or updated.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.utils.TimeUtils;

import java.util.ArrayList;
import java.util.Date;

// 连接消息表
public class TalkMessageBizDao extends Dao<TalkMessageBizInfo> {

    TalkMessageBizDao(SQLite helper) {
        super(helper);
    }

    @Override
    public String table() {
        return "TalkMessageBiz";
    }

    /**
     * sentTime holds milliseconds since the epoch, as make(Cursor) passes it to new Date; every
     * query filters and sorts on it as a number.
     */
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
    protected TalkMessageBizInfo make(Cursor cursor) {
        TalkMessageBizInfo result = new TalkMessageBizInfo();
        result.setServerCode(cursor.getString(0));
        result.setMsgId(cursor.getLong(1));
        result.setTalkId(cursor.getLong(2));
        result.setUserId(cursor.getInt(3));
        result.setContent(cursor.getString(4));
        // The formatted time string is built here on each read and never stored;
        // make(TalkMessageBizInfo) writes back only the long.
        result.setSentTime(TimeUtils.formatYearDayTime(new Date(cursor.getLong(5))));
        result.setSentTimeLong(cursor.getLong(5));
        result.setUserName(cursor.getString(6));
        result.setMsgType(cursor.getInt(7));
        result.setFont(cursor.getString(8));
        result.setColor(cursor.getString(9));
        result.setStyle(cursor.getInt(10));
        result.setMsgState(cursor.getInt(11));
        return result;
    }

    @Override
    protected Object[] make(TalkMessageBizInfo info) {
        Object[] result = new Object[12];
        result[0] = info.getServerCode();
        result[1] = info.getMsgId();
        result[2] = info.getTalkId();
        result[3] = info.getUserId();
        result[4] = info.getContent();
        result[5] = info.getSentTimeLong();
        result[6] = info.getUserName();
        result[7] = info.getMsgType();
        result[8] = info.getFont();
        result[9] = info.getColor();
        result[10] = info.getStyle();
        result[11] = info.getMsgState();
        return result;
    }

    /**
     * Deletes any stored copy of each (serverCode, msgId) before inserting, so resaving a message
     * replaces it instead of duplicating it; a null or empty list does nothing.
     */
    public synchronized void save(ArrayList<TalkMessageBizInfo> list) {
        if (null == list || list.isEmpty()) return;
        ArrayList<Object[]> args = new ArrayList<>();
        for (TalkMessageBizInfo info : list) {
            args.add(new Object[]{info.getServerCode(), info.getMsgId()});
        }
        delete(whereSql(new String[]{"serverCode", "msgId"}), args);
        insert(list);
    }

    /**
     * Same replace step for one message; info must be non-null, since it is dereferenced at once.
     */
    public synchronized void save(TalkMessageBizInfo info) {
        Object[] args = new Object[]{info.getServerCode(), info.getMsgId()};
        delete(whereSql(new String[]{"serverCode", "msgId"}), args);
        insert(info);
    }

    /**
     * Keyed by talkId rather than serverCode, so matching talkId and msgId pairs under every
     * server code are deleted.
     */
    public synchronized void deleteByMsgId(long talkId, long msgId) {
        Object[] args = new Object[]{talkId, msgId};
        delete(whereSql(new String[]{"talkId", "msgId"}), args);
    }

    /**
     * 修改消息状态
     */
    public synchronized void modifyState(long talkId, long msgId, int msgState) {
        // Only msgState changes; rows are picked by (talkId, msgId) across every serverCode.
        ContentValues values = new ContentValues();
        values.put("msgState", msgState);
        Object[] args = new Object[]{talkId, msgId};
        update(values, whereSql(new String[]{"talkId", "msgId"}), args);
    }

    /**
     * 回收这些...发送中的消息
     *
     */
    public synchronized void modifyState() {
        // Applies to every state 3 row in all talks and servers; afterwards those rows still match
        // getMsgPreSend, which reads states 3 and -1.
        ContentValues values = new ContentValues();
        values.put("msgState", -1);
        Object[] args = new Object[]{3};
        update(values, whereSql(new String[]{"msgState"}), args);
    }

    /**
     * 该会话是否没有状态为 1 或 2 的消息
     *
     * @return true 没有
     */
    public synchronized boolean isEmpty(String serverCode, long talkId) {
        // States 3 and -1 are ignored, so a talk holding only such messages still yields true;
        // every matching row is built just to test the list size.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + table());
        builder.append(" WHERE ");
        builder.append("serverCode = ?");
        builder.append(" AND ");
        builder.append("talkId = ?");
        builder.append(" AND ");
        builder.append("msgState in(?, ?)");
        Object[] whereValue = new Object[]{serverCode, talkId, 1, 2};

        ArrayList<TalkMessageBizInfo> list = list(builder, whereValue);
        return list.isEmpty();
    }

    /**
     * 查询某个时间之前的消息
     *
     * @param beforeTime 指定时间，为 0 时不限
     * @param row        条
     */
    public synchronized ArrayList<TalkMessageBizInfo> getMsgListBefore(String serverCode, long talkId, long beforeTime, int row) {
        ArrayList<TalkMessageBizInfo> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // With beforeTime 0 the newest row messages are taken, otherwise the newest row messages
        // strictly older than beforeTime. Example: sentTimes 100, 200, 300, 400 with beforeTime
        // 350 and row 2 come from SQL as 300, 200 and are returned as 200, 300.
        if (beforeTime == 0) {
            builder.append("SELECT * FROM " + table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            // Sorting descending before LIMIT selects the rows nearest the cutoff; ascending here
            // would pick the oldest ones instead.
            builder.append(" ORDER BY ").append("sentTime DESC");
            builder.append(" LIMIT ?");
            Object[] whereValue = new Object[]{serverCode, talkId, 1, 2, row};
            ArrayList<TalkMessageBizInfo> rows = list(builder, whereValue);
            list.addAll(rows);
        } else {
            builder.append("SELECT * FROM " + table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" AND ");
            builder.append("sentTime < ?");
            builder.append(" ORDER BY ").append("sentTime DESC");
            builder.append(" LIMIT ?");
            Object[] whereValue = new Object[]{serverCode, talkId, 1, 2, beforeTime, row};
            ArrayList<TalkMessageBizInfo> rows = list(builder, whereValue);
            list.addAll(rows);
        }
        // 倒序，按时间升序返回
        ArrayList<TalkMessageBizInfo> ascending = new ArrayList<>();
        for (int i = list.size() - 1; i >= 0; i--) {
            ascending.add(list.get(i));
        }
        return ascending;
    }

    /**
     * 区间...
     *
     * @param sendDateValue 为 0 时不限上界
     */
    public synchronized ArrayList<TalkMessageBizInfo> getMsgPreSend(String serverCode, long talkId, long preDateValue, long sendDateValue) {
        ArrayList<TalkMessageBizInfo> list = new ArrayList<>();
        StringBuilder builder = new StringBuilder();
        // Both bounds are exclusive: with preDateValue 1000 and sendDateValue 2000, messages at
        // exactly 1000 or 2000 are left out, and with sendDateValue 0 everything after 1000 is
        // returned.
        if (sendDateValue == 0) {
            builder.append("SELECT * FROM " + table());
            builder.append(" WHERE ");
            builder.append("serverCode = ?");
            builder.append(" AND ");
            builder.append("talkId = ?");
            builder.append(" AND ");
            builder.append("msgState in(?, ?)");
            builder.append(" AND ");
            builder.append("sentTime > ?");
            Object[] whereValue = new Object[]{serverCode, talkId, 3, -1, preDateValue};
            // No ORDER BY is added in either branch, so SQLite gives no ordering guarantee for
            // these rows.
            ArrayList<TalkMessageBizInfo> rows = list(builder, whereValue);
            list.addAll(rows);
        } else {
            builder.append("SELECT * FROM " + table());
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
            Object[] whereValue = new Object[]{serverCode, talkId, 3, -1, preDateValue, sendDateValue};
            ArrayList<TalkMessageBizInfo> rows = list(builder, whereValue);
            list.addAll(rows);
        }
        return list;
    }

    public synchronized ArrayList<TalkMessageBizInfo> getMsgListAfter(String serverCode, long talkId, long afterTime) {
        // Returns every state 1 or 2 message strictly newer than afterTime, oldest first and with
        // no LIMIT; a message stamped exactly at afterTime is excluded.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM " + table());
        builder.append(" WHERE ");
        builder.append("serverCode = ?");
        builder.append(" AND ");
        builder.append("talkId = ?");
        builder.append(" AND ");
        builder.append("msgState in(?, ?)");
        builder.append(" AND ");
        builder.append("sentTime > ?");
        builder.append(" ORDER BY ").append("sentTime ASC");
        Object[] whereValue = new Object[]{serverCode, talkId, 1, 2, afterTime};

        return list(builder, whereValue);
    }
}
