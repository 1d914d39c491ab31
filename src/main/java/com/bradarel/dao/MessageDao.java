/*
 * Caches the latest message of each conversation in the SQLite table MessageBiz, one row per
 * server code and talkId. Rows map to MessageInfo's public fields in the same column order in
 * onCreate, make(Cursor) and make(model). save replaces a conversation's row, modify marks it
 * read, remove deletes it, and exist reports whether any conversation still has unread messages
 * newer than its read time. All public methods are synchronized on the DAO instance.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.model.biz.MessageInfo;

import java.util.ArrayList;

/** 消息表实体操作类 */
public class MessageDao extends Dao<MessageInfo> {
    /**
     * Package-private; built only inside com.bradarel.dao.
     */
    MessageDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        return "MessageBiz";
    }

    @Override
    public String onCreate() {
        // serverCode is column 0 and is filled from MessageInfo.code, so the model field and the
        // column name differ.
        return (
                (new StringBuilder())
                /* 0.*/.append(Field.Message.serverCode).append(" VARCHAR(10),")
                /* 1.*/.append(Field.Message.remindId).append(" INTEGER,")
                /* 2.*/.append(Field.Message.userId).append(" INTEGER,")
                /* 3.*/.append(Field.Message.userSex).append(" INTEGER,")
                /* 4.*/.append(Field.Message.userName).append(" VARCHAR(10),")
                /* 5.*/.append(Field.Message.senderId).append(" INTEGER,")
                /* 6.*/.append(Field.Message.senderName).append(" VARCHAR(10),")
                /* 7.*/.append(Field.Message.talkId).append(" INTEGER,")
                /* 8.*/.append(Field.Message.msgId).append(" INTEGER,")
                /* 9.*/.append(Field.Message.content).append(" VARCHAR(50),")
                /*10.*/.append(Field.Message.talkName).append(" VARCHAR(20),")
                /*11.*/.append(Field.Message.msgType).append(" INTEGER,")
                /*12.*/.append(Field.Message.remindTime).append(" INTEGER,")
                /*13.*/.append(Field.Message.readTime).append(" INTEGER,")
                /*14.*/.append(Field.Message.unread).append(" INTEGER,")
                /*15.*/.append(Field.Message.userType).append(" INTEGER")
        ).toString();
    }

    @Override
    protected MessageInfo make(Cursor cursor) {
        MessageInfo model = new MessageInfo();
        // Column 0 (serverCode) goes into code, the field that save and the key queries use as the
        // server code.
        model.code = cursor.getString(0);
        model.remindId = cursor.getLong(1);
        model.userId = cursor.getInt(2);
        model.userSex = cursor.getInt(3);
        model.userName = cursor.getString(4);
        model.senderId = cursor.getInt(5);
        model.senderName = cursor.getString(6);
        model.talkId = cursor.getLong(7);
        model.msgId = cursor.getLong(8);
        model.content = cursor.getString(9);
        model.talkName = cursor.getString(10);
        model.msgType = cursor.getInt(11);
        model.remindTime = cursor.getLong(12);
        model.readTime = cursor.getLong(13);
        model.unread = cursor.getInt(14);
        model.userType = cursor.getInt(15);
        return model;
    }

    @Override
    protected Object[] make(MessageInfo model) {
        return new Object[]{
                /* 0.*/model.code,
                /* 1.*/model.remindId,
                /* 2.*/model.userId,
                /* 3.*/model.userSex,
                /* 4.*/model.userName,
                /* 5.*/model.senderId,
                /* 6.*/model.senderName,
                /* 7.*/model.talkId,
                /* 8.*/model.msgId,
                /* 9.*/model.content,
                /*10.*/model.talkName,
                /*11.*/model.msgType,
                /*12.*/model.remindTime,
                /*13.*/model.readTime,
                /*14.*/model.unread,
                /*15.*/model.userType
        };
    }

    /** 保存单条消息 */
    public synchronized void save(MessageInfo message) {
        if (message == null) return;
        String[] filed = {Field.Message.serverCode, Field.Message.talkId};
        // Delete-then-insert keeps one row per conversation: a new message for talkId 12 on the
        // same server replaces the previous row rather than adding one.
        Object[] params = {message.code, message.talkId};
        delete(whereSql(filed), params);
        insert(message);
    }

    /** 删除指定消息 */
    public synchronized void remove(String serverCode, long talkId) {
        String[] filed = {Field.Message.serverCode, Field.Message.talkId};
        Object[] params = {serverCode, talkId};
        delete(whereSql(filed), params);
    }

    /** 修改已读时间 */
    public synchronized void modify(String serverCode, long talkId, long readTime) {
        ContentValues values = new ContentValues();
        values.put(Field.Message.readTime, readTime);
        // Setting unread to 0 together with readTime removes the conversation from exist's count,
        // whatever its remindTime.
        values.put(Field.Message.unread, 0);
        String[] filed = {Field.Message.serverCode, Field.Message.talkId};
        Object[] params = {serverCode, talkId};
        update(values, whereSql(filed), params);
    }

    /** 是否有未读会话: 未读数大于0且提醒时间晚于已读时间 */
    public synchronized boolean exist() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT(").append(Field.Message.talkId).append(") FROM ").append(table())
                .append(" WHERE ").append(Field.Message.unread).append(" > 0 AND ")
                .append(Field.Message.remindTime).append(" > ").append(Field.Message.readTime);
        // Compares two columns of the same row, not a bound value. Example: unread 2, remindTime
        // 200 and readTime 150 counts; after modify with readTime 250, unread is 0 and the row no
        // longer counts.
        return rawQuery(sql, new Object[0]) > 0;
    }

    /** 获取指定会话的消息 */
    public synchronized MessageInfo get(String serverCode, long talkId) {
        String[] filed = {Field.Message.serverCode, Field.Message.talkId};
        Object[] params = {serverCode, talkId};
        return unique(filed, params);
    }

    /** 获取所有会话的消息 */
    public synchronized ArrayList<MessageInfo> get() {
        StringBuilder sql = new StringBuilder();
        // Newest reminder first, so the most recently reminded conversation leads the list.
        sql.append("SELECT ").append("* FROM ").append(table()).append(" ORDER BY ")
                .append(Field.Message.remindTime).append(" DESC");
        return list(sql, new Object[]{});
    }
}
