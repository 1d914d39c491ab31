/*
 * Owns the database file and the three DAOs, one table each. The inner helper creates each DAO's
 * table from its table() and onCreate(), and on a version change drops and recreates them all.
 * DAOs call open() at the start of each operation and close() at its end; open stores the handle
 * in a shared field that close then closes, and both are synchronized on this instance.
 */
package com.bradarel.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.app.Cache;
import com.bradarel.app.Logger;

import java.util.ArrayList;

public class SQLite {
    private final SQLiteHelper mSQLiteHelper;
    private final Context mContext;
    private SQLiteDatabase database;

    private final EditLockDao editLockDao;              // 编辑锁定日志.
    private final MimeDao mimeDao;
    private final DocTaskDao docTaskDao;                // 传输任务 (service.IoService).

    protected SQLite(Context context) {
        // The DAOs only keep this reference here; they first use it through open() when an
        // operation runs.
        this.editLockDao = new EditLockDao(this);
        this.mimeDao = new MimeDao(this);
        this.docTaskDao = new DocTaskDao(this);
        this.mSQLiteHelper = new SQLiteHelper(context);
        this.mContext = context;
    }

    private ArrayList<Dao<?>> getDaoList() {
        ArrayList<Dao<?>> daoList = new ArrayList<>();
        daoList.add(editLockDao);
        daoList.add(mimeDao);
        daoList.add(docTaskDao);
        return daoList;
    }

    /**
     * Builds a new instance, with its own helper and DAOs, on every call.
     */
    public static synchronized SQLite instance(Context context) {
        return new SQLite(context);
    }

    public synchronized SQLiteDatabase open() {
        try {
            database = mSQLiteHelper.getWritableDatabase();
        } catch (Exception e) {
            // Falls back to getReadableDatabase when getWritableDatabase throws.
            database = mSQLiteHelper.getReadableDatabase();
        }
        return database;
    }

    public synchronized void close() {
        database.close();
    }

    public void clear() {
        // Each DAO's clear opens and closes the database on its own, in getDaoList order.
        for (Dao<?> dao : getDaoList()) {
            dao.clear();
        }
    }

    public EditLockDao getEditLockDao() {
        return editLockDao;
    }

    public MimeDao getMimeDao() {
        return mimeDao;
    }

    public DocTaskDao getDocTaskDao() {
        return docTaskDao;
    }

    /** The folder lists' offline copy, kept in the middle generation's database. */
    public BaseBizExDao getBaseBizExDao() {
        // The fully qualified name refers to the package's top-level SQLiteHelper class, not the
        // private inner helper below that has the same simple name.
        return com.bradarel.dao.SQLiteHelper.instance(mContext).getBaseBizExDao();
    }

    private final class SQLiteHelper extends SQLiteOpenHelper {
        /**
         * Raising this makes onUpgrade drop and recreate every table, discarding the stored rows.
         */
        final static int version = 1;

        SQLiteHelper(Context context) {
            super(context, Cache.getDatabaseName(context), null, version);
            setWriteAheadLoggingEnabled(true);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            for (Dao dao : getDaoList()) {
                // For MimeDao this runs "CREATE TABLE IF NOT EXISTS Mime (suffix VARCHAR(5),mime
                // VARCHAR(20),...)".
                sqLiteDatabase.execSQL("CREATE TABLE IF NOT EXISTS " + dao.table() + " (" + dao.onCreate() + ")");
            }
            Logger.d(SQLite.class.getName(), "create database complete.");
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            for (Dao dao : getDaoList()) {
                sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + dao.table());
            }
            onCreate(sqLiteDatabase);
        }
    }
}
