/*
 * Keeps a local SQLite log of upload tasks and maps its rows to and from DocUpInfo objects, with
 * one database file for each server code and user id pair. getInstance hands out one shared
 * instance and replaces it when the server code or user id changes, so callers must pass the
 * current pair on each lookup. Every public method is synchronized, opens the helper's database,
 * runs one statement (writes run inside a transaction) and closes the database before returning.
 * Rows are created by save, which returns the generated ids; later updates, deletes and lookups
 * find rows by that id or by folder, file name and server code.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.DocUpInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传log
 */
public class UploadDao {

    /**
     * The built queries, makeInfo and CREATE TABLE use these constants, but the insert and update
     * statements spell the column names out literally, so a rename must be made in those strings
     * too.
     */
    static final String TABLENAME = "uploadlog";
    static final String FIELD_ID = "id";
    static final String FIELD_FILEID = "fileId"; // NET文件ID
    static final String FIELD_FOLDERID = "folderId"; // 上传文件夹
    static final String FIELD_VERSION = "version";
    static final String FIELD_FILENAME = "fileName"; // 文件名
    static final String FIELD_FILESIZE = "fileSize"; // 文件大小
    static final String FIELD_UPLOADSIZE = "uploadSize"; // 已上传文件大小
    static final String FIELD_FILEPATH = "filePath"; // 本地文件路径
    static final String FIELD_UPLOADUSER = "uploadUser";// 上传用户名
    static final String FIELD_UPLOADDATE = "uploadDate";
    static final String FIELD_SERVICEPATH = "servicePath";
    static final String FIELD_STATE = "state";//上传状态
    static final String FIELD_MD5 = "md5";//md5
    static final String FIELD_SERVERCODE = "serverCode";//服务器标识码
    /**
     * Schema version passed to SQLiteOpenHelper; raising it makes onUpgrade drop and rebuild the
     * table, which discards every stored row.
     */
    static final int VERSION = 1;
    /**
     * getInstance compares this helper's database name with the requested server code and user id
     * to decide whether the cached instance still fits.
     */
    UploadDBOpenHelper openHelper;
    /**
     * Shared instance; it is replaced, not reused, when another server code or user id is
     * requested.
     */
    static UploadDao uploadDao;

    /**
     * Builds the file name as serverCode_userId_upload.db, so server code "A1" and user 7 give
     * "A1_7_upload.db"; SQLiteOpenHelper opens the file only on the first getReadableDatabase or
     * getWritableDatabase call.
     */
    private UploadDao(Context context, int userId, String serverCode) {
        StringBuilder sb = new StringBuilder();
        sb.append(serverCode);
        sb.append("_");
        sb.append(userId);
        sb.append("_upload.db");

        openHelper = new UploadDBOpenHelper(context, sb.toString());
    }

    /**
     * The instance is built on the first call and built again whenever another userId or
     * serverCode is passed, so each pair gets its own database.
     */
    public synchronized static UploadDao getInstance(Context context, int userId, String serverCode) {
        // The name is rebuilt exactly as the constructor builds it. After ("A1", 7), a call with
        // ("A1", 8) yields "A1_8_upload.db", which differs, so a new instance is made; repeating
        // ("A1", 7) returns the cached one.
        if (uploadDao == null || !(serverCode + "_" + userId + "_upload.db").equals(uploadDao.openHelper.getDatabaseName())) {
            uploadDao = new UploadDao(context, userId, serverCode);
        }
        return uploadDao;
    }

