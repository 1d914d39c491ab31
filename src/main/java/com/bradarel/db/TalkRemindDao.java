package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.TalkRemindInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 讨论@消息本地缓存
 *
 */
public class TalkRemindDao {

    static final String FIELD_SERVERCODE = "code";//服务器名
    static final String FIELD_REMINDID = "remindId";//消息协议Id
    static final String FIELD_USERID = "userId";//发送消息用户Id
    static final String FIELD_USERNAME = "userName";//发送消息用户名字
    static final String FIELD_TALKID = "talkId";//栏目Id
    static final String FIELD_MSGID = "msgId";//消息协议Id
    static final String FIELD_USERS = "users";//提醒人员Id
    static final String FIELD_USERSNAME = "usersName";//提醒人员名字
    static final String FIELD_FILES = "files";//@文件Id
    static final String FIELD_FILESNAME = "filesName";//@文件名字
    static final String FIELD_FOLDERS = "folders";//@文件夹Id
    static final String FIELD_FOLDERSNAME = "foldersName";//@文件夹名字
    static final String FIELD_CONTENT = "content";//消息内容
    static final String FIELD_REMINDTIME = "remindTime";//消息发送时间
    static final String FIELD_READTIME = "readTime";//消息读取时间
    static final String FIELD_SENDERID = "senderId";//最后发送人Id
    static final String FIELD_SENDERNAME = "senderName";//最后发送人Name
    static final String FIELD_TALKNAME = "talkName";//@所在讨论名字
    static final String FIELD_COUNT = "count";//提醒次数
    static final String FIELD_GROUPS = "groups";//@组Id
    static final String FIELD_GROUPSNAME = "groupsName";//@组名字
    static final String FIELD_ISWORKSHOP = "isWorkShop";//是否在我是组长栏目中
    static final String FIELD_MSGTYPE = "msgType";//消息类型

    static final String TABLENAME = "RemindMsg";

    private static final int DB_VERSION = 1;

    private RemindDbOpenHelper openHelper;

    /**
     * This field is not volatile, unlike the one in TalkMsgDao. It is replaced when a call's
     * userId and prodCode name another database file.
     */
    private static TalkRemindDao dao;

    private TalkRemindDao(int userId, String prodCode, Context context) {
        // For example, prodCode "A" and userId 7 give "A_7_talkRemind.db".
        String dataBaseName =  prodCode + "_" + userId + "_talkRemind.db";
        openHelper = new RemindDbOpenHelper(context, dataBaseName);
    }

    public static TalkRemindDao getInStance(int userId, String prodCode, Context context) {
        String name = prodCode + "_" + userId + "_talkRemind.db";
        if (dao == null || !name.equals(dao.openHelper.getDatabaseName())) {
            synchronized (TalkRemindDao.class) {
                if (dao == null || !name.equals(dao.openHelper.getDatabaseName())) {
                    dao = new TalkRemindDao(userId, prodCode, context);
                }
            }
        }
        return dao;
    }

