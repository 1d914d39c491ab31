/*
 * Caches recycle-bin entries in a SQLite file kept per server code and user id, one row per
 * RecycleBizInfo. saveRecycleList empties the table and then inserts each entry through saveInfo,
 * getRecycleList turns every row back into an object through makeRecycleBizInfo, and clearRecycle
 * empties the table. Each operation opens a database from mHelper and closes it in a finally
 * block, so no connection is held between calls. Flags are stored as 1 or 0 and the delete time as
 * epoch milliseconds.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.biz.RecycleBizInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * @Description: 回收站信息缓存
 */
public class RecycleDao {
    
    static final String TABLENAME = "RecycleBizInfo";
    /**
     * The column names. onCreate and saveInfo both depend on this order, and the INSERT in
     * saveInfo names no columns, so adding, removing or reordering a column means changing both
     * together.
     */
    static final String DELOPERATORID = "delOperatorId", DELOPERATORNAME = "delOperatorName", DELTIME = "delTime", PARENTFOLDERID = "parentFolderId", PARENTFOLDERNAME = "parentFolderName", PATH = "path", PATHSTRING = "pathString",
            FID = "fid", FTYPE = "fType", OWNERID = "ownerId", FNAME = "fName", EXTNAME = "extName", VERSION = "version", FILESIZE = "fileSize",
            LASTOPERATORID = "lastOperatorId", LASTOPERATORNAME = "lastOperatorName", LASTOPERATETIME = "lastOperateTime", RIGHTS = "rights", ISCONFLICT = "isConflict", ISFAVORITE = "isFavorite", ISINTEREST = "isInterest",
            ISSHARESETTING = "isShareSetting", SERVERID = "serverId";
    /**
     * Raising this makes onUpgrade drop the table, so every cached entry is lost and nothing is
     * migrated.
     */
    static final int DB_VERSION = 1;
    SQLiteOpenHelper mHelper;
    
    public RecycleDao(Context context, int userId, String serverCode) {
        // The file name is "<serverCode>_<userId>_recycleBiz.db". For example, serverCode "A1"
        // with userId 7 gives "A1_7_recycleBiz.db". A null serverCode becomes "null" through
        // String.valueOf, so a file is still created.
        String dbName = new StringBuilder(String.valueOf(serverCode)).append("_").append(userId).append("_recycleBiz.db").toString();
        mHelper = new RecycleDbOpenHelper(context, dbName);
    }
    
    class RecycleDbOpenHelper extends SQLiteOpenHelper {
        
