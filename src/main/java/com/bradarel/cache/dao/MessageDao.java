/*
 * Keeps message records in the MessageBiz table, one per server code and talk when written through
 * save. save replaces the record of a talk, and modify marks it read. exist tells whether any talk
 * still has unread messages, and get reads one talk or all of them. Every public method is
 * synchronized on the dao, so the delete and insert in save cannot interleave with another call on
 * the same instance.
 */
package com.bradarel.cache.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.MessageInfo;

import java.util.ArrayList;

public class MessageDao extends Dao<MessageInfo> {
    public MessageDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * Declares fifteen columns in the order make(Cursor) reads them by index and make(MessageInfo)
     * writes them. isWorkShop holds the flag stored through convert.
     */
    @Override
    public String onCreate() {
        StringBuilder sql = new StringBuilder();
        sql.append("serverCode VARCHAR(10),");
        sql.append("remindId INTEGER,");
        sql.append("userId INTEGER,");
        sql.append("userName VARCHAR(10),");
        sql.append("senderId INTEGER,");
        sql.append("senderName VARCHAR(10),");
        sql.append("talkId INTEGER,");
        sql.append("msgId INTEGER,");
        sql.append("content VARCHAR(50),");
        sql.append("talkName VARCHAR(20),");
        sql.append("msgType INTEGER,");
        sql.append("remindTime INTEGER,");
        sql.append("readTime INTEGER,");
        sql.append("unReadCount INTEGER,");
        sql.append("isWorkShop INTEGER");
        return String.valueOf(sql);
    }

    @Override
    public String table() {
        return "MessageBiz";
    }

    @Override
    protected MessageInfo make(Cursor cursor) {
        MessageInfo info = new MessageInfo();
        info.setServerCode(cursor.getString(0));
        info.setRemindId(cursor.getLong(1));
        info.setUserId(cursor.getInt(2));
        info.setUserName(cursor.getString(3));
        info.setSenderId(cursor.getInt(4));
        info.setSenderName(cursor.getString(5));
        info.setTalkId(cursor.getLong(6));
        info.setMsgId(cursor.getLong(7));
        info.setContent(cursor.getString(8));
        info.setTalkName(cursor.getString(9));
        info.setMsgType(cursor.getInt(10));
        info.setRemindTime(cursor.getLong(11));
        info.setReadTime(cursor.getLong(12));
        info.setUnReadCount(cursor.getInt(13));
        info.setWorkShop(convert(cursor.getInt(14)));
        return info;
    }

    @Override
    protected Object[] make(MessageInfo messageInfo) {
        return new Object[]{
                messageInfo.getServerCode(),
                messageInfo.getRemindId(),
                messageInfo.getUserId(),
                messageInfo.getUserName(),
                messageInfo.getSenderId(),
                messageInfo.getSenderName(),
                messageInfo.getTalkId(),
                messageInfo.getMsgId(),
                messageInfo.getContent(),
                messageInfo.getTalkName(),
                messageInfo.getMsgType(),
                messageInfo.getRemindTime(),
                messageInfo.getReadTime(),
                messageInfo.getUnReadCount(),
                convert(messageInfo.isWorkShop())};
    }

    /**
     * A null message is ignored. Deleting by serverCode and talkId before insert keeps one row per
     * talk, so the latest save for a talk replaces the earlier one.
     */
    public synchronized void save(MessageInfo msgInfo) {
        if (msgInfo == null) {
            return;
        }
        String[] where = new String[]{"serverCode", "talkId"};
        Object[] args = new Object[]{msgInfo.getServerCode(), msgInfo.getTalkId()};

        delete(whereSql(where), args);
        insert(msgInfo);
    }

    /**
     * Only readTime and unReadCount change, and the other columns of the matching row keep their
     * values. Setting unReadCount to 0 is what takes the talk out of the count in exist.
     */
    public synchronized void modify(String code, long talkId, long readTime) {
        ContentValues values = new ContentValues();
        values.put("readTime", readTime);
        values.put("unReadCount", 0);

        String[] where = new String[]{"serverCode", "talkId"};
        Object[] args = new Object[]{code, talkId};

        update(values, whereSql(where), args);
    }

    /**
     * Counts rows that need attention: an unread count above zero and a reminder newer than the
     * last read. For example, a row with remindTime 200, readTime 150 and unReadCount 3 is
     * counted. After modify(code, talkId, 250) it no longer counts, because unReadCount becomes 0
     * and readTime passes remindTime.
     */
    public synchronized boolean exist() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(talkId) FROM " + table());
        sql.append(" WHERE ");
        sql.append("unReadCount > 0 AND ");
        sql.append("remindTime > readTime");
        int count = rawQuery(sql, new Object[0]);
        return count > 0;
    }

    /**
     * Returns what unique yields for serverCode and talkId, a pair that save keeps to a single
     * row.
     */
    public synchronized MessageInfo get(String code, long talkId) {
        String[] where = new String[]{"serverCode", "talkId"};
        Object[] args = new Object[]{code, talkId};
        return unique(where, args);
    }

    /**
     * Covers all servers and talks, not only those with unread messages, ordered by the latest
     * remindTime first.
     */
    public synchronized ArrayList<MessageInfo> get() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM " + table());
        sql.append(" ORDER BY remindTime DESC");
        return list(sql, new Object[0]);
    }
}