    /**
     * 保存提醒信息
     */
    public synchronized void addTalkRemind(TalkRemindInfo info) {
        // Locks the helper as well as this instance. Methods that lock only this instance still
        // shut out these ones through the outer lock.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            // Deleting the discussion's earlier row first keeps a single reminder for each talkId
            // and code pair.
            String sql_delete = "DELETE FROM " + TABLENAME + " WHERE "
                    + FIELD_TALKID + "=? AND " + FIELD_SERVERCODE + " =?";
            // The 23 unnamed placeholders must match the column order in onCreate exactly. Adding
            // a column means updating this list, params_insert and makeTalkRemindInfo.
            String sql_insert = "INSERT INTO " + TABLENAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            Object[] params_delete = new Object[]{info.getTalkId(), info.getServerCode()};
            Object[] params_insert = new Object[]{
                    info.getServerCode(),
                    info.getRemindId(),
                    info.getUserId(),
                    info.getUserName(),
                    info.getTalkId(),
                    info.getMsgId(),
                    info.getUsers(),
                    info.getUsersName(),
                    info.getFiles(),
                    info.getFilesName(),
                    info.getFolders(),
                    info.getFoldersName(),
                    info.getContent(),
                    info.getRemindTime(),
                    info.getReadTime(),
                    info.getSenderId(),
                    info.getSenderName(),
                    info.getTalkName(),
                    info.getCount(),
                    info.getGroups(),
                    info.getGroupsName(),
                    info.isWorkShop() ? 1 : 0,
                    info.getMsgType()
            };
            try {
                // beginTransaction sits inside the try block, so endTransaction also runs if
                // beginTransaction itself throws.
                db.beginTransaction();
                db.execSQL(sql_delete, params_delete);
                db.execSQL(sql_insert, params_insert);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 删除提醒信息
     */
    public synchronized void deleteTalkRemind(long talkId, String code) {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getWritableDatabase();
            String sql = "delete from " + TABLENAME + " where " + FIELD_TALKID + "=? and " +
                    FIELD_SERVERCODE + "=?";
            try {
                db.beginTransaction();
                db.execSQL(sql, new String[]{String.valueOf(talkId), code});
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                db.close();
            }
        }
    }

    /**
     * 获取所有提醒列表
     */
    public synchronized List<TalkRemindInfo> getRemindList() {
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            // Newest reminders come first, ordered by remindTime.
            String sql = "select * from " + TABLENAME + " order by " + FIELD_REMINDTIME + " desc";
            List<TalkRemindInfo> list = new ArrayList<>();
            try {
                Cursor cursor = db.rawQuery(sql, null);
                while (cursor.moveToNext()) {
                    TalkRemindInfo info = makeTalkRemindInfo(cursor);
                    list.add(info);
                }
                cursor.close();
            } finally {
                db.close();
            }
            return list;
        }
    }

