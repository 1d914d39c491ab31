/*
 * Builds the database through a nested SQLiteOpenHelper, keeps one instance of this class in a
 * static field, and hands out a shared SQLiteDatabase under a reference count. Each Dao is created
 * as a field with this helper, and list() gathers them so table creation, upgrade and clear all go
 * over the same set. open and close must be called in pairs: the first open fetches the handle,
 * and the close that brings the count back to zero closes it.
 */
package com.bradarel.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single process-wide owner of the database file and of one instance of each Dao. The Daos share
 * the connection through open and close. It is the middle generation's SQLite, so the Daos take
 * either.
 */
public class SQLiteHelper extends SQLite {

    final class Helper extends SQLiteOpenHelper {

        Helper(Context context) {
            // Version 12: a file stored with a lower version makes SQLiteOpenHelper call onUpgrade
            // on the first open.
            super(context, "data.db", null, 12);
            getWritableDatabase().enableWriteAheadLogging();
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (Dao<?> dao : list()) {
                // Each table takes its name from table() and its column list from the Dao's
                // onCreate(); this method runs only for a new file, so a Dao added to list()
                // reaches existing installs only through a version bump and onUpgrade.
                db.execSQL("CREATE TABLE IF NOT EXISTS " + dao.table() + " (" + dao.onCreate() + ")");
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for (Dao<?> dao : list()) {
                // Every table is dropped and rebuilt, so any version change discards all stored
                // rows rather than migrating them.
                db.execSQL("DROP TABLE IF EXISTS " + dao.table());
            }
            onCreate(db);
        }
    }

    private SQLiteHelper(Context context) {
        super(context);
        // Creating Helper opens the database in its constructor, which can run onCreate or
        // onUpgrade and so list(); the Dao fields are already set by then, because field
        // initializers run after super and before this body.
        mHelper = new Helper(context);
        mOpenCounter = new AtomicInteger(0);
    }

    private static SQLiteHelper instance;
    private Helper mHelper;
    private AtomicInteger mOpenCounter;
    private SQLiteDatabase database;
    private TalkBizDao talkBizDao = new TalkBizDao(this);
    private TalkBizServerDao talkBizServerDao = new TalkBizServerDao(this);
    private TalkBizGroupDao talkBizGroupDao = new TalkBizGroupDao(this);
    private TalkBizParticipantDao talkBizParticipantDao = new TalkBizParticipantDao(this);
    private TalkBizFileDao talkBizFileDao = new TalkBizFileDao(this);
    private TalkBizFolderDao talkBizFolderDao = new TalkBizFolderDao(this);
    private TalkMessageBizDao talkMessageBizDao = new TalkMessageBizDao(this);
    private MessageDao messageDao = new MessageDao(this);
    private UserTreeDao userTreeDao = new UserTreeDao(this);
    private BaseBizExDao baseBizExDao = new BaseBizExDao(this);
    private LogBizDao logBizDao = new LogBizDao(this);
    private ExternalBizDao externalBizDao = new ExternalBizDao(this);
    private DocLogDao docLogDao = new DocLogDao(this);
    private DocVersionDao docVersionDao = new DocVersionDao(this);
    private DocCacheDao docCacheDao = new DocCacheDao(this);
    private EditLockDao editLockDao = new EditLockDao(this);
    private MimeDao mimeDao = new MimeDao(this);

    /**
     * Builds a new list on each call; a new Dao needs both a field above and an entry here, or its
     * table is never created, dropped or cleared.
     */
    private ArrayList<Dao<?>> list() {
        ArrayList<Dao<?>> list = new ArrayList<>();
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
        list.add(editLockDao);
        list.add(mimeDao);
        return list;
    }

    public static synchronized SQLiteHelper instance(Context context) {
        // Only the Context from the call that creates the instance is used; later calls return
        // that same object and ignore their argument.
        if (instance == null) {
            synchronized (SQLiteHelper.class) {
                if (instance == null) {
                    instance = new SQLiteHelper(context);
                }
            }
        }
        return instance;
    }

    public static synchronized SQLiteHelper replace(Context context) {
        if (instance != null) {
            // close on the old instance goes through the reference count, and instance(context)
            // then builds its own Helper, counter and Dao objects, so Dao references taken from
            // the old helper are not the ones the new helper's getters return.
            instance.close();
            instance = null;
        }
        return instance(context);
    }

    public synchronized SQLiteDatabase open() {
        // Only the open that lifts the count from zero to one fetches the handle; for example
        // three opens give count 3 and one fetch, and the third matching close is the one that
        // closes it.
        if (mOpenCounter.incrementAndGet() == 1) {
            try {
                database = mHelper.getWritableDatabase();
            } catch (Exception e) {
                e.printStackTrace();
                // If a writable handle cannot be got, the readable one is what every later opener
                // receives until the count returns to zero.
                database = mHelper.getReadableDatabase();
            }
        }
        return database;
    }

    public synchronized void close() {
        // open and close both synchronize on the helper, so the count change and the setting or
        // clearing of database happen together for concurrent callers.
        if (mOpenCounter.decrementAndGet() == 0) {
            database.close();
            database = null;
        }
    }

    public void clear() {
        for (Dao<?> dao : list()) {
            dao.clear();
        }
    }

    /**
     * Each getter hands out the single Dao this helper built, the same object list() iterates
     * over.
     */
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

    public EditLockDao getEditLockDao() {
        return editLockDao;
    }

    public MimeDao getMimeDao() {
        return mimeDao;
    }
}
