/*
 * Caches the share targets of an item in a SQLite file kept per server code and user id. Each
 * ShareBizInfo is stored as one four-column row. saveShareList empties the table and then inserts
 * each entry in its own transaction, and getShareList reads every row back through
 * makeShareBizInfo. Each operation opens a database from mHelper and closes it in a finally block.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.biz.ShareBizInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description: 共享信息缓存
 */
public class ShareBizDao {
    
    /**
     * Raising this makes onUpgrade drop the table and recreate it empty.
     */
    static final int DB_VERSION = 1;
    static final String TABLENAME = "ShareBizInfo";
    static final String TARGETTYPE = "targetType", TARGETID = "targetId",
            TARGETNAME = "targetName", SHARERIGHT = "shareRight";
    SQLiteOpenHelper mHelper;
    
    public ShareBizDao(Context context, int userId, String serverCode) {
        // For example, serverCode "A1" with userId 7 gives "A1_7_shareBiz.db". A null serverCode
        // becomes "null".
        String dbName = new StringBuilder(String.valueOf(serverCode)).append("_").append(userId).append("_shareBiz.db").toString();
        mHelper = new ShareBizDbOpenHelper(context, dbName);
    }
    
    class ShareBizDbOpenHelper extends SQLiteOpenHelper {
        
        public ShareBizDbOpenHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            String sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLENAME).append(" (").append(TARGETTYPE).append(" INTEGER,").append(TARGETID).append(" INTEGER,").append(TARGETNAME)
                    .append(" VARCHAR(50),").append(SHARERIGHT).append(" INTEGER)").toString();
            db.execSQL(sql);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards the cached shares and rebuilds the table.
            db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(TABLENAME).toString());
            onCreate(db);
        }
    }

    
    /**
     * 加入共享信息列表
     * */
    private void saveInfo(ShareBizInfo info) {
        // One row per call, each in its own transaction, after which the database is closed.
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // The column list is named explicitly, so this insert keeps working if columns are
            // reordered in onCreate.
            StringBuilder sql = new StringBuilder("INSERT INTO ").append(TABLENAME).append("(").append(TARGETTYPE).append(",")
                    .append(TARGETID).append(",").append(TARGETNAME).append(",").append(SHARERIGHT)
                    .append(") VALUES(?,?,?,?)");
            db.execSQL(sql.toString(), new Object[] { info.getTargetType(), info.getTargetId(), info.getTargetName(), info.getShareRight() });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
        
    }
    
    /**
     * 获取共享信息列表
     * */
    private List<ShareBizInfo> getAll() {
        // Reads every row. An empty table gives an empty list, never null.
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<ShareBizInfo> shareBizList = new ArrayList<ShareBizInfo>();
        try {
            StringBuilder sql = new StringBuilder("SELECT * FROM ").append(TABLENAME);
            Cursor cursor = db.rawQuery(sql.toString(), null);
            while (cursor.moveToNext()) {
                ShareBizInfo info = makeShareBizInfo(cursor);
                shareBizList.add(info);
            }
            cursor.close();
        }
        finally {
            db.close();
        }
        return shareBizList;
    }

    /**
     * A null where-clause removes all rows and keeps the table.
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
     * Columns are found by name, so the SELECT * order does not matter.
     */
    private ShareBizInfo makeShareBizInfo(Cursor cursor) {
        ShareBizInfo info = new ShareBizInfo();
        info.setTargetType(cursor.getInt(cursor.getColumnIndex(TARGETTYPE)));
        info.setTargetId(cursor.getLong(cursor.getColumnIndex(TARGETID)));
        info.setTargetName(cursor.getString(cursor.getColumnIndex(TARGETNAME)));
        info.setShareRight(cursor.getInt(cursor.getColumnIndex(SHARERIGHT)));
        return info;
    }
    
    /**
     * A null list leaves the cache as it is, while an empty list clears it. Because the clear and
     * each insert commit separately, a failure partway through leaves only the entries written
     * before it.
     */
    public void saveShareList(List<ShareBizInfo> shareList) {
        if (null == shareList) {
            return;
        }
        else {
            delete();
            for (ShareBizInfo shareBizInfo : shareList) {
                saveInfo(shareBizInfo);
            }
        }
        
    }
    
    public List<ShareBizInfo> getShareList() {
        return getAll();
    }
    
}