    /**
     * Inserts each DocUpInfo as a new row and returns the generated ids in input order. fileId is
     * not written here, so it stays NULL until update, updateFileId or modifyFileIdVersion sets
     * it. An empty list inserts nothing and returns an empty list.
     */
    public synchronized List<Integer> save(List<DocUpInfo> docUpInfos) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        Cursor cursor = null;
        int id = 0;
        List<Integer> numOfInserts = new ArrayList<>();
        try {
            for (DocUpInfo docUpInfo : docUpInfos) {
                // Each item gets its own transaction, so rows inserted for earlier items stay
                // committed if a later item fails.
                db.beginTransaction();
                Object item[] = {docUpInfo.getFolderId(), docUpInfo.getVersion(), docUpInfo.getFileName(), docUpInfo.getFileSize(), docUpInfo.getUploadSize(),
                        docUpInfo.getLocalFilePath(), docUpInfo.getUploadUser(), docUpInfo.getUploadDate(), docUpInfo.getServicePath(),
                        docUpInfo.getState(), docUpInfo.getMd5(), docUpInfo.getServerCode()};
                String sql = "insert into uploadlog(folderId,version,fileName,fileSize,uploadSize,filePath,uploadUser,uploadDate,servicePath,state,md5,serverCode) values(?,?,?,?,?,?,?,?,?,?,?,?)";
                db.execSQL(sql, item);
                db.setTransactionSuccessful();
                // LAST_INSERT_ROWID() gives the id of the row just inserted on this connection.
                // The FROM clause repeats that value once per table row and only the first is
                // read; the table holds at least the new row, so the cursor is not empty.
                cursor = db.rawQuery("select LAST_INSERT_ROWID() from uploadlog", null);
                if (cursor.moveToFirst()) {
                    id = cursor.getInt(0);
                    // A negative id would be skipped, so the returned list could then be shorter
                    // than the input.
                    if (id >= 0) {
                        numOfInserts.add(id);
                    }
                }
                cursor.close();
                db.endTransaction();
            }
        } finally {
            db.close();
        }
        return numOfInserts;
    }

    /**
     * Overwrites fileId, version, state, fileSize, uploadSize and md5 of the row whose id equals
     * docUpInfo.getId(). Folder, file name, paths, user, date and server code are kept, and an id
     * that matches no row changes nothing.
     */
    public synchronized void update(DocUpInfo docUpInfo) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        String sql = "update uploadlog set fileId=?,version=?,state=?,fileSize=?,uploadSize=?,md5 =? where id=?";
        try {
            Object[] item = {docUpInfo.getFileId(), docUpInfo.getVersion(), docUpInfo.getState(), docUpInfo.getFileSize(), docUpInfo.getUploadSize(), docUpInfo.getMd5(), docUpInfo.getId()};
            db.execSQL(sql, item);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Removes the row with this id; an unknown id deletes nothing.
     */
    public synchronized void delete(long id) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "delete from uploadlog where id=?";
            Object args[] = {id};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    public synchronized void delete(long folderId, String fileName, String serverCode) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Deletes every row that matches all three values, not just the first one found.
            String sql = "delete from uploadlog where serverCode=? and folderId=? and fileName=?";
            // The array lists serverCode first because the placeholders in the SQL put it first.
            Object args[] = {serverCode, folderId, fileName};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes every row whose state equals status, in a single statement.
     */
    public synchronized void deleteByStatus(int status) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "delete from uploadlog where state = ?";
            Object args[] = {status};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Stores the number of bytes sent for one row and leaves its other columns unchanged.
     */
    public synchronized void updateSendSize(long id, long uploadSize) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update uploadlog set uploadSize=? where id=?";
            Object args[] = {uploadSize, id};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Sets one row's state; getDataByFolderId hides rows whose state is 0 or -1.
     */
    public synchronized void updateStauts(long id, int status) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update uploadlog set state=? where id=?";
            Object args[] = {status, id};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Moves every row in oldstatus to newstatus in one statement. For example, initStatus(1, 2)
     * turns all rows with state 2 into state 1, and rows in other states are untouched.
     */
    public synchronized void initStatus(int newstatus, int oldstatus) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update uploadlog set state=? where state=?";
            Object args[] = {newstatus, oldstatus};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Writes only fileId and leaves version alone; modifyFileIdVersion writes both.
     */
    public synchronized void updateFileId(int id, long fileId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update uploadlog set fileId=? where id=?";
            Object args[] = {fileId, id};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Sets fileId and version in one statement, so both columns change in the same transaction.
     */
    public synchronized void modifyFileIdVersion(int id, long fileId, String version) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "update uploadlog set fileId=?,version=? where id=?";
            Object args[] = {fileId, version, id};
            db.execSQL(sql, args);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 获取本地上传任务数据
     */
    public synchronized List<DocUpInfo> getAllData() {
        List<DocUpInfo> docUpInfos = new ArrayList<>();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            // Returns every row with the newest uploadDate first; an empty table gives an empty
            // list.
            String sql = "select * from " + UploadDao.TABLENAME + " order by " + UploadDao.FIELD_UPLOADDATE + " desc";
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                DocUpInfo docupInfo = makeInfo(cursor);
                docUpInfos.add(docupInfo);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return docUpInfos;
    }

    /**
     * 获取本地上传任务数据
     */
    public synchronized List<DocUpInfo> getDataByStatus(int status) {
        List<DocUpInfo> docUpInfos = new ArrayList<>();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            // The status is bound as text. The INTEGER affinity of the state column makes SQLite
            // compare it as a number, so 2 matches a stored 2.
            String sql = "select * from " + UploadDao.TABLENAME + " where " + UploadDao.FIELD_STATE + "=? order by " + UploadDao.FIELD_UPLOADDATE + " desc";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});
            while (cursor.moveToNext()) {
                DocUpInfo docupInfo = makeInfo(cursor);
                docUpInfos.add(docupInfo);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return docUpInfos;
    }

    /**
     * 根据folderId 获取上传任务数据
     */
    public synchronized List<DocUpInfo> getDataByFolderId(long folderId, String serverCode) {
        List<DocUpInfo> docUpInfos = new ArrayList<>();
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            // Filters by folder and server code, hides rows in state 0 or -1 and sorts the newest
            // uploadDate first.
            String sql = "select * from " + UploadDao.TABLENAME
                    + " where " + UploadDao.FIELD_FOLDERID + " = ?"
                    + " and " + UploadDao.FIELD_SERVERCODE + " = ?"
                    + " and " + UploadDao.FIELD_STATE + " not in(0,-1)"
                    + " order by " + UploadDao.FIELD_UPLOADDATE + " desc";
            // Arguments follow the placeholder order, folderId then serverCode. rawQuery binds
            // each one as a string and Android rejects a null entry, so serverCode must not be
            // null.
            Cursor cursor = db.rawQuery(sql, new String[]{Long.toString(folderId), serverCode});
            while (cursor.moveToNext()) {
                DocUpInfo docupInfo = makeInfo(cursor);
                docUpInfos.add(docupInfo);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return docUpInfos;
    }

    /**
     * Returns the first row matching server code, folder, file name and md5, or null when none
     * matches. No ORDER BY is given, so when several rows match, which one comes first is not
     * fixed. A null md5 or serverCode is rejected by the string binding.
     */
    public synchronized DocUpInfo isExistInfo(long folderId, String fileName, String md5, String serverCode) {
        DocUpInfo info = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            String sql = "select * from " + UploadDao.TABLENAME + " where " + UploadDao.FIELD_SERVERCODE + "=? and " + UploadDao.FIELD_FOLDERID + "=? and " + UploadDao.FIELD_FILENAME + "=?" + " and " + UploadDao.FIELD_MD5 + "=?";
            Cursor cursor = db.rawQuery(sql, new String[]{serverCode, String.valueOf(folderId), fileName, md5});
            if (cursor.moveToFirst()) {
                info = makeInfo(cursor);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return info;
    }


    /**
     * Returns the row with this primary key, or null when no row has it.
     */
    public synchronized DocUpInfo getDocUpInfoById(int id) {
        DocUpInfo docUpInfo = null;
        SQLiteDatabase db = openHelper.getReadableDatabase();
        try {
            String sql = "select * from " + UploadDao.TABLENAME + " where " + UploadDao.FIELD_ID + "=?";
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(id)});
            if (cursor.moveToFirst()) {
                docUpInfo = makeInfo(cursor);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return docUpInfo;
    }

    /**
     * Copies one cursor row into a new DocUpInfo, finding each column by name, so it works with
     * any select that returns every column. getColumnIndex returns -1 for a missing column, and
     * reading index -1 fails.
     */
    private DocUpInfo makeInfo(Cursor cursor) {
        DocUpInfo docUpInfo = new DocUpInfo();
        docUpInfo.setId(cursor.getInt(cursor.getColumnIndex(UploadDao.FIELD_ID)));
        docUpInfo.setFileId(cursor.getLong(cursor.getColumnIndex(UploadDao.FIELD_FILEID)));
        docUpInfo.setFolderId(cursor.getLong(cursor.getColumnIndex(UploadDao.FIELD_FOLDERID)));
        docUpInfo.setVersion(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_VERSION)));
        docUpInfo.setFileName(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_FILENAME)));
        docUpInfo.setFileSize(cursor.getLong(cursor.getColumnIndex(UploadDao.FIELD_FILESIZE)));
        docUpInfo.setUploadSize(cursor.getLong(cursor.getColumnIndex(UploadDao.FIELD_UPLOADSIZE)));
        docUpInfo.setLocalFilePath(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_FILEPATH)));
        docUpInfo.setUploadUser(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_UPLOADUSER)));
        docUpInfo.setUploadDate(cursor.getLong(cursor.getColumnIndex(UploadDao.FIELD_UPLOADDATE)));
        docUpInfo.setServicePath(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_SERVICEPATH)));
        docUpInfo.setState(cursor.getInt(cursor.getColumnIndex(UploadDao.FIELD_STATE)));
        docUpInfo.setMd5(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_MD5)));
        docUpInfo.setServerCode(cursor.getString(cursor.getColumnIndex(UploadDao.FIELD_SERVERCODE)));
        return docUpInfo;
    }

    /**
     * Creates the uploadlog table on first open and rebuilds it when VERSION changes.
     */
    class UploadDBOpenHelper extends SQLiteOpenHelper {

        public UploadDBOpenHelper(Context context, String name) {
            super(context, name, null, VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // id is an AUTOINCREMENT primary key, so SQLite does not reuse ids after deletes; save
            // returns this value and the other methods take it as their id.
            String sql = "CREATE TABLE IF NOT EXISTS " + UploadDao.TABLENAME + " (" + UploadDao.FIELD_ID + " INTEGER primary key autoincrement, "
                    + UploadDao.FIELD_FILEID + " INTEGER, "
                    + UploadDao.FIELD_FOLDERID + " INTEGER, "
                    + UploadDao.FIELD_VERSION + " VARCHAR(20), "
                    + UploadDao.FIELD_FILENAME + " VARCHAR(50), "
                    + UploadDao.FIELD_FILESIZE + " INTEGER, "
                    + UploadDao.FIELD_UPLOADSIZE + " INTEGER, "
                    + UploadDao.FIELD_FILEPATH + " VARCHAR(100), "
                    + UploadDao.FIELD_UPLOADUSER + " VARCHAR(20), "
                    + UploadDao.FIELD_UPLOADDATE + " INTEGER, "
                    + UploadDao.FIELD_SERVICEPATH + " VARCHAR(100), "
                    + UploadDao.FIELD_STATE + " INTEGER, "
                    + UploadDao.FIELD_MD5 + " VARCHAR(20), "
                    + UploadDao.FIELD_SERVERCODE + " VARCHAR(10)) ";
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table loses every logged upload before onCreate builds it again empty.
            db.execSQL("DROP TABLE IF EXISTS " + UploadDao.TABLENAME + " ");
            onCreate(db);
        }
    }
}
