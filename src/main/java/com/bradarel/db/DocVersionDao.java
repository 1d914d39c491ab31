/*
 * Caches a document's version history in a per-server, per-user SQLite database, with one row per
 * version in the versionInfo table. saveList replaces the stored history of one file on one server
 * with a fresh list. getVersionInfo and getVersionList read rows back through setInfo. Every call
 * opens the database from the helper and closes it before returning, so no connection is held
 * between calls.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.DocVersionInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class DocVersionDao {
	/**
	 * Table and column names shared by the CREATE statement, the inserts and the cursor lookups;
	 * CREATE uses IF NOT EXISTS, so an existing database keeps its old columns unless DB_VERSION
	 * grows and onUpgrade rebuilds the table.
	 */
	public static final String TABLENAME = "versionInfo";
	public static final String VERSIONID = "versionId";
	public static final String FILEID = "fileId";
	public static final String USERID = "userId";
	public static final String USERNAME = "userName";
	public static final String VERSION = "version";
	public static final String FILESIZE = "fileSize";
	public static final String UPDATEDATE = "updateDate";
	public static final String COMMENT = "comment";
	public static final String SERVERID = "serverId";
	
	private static final int DB_VERSION = 1;
	private FileVersionInfoDBOpenHelper openHelper;

	public DocVersionDao(Context ctx, int userId, String server) {
		// Example: server "s1" and userId 5 give database file "s1_5_fileversion.db", so histories
		// of different users and servers are kept apart.
		server += "_" + userId + "_fileversion.db";
		openHelper = new FileVersionInfoDBOpenHelper(ctx, server);
	}

	/**
	 * 将查询到的文件版本内容加到fileversion.db中
	 */
	private void save(List<DocVersionInfo> docversions) {
		// All inserts share one transaction, so a failure part way through rolls back the whole
		// list.
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
        try {  
            for(DocVersionInfo info : docversions){
            	// A null update date is stored as 0 and comes back from setInfo as Date(0), not
            	// null.
            	db.execSQL("insert into " + TABLENAME +
            			"(" + VERSIONID +"," +
            			FILEID +"," +
            			USERID +"," +
            			USERNAME +"," +
            			VERSION +"," +
            			FILESIZE +"," +
            			UPDATEDATE +"," +
            			COMMENT +"," +
            			SERVERID +")" +
            			" values(?,?,?,?,?,?,?,?,?)",
            			new Object[]{info.getVersionId(),
            					info.getFileId(),
            					info.getUserId(),
            					info.getUserName(),
            					info.getVersion(),
            					info.getFileSize(),
            					info.getUpdateDate()==null? 0 : info.getUpdateDate().getTime(),
            					info.getComment(),
            					info.getServerId()
            					});
            }
            db.setTransactionSuccessful();
        }
        finally {  
            db.endTransaction();
            db.close();
        } 
	}
	/**
	 * 通过文件Id，版本号，服务Id获取文件版本信息
	 * @param fileId    文件Id
	 * @param serverId  服务Id
	 * @param version   版本号
	 * @return          文件版本信息
	 */
	public DocVersionInfo getVersionInfo(long fileId, long serverId, String version){
		DocVersionInfo info = null;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		String sql = "select * from " + TABLENAME +
				" where " + FILEID + " = ? and " + VERSION + " = ? and " + SERVERID + " = ?";
		// A null version is bound as "", so it matches only rows stored with an empty version
		// string.
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(fileId), 
				(version == null ? "" : version), 
				String.valueOf(serverId) });
		// Only the first matching row is returned, or null when none match.
		if (cursor.moveToFirst()) {
			info = setInfo(cursor);
		}
		cursor.close();
		db.close();
		return info;
	}
	/**
	 * 通过文件Id，服务Id获取文件的历史版本信息
	 * @param fileId    文件Id
	 * @param serverId  服务Id
	 * @return          文件历史记录信息
	 */
	public List<DocVersionInfo> getVersionList(long fileId, long serverId){
		SQLiteDatabase db = openHelper.getReadableDatabase();
		List<DocVersionInfo> histories = new ArrayList<DocVersionInfo>();
        // Rows come back newest first by updateDate; the result is an empty list, not null, when
        // the file has no history.
        db.beginTransaction();
        try {
            String sql = "select * from " + TABLENAME +
				" where " + 
				FILEID + " = ? and " + 
				SERVERID + " = ? order by " + UPDATEDATE + " desc"; 
            Cursor cursor = db.rawQuery(sql, 
            							new String[]{String.valueOf(fileId), 
            										 String.valueOf(serverId)});
            while (cursor.moveToNext()) {
                DocVersionInfo info = setInfo(cursor);
                histories.add(info);
            }
            cursor.close();
            db.setTransactionSuccessful();
        }
        finally {  
            db.endTransaction();
            db.close();
        }
		return histories;
	}
	/**
	 * 删除文件的历史记录
	 * @param fileId    文件Id
	 * @param serverId  服务Id
	 */
	void delteVersionList(long fileId, long serverId) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		try {
			String where = FILEID + "=? and " + SERVERID + "=? ";
			db.delete(TABLENAME, where, new String[] {String.valueOf(fileId), String.valueOf(serverId) });
		} finally {
			db.close();
		}
	}
	/**
	 * 将服务器获取到的文件所有的历史记录更新保存到本地
	 */
	public void saveList(List<DocVersionInfo> list){
		// Null or empty input returns early and leaves the stored history untouched.
		if(list == null || list.size() == 0){
			return;
		}
		// File and server come from the first element only, so every element is expected to share
		// them; the old rows are deleted and committed before save inserts the new list.
		long fileId = list.get(0).getFileId();
		long serverId = list.get(0).getServerId();
		delteVersionList(fileId, serverId);
		save(list);
	}
	/**
	 * 设置文件属性
	 * @param cursor
	 * @return
	 */
	private DocVersionInfo setInfo(Cursor cursor){
		DocVersionInfo info = new DocVersionInfo();
    	// Columns are found by name, so their order in the table does not matter.
    	info.setVersionId(cursor.getLong(cursor.getColumnIndex(VERSIONID)));
    	info.setFileId(cursor.getLong(cursor.getColumnIndex(FILEID)));
    	info.setUserId(cursor.getInt(cursor.getColumnIndex(USERID)));
    	info.setUserName(cursor.getString(cursor.getColumnIndex(USERNAME)));
    	info.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
    	info.setFileSize(cursor.getLong(cursor.getColumnIndex(FILESIZE)));
    	info.setUpdateDate(new Date(cursor.getLong(cursor.getColumnIndex(UPDATEDATE))));
    	info.setComment(cursor.getString(cursor.getColumnIndex(COMMENT)));
    	info.setServerId(cursor.getLong(cursor.getColumnIndex(SERVERID)));
    	return info;
	}
	private class FileVersionInfoDBOpenHelper extends SQLiteOpenHelper {

		public FileVersionInfoDBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		/**
		 * 创建名为versionInfo的表
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			String execSql = "CREATE TABLE IF NOT EXISTS " + TABLENAME +
					"("+ VERSIONID + " INTEGER,"+
					FILEID + " INTEGER,"+ 
					USERID + " INTEGER,"+ 
					USERNAME + " varchar(20),"+ 
					VERSION + " varchar(20),"+ 
					FILESIZE + " INTEGER,"+ 
					UPDATEDATE + " INTEGER,"+ 
					COMMENT + " varchar(20),"+
					SERVERID + " INTEGER)";
			db.execSQL(execSql);
		}

		/**
		 * 删除versionInfo表后重新创建
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table discards all cached histories; they return only when saveList is
			// called again.
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}

	}
}
