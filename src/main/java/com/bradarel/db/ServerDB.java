/*
 * Stores the known servers in a single SQLite file, "server.db", reached through one lazily
 * created shared instance. saveList replaces the whole table. The getters look up rows by server
 * code or by id, or project columns into maps. Every public method is synchronized on the
 * instance, so calls run one at a time, and each one opens a database from mHelper and closes it
 * in a finally block.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.ServerInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ServerDB {
    
    static final String TABLENAME = "serverInfo";
    /**
     * The column names. The INSERT in save has no column list and relies on the order used in
     * onCreate, so the two must change together.
     */
    static final String FIELD_SERVERID = "serverId", FIELD_SERVERNAME = "serverName", FIELD_SERVERCODE = "serverCode",
            FIELD_WEBPORT = "webPort", FIELD_PUSHPORT = "pushPort",
            FIELD_FILEPORT = "filePort", FIELD_HOSTNAME = "hostname", FIELD_LOCALIP = "localIp", FIELD_REMOTEIP = "remoteIp",
            FIELD_WEBCONTEXT = "webContext", FIELD_PUSHPORTWS = "pushPortWs", FIELD_FILEPORTWS = "filePortWs";
    /**
     * Raising this makes onUpgrade drop and recreate the table, which discards the saved servers.
     */
    static final int VERSION = 1;
    ServerDBOpenHelper mHelper;
    /**
     * volatile is needed for the double-checked locking in getInstance, so that another thread
     * never sees a partly built instance.
     */
    volatile static ServerDB instance;
    
    /**
     * Only the Context from the first call is kept. Contexts passed in later calls are ignored
     * once the instance exists.
     */
    public static final ServerDB getInstance(Context c) {
        // The check happens once without the lock for speed, then again inside the lock, so that
        // two threads racing here cannot both construct an instance.
        if (instance == null) {
            synchronized (ServerDB.class) {
                if (instance == null) {
                    instance = new ServerDB(c);
                }
            }
        }
        return instance;
    }
    
    private ServerDB(Context c) {
        // The file name is fixed, so unlike the per-user DAOs, all servers share this one table.
        mHelper = new ServerDBOpenHelper(c, "server.db");
    }
    
    private class ServerDBOpenHelper extends SQLiteOpenHelper {
        
        public ServerDBOpenHelper(Context context, String name) {
            super(context, name, null, VERSION);
        }
        
        @Override
        public void onCreate(SQLiteDatabase db) {
            // The column order here is the order of the 12 positional values in save.
            String sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(TABLENAME)
                    .append("(")
                    .append(FIELD_SERVERID).append(" INTEGER, ")
                    .append(FIELD_SERVERNAME).append(" varchar(30),")
                    .append(FIELD_SERVERCODE).append(" varchar(5),")
                    .append(FIELD_WEBPORT).append(" INTEGER,")
                    .append(FIELD_PUSHPORT).append(" INTEGER,")
                    .append(FIELD_FILEPORT).append(" INTEGER,")
                    .append(FIELD_HOSTNAME).append(" varchar(30),")
                    .append(FIELD_LOCALIP).append(" varchar(20),")
                    .append(FIELD_REMOTEIP).append(" varchar(20),")
                    .append(FIELD_WEBCONTEXT).append(" varchar(10),")
                    .append(FIELD_PUSHPORTWS).append(" INTEGER,")
                    .append(FIELD_FILEPORTWS).append(" INTEGER")
                    .append(")")
                    .toString();
            db.execSQL(sql);
        }
        
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // A version change discards all server rows. Nothing is migrated.
            db.execSQL(new StringBuilder("DROP TABLE IF EXISTS ").append(TABLENAME).toString());
            onCreate(db);
        }
    }

    
    /**
     * All rows are inserted in one transaction, so either all of them are committed or, if any
     * insert throws, endTransaction rolls all of them back. A null list throws a
     * NullPointerException from the loop after the transaction has begun, and the finally block
     * still ends the transaction and closes the database.
     */
    private synchronized void save(List<ServerInfo> infos) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder sql = null;
            for (ServerInfo info : infos) {
                sql = new StringBuilder("INSERT INTO ").append(TABLENAME).append(" VALUES(?,?,?,?,?,?,?,?,?,?,?,?)");
                // The values follow the onCreate column order one for one.
                db.execSQL(sql.toString(), new Object[] { info.getServerId(),
                        info.getServerName(), info.getServerCode(), info.getWebPort(), info.getPushPort(),
                        info.getFilePort(), info.getHostname(), info.getLocalIp(), info.getRemoteIp(),
                        info.getWebContext(),info.getPushPortWs(),info.getFilePortWs() });
                
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }
    
    /**
     * Returns the first row whose code matches, or null if none does. If several rows share the
     * code, only the first one the cursor returns is used.
     */
    public synchronized ServerInfo getServerInfo(String serverCode) {
        ServerInfo info=null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            String sql = new StringBuilder("SELECT * FROM ").append(TABLENAME).append(" WHERE ").append((FIELD_SERVERCODE)).append("=?").toString();
            Cursor cursor = db.rawQuery(sql, new String[]{serverCode});
            if(cursor.moveToFirst()){
                info=makeServerInfo(cursor);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return info;
    }
    
    /**
     * The id is bound as text. Because the column has INTEGER affinity, SQLite converts the text
     * to a number before comparing, so the match still works. Returns null when no row matches.
     */
    public synchronized ServerInfo getServerInfo(long serverId) {
        ServerInfo info=null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            String sql = new StringBuilder("SELECT * FROM ").append(TABLENAME).append(" WHERE ").append((FIELD_SERVERID)).append("=?").toString();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(serverId)});
            if(cursor.moveToFirst()){
                info=makeServerInfo(cursor);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return info;
    }

    public synchronized List<ServerInfo> getList() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<ServerInfo> list = new ArrayList<ServerInfo>();
        try {
            String sql = new StringBuilder("SELECT * FROM ").append(TABLENAME).toString();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                ServerInfo info = makeServerInfo(cursor);
                list.add(info);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }
    
    /**
     * Reads only the code column, which sits at index 0 of the projection. Returns null when no
     * row has this id.
     */
    public synchronized String getServerCode(long serverId) {
        String serverCode = null;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            String sql = new StringBuilder("SELECT ").append(FIELD_SERVERCODE).append(" FROM ").append(TABLENAME).append(" WHERE ").append(FIELD_SERVERID).append("=?").toString();
            Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(serverId)});
            if(cursor.moveToFirst()){
                serverCode=cursor.getString(0);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return serverCode;
    }
    
    /**
     * Returns 0 when no row matches, so a missing code cannot be told apart from a stored id of 0.
     */
    public synchronized long getServerID(String serverCode){
        long serverId=0;
        SQLiteDatabase db = mHelper.getReadableDatabase();
        try {
            String sql = new StringBuilder("SELECT ").append(FIELD_SERVERID).append(" FROM ").append(TABLENAME).append(" WHERE ").append(FIELD_SERVERCODE).append("=?").toString();
            Cursor cursor = db.rawQuery(sql, new String[]{serverCode});
            if(cursor.moveToFirst()){
                serverId=cursor.getLong(0);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return serverId;
    }
    
    /**
     * Maps server code to server id. If two rows share a code, the later row read overwrites the
     * earlier one. An empty table gives an empty map.
     */
    public synchronized HashMap<String, Long> getCodeIds(){
        SQLiteDatabase db = mHelper.getReadableDatabase();
        HashMap<String, Long> list = new HashMap<String, Long>();
        try {
            // The projection order sets the cursor indexes used below: id at 0 and code at 1.
            String sql = new StringBuilder("SELECT ").append(FIELD_SERVERID).append(",").append(FIELD_SERVERCODE).append(" FROM ").append(TABLENAME).toString();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long serverId=cursor.getLong(0);
                String serverCod=cursor.getString(1);
                list.put(serverCod, serverId);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }
    
    /**
     * Maps server id to server name. As in getCodeIds, a repeated id keeps the last name read.
     */
    public synchronized HashMap<Long, String> getServerNames(){
        SQLiteDatabase db = mHelper.getReadableDatabase();
        HashMap<Long, String> list = new HashMap<Long, String>();
        try {
            String sql = new StringBuilder("SELECT ").append(FIELD_SERVERID).append(",").append(FIELD_SERVERNAME).append(" FROM ").append(TABLENAME).toString();
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                long serverId=cursor.getLong(0);
                String serverName=cursor.getString(1);
                list.put(serverId, serverName);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Removes every row with this code, not just the first. The removal runs as a single committed
     * transaction.
     */
    public synchronized void delete(String serverCode){
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            StringBuilder sql = new StringBuilder("delete from ").append(TABLENAME).append(" where ").append(FIELD_SERVERCODE).append("=?");
            db.execSQL(sql.toString(), new Object[] { serverCode });
            db.setTransactionSuccessful();
        }
        finally {
            db.endTransaction();
            db.close();
        }
        
    }

    /**
     * Empties the table. saveList calls it before writing the new list.
     */
    public synchronized void delete() {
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
     * The delete commits before save begins. If save then fails, for example on a null list, the
     * table is left empty rather than holding the old servers. Both calls run under this method's
     * lock, so no other synchronized call can see the table between them.
     */
    public synchronized void saveList(List<ServerInfo> serverInfo) {
        delete();
        save(serverInfo);
    }
    
    /**
     * Columns are located by name, so this works with any query that selects all of them, such as
     * the SELECT * queries here.
     */
    private ServerInfo makeServerInfo(Cursor cursor){
        ServerInfo info=new ServerInfo();
        info.setServerId(cursor.getInt(cursor.getColumnIndex(FIELD_SERVERID)));
        info.setServerName(cursor.getString(cursor.getColumnIndex(FIELD_SERVERNAME)));
        info.setServerCode(cursor.getString(cursor.getColumnIndex(FIELD_SERVERCODE)));
        info.setWebPort(cursor.getInt(cursor.getColumnIndex(FIELD_WEBPORT)));
        info.setPushPort(cursor.getInt(cursor.getColumnIndex(FIELD_PUSHPORT)));
        info.setFilePort(cursor.getInt(cursor.getColumnIndex(FIELD_FILEPORT)));
        info.setHostname(cursor.getString(cursor.getColumnIndex(FIELD_HOSTNAME)));
        info.setLocalIp(cursor.getString(cursor.getColumnIndex(FIELD_LOCALIP)));
        info.setRemoteIp(cursor.getString(cursor.getColumnIndex(FIELD_REMOTEIP)));
        info.setWebContext(cursor.getString(cursor.getColumnIndex(FIELD_WEBCONTEXT)));
        info.setPushPortWs(cursor.getInt(cursor.getColumnIndex(FIELD_PUSHPORTWS)));
        info.setFilePortWs(cursor.getInt(cursor.getColumnIndex(FIELD_FILEPORTWS)));
        
        return info;
    }
}
