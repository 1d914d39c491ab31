/*
 * Owns the single SQLite database file "data.db" and the DAO objects for its tables. One
 * process-wide instance is created by instance and rebuilt by replace, and it hands itself to
 * every DAO constructor. open and close share a counter: the connection opens on the first open
 * and closes only when matching close calls bring the counter back to zero. list() gives the
 * single DAO order that onCreate, onUpgrade and clear walk. A new DAO needs a field, a getter and
 * an entry there before its table exists.
 */
package com.bradarel.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.bradarel.cache.dao.BaseBizExDao;
import com.bradarel.cache.dao.Dao;
import com.bradarel.cache.dao.DocCacheDao;
import com.bradarel.cache.dao.DocLogDao;
import com.bradarel.cache.dao.DocVersionDao;
import com.bradarel.cache.dao.ExternalBizDao;
import com.bradarel.cache.dao.LogBizDao;
import com.bradarel.cache.dao.MessageDao;
import com.bradarel.cache.dao.TalkBizDao;
import com.bradarel.cache.dao.TalkBizFileDao;
import com.bradarel.cache.dao.TalkBizFolderDao;
import com.bradarel.cache.dao.TalkBizGroupDao;
import com.bradarel.cache.dao.TalkBizParticipantDao;
import com.bradarel.cache.dao.TalkBizServerDao;
import com.bradarel.cache.dao.TalkMessageBizDao;
import com.bradarel.cache.dao.UserTreeDao;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class SQLiteHelper {

    /**
     * Process-wide instance; it changes only through instance and replace.
     */
    private static SQLiteHelper instance = null;
    private Helper mHelper;
    private SQLiteDatabase database;
    /**
     * Counts open calls not yet matched by close; the connection stays open while it is above
     * zero.
     */
    private AtomicInteger mOpenCounter;

    private TalkBizDao talkBizDao;
    private TalkBizServerDao talkBizServerDao;
    private TalkBizGroupDao talkBizGroupDao;
    private TalkBizParticipantDao talkBizParticipantDao;
    private TalkBizFileDao talkBizFileDao;
    private TalkBizFolderDao talkBizFolderDao;
    private TalkMessageBizDao talkMessageBizDao;

    private MessageDao messageDao;
    private UserTreeDao userTreeDao;
    private BaseBizExDao baseBizExDao;

    private LogBizDao logBizDao;
    private ExternalBizDao externalBizDao;

    private DocLogDao docLogDao;
    private DocVersionDao docVersionDao;
    private DocCacheDao docCacheDao;

    private SQLiteHelper(Context context) {
        this.talkBizDao = new TalkBizDao(this);
        this.talkBizServerDao = new TalkBizServerDao(this);
        this.talkBizGroupDao = new TalkBizGroupDao(this);
        this.talkBizParticipantDao = new TalkBizParticipantDao(this);
        this.talkBizFileDao = new TalkBizFileDao(this);
        this.talkBizFolderDao = new TalkBizFolderDao(this);
        this.talkMessageBizDao = new TalkMessageBizDao(this);

        this.messageDao = new MessageDao(this);
        this.userTreeDao = new UserTreeDao(this);
        this.baseBizExDao = new BaseBizExDao(this);

        this.logBizDao = new LogBizDao(this);
        this.externalBizDao = new ExternalBizDao(this);

        this.docLogDao = new DocLogDao(this);
        this.docVersionDao = new DocVersionDao(this);
        this.docCacheDao = new DocCacheDao(this);

        // Must come after every DAO field is set. On systems above HONEYCOMB, the Helper
        // constructor opens the database, and a new file runs onCreate, which walks list(). Unset
        // fields would add null entries there.
        mHelper = new Helper(context);
        mOpenCounter = new AtomicInteger(0);
    }

    /**
     * Builds a fresh list in a fixed order, so tables are created, dropped and cleared in this
     * order.
     */
    private ArrayList<Dao<?>> list() {
        ArrayList<Dao<?>> list = new ArrayList<Dao<?>>();
        list.add(talkBizDao);
        list.add(talkBizServerDao);
        list.add(talkBizGroupDao);
        list.add(talkBizParticipantDao);
        list.add(talkBizFileDao);
        list.add(talkBizFolderDao);
        list.add(talkMessageBizDao);

        list.add(messageDao);
        list.add(userTreeDao);
        list.add(baseBizExDao);

        list.add(logBizDao);
        list.add(externalBizDao);

        list.add(docLogDao);
        list.add(docVersionDao);
        list.add(docCacheDao);
        return list;
    }

    /**
     * The synchronized method and the inner block both lock the class, so at most one instance is
     * built. The first caller's context is the one the Helper receives.
     */
    public synchronized static SQLiteHelper instance(Context context) {
        if (instance == null) {
            synchronized (SQLiteHelper.class) {
                if (instance == null) {
                    instance = new SQLiteHelper(context);
                }
            }
        }
        return instance;
    }

    public synchronized static SQLiteHelper replace(Context context) {
        // Calls close once on the outgoing instance, then drops it. The following instance call
        // builds new DAOs, a new Helper and a counter starting at 0.
        if (instance != null) {
            instance.close();
            instance = null;
        }
        return instance(context);
    }

    public synchronized SQLiteDatabase open() {
        // Only the call that raises the counter from 0 to 1 opens a connection. Later callers
        // share that same database object until the counter falls back to zero.
        if (mOpenCounter.incrementAndGet() == 1) {
            // 打开新的数据库连接
            try {
                database = mHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                // If getting a writable handle throws, the error is printed and
                // getReadableDatabase is used instead.
                database = mHelper.getReadableDatabase();
            }
        }
        return database;
    }

    public synchronized void close() {
        // Each open must be paired with exactly one close. The last release closes the connection
        // and clears the field, so the next open reopens it.
        if (mOpenCounter.decrementAndGet() == 0) {
            // 关闭数据库连接
            database.close();
            database = null;
        }
    }

    /**
     * Delegates to each DAO's own clear in list() order.
     */
    public void clear() {
        for (Dao<?> dao : list()) {
            dao.clear();
        }
    }

    public TalkBizDao getTalkBizDao() {
        return talkBizDao;
    }

    public TalkBizServerDao getTalkBizServerDao() {
        return talkBizServerDao;
    }

    public TalkBizGroupDao getTalkBizGroupDao() {
        return talkBizGroupDao;
    }

    public TalkBizParticipantDao getTalkBizParticipantDao() {
        return talkBizParticipantDao;
    }

    public TalkBizFileDao getTalkBizFileDao() {
        return talkBizFileDao;
    }

    public TalkBizFolderDao getTalkBizFolderDao() {
        return talkBizFolderDao;
    }

    public TalkMessageBizDao getTalkMessageBizDao() {
        return talkMessageBizDao;
    }

    public MessageDao getMessageDao() {
        return messageDao;
    }

    public UserTreeDao getUserTreeDao() {
        return userTreeDao;
    }

    public BaseBizExDao getBaseBizExDao() {
        return baseBizExDao;
    }

    public LogBizDao getLogBizDao() {
        return logBizDao;
    }

    public ExternalBizDao getExternalBizDao() {
        return externalBizDao;
    }

    public DocLogDao getDocLogDao() {
        return docLogDao;
    }

    public DocVersionDao getDocVersionDao() {
        return docVersionDao;
    }

    public DocCacheDao getDocCacheDao() {
        return docCacheDao;
    }

    /**
     * A non-static inner class, so onCreate and onUpgrade can reach the outer list().
     */
    final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Schema version 1. Raising it makes onUpgrade run on existing databases.
            super(context, "data.db", null, 1);

            // 在API 12及以上系统中启用预写日志以支持并发访问
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
                // This opens the database inside the constructor, so onCreate can run while
                // SQLiteHelper is still being constructed.
                getWritableDatabase().enableWriteAheadLogging();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Dao<?> dao : list()) {
                StringBuilder sql = new StringBuilder();
                // For a DAO whose table() is "t" and onCreate() is "id INTEGER", the statement
                // becomes "CREATE TABLE IF NOT EXISTS t (id INTEGER)".
                sql.append("CREATE TABLE IF NOT EXISTS");
                sql.append(" " + dao.table() + " ");
                sql.append("(");
                sql.append(dao.onCreate());
                sql.append(")");
                db.execSQL(String.valueOf(sql));        // 创建数据表
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Dao<?> dao : list()) {
                // Drops every listed table and all its rows, then recreates them from the current
                // definitions. Tables not in list() are left as they are.
                db.execSQL("DROP TABLE IF EXISTS " + dao.table());
            }
            onCreate(db);
        }
    }
}
