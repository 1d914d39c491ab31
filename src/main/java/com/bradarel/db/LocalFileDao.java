/*
 * Records which server file versions have local copies, mapping a file id and version string to a
 * local path and folder id in a per-server, per-user SQLite table. insert adds a row, the lookup
 * methods query by file id alone or by file id and version, and delete removes rows for a file id
 * and version. A null version is stored and matched as an empty string throughout, so null and ""
 * select the same rows. Each synchronized instance method opens the database from the shared
 * helper and closes it before returning, wrapping writes in a transaction.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class LocalFileDao {
	static final String TABLENAME = "fileInfo";

	static final String FIELD_FILEID = "fileId";

	static final String FIELD_FILEPATH = "filepath";

	static final String FIELD_FOLDERID = "folderId";

	static final String FIELD_VERSION = "version";// 版本

	private static LocalFileDao fileDownloadDao = null;
	private FileVersionDBOpenHelper openHelper = null;
	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate the table.
	 */
	public static final int VERSION = 1;// 数据库版本

	private class FileVersionDBOpenHelper extends SQLiteOpenHelper {

		public FileVersionDBOpenHelper(Context context, String DB_NAME) {
			super(context, DB_NAME, null, VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// The table has no key or unique constraint, so the same file id and version can be
			// stored more than once.
			String sql = "CREATE TABLE IF NOT EXISTS " 
					+ TABLENAME + "(" 
					+ FIELD_FILEID + " INTEGER, "
					+ FIELD_FILEPATH + " VARCHAR(200),"
					+ FIELD_FOLDERID + " INTEGER,"
					+ FIELD_VERSION + " VARCHAR(10)"
					+ ")";
			db.execSQL(sql);
		}

		/**
		 * All stored path mappings are discarded when the schema version is raised.
		 */
		public void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}
	}

	public LocalFileDao(Context context,int userId,String serverCode) {
		// Server code "s1" and user 9 give "s1_9_localfile.db".
		String DB_NAME = serverCode+"_"+userId+"_localfile.db";
		this.openHelper = new FileVersionDBOpenHelper(context, DB_NAME);
	}

	/**
	 * 获取对象
	 * 
	 * @param context
	 * @return
	 */
	public static synchronized LocalFileDao getInstance(Context context, int userId, String serverCode) {

		if (fileDownloadDao == null) {
			return new LocalFileDao(context, userId, serverCode);
		}
		return fileDownloadDao;
	}

	/**
	 * 判断服务器的某个版本文件是否在本地
	 * 
	 * @param fileId
	 *            服务器文件id
	 * @param version
	 *            服务器的该文件的版本
	 * @return
	 */
	public synchronized boolean IsExist(long fileId, String version) {
		SQLiteDatabase db = this.openHelper.getReadableDatabase();
		boolean exist = false;

		// Version is compared as exact text, so "1.0" and "1" do not match; any one matching row
		// makes the result true.
		Cursor cursor = db.rawQuery("select * from " + TABLENAME + " where " + FIELD_FILEID + "=? and " + FIELD_VERSION + "=?",
				new String[] { String.valueOf(fileId), (version == null ? "" : version) });

		if (cursor.moveToFirst()) {
			exist = true;
		}
		cursor.close();
		db.close();
		return exist;
	}

	/**
	 * 获取服务器文件对应的本地文件的路径
	 * 
	 * @param fileId
	 *            服务器文件id
	 * @param version
	 *            服务器中该文件的版本
	 * @return
	 */
	public synchronized String getFilePath(long fileId, String version) {
		SQLiteDatabase db = this.openHelper.getReadableDatabase();
		String filePath = null;

		// If several rows match, only the first returned path is given; null when none match.
		Cursor cursor = db.rawQuery("select " + FIELD_FILEPATH + " from " + TABLENAME + " where " + FIELD_FILEID + "=? and " + FIELD_VERSION + "=?",
				new String[] { String.valueOf(fileId), (version == null ? "" : version) });

		if (cursor.moveToFirst()) {
			filePath = cursor.getString(0);
		}
		cursor.close();
		db.close();
		return filePath;
	}

	/**
	 * 获取服务器文件对应的所有本地文件的路径
	 * 
	 * @param fileId
	 * @return
	 */
	public synchronized List<String> getFilePathList(long fileId) {
		SQLiteDatabase db = this.openHelper.getReadableDatabase();
		List<String> list = new ArrayList<String>();

		// One entry per row for this file id across all versions, in no defined order; an empty
		// list when none exist.
		Cursor cursor = db.rawQuery("select "+ FIELD_FILEPATH +" from " + TABLENAME + " where " + FIELD_FILEID + "=?", new String[] { String.valueOf(fileId) });

		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));
		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 根据服务器文件id，查询该文件存在的所有版本
	 * 
	 * @param fileId
	 * @return
	 */
	public synchronized List<String> getVersionList(long fileId) {
		SQLiteDatabase db = this.openHelper.getReadableDatabase();
		List<String> list = new ArrayList<String>();

		// Versions inserted as null come back as "", and a version stored twice appears twice.
		Cursor cursor = db.rawQuery("select " + FIELD_VERSION + " from " + TABLENAME + " where " + FIELD_FILEID + "=?", new String[] { String.valueOf(fileId) });

		while (cursor.moveToNext()) {
			list.add(cursor.getString(0));

		}
		cursor.close();
		db.close();
		return list;
	}

	/**
	 * 添加一条记录
	 * 
	 * @param fileId
	 *            服务器端文件id
	 * @param pathName
	 *            本地存储的路径
	 * @param folderId
	 *            服务器端单据库中的目录id
	 * @param version
	 *            服务器上的文件版本
	 */
	public synchronized void insert(long fileId, String pathName, long folderId, String version) {
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Columns are named here, so this insert does not depend on table column order; no
			// check for an existing row is made first, so calling it twice for the same file and
			// version leaves two rows.
			db.execSQL("insert into " + TABLENAME + "(" +
					FIELD_FILEID + "," + FIELD_FILEPATH +
					"," + FIELD_FOLDERID + "," + FIELD_VERSION + ") values(?,?,?,?)",
					new Object[] {
							Long.valueOf(fileId),
							pathName,
							Long.valueOf(folderId),
							(version == null ? "" : version) });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 删除一条记录
	 * 
	 * @param fileId
	 *            服务器文件id
	 */
	public synchronized void delete(long fileId, String version) {
		SQLiteDatabase db = this.openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every row for this file id and version, duplicates included; passing null
			// removes rows that were inserted with a null version.
			db.execSQL("delete from " + TABLENAME + " where " + FIELD_FILEID + "=? and " + FIELD_VERSION + "=?", new Object[] { Long.valueOf(fileId),
					(version == null ? "" : version) });

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

}