        public RecycleDbOpenHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The order of columns here fixes which of the 23 positional placeholders in saveInfo
            // fills which column.
            String sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLENAME).append(" (").append(DELOPERATORID).append(" INTEGER,").append(DELOPERATORNAME).append(" VARCHAR(50),").append(DELTIME)
                    .append(" INTEGER,").append(PARENTFOLDERID).append(" INTEGER,").append(PARENTFOLDERNAME).append(" VARCHAR(50),").append(PATH).append(" VARCHAR(50),").append(PATHSTRING).append(" VARCHAR(50),").append(FID)
                    .append(" INTEGER,").append(FTYPE).append(" INTEGER,").append(OWNERID).append(" INTEGER,").append(FNAME).append(" VARCHAR(50),").append(EXTNAME).append(" VARCHAR(50),").append(VERSION).append(" VARCHAR(50),")
                    .append(FILESIZE).append(" INTEGER,").append(LASTOPERATORID).append(" INTEGER,").append(LASTOPERATORNAME).append(" VARCHAR(50),").append(LASTOPERATETIME).append(" INTEGER,").append(RIGHTS)
                    .append(" INTEGER,").append(ISCONFLICT).append(" INTEGER,").append(ISFAVORITE).append(" INTEGER,").append(ISINTEREST).append(" INTEGER,").append(ISSHARESETTING).append(" INTEGER,").append(SERVERID)
                    .append(" INTEGER").append(")").toString();
            db.execSQL(sql);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Any version change drops the table and rebuilds it empty.
            db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(TABLENAME).toString());
            onCreate(db);
        }
    }

    
    /**
     * 加入新文件列表
     * */
    private void saveInfo(RecycleBizInfo info) {
        // Each call opens the database, writes one row in its own transaction and then closes the
        // database. A list of n entries therefore costs n open, commit and close cycles.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(TABLENAME)
            .append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
            // These values must follow the column order in onCreate one for one. A null delTime is
            // stored as 0L, and makeRecycleBizInfo reads it back as Date(0), not as null. The four
            // flags are written through convert.
            db.execSQL(sql.toString(), new Object[] { info.getDelOperatorId(),
                    info.getDelOperatorName(), info.getDelTime() != null ? info.getDelTime().getTime() : 0L,
                    info.getParentFolderId(), info.getParentFolderName(), info.getPath(), info.getPathString(),
                    info.getFid(), info.getFType(), info.getOwnerId(), info.getFName(), info.getExtName(),
                    info.getVersion(), info.getFileSize(), info.getLastOperatorId(), info.getLastOperatorName(),
                    info.getLastOperateTime(), info.getRights(),
                    convert(info.getIsConflict()), convert(info.getIsFavorite()), convert(info.getIsInterest()),
                    convert(info.getIsShareSetting()), info.getServerId() });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
        
    }
    
    /**
     * Turns a flag into the stored form: true becomes 1 and false becomes 0.
     */
    private int convert(boolean b) {
        return b ? 1 : 0;
    }
    
    /**
     * Reads a stored flag back. Only exactly 1 gives true, so 0 or any other number gives false.
     */
    private boolean convert(int n) {
        return n == 1 ? true : false;
    }
    
    /**
     * 获取文件列表
     * */
    private List<RecycleBizInfo> getAll() {
        // Returns every row in the table's own order. An empty table gives an empty list, not
        // null.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<RecycleBizInfo> recycleBizList = new ArrayList<RecycleBizInfo>();
        try {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TABLENAME);
            Cursor cursor = db.rawQuery(sql.toString(), null);
            while (cursor.moveToNext()) {
                RecycleBizInfo info = makeRecycleBizInfo(cursor);
                recycleBizList.add(info);
            }
            cursor.close();
        }
        finally {
            db.close();
        }
        return recycleBizList;
    }

    /**
     * A null where-clause makes SQLiteDatabase.delete remove every row. The table itself is kept.
     */
    private void delete() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLENAME, null, null);
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Columns are found by name with getColumnIndex, so the mapping does not rely on the positions
     * that SELECT * returns.
     */
    private RecycleBizInfo makeRecycleBizInfo(Cursor cursor) {
        RecycleBizInfo info = new RecycleBizInfo();
        info.setDelOperatorId(cursor.getInt(cursor.getColumnIndex(DELOPERATORID)));
        info.setDelOperatorName(cursor.getString(cursor.getColumnIndex(DELOPERATORNAME)));
        // A stored 0, which saveInfo writes for a missing time, becomes Date(0) here.
        info.setDelTime(new Date(cursor.getLong(cursor.getColumnIndex(DELTIME))));
        info.setParentFolderId(cursor.getLong(cursor.getColumnIndex(PARENTFOLDERID)));
        info.setParentFolderName(cursor.getString(cursor.getColumnIndex(PARENTFOLDERNAME)));
        info.setPath(cursor.getString(cursor.getColumnIndex(PATH)));
        info.setPathString(cursor.getString(cursor.getColumnIndex(PATHSTRING)));
        info.setFid(cursor.getLong(cursor.getColumnIndex(FID)));
        
        info.setFType(cursor.getInt(cursor.getColumnIndex(FTYPE)));
        info.setOwnerId(cursor.getInt(cursor.getColumnIndex(OWNERID)));
        info.setFName(cursor.getString(cursor.getColumnIndex(FNAME)));
        
        info.setExtName(cursor.getString(cursor.getColumnIndex(EXTNAME)));
        info.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
        info.setFileSize(cursor.getLong(cursor.getColumnIndex(FILESIZE)));
        info.setLastOperatorId(cursor.getInt(cursor.getColumnIndex(LASTOPERATORID)));
        info.setLastOperatorName(cursor.getString(cursor.getColumnIndex(LASTOPERATORNAME)));
        // The column is declared INTEGER, but getString returns SQLite's text form of whatever
        // value is stored.
        info.setLastOperateTime(cursor.getString(cursor.getColumnIndex(LASTOPERATETIME)));
        info.setRights(cursor.getInt(cursor.getColumnIndex(RIGHTS)));
        
        // The int overload of convert is used here, so only a stored 1 becomes true.
        info.setIsConflict(convert(cursor.getInt(cursor.getColumnIndex(ISCONFLICT))));
        info.setIsFavorite(convert(cursor.getInt(cursor.getColumnIndex(ISFAVORITE))));
        info.setIsInterest(convert(cursor.getInt(cursor.getColumnIndex(ISINTEREST))));
        info.setIsShareSetting(convert(cursor.getInt(cursor.getColumnIndex(ISSHARESETTING))));
        info.setServerId(cursor.getLong(cursor.getColumnIndex(SERVERID)));
        
        return info;
    }
    
    /**
     * A null list leaves the cache untouched. An empty list still clears it. The clear and each
     * insert commit separately, so a failure partway through leaves only the entries written so
     * far.
     */
    public void saveRecycleList(List<RecycleBizInfo> recycleList){
        if (null == recycleList) {
            return;
        }else{
            delete();
            for (RecycleBizInfo recycleBizInfo : recycleList) {
                saveInfo(recycleBizInfo);
            }
        }
        
    }

    /**
     * Reads straight from the database on every call. Nothing is held in memory.
     */
    public List<RecycleBizInfo> getRecycleList() {
        return getAll();
    }
    
    /**
     * Removes all cached entries for this server and user.
     */
    public void clearRecycle(){
        delete();
    }
}
