/*
 * Caches talk business data in one SQLite database per account and enterprise. Each talk has one
 * TalkInfo summary row, and five child tables hold its participants, files, folders, groups and
 * servers. getInstance hands out a shared instance, and every private reader or writer opens the
 * database, runs one query or transaction and closes it again. Public save methods delete a talk's
 * existing rows before inserting the new lists, and public getters join the summary row with its
 * child lists into a TalkBizInfo. Child rows are tied to a talk by talkId and by parentServerId,
 * which must equal the talk's serverId for the rows to be read back.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.TalkInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TokenUtils;

import java.util.ArrayList;
import java.util.List;

public class TalkBizDao {
    /**
     * Helper for the one database file this instance serves; getInstance compares its database
     * name to decide whether the cached instance can be reused.
     */
    private TalkBizDbOpenHelper openHelper;
    /**
     * Single shared instance. getInstance replaces it whenever a different account and enterprise
     * pair is asked for, so only one database file is served through it at a time.
     */
    static TalkBizDao dao;
    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes onUpgrade drop and recreate
     * every table, which discards all cached rows.
     */
    private final static int DB_VERSION = 1;
    /**
     * Filters for getTalkInfosToMode: MODE_UNWORKSHOP selects talks whose ownerId is 0, and
     * MODE_WORKSHOP selects those with any other ownerId.
     */
    final static int MODE_UNWORKSHOP = 0;
    final static int MODE_WORKSHOP = 1;

    /**
     * TalkInfo holds one summary row per talk. The other five tables hold the child lists, and
     * each of their rows carries the talk's talkId and a parentServerId.
     */
    static final String TABLENAME_1 = "TalkInfo";
    static final String TABLENAME_2 = "ParticipantInfo";
    static final String TABLENAME_3 = "FileInfo";
    static final String TABLENAME_4 = "FolderInfo";
    static final String TABLENAME_5 = "GroupInfo";
    static final String TABLENAME_6 = "TalkServerInfo";

    /**
     * Column names shared by the CREATE statements, inserts, WHERE clauses and cursor reads, so
     * renaming one here changes all of them. An existing database keeps its old columns unless
     * DB_VERSION is raised.
     */
    static final String FIELD_ISSHARED = "isShared";
    static final String FIELD_FILEID = "fileId";
    static final String FIELD_FILENAME = "fileName";
    static final String FIELD_FOLDERID = "folderId";
    static final String FIELD_FOLDERNAME = "folderName";
    static final String FIELD_GROUPID = "groupId";
    static final String FIELD_GROUPNAME = "groupName";
    static final String FIELD_SEX = "sex";
    static final String FIELD_OWNERID = "ownerId";
    static final String FIELD_PARENTSERVERID = "parentServerId";
    static final String FIELD_SERVERNAME = "serverName";
    static final String FIELD_SERVERID = "serverId";
    static final String FIELD_VERSION = "version";
    static final String FIELD_TALKID = "talkId";
    static final String FIELD_USERID = "userId";
    static final String FIELD_USERNAME = "userName";
    static final String FIELD_FOLDERS = "folders";
    static final String FIELD_PARENTFOLDERID = "parentFolderId";
    static final String FIELD_GROUPS = "groups";
    static final String FIELD_USERS = "users";
    static final String FIELD_FILES = "files";
    static final String FIELD_TALKNAME = "talkName";
    static final String FIELD_SERVERS = "servers";

    /**
     * Creates the six tables on first open and rebuilds them on a version change. There is no
     * migration step, so an upgrade always starts from empty tables.
     */
    class TalkBizDbOpenHelper extends SQLiteOpenHelper {
        public TalkBizDbOpenHelper(Context context, String dbName) {
            super(context, dbName, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The users, files, folders, groups and servers columns hold id strings built by
            // TalkUtils, so a talk can be matched by its members without reading the child tables.
            // No key or index is declared, so duplicates are kept out only by the
            // delete-then-insert order of the save methods.
            String sql_TalkInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_1 + " (" +
                    FIELD_SERVERID + " INTEGER," + FIELD_TALKID + " INTEGER," +
                    FIELD_OWNERID + " INTEGER," + FIELD_TALKNAME + " VARCHAR(100)," +
                    FIELD_USERS + " VARCHAR(100)," + FIELD_FILES + " VARCHAR(100)," +
                    FIELD_FOLDERS + " VARCHAR(100)," + FIELD_GROUPS + " VARCHAR(100)," +
                    FIELD_SERVERS + " VARCHAR(100))";

            String sql_ParticipantInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_2 + " (" +
                    FIELD_TALKID + " INTEGER," + FIELD_PARENTSERVERID + " INTEGER," +
                    FIELD_USERID + " INTEGER," + FIELD_USERNAME + " VARCHAR(100)," +
                    FIELD_SEX + " INTEGER)";

            String sql_FileInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_3 + " (" +
                    FIELD_TALKID + " INTEGER," + FIELD_PARENTSERVERID + " INTEGER," +
                    FIELD_SERVERID + " INTEGER," + FIELD_FILEID + " INTEGER," +
                    FIELD_FILENAME + " VARCHAR(100)," + FIELD_VERSION + " VARCHAR(100)," +
                    FIELD_ISSHARED + " INTEGER," + FIELD_PARENTFOLDERID + " INTEGER)";

            String sql_FolderInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_4 + " (" +
                    FIELD_TALKID + " INTEGER," + FIELD_PARENTSERVERID + " INTEGER," +
                    FIELD_SERVERID + " INTEGER," + FIELD_FOLDERID + " INTEGER," +
                    FIELD_FOLDERNAME + " VARCHAR(100)," + FIELD_ISSHARED + " INTEGER," +
                    FIELD_PARENTFOLDERID + " INTEGER)";

            String sql_GroupInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_5 + " (" +
                    FIELD_TALKID + " INTEGER," + FIELD_PARENTSERVERID + " INTEGER," +
                    FIELD_GROUPID + " INTEGER," + FIELD_GROUPNAME + " VARCHAR(100))";

            String sql_TalkServerInfo = "CREATE TABLE IF NOT EXISTS " + TABLENAME_6 + " (" +
                    FIELD_TALKID + " INTEGER," + FIELD_PARENTSERVERID + " INTEGER," +
                    FIELD_SERVERID + " INTEGER," + FIELD_SERVERNAME + " VARCHAR(50))";

            // No table references another, so the order of these statements does not matter.
            db.execSQL(sql_TalkInfo);
            db.execSQL(sql_ParticipantInfo);
            db.execSQL(sql_FileInfo);
            db.execSQL(sql_FolderInfo);
            db.execSQL(sql_GroupInfo);
            db.execSQL(sql_TalkServerInfo);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Every table is dropped whatever oldVersion and newVersion are, and onCreate then
            // recreates them empty.
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_1);
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_2);
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_3);
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_4);
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_5);
            db.execSQL("DROP TABLE IF EXISTS " + TABLENAME_6);

            onCreate(db);
        }
    }

    /**
     * Private, so instances only come from getInstance. The file name joins account and enterprise
     * id: account "acct" with enterprise 3 gives acct_3_talkBiz.db. SQLiteOpenHelper does not open
     * the file until a reader or writer asks for a database.
     */
    private TalkBizDao(int enterpriseId, String account, Context context) {
        String dbName = account + "_" + enterpriseId + "_talkBiz.db";
        openHelper = new TalkBizDbOpenHelper(context, dbName);
    }

    /**
     * Returns the shared instance for this account and enterprise, building the same file name as
     * the constructor. A new instance is made only when none exists or the cached one serves
     * another file. The check is repeated inside the lock so that two threads asking for the same
     * new file at once end up with one instance.
     */
    public static TalkBizDao getInstance(int enterpriseId, String account, Context context) {
        String dbName = account + "_" + enterpriseId + "_talkBiz.db";
        if (dao == null || !dbName.equals(dao.openHelper.getDatabaseName())) {
            synchronized (TalkBizDao.class) {
                if (dao == null || !dbName.equals(dao.openHelper.getDatabaseName())) {
                    dao = new TalkBizDao(enterpriseId, account, context);
                }
            }
        }
        return dao;
    }

    /**
     * 保存TalkInfo
     */
    private synchronized void saveTalkInfo(TalkInfo talkInfo) {
        // Every writer follows this pattern: open, begin one transaction, mark success only after
        // all statements have run, then end and close in finally. An exception therefore rolls
        // back the whole batch and still releases the database.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // A plain INSERT with no conflict clause, so calling it twice stores two rows for the
            // same talkId and serverId. saveTalkBiz deletes the matching row first for that
            // reason.
            String sql = "INSERT INTO " + TABLENAME_1 + "(" +
                    FIELD_SERVERID + "," + FIELD_TALKID + "," +
                    FIELD_OWNERID + "," + FIELD_TALKNAME + "," +
                    FIELD_USERS + "," + FIELD_FILES + "," +
                    FIELD_FOLDERS + "," + FIELD_GROUPS + "," + FIELD_SERVERS +
                    ") VALUES(?,?,?,?,?,?,?,?,?)";

            db.execSQL(sql, new Object[]{
                    talkInfo.getServerId(), talkInfo.getTalkId(),
                    talkInfo.getOwnerId(), talkInfo.getTalkName(),
                    talkInfo.getUsers(), talkInfo.getFiles(),
                    talkInfo.getFolders(), talkInfo.getGroups(),
                    talkInfo.getServers()});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 保存ParticipantInfo
     */
    private synchronized void setParticipants(List<TalkBizParticipantInfo> participantInfos, long talkId) {
        // Inserts the whole participant list in one transaction, so either every row is written or
        // none is. An empty list commits an empty transaction.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            // Each row takes the talkId argument but the item's own parentServerId. Readers look
            // rows up by the talk's serverId, so a participant with a different parentServerId is
            // stored but never returned for that talk.
            for (TalkBizParticipantInfo pi : participantInfos) {
                String sql = "INSERT INTO " + TABLENAME_2 + "(" +
                        FIELD_TALKID + "," + FIELD_PARENTSERVERID + "," +
                        FIELD_USERID + "," + FIELD_USERNAME + "," + FIELD_SEX +
                        ") VALUES(?,?,?,?,?)";
                db.execSQL(sql, new Object[]{
                        talkId, pi.getParentServerId(), pi.getUserId(), pi.getUserName(), pi.getSex()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 保存FileInfo
     */
    private synchronized void setFiles(List<TalkBizFileInfo> fileInfos, long talkId) {
        // Inserts all files of one talk in a single transaction. talkId comes from the argument;
        // every other value, including parentServerId, comes from the file item.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (TalkBizFileInfo fi : fileInfos) {
                String sql = "INSERT INTO " + TABLENAME_3 + "(" +
                        FIELD_TALKID + "," + FIELD_PARENTSERVERID + "," +
                        FIELD_SERVERID + "," + FIELD_FILEID + "," + FIELD_FILENAME + "," +
                        FIELD_VERSION + "," + FIELD_ISSHARED + "," + FIELD_PARENTFOLDERID +
                        ") VALUES(?,?,?,?,?,?,?,?)";
                // The boolean isShared is stored as 1 or 0 through the boolean overload, and the
                // int overload reads it back.
                db.execSQL(sql, new Object[]{
                        talkId, fi.getParentServerId(), fi.getServerId(),
                        fi.getFileId(), fi.getFileName(), fi.getVersion(),
                        isShared(fi.isShared()), fi.getParentFolderId()
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Encodes the shared flag for the INTEGER isShared column: true becomes 1 and false becomes 0.
     */
    private int isShared(boolean isShared) {
        return isShared ? 1 : 0;
    }

    /**
     * Decodes the column. Only exactly 1 counts as shared, so 0 or 2 both give false.
     */
    private boolean isShared(int isShared) {
        return isShared == 1;
    }

    /**
     * 保存FolderInfo
     */
    private synchronized void setFolders(List<TalkBizFolderInfo> folderInfos, long talkId) {
        // Same column pattern as setFiles but without version. talkId comes from the argument and
        // every other value, including parentServerId, comes from the folder item.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (TalkBizFolderInfo fi : folderInfos) {
                String sql = "INSERT INTO " + TABLENAME_4 + "(" +
                        FIELD_TALKID + "," + FIELD_PARENTSERVERID + "," +
                        FIELD_SERVERID + "," + FIELD_FOLDERID + "," + FIELD_FOLDERNAME + "," +
                        FIELD_ISSHARED + "," + FIELD_PARENTFOLDERID +
                        ") VALUES(?,?,?,?,?,?,?)";
                db.execSQL(sql, new Object[]{
                        talkId, fi.getParentServerId(), fi.getServerId(),
                        fi.getFolderId(), fi.getFolderName(), isShared(fi.isShared()), fi.getParentFolderId()
                });
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 保存GroupInfo
     */
    private synchronized void setGroups(List<TalkBizGroupInfo> groupInfos, long talkId) {
        // Only parentServerId, groupId and groupName are stored per group, and getGroupInfos
        // restores exactly these three fields.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (TalkBizGroupInfo gi : groupInfos) {
                String sql = "INSERT INTO " + TABLENAME_5 + "(" +
                        FIELD_TALKID + "," + FIELD_PARENTSERVERID + "," +
                        FIELD_GROUPID + "," + FIELD_GROUPNAME +
                        ") VALUES(?,?,?,?)";
                db.execSQL(sql, new Object[]{
                        talkId, gi.getParentServerId(), gi.getGroupId(), gi.getGroupName()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 保存ServerInfo
     */
    private synchronized void setTalkServers(List<TalkBizServerInfo> serverInfos, long talkId) {
        // Here serverId is the listed server's own id, while parentServerId ties the row to the
        // talk's server for lookups and deletes.
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {

            for (TalkBizServerInfo si : serverInfos) {
                String sql = "INSERT INTO " + TABLENAME_6 + "(" +
                        FIELD_TALKID + "," + FIELD_PARENTSERVERID + "," +
                        FIELD_SERVERID + "," + FIELD_SERVERNAME +
                        ") VALUES(?,?,?,?)";
                db.execSQL(sql, new Object[]{
                        talkId, si.getParentServerId(), si.getServerId(), si.getServerName()});
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Looks up the summary row by talkId and the row's own serverId and returns null when there is
     * none. If duplicate rows exist, only the first one the cursor returns is used.
     */
    private synchronized TalkInfo getTalkInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        TalkInfo ti = null;
        try {
            Cursor c = db.query(TABLENAME_1, null,
                    FIELD_TALKID + " = ? and " + FIELD_SERVERID + " = ? ",
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)},
                    null, null, null);
            if (c.moveToFirst())
                ti = setTalkInfo(c);

            c.close();
        } finally {
            db.close();
        }
        return ti;
    }

    /**
     * Matches only rows whose ownerId is 0 and whose users string equals the argument exactly. The
     * caller must therefore build the string in the same format TalkUtils produced when saving.
     * Returns null when nothing matches.
     */
    private synchronized TalkInfo getTalkInfoByUsers(String users, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        TalkInfo participantInfo = null;
        try {
            String sql = FIELD_OWNERID + " = 0 AND " + FIELD_USERS + " = ? AND " + FIELD_SERVERID + " = ? ";
            Cursor c = db.query(TABLENAME_1, null, sql, new String[]{users, String.valueOf(serverId)}, null, null, null);
            if (c.moveToFirst()) participantInfo = setTalkInfo(c);

            c.close();
        } finally {
            db.close();
        }
        return participantInfo;
    }

    /**
     * Reads all participant rows of one talk, comparing serverId with the parentServerId column.
     * The result is never null: an unknown talk gives an empty list. talkId is not set on the
     * returned items.
     */
    private synchronized List<TalkBizParticipantInfo> getParticipantInfos(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkBizParticipantInfo> participantInfos = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_2 +
                    " WHERE " + FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            Cursor c = db.rawQuery(sql, new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            while (c.moveToNext()) {
                TalkBizParticipantInfo pi = new TalkBizParticipantInfo();
                pi.setParentServerId(c.getLong(c.getColumnIndex(FIELD_PARENTSERVERID)));
                pi.setUserId(c.getInt(c.getColumnIndex(FIELD_USERID)));
                pi.setUserName(c.getString(c.getColumnIndex(FIELD_USERNAME)));
                pi.setSex(c.getInt(c.getColumnIndex(FIELD_SEX)));
                participantInfos.add(pi);
            }
            c.close();
        } finally {
            db.close();
        }
        return participantInfos;
    }

    /**
     * Same lookup as getParticipantInfos, applied to files, with isShared decoded from its 0/1
     * column. No ORDER BY is given, so row order is whatever SQLite returns.
     */
    private synchronized List<TalkBizFileInfo> getFileInfos(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkBizFileInfo> fileInfos = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_3 +
                    " WHERE " + FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ?";
            Cursor c = db.rawQuery(sql,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            while (c.moveToNext()) {
                TalkBizFileInfo fi = new TalkBizFileInfo();
                fi.setParentServerId(c.getLong(c.getColumnIndex(FIELD_PARENTSERVERID)));
                fi.setServerId(c.getLong(c.getColumnIndex(FIELD_SERVERID)));
                fi.setFileId(c.getLong(c.getColumnIndex(FIELD_FILEID)));
                fi.setFileName(c.getString(c.getColumnIndex(FIELD_FILENAME)));
                fi.setParentFolderId(c.getLong(c.getColumnIndex(FIELD_PARENTFOLDERID)));
                fi.setShared(isShared(c.getInt(c.getColumnIndex(FIELD_ISSHARED))));
                fi.setVersion(c.getString(c.getColumnIndex(FIELD_VERSION)));
                fileInfos.add(fi);
            }
            c.close();
        } finally {
            db.close();
        }
        return fileInfos;
    }

    /**
     * Reads the folder rows of one talk under parentServerId = serverId; returns an empty list
     * when none match.
     */
    private synchronized List<TalkBizFolderInfo> getFolderInfos(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkBizFolderInfo> folderInfos = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_4 +
                    " WHERE " + FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ?";
            Cursor c = db.rawQuery(sql,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            while (c.moveToNext()) {
                TalkBizFolderInfo fi = new TalkBizFolderInfo();
                fi.setParentServerId(c.getLong(c.getColumnIndex(FIELD_PARENTSERVERID)));
                fi.setServerId(c.getLong(c.getColumnIndex(FIELD_SERVERID)));
                fi.setFolderId(c.getLong(c.getColumnIndex(FIELD_FOLDERID)));
                fi.setFolderName(c.getString(c.getColumnIndex(FIELD_FOLDERNAME)));
                fi.setParentFolderId(c.getLong(c.getColumnIndex(FIELD_PARENTFOLDERID)));
                fi.setShared(isShared(c.getInt(c.getColumnIndex(FIELD_ISSHARED))));
                folderInfos.add(fi);
            }
            c.close();
        } finally {
            db.close();
        }
        return folderInfos;
    }

    /**
     * Reads the group rows of one talk under the same key; returns an empty list when none match.
     */
    private synchronized List<TalkBizGroupInfo> getGroupInfos(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkBizGroupInfo> groupInfos = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_5 +
                    " WHERE " + FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ?";
            Cursor c = db.rawQuery(sql,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            while (c.moveToNext()) {
                TalkBizGroupInfo gi = new TalkBizGroupInfo();
                gi.setParentServerId(c.getLong(c.getColumnIndex(FIELD_PARENTSERVERID)));
                gi.setGroupId(c.getInt(c.getColumnIndex(FIELD_GROUPID)));
                gi.setGroupName(c.getString(c.getColumnIndex(FIELD_GROUPNAME)));
                groupInfos.add(gi);
            }
            c.close();
        } finally {
            db.close();
        }
        return groupInfos;
    }

    /**
     * Reads the server rows of one talk. parentServerId is the lookup key, while serverId in each
     * item is the listed server's own id.
     */
    private synchronized List<TalkBizServerInfo> getTalkServerInfos(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkBizServerInfo> talkServerIndos = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_6 +
                    " WHERE " + FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ?";
            Cursor c = db.rawQuery(sql,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            while (c.moveToNext()) {
                TalkBizServerInfo si = new TalkBizServerInfo();
                si.setParentServerId(c.getLong(c.getColumnIndex(FIELD_PARENTSERVERID)));
                si.setServerId(c.getLong(c.getColumnIndex(FIELD_SERVERID)));
                si.setServerName(c.getString(c.getColumnIndex(FIELD_SERVERNAME)));
                talkServerIndos.add(si);
            }
            c.close();
        } finally {
            db.close();
        }

        return talkServerIndos;
    }

    /**
     * Returns every summary row in the database, whether its ownerId is zero or not, each decoded
     * by setTalkInfo.
     */
    private synchronized List<TalkInfo> getTalkInfos() {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkInfo> tis = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME_1;
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                TalkInfo ti = setTalkInfo(c);
                tis.add(ti);
            }
            c.close();
        } finally {
            db.close();
        }
        return tis;
    }

    /**
     * Chooses the WHERE clause from mode: MODE_UNWORKSHOP keeps only rows with ownerId 0, and
     * MODE_WORKSHOP keeps any non-zero ownerId. For example, a row with ownerId 7 is returned only
     * for MODE_WORKSHOP.
     */
    private synchronized List<TalkInfo> getTalkInfosToMode(int mode) {
        SQLiteDatabase db = openHelper.getReadableDatabase();
        List<TalkInfo> tis = new ArrayList<>();
        try {
            String sql = "";
            if (mode == MODE_UNWORKSHOP) {
                sql = "SELECT * FROM " + TABLENAME_1 + " WHERE " + FIELD_OWNERID + " == 0";
            } else if (mode == MODE_WORKSHOP) {
                sql = "SELECT * FROM " + TABLENAME_1 + " WHERE " + FIELD_OWNERID + " != 0";
            }
            Cursor c = db.rawQuery(sql, null);
            while (c.moveToNext()) {
                TalkInfo ti = setTalkInfo(c);
                tis.add(ti);
            }
            c.close();
        } finally {
            db.close();
        }
        return tis;
    }

    /**
     * Copies the cursor's current row into a new TalkInfo without moving the cursor, so callers
     * must position it first. It takes no lock because it only reads from a cursor the caller
     * already holds.
     */
    private TalkInfo setTalkInfo(Cursor c) {
        TalkInfo ti = new TalkInfo();
        ti.setServerId(c.getLong(c.getColumnIndex(FIELD_SERVERID)));
        ti.setTalkId(c.getLong(c.getColumnIndex(FIELD_TALKID)));
        ti.setOwnerId(c.getInt(c.getColumnIndex(FIELD_OWNERID)));
        ti.setTalkName(c.getString(c.getColumnIndex(FIELD_TALKNAME)));
        ti.setUsers(c.getString(c.getColumnIndex(FIELD_USERS)));
        ti.setFiles(c.getString(c.getColumnIndex(FIELD_FILES)));
        ti.setFolders(c.getString(c.getColumnIndex(FIELD_FOLDERS)));
        ti.setGroups(c.getString(c.getColumnIndex(FIELD_GROUPS)));
        ti.setServers(c.getString(c.getColumnIndex(FIELD_SERVERS)));

        return ti;
    }

    /**
     * Removes only the summary row, matched on its own serverId column. Child rows stay until
     * their own delete methods run.
     */
    private synchronized void deleteTalkInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ? ";
            db.delete(TABLENAME_1,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the participant rows of one talk. Child tables match serverId against
     * parentServerId, the same key their readers use.
     */
    private synchronized void deleteParticipantInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            db.delete(TABLENAME_2,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the file rows stored under this talkId and parentServerId in one transaction; rows
     * under any other parentServerId stay.
     */
    private synchronized void deleteFileInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            db.delete(TABLENAME_3,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the folder rows under this talkId and parentServerId; rows under other
     * parentServerIds stay.
     */
    private synchronized void deleteFolderInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            db.delete(TABLENAME_4,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the group rows stored for the talk under parentServerId = serverId.
     */
    private synchronized void deleteGroupInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            db.delete(TABLENAME_5,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes the server-list rows stored for the talk under parentServerId = serverId.
     */
    private synchronized void deleteTalkServerInfo(long talkId, long serverId) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_TALKID + " = ? AND " + FIELD_PARENTSERVERID + " = ? ";
            db.delete(TABLENAME_6,
                    whereClause,
                    new String[]{String.valueOf(talkId), String.valueOf(serverId)});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Changes only talkName of the matching summary row. If no row matches, nothing is written and
     * no error is raised.
     */
    private synchronized void updateTalkInfoName(long talkId, long serverId, String talkName) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_TALKNAME + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    talkName, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Replaces only the users id string in the summary row. updateTalkBizUsers replaces the
     * participant rows separately.
     */
    private synchronized void updateTakInfoUsers(long talkId, long serverId, String users) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_USERS + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    users, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Replaces only the files id string of the summary row; the file rows themselves are rewritten
     * elsewhere.
     */
    private synchronized void updateTakInfoFiles(long talkId, long serverId, String files) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_FILES + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    files, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Replaces only the folders id string of the summary row.
     */
    private synchronized void updateTakInfoFolders(long talkId, long serverId, String folders) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_FOLDERS + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    folders, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Replaces only the groups id string of the summary row.
     */
    private synchronized void updateTakInfoGroups(long talkId, long serverId, String groups) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_GROUPS + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    groups, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Replaces only the servers id string of the summary row.
     */
    private synchronized void updateTakInfoServers(long talkId, long serverId, String servers) {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String sql = "UPDATE " + TABLENAME_1 + " SET " + FIELD_SERVERS + " = ? WHERE " + FIELD_TALKID + " = ? AND " + FIELD_SERVERID + " = ?";
            db.execSQL(sql, new Object[]{
                    servers, talkId, serverId
            });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Deletes every summary row with a non-zero ownerId, which is the same set getWorkShopList
     * reads. Participant, file, folder, group and server rows are left in their tables. The empty
     * argument array matches a clause that has no placeholders.
     */
    private synchronized void deleteWorkShop() {
        SQLiteDatabase db = openHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            String whereClause = FIELD_OWNERID + " != 0 ";
            db.delete(TABLENAME_1,
                    whereClause,
                    new String[]{});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * Builds a TalkBizInfo from one summary row plus its five child lists, each read with its own
     * open and close of the database. Only ids, ownerId and name are copied from the summary row,
     * not its id strings.
     */
    private TalkBizInfo getTalkBizByTalk(TalkInfo talk) {
        long talkId = talk.getTalkId();
        List<TalkBizParticipantInfo> participantInfos = getParticipantInfos(talkId, talk.getServerId());
        List<TalkBizFileInfo> fileInfos = getFileInfos(talkId, talk.getServerId());
        List<TalkBizFolderInfo> folderInfos = getFolderInfos(talkId, talk.getServerId());
        List<TalkBizGroupInfo> groupInfos = getGroupInfos(talkId, talk.getServerId());
        List<TalkBizServerInfo> talkServerIndos = getTalkServerInfos(talkId, talk.getServerId());

        TalkBizInfo talkBizInfo = new TalkBizInfo();
        talkBizInfo.setServerId(talk.getServerId());
        talkBizInfo.setTalkId(talkId);
        talkBizInfo.setOwnerId(talk.getOwnerId());
        talkBizInfo.setTalkName(talk.getTalkName());
        talkBizInfo.setParticipantList(participantInfos);
        talkBizInfo.setFileList(fileInfos);
        talkBizInfo.setFolderList(folderInfos);
        talkBizInfo.setGroupList(groupInfos);
        talkBizInfo.setServerList(talkServerIndos);
        return talkBizInfo;
    }

    /**
     * 保存TalkBiz信息
     */
    public void saveTalkBiz(TalkBizInfo talkBiz) {
        // Replaces everything stored for one talk, and ignores a null talkBiz. The old summary row
        // is deleted and rebuilt with id strings from TalkUtils, then each child list is replaced.
        // Each step commits on its own, so a failure partway leaves the earlier steps written.
        if (talkBiz != null) {
            long talkId = talkBiz.getTalkId();

            // Deleting first keeps at most one summary row per talkId and serverId, because
            // saveTalkInfo's INSERT has no conflict handling.
            deleteTalkInfo(talkId, talkBiz.getServerId());
            String servers = TalkUtils.getTalkBiz_ServerIdsStr(talkBiz.getServerList());
            String groups = TalkUtils.getTalkBiz_GroupIdsStr(talkBiz.getGroupList());
            String users = TalkUtils.getTalkBiz_UserIdsStr(talkBiz.getParticipantList());
            String files = TalkUtils.getTalkBiz_FileIdsStr(talkBiz.getFileList(), talkBiz.getServerId());
            String folders = TalkUtils.getTalkBiz_FolderIdsStr(talkBiz.getFolderList(), talkBiz.getServerId());
            TalkInfo tis = new TalkInfo(talkBiz.getServerId(), talkId,
                    talkBiz.getOwnerId(), talkBiz.getTalkName(),
                    users, files, folders, groups, servers);

            saveTalkInfo(tis);
            // These three helpers skip the update when the list is null or talkId or serverId is
            // 0, leaving the old child rows in place. Otherwise they delete under the talk's
            // serverId and reinsert.
            saveTalkBiz_TalkServerList(talkBiz.getServerList(), talkId, talkBiz.getServerId());
            saveTalkBiz_GroupList(talkBiz.getGroupList(), talkId, talkBiz.getServerId());
            saveTalkBiz_ParticipantList(talkBiz.getParticipantList(), talkId, talkBiz.getServerId());
            // For files and folders, the talk's rows are first cleared under the talk's serverId.
            // saveTalkBiz_FileList then clears them again under each item's parentServerId, so
            // rows saved under either key are gone before the insert. A null list keeps the old
            // rows.
            if (talkBiz.getFileList() != null) deleteFileInfo(talkId, talkBiz.getServerId());
            saveTalkBiz_FileList(talkBiz.getFileList(), talkId);
            if (talkBiz.getFolderList() != null) deleteFolderInfo(talkId, talkBiz.getServerId());
            saveTalkBiz_FolderList(talkBiz.getFolderList(), talkId);
        }
    }

    /**
     * Saves each talk in turn through saveTalkBiz. A null list does nothing, and saveTalkBiz's own
     * check skips a null element.
     */
    public void saveTalkBizList(List<TalkBizInfo> talkBizs) {
        if (talkBizs != null) {
            for (TalkBizInfo tb : talkBizs) {
                saveTalkBiz(tb);
            }
        }
    }

    /**
     * Replace-all for the server list: deletes the rows under (talkId, parentServerId) and inserts
     * the given list. An empty list just clears them, while a null list, talkId 0 or
     * parentServerId 0 leaves the table untouched.
     */
    public void saveTalkBiz_TalkServerList(List<TalkBizServerInfo> serverList, long talkId, long parentServerId) {
        if (serverList != null && talkId != 0 && parentServerId != 0) {
            deleteTalkServerInfo(talkId, parentServerId);
            setTalkServers(serverList, talkId);
        }
    }

    /**
     * Same replace-all rule for groups: deletes under (talkId, parentServerId), then inserts the
     * list. It does nothing for a null list or a zero id.
     */
    public void saveTalkBiz_GroupList(List<TalkBizGroupInfo> groupList, long talkId, long parentServerId) {
        if (groupList != null && talkId != 0 && parentServerId != 0) {
            deleteGroupInfo(talkId, parentServerId);
            setGroups(groupList, talkId);
        }
    }

    /**
     * Same replace-all rule for participants. The inserted rows keep each item's own
     * parentServerId, which may differ from the key used for the delete.
     */
    public void saveTalkBiz_ParticipantList(List<TalkBizParticipantInfo> participantList,
                                            long talkId, long parentServerId) {
        if (participantList != null && talkId != 0 && parentServerId != 0) {
            deleteParticipantInfo(talkId, parentServerId);
            setParticipants(participantList, talkId);
        }
    }

    /**
     * Takes no parent server id, unlike the savers above. It deletes under each file's own
     * parentServerId, repeating the delete for items that share one, then inserts all files. For
     * example, files under parentServerId 4 and 6 clear both keys for the talk first. An empty
     * list deletes nothing.
     */
    public void saveTalkBiz_FileList(List<TalkBizFileInfo> fileList, long talkId) {
        if (fileList != null && talkId != 0) {
            for (TalkBizFileInfo fi : fileList) {
                deleteFileInfo(talkId, fi.getParentServerId());
            }
            setFiles(fileList, talkId);
        }
    }

    /**
     * Same pattern as saveTalkBiz_FileList, applied to folders: a delete under each item's
     * parentServerId, then one insert transaction.
     */
    public void saveTalkBiz_FolderList(List<TalkBizFolderInfo> folderList, long talkId) {
        if (folderList != null && talkId != 0) {
            for (TalkBizFolderInfo fi : folderList) {
                deleteFolderInfo(talkId, fi.getParentServerId());
            }
            setFolders(folderList, talkId);
        }
    }

    /**
     * Each non-null list first updates its id string in the summary row, then replaces its child
     * rows; a null list leaves both untouched. No summary row is created here. For an unknown talk
     * the UPDATE changes nothing, but the child rows are still written when talkId and serverId
     * are non-zero.
     */
    public void updateTalkBizUsers(List<TalkBizParticipantInfo> participantList, List<TalkBizGroupInfo> groupList,
                                   List<TalkBizServerInfo> serverList, long talkId, long serverId) {
        if (participantList != null) {
            String users = TalkUtils.getTalkBiz_UserIdsStr(participantList);
            updateTakInfoUsers(talkId, serverId, users);
            saveTalkBiz_ParticipantList(participantList, talkId, serverId);
        }

        if (groupList != null) {
            String groups = TalkUtils.getTalkBiz_GroupIdsStr(groupList);
            updateTakInfoGroups(talkId, serverId, groups);
            saveTalkBiz_GroupList(groupList, talkId, serverId);
        }

        if (serverList != null) {
            String servers = TalkUtils.getTalkBiz_ServerIdsStr(serverList);
            updateTakInfoServers(talkId, serverId, servers);
            saveTalkBiz_TalkServerList(serverList, talkId, serverId);
        }
    }

    /**
     * Same per-list pattern for files and folders. The explicit delete under serverId runs before
     * the saver deletes under each item's parentServerId, so rows under either key are cleared.
     * With talkId 0 the delete still runs but the insert is skipped.
     */
    public void updateTalkBizFilesAndFolders(List<TalkBizFileInfo> fileList, List<TalkBizFolderInfo> folderList,
                                             long talkId, long serverId) {
        if (fileList != null) {
            String files = TalkUtils.getTalkBiz_FileIdsStr(fileList, serverId);
            updateTakInfoFiles(talkId, serverId, files);
            deleteFileInfo(talkId, serverId);
            saveTalkBiz_FileList(fileList, talkId);
        }

        if (folderList != null) {
            String folders = TalkUtils.getTalkBiz_FolderIdsStr(folderList, serverId);
            updateTakInfoFolders(talkId, serverId, folders);
            deleteFolderInfo(talkId, serverId);
            saveTalkBiz_FolderList(folderList, talkId);
        }
    }

    /**
     * Returns null when no summary row exists for talkId and serverId; otherwise returns the
     * assembled TalkBizInfo.
     */
    public TalkBizInfo getTalkBiz(long talkId, long serverId) {
        TalkInfo talk = getTalkInfo(talkId, serverId);
        return (talk != null) ? getTalkBizByTalk(talk) : null;
    }

    /**
     * Finds a stored talk with ownerId 0 whose users string is exactly these two ids, and returns
     * null if neither order matches.
     */
    public TalkBizInfo getTalkBizByUserId(int ownerId, int userId, long serverId) {
        // a one-to-one talk may be stored with the two user ids in either order
        String[] userIds = new String[]{String.valueOf(ownerId), String.valueOf(userId)};
        // The joined id list is wrapped in the term on both sides. For example, ownerId 5 and
        // userId 9 give "|" + TokenUtils.getTokenString({"5","9"}, "|") + "|", which must equal
        // the stored users string exactly.
        String term = "|";
        String users = term + TokenUtils.getTokenString(userIds, term) + term;
        TalkInfo talk0 = getTalkInfoByUsers(users, serverId);

        TalkBizInfo talkBizInfo;
        if (talk0 != null) {
            talkBizInfo = getTalkBizByTalk(talk0);
        } else {
            // The second lookup swaps the order to {"9","5"} and runs only when the first one
            // found nothing.
            userIds = new String[]{String.valueOf(userId), String.valueOf(ownerId)};
            users = term + TokenUtils.getTokenString(userIds, term) + term;
            TalkInfo talk1 = getTalkInfoByUsers(users, serverId);
            talkBizInfo = (talk1 != null) ? getTalkBizByTalk(talk1) : null;
        }
        return talkBizInfo;
    }

    /**
     * Builds a full TalkBizInfo for every stored talk. Each talk costs five more queries, and each
     * opens and closes the database.
     */
    public List<TalkBizInfo> getTalkBizList() {
        List<TalkInfo> talks = getTalkInfos();
        List<TalkBizInfo> talkBizInfos = new ArrayList<>();
        for (TalkInfo talk : talks) {
            talkBizInfos.add(getTalkBizByTalk(talk));
        }
        return talkBizInfos;
    }

    /**
     * Same as getTalkBizList, but limited to talks with a non-zero ownerId.
     */
    public List<TalkBizInfo> getWorkShopList() {
        List<TalkInfo> tis = getTalkInfosToMode(MODE_WORKSHOP);
        List<TalkBizInfo> talkBizInfos = new ArrayList<>();
        for (TalkInfo talk : tis) {
            // MODE_WORKSHOP
            talkBizInfos.add(getTalkBizByTalk(talk));
        }
        return talkBizInfos;
    }

    /**
     * These child-list getters pass straight through to the private readers. They match serverId
     * against parentServerId and never return null.
     */
    public List<TalkBizParticipantInfo> getTalkBiz_Participants(long talkId, long serverId) {
        return getParticipantInfos(talkId, serverId);
    }

    public List<TalkBizFileInfo> getTalkBiz_Files(long talkId, long serverId) {
        return getFileInfos(talkId, serverId);
    }

    public List<TalkBizFolderInfo> getTalkBiz_Folders(long talkId, long serverId) {
        return getFolderInfos(talkId, serverId);
    }

    public List<TalkBizGroupInfo> getTalkBiz_Groups(long talkId, long serverId) {
        return getGroupInfos(talkId, serverId);
    }

    public List<TalkBizServerInfo> getTalkBiz_Servers(long talkId, long serverId) {
        return getTalkServerInfos(talkId, serverId);
    }

    /**
     * Removes the summary row and all five child lists of one talk, each in its own transaction.
     * Child tables are matched on parentServerId equal to serverId, so rows saved under another
     * parentServerId remain.
     */
    public void deleteTalkBiz(long talkId, long serverId) {
        deleteTalkInfo(talkId, serverId);
        deleteParticipantInfo(talkId, serverId);
        deleteFileInfo(talkId, serverId);
        deleteFolderInfo(talkId, serverId);
        deleteGroupInfo(talkId, serverId);
        deleteTalkServerInfo(talkId, serverId);
    }

    /**
     * Deletes the summary rows of all talks with a non-zero ownerId, leaving their child rows in
     * place.
     */
    public void deleteWorkShopList() {
        deleteWorkShop();
    }

    /**
     * Renames the stored talk in place. Nothing is written if no summary row matches talkId and
     * serverId.
     */
    public void updateTalkName(long talkId, long serverId, String talkName) {
        updateTalkInfoName(talkId, serverId, talkName);
    }
}
