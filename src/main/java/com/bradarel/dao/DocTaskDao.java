/*
 * Stores transfer tasks in the SQLite table DocTask, one row per task, mapping DocTaskInfo's
 * public fields to 17 columns in the same numbered order in onCreate, make(Cursor) and
 * make(model). Most lookups and updates identify a task by fileId, version and server code
 * together; exist uses folder, path and server code instead. Every public method is synchronized
 * on the DAO, so a save's delete-then-insert or an update does not interleave with another call
 * through the same instance. Changes go either through ContentValues updates or through raw UPDATE
 * statements.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;

import com.bradarel.model.biz.DocTaskInfo;

import java.util.ArrayList;

/** 任务表实体操作类 */
public class DocTaskDao extends Dao<DocTaskInfo> {
    /**
     * Package-private, so instances come only from within com.bradarel.dao.
     */
    DocTaskDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        return "DocTask";
    }

    @Override
    public String onCreate() {
        // Column positions here must stay aligned with the indexes read in make(Cursor) and the
        // array order in make(model).
        return (
                (new StringBuilder())
                /* 0.*/.append(Field.Task.id).append(" VARCHAR(20),")
                /* 1.*/.append(Field.Task.code).append(" VARCHAR(10),")
                /* 2.*/.append(Field.Task.fileId).append(" INTEGER,")
                /* 3.*/.append(Field.Task.folderId).append(" INTEGER,")
                /* 4.*/.append(Field.Task.fileName).append(" VARCHAR(20),")
                /* 5.*/.append(Field.Task.version).append(" VARCHAR(10),")
                /* 6.*/.append(Field.Task.rights).append(" INTEGER,")
                /* 7.*/.append(Field.Task.size).append(" INTEGER,")
                /* 8.*/.append(Field.Task.length).append(" INTEGER,")
                /* 9.*/.append(Field.Task.path).append(" VARCHAR(50),")
                /*10.*/.append(Field.Task.md5).append(" VARCHAR(20),")
                /*11.*/.append(Field.Task.time).append(" INTEGER,")
                /*12.*/.append(Field.Task.type).append(" INTEGER,")
                /*13.*/.append(Field.Task.status).append(" INTEGER,")
                /*14.*/.append(Field.Task.retry).append(" INTEGER,")
                /*15.*/.append(Field.Task.open).append(" INTEGER,")
                /*16.*/.append(Field.Task.json).append(" VARCHAR(20)")
        ).toString();
    }

    @Override
    protected DocTaskInfo make(Cursor cursor) {
        DocTaskInfo model = new DocTaskInfo();
        // id is read as text, while fileId and folderId are read as long, so the task's own id and
        // the file id are separate values.
        model.id = cursor.getString(0);
        model.code = cursor.getString(1);
        model.fileId = cursor.getLong(2);
        model.folderId = cursor.getLong(3);
        model.fileName = cursor.getString(4);
        model.version = cursor.getString(5);
        model.rights = cursor.getInt(6);
        model.size = cursor.getLong(7);
        model.length = cursor.getLong(8);
        model.path = cursor.getString(9);
        model.md5 = cursor.getString(10);
        model.time = cursor.getLong(11);
        model.type = cursor.getInt(12);
        model.status = cursor.getInt(13);
        model.retry = cursor.getInt(14);
        model.open = cursor.getInt(15);
        model.json = cursor.getString(16);
        return model;
    }

    @Override
    protected Object[] make(DocTaskInfo model) {
        return new Object[]{
                /* 0.*/model.id,
                /* 1.*/model.code,
                /* 2.*/model.fileId,
                /* 3.*/model.folderId,
                /* 4.*/model.fileName,
                /* 5.*/model.version,
                /* 6.*/model.rights,
                /* 7.*/model.size,
                /* 8.*/model.length,
                /* 9.*/model.path,
                /*10.*/model.md5,
                /*11.*/model.time,
                /*12.*/model.type,
                /*13.*/model.status,
                /*14.*/model.retry,
                /*15.*/model.open,
                /*16.*/model.json
        };
    }

    /** 获取任务列表 */
    public synchronized ArrayList<DocTaskInfo> list() {
        StringBuilder sql = new StringBuilder();
        // Oldest task first by the time column; every row is returned, whatever its status or
        // type.
        sql.append("SELECT * FROM ").append(table()).append(" ORDER BY ").append(Field.Task.time).append(" ASC");
        return list(sql, new Object[]{});
    }

    /** 获取上传的文件任务列表 */
    public synchronized ArrayList<DocTaskInfo> getUploadList(long folderId, String serverCode) {
        StringBuilder sql =  new StringBuilder();
        sql.append("SELECT * FROM ").append(table())
                .append(" WHERE ").append(Field.Task.folderId)
                .append("=?").append(" AND ").append(Field.Task.code)
                .append("=?").append(" AND ").append(Field.Task.type)
                .append(" IN(?, ?)").append(" ORDER BY ").append(Field.Task.time)
                .append(" ASC");
        // The values bind in order to folderId, code and the two type placeholders, so only tasks
        // whose type is 3 or 4 are returned.
        Object[] params = {folderId, serverCode, 3, 4};
        return list(sql, params);
    }

    /** 获取任务 */
    public synchronized DocTaskInfo get(long fileId, String version, String serverCode) {
        String[] filed = {Field.Task.fileId, Field.Task.version, Field.Task.code};
        Object[] params = {fileId, version, serverCode};
        // Returns the row for this key; save keeps at most one row per key by deleting before
        // inserting.
        return unique(filed, params);
    }

    /** 获取上传/创建任务 */
    public synchronized DocTaskInfo exist(long folderId, String path, String serverCode) {
        String[] filed = {Field.Task.folderId, Field.Task.path, Field.Task.code};
        Object[] params = {folderId, path, serverCode};
        // Keys on folderId, path and code rather than the fileId/version key used elsewhere. save
        // does not deduplicate on this triple, so more than one row may match it.
        return unique(filed, params);
    }

    /** 删除任务 */
    public synchronized void delete(long fileId, String version, String serverCode) {
        String[] filed = {Field.Task.fileId, Field.Task.version, Field.Task.code};
        Object[] params = {fileId, version, serverCode};
        delete(whereSql(filed), params);
    }

    /** 保存任务 */
    public synchronized void save(DocTaskInfo info) {
        if (info == null) return;
        // Removing the old row first turns save into an upsert on fileId, version and code. A null
        // info does nothing.
        delete(info.fileId, info.version, info.code);
        insert(info);
    }

    /** 修改任务长度 */
    public synchronized void update(long fileId, String version, String serverCode, long length) {
        ContentValues values = new ContentValues();
        // Only the length column is written; the other columns, including size, keep their stored
        // values.
        values.put(Field.Task.length, length);
        String[] filed = {Field.Task.fileId, Field.Task.version, Field.Task.code};
        Object[] params = {fileId, version, serverCode};
        update(values, whereSql(filed), params);
    }

    /** 修改任务状态 */
    public synchronized void status(long fileId, String version, String serverCode, int status) {
        ContentValues values = new ContentValues();
        values.put(Field.Task.status, status);
        String[] filed = {Field.Task.fileId, Field.Task.version, Field.Task.code};
        Object[] params = {fileId, version, serverCode};
        update(values, whereSql(filed), params);
    }

    /** 保存任务的MD5值 */
    public synchronized void md5(long fileId, String version, String serverCode, String md5) {
        StringBuilder sql = new StringBuilder();
        // Unlike update and status, this writes through a raw UPDATE with execSQL. The parameters
        // follow SET-then-WHERE order, with md5 first.
        sql.append("UPDATE ").append(table()).append(" SET ").append(Field.Task.md5)
                .append(" = ? ").append(" WHERE ")
                .append(Field.Task.fileId).append(" = ? ").append("AND ")
                .append(Field.Task.version).append(" = ? ").append("AND ")
                .append(Field.Task.code).append(" = ?");
        Object[] params = {md5, fileId, version, serverCode};
        execSQL(sql.toString(), params);
    }

    /** 修改所有任务状态 */
    public synchronized void status(int status) {
        StringBuilder sql = new StringBuilder();
        // There is no WHERE clause, so every task row gets the same status; for example, status(0)
        // sets status 0 on all rows.
        sql.append("UPDATE ").append(table()).append(" SET ").append(Field.Task.status).append("=?");
        Object[] params = {status};
        execSQL(sql.toString(), params);
    }

    /** 修改任务重试次数 */
    public synchronized void retry(long fileId, String version, String serverCode, int retry) {
        ContentValues values = new ContentValues();
        // Stores the count passed in as it is; the caller works out any increment.
        values.put(Field.Task.retry, retry);
        String[] filed = {Field.Task.fileId, Field.Task.version, Field.Task.code};
        Object[] params = {fileId, version, serverCode};
        update(values, whereSql(filed), params);
    }
}
