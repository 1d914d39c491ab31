/*
 * Stores edit-lock records in the EditLock table and moves them through states: rows in state 0
 * are the ones apply, count and the three-argument update act on, while clear removes rows in
 * states 1 to 3. add builds the row id from user and file, so a new push replaces the older row
 * for the same user, file and server. Both update methods stamp completeTime with the current time
 * as they set the new state.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.model.biz.EditLockBizInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class EditLockDao extends Dao<EditLockBizInfo> {

    EditLockDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    protected EditLockBizInfo make(Cursor cursor) {
        EditLockBizInfo bizInfo = new EditLockBizInfo();
        bizInfo.setId(cursor.getString(0));
        bizInfo.setUserId(cursor.getInt(1));
        bizInfo.setUserName(cursor.getString(2));
        bizInfo.setGroupName(cursor.getString(3));
        bizInfo.setFileId(cursor.getLong(4));
        bizInfo.setFileName(cursor.getString(5));
        bizInfo.setServerCode(cursor.getString(6));
        bizInfo.setPushTime(cursor.getLong(7));
        bizInfo.setCompleteTime(cursor.getLong(8));
        bizInfo.setState(cursor.getInt(9));
        return bizInfo;
    }

    @Override
    protected Object[] make(EditLockBizInfo bizInfo) {
        // This order must match onCreate because Dao.insertSql inserts by position without column
        // names.
        return new Object[]{
                bizInfo.getId(), bizInfo.getUserId(), bizInfo.getUserName(), bizInfo.getGroupName(),
                bizInfo.getFileId(), bizInfo.getFileName(), bizInfo.getServerCode(),
                bizInfo.getPushTime(), bizInfo.getCompleteTime(), bizInfo.getState()
        };
    }

    /**
     * Id is "userId-fileId", e.g. user 7 and file 42 give "7-42"; with add, one user has at most
     * one record per file on each server.
     */
    private String makeId(int userId, long fileId) {
        return userId + "-" + fileId;
    }

    /**
     * Removing any row with the same id on the same server first makes add replace rather than
     * duplicate.
     */
    public void add(EditLockBizInfo bizInfo) {
        String id = makeId(bizInfo.getUserId(), bizInfo.getFileId());
        delete(toWhere(new String[]{FieldName.id, FieldName.serverCode}), new Object[]{id, bizInfo.getServerCode()});
        // The id is set on the caller's object before insert, so the object carries it afterwards.
        bizInfo.setId(id);
        insert(bizInfo);
    }

    public void delete(String id) {
        String where = toWhere(new String[]{FieldName.id});
        delete(where, new Object[]{id});
    }

    @Override
    public void clear() {
        // Removes only rows in states 1, 2 and 3; pending rows in state 0, and rows in any other
        // state, stay.
        execSQL("DELETE FROM " + table() + " WHERE " + FieldName.state + " IN (?, ?, ?)", new Object[]{1, 2, 3});
    }

    /**
     * 获取推送日志.
     */
    public ArrayList<EditLockBizInfo> get() {
        // Every row, newest pushTime first.
        return list("SELECT * FROM " + table() + " ORDER BY " + FieldName.pushTime + " DESC", new Object[]{});
    }

    /**
     * 去除重复的记录.
     */
    public ArrayList<EditLockBizInfo> apply() {
        String sql = "SELECT * FROM " + table() + " WHERE " + FieldName.state + " = ?";
        HashMap<String, EditLockBizInfo> concurrentHashMap = new HashMap<>();
        ArrayList<EditLockBizInfo> list = list(sql, new Object[]{0});
        for (EditLockBizInfo bizInfo : list) {
            // The key is serverCode plus fileId, so rows for file 42 from users 7 and 8 on one
            // server share a key, and only the one read first is kept.
            String key = bizInfo.getServerCode() + "_" + bizInfo.getFileId();
            EditLockBizInfo temp = concurrentHashMap.get(key);
            if (temp == null) {
                concurrentHashMap.put(key, bizInfo);
            }
        }
        list.clear();
        // The result order follows HashMap iteration, not push time.
        for (Map.Entry<String, EditLockBizInfo> entry : concurrentHashMap.entrySet()) {
            Collections.addAll(list, entry.getValue());
        }
        return list;
    }

    /**
     * Matches by row id, whatever the row's current state.
     */
    public void update(String id, int state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FieldName.completeTime, System.currentTimeMillis());
        contentValues.put(FieldName.state, state);
        String where = toWhere(new String[]{FieldName.id});
        update(contentValues, where, new Object[]{id});
    }

    public void update(long id, String serverCode, int state) {
        ContentValues contentValues = new ContentValues();
        contentValues.put(FieldName.completeTime, System.currentTimeMillis());
        contentValues.put(FieldName.state, state);
        // Only rows still in state 0 for this file and server change, so finished records keep
        // their first completeTime and state.
        String where = toWhere(new String[]{FieldName.fileId, FieldName.serverCode, FieldName.state});
        update(contentValues, where, new Object[]{id, serverCode, 0});
    }

    public int count() {
        // rawQuery reads the single COUNT value of pending rows; it is 0 when there are none.
        return rawQuery("SELECT COUNT(" + FieldName.id + ") FROM " + table() + " WHERE " + FieldName.state + " = ?", new Object[]{0});
    }

    @Override
    public String onCreate() {
        return FieldName.id + " VARCHAR(10)," +                 // 日志id.
                FieldName.userId + " INTEGER," +                // 推送人员id.
                FieldName.userName + " VARCHAR(20)," +          // 推送人员名称.
                FieldName.groupName + " VARCHAR(20)," +         // 推送人员所在组名.
                FieldName.fileId + " INTEGER," +                // 文件id.
                FieldName.fileName + " VARCHAR(20)," +          // 文件名.
                FieldName.serverCode + " VARCHAR(5)," +         // 服务器.
                FieldName.pushTime + " INTEGER," +              // 推送时间.
                FieldName.completeTime + " INTEGER," +          // 完成时间.
                FieldName.state + " INTEGER";                   // 状态: 0-未处理.
    }

    @Override
    public String table() {
        return "EditLock";
    }

    private static final class FieldName {
        public static final String id = "id";
        public static final String userId = "userId";
        public static final String userName = "userName";
        public static final String groupName = "groupName";
        public static final String fileId = "fileId";
        public static final String fileName = "fileName";
        public static final String serverCode = "serverCode";
        public static final String pushTime = "pushTime";
        public static final String completeTime = "completeTime";
        public static final String state = "state";
    }
}