    /**
     * 获取TalkRemindInfo
     */
    public synchronized TalkRemindInfo getRemindInfo(long talkId, String code) {
        // At most one row is expected because addTalkRemind replaces earlier rows. The first match
        // is returned, or null when none matches.
        synchronized (openHelper) {
            SQLiteDatabase db = openHelper.getReadableDatabase();
            String sql = "select * from " + TABLENAME + " where " + FIELD_TALKID + "=? and " +
                    FIELD_SERVERCODE + "=?";
            TalkRemindInfo info = null;

            try {
                Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(talkId), code});
                if (cursor.moveToFirst()) {
                    info = makeTalkRemindInfo(cursor);
                }
                cursor.close();
            } finally {
                db.close();
            }
            return info;
        }
    }

    /**
     * 获取有未读提醒的讨论个数
     */
    public synchronized int findNoReadCount() {
        // The count query always yields exactly one row, so moveToLast simply reaches it. Rows
        // with a null count are not counted.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        // This counts discussions that have pending reminders, not the total number of reminders.
        String sql = "select count(" + FIELD_TALKID + ") from " + TABLENAME + " where "
                + FIELD_COUNT + ">0";
        int result = 0;
        try {
            Cursor cursor = db.rawQuery(sql, null);
            if (cursor.moveToLast()) {
                result = cursor.getInt(0);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return result;
    }

    /**
     * 清除讨论无读消息数目
     */
    public synchronized void clearCount(long talkId, String code) {
        // Sets the count to 0 and keeps the row, so getRemindInfo still finds the reminder.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        String sql = "update " + TABLENAME + " set " +
                FIELD_COUNT + "=0 where " + FIELD_TALKID + "=? and "
                + FIELD_SERVERCODE + "=?";
        // Both values are bound as strings. SQLite's column affinity still matches the INTEGER
        // talkId.
        Object[] params_insert = new Object[]{
                String.valueOf(talkId),
                code};
        try {
            db.beginTransaction();
            db.execSQL(sql, params_insert);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 把语句查询到的游标封装成 TalkRemindInfo
     */
    private TalkRemindInfo makeTalkRemindInfo(Cursor cursor) {
        TalkRemindInfo info = new TalkRemindInfo();
        info.setServerCode(cursor.getString(cursor.getColumnIndex(FIELD_SERVERCODE)));
        info.setRemindId(cursor.getLong(cursor.getColumnIndex(FIELD_REMINDID)));
        info.setUserId(cursor.getInt(cursor.getColumnIndex(FIELD_USERID)));
        info.setUserName(cursor.getString(cursor.getColumnIndex(FIELD_USERNAME)));
        info.setTalkId(cursor.getLong(cursor.getColumnIndex(FIELD_TALKID)));
        info.setMsgId(cursor.getLong(cursor.getColumnIndex(FIELD_MSGID)));
        info.setUsers(cursor.getString(cursor.getColumnIndex(FIELD_USERS)));
        info.setUsersName(cursor.getString(cursor.getColumnIndex(FIELD_USERSNAME)));
        info.setFiles(cursor.getString(cursor.getColumnIndex(FIELD_FILES)));
        info.setFilesName(cursor.getString(cursor.getColumnIndex(FIELD_FILESNAME)));
        info.setFolders(cursor.getString(cursor.getColumnIndex(FIELD_FOLDERS)));
        info.setFoldersName(cursor.getString(cursor.getColumnIndex(FIELD_FOLDERSNAME)));
        info.setContent(cursor.getString(cursor.getColumnIndex(FIELD_CONTENT)));
        info.setRemindTime(cursor.getLong(cursor.getColumnIndex(FIELD_REMINDTIME)));
        info.setReadTime(cursor.getLong(cursor.getColumnIndex(FIELD_READTIME)));
        info.setSenderId(cursor.getInt(cursor.getColumnIndex(FIELD_SENDERID)));
        info.setSenderName(cursor.getString(cursor.getColumnIndex(FIELD_SENDERNAME)));
        info.setTalkName(cursor.getString(cursor.getColumnIndex(FIELD_TALKNAME)));
        info.setCount(cursor.getInt(cursor.getColumnIndex(FIELD_COUNT)));
        info.setGroups(cursor.getString(cursor.getColumnIndex(FIELD_GROUPS)));
        info.setGroupsName(cursor.getString(cursor.getColumnIndex(FIELD_GROUPSNAME)));
        info.setWorkShop(cursor.getInt(cursor.getColumnIndex(FIELD_ISWORKSHOP)) == 1);
        info.setMsgType(cursor.getInt(cursor.getColumnIndex(FIELD_MSGTYPE)));
        return info;
    }

    /**
     * Version 1 schema. The column order here defines the order used by the unnamed INSERT in
     * addTalkRemind.
     */
    class RemindDbOpenHelper extends SQLiteOpenHelper {

        public RemindDbOpenHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            StringBuffer sql = new StringBuffer();
            sql.append("CREATE TABLE IF NOT EXISTS " + TABLENAME + "(");
            sql.append(FIELD_SERVERCODE + " VARCHAR(10),");
            sql.append(FIELD_REMINDID + " INTEGER,");
            sql.append(FIELD_USERID + " INTEGER,");
            sql.append(FIELD_USERNAME + " VARCHAR(20),");
            sql.append(FIELD_TALKID + " INTEGER,");
            sql.append(FIELD_MSGID + " INTEGER,");
            sql.append(FIELD_USERS + " VARCHAR(20),");
            sql.append(FIELD_USERSNAME + " VARCHAR(20),");
            sql.append(FIELD_FILES + " VARCHAR(20),");
            sql.append(FIELD_FILESNAME + " VARCHAR(20),");
            sql.append(FIELD_FOLDERS + " VARCHAR(20),");
            sql.append(FIELD_FOLDERSNAME + " VARCHAR(20),");
            sql.append(FIELD_CONTENT + " VARCHAR(50),");
            sql.append(FIELD_REMINDTIME + " INTEGER,");
            sql.append(FIELD_READTIME + " INTEGER,");
            sql.append(FIELD_SENDERID + " INTEGER,");
            sql.append(FIELD_SENDERNAME + " VARCHAR(20),");
            sql.append(FIELD_TALKNAME + " VARCHAR(20),");
            sql.append(FIELD_COUNT + " INTEGER,");
            sql.append(FIELD_GROUPS + " VARCHAR(20),");
            sql.append(FIELD_GROUPSNAME + " VARCHAR(20),");
            sql.append(FIELD_ISWORKSHOP + " INTEGER,");
            sql.append(FIELD_MSGTYPE + " INTEGER");
            sql.append(");");

            db.execSQL(sql.toString());
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // An upgrade discards every stored reminder and rebuilds the table.
            String sql = "DROP TABLE IF EXISTS " + TABLENAME;
            db.execSQL(sql);
            onCreate(db);
        }
    }

}
