/*
 * Records document downloads in a SQLite table kept per account code and user, holding file id,
 * name, paths, bytes received, total size, version, state, date, folder and download type. Rows
 * are addressed by the triple of server code, file id and version, which the update, delete and
 * single-row lookup methods match on. getInstance keeps one shared instance and swaps it when the
 * account changes. Each method is synchronized, opens the database, runs writes inside a
 * transaction, then closes it.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.DocDownInfo;

import java.util.ArrayList;
import java.util.List;

public class DownloadDao {
	public static final String TABLENAME = "downloadlog";
	public static final String FIELD_FILEID = "fileId";
	public static final String FIELD_FILENAME = "fileName";
	public static final String FIELD_FILEPATH = "filePath";
	public static final String FIELD_DOWNLOADSIZE = "downloadSize";
	public static final String FIELD_FILESIZE = "fileSize";
	public static final String FIELD_VERSION = "version";
	public static final String FIELD_DOWNLOADDATE = "downloadDate";
	public static final String FIELD_SERVICEPATH = "servicePath";
	public static final String FIELD_STATE = "state";
	public static final String FIELD_FOLDERID = "folderId";
	public static final String FIELD_DOWNLOADTYPE = "downloadType";
	public static final String FIELD_SERVERCODE   = "serverCode";

	private static final int DB_VERSION = 1;
	private DownloadDBOpenHelper openHelper;

	public DownloadDao(Context ctx, int userId, String code) {
		// Example: code "A" and userId 5 open "A_5_download.db"; getInstance rebuilds the same
		// string to decide whether the cached instance still fits.
		code += "_" + userId + "_download.db";
		openHelper = new DownloadDBOpenHelper(ctx, code);
	}

	/**
	 * Shared instance handed out by getInstance; it is replaced, not reused, when a different
	 * database name is requested.
	 */
	private static DownloadDao downloadDao = null;

	/**
	 * The instance is built on the first call and built again whenever another userId or code is
	 * passed, so each pair gets its own database.
	 */
	public static synchronized DownloadDao getInstance(Context context, int userId, String code) {
		// The check compares against the helper's database name, so the name format here must
		// match the constructor's exactly, or the instance would be rebuilt on every call.
		if (downloadDao == null || !(code + "_" + userId + "_download.db").equals(downloadDao.openHelper.getDatabaseName())) {
			downloadDao = new DownloadDao(context, userId, code);
		}
		return downloadDao;
	}

	/**
	 * Inserts without looking for an existing row, and the table has no key; a repeated server
	 * code, file id and version makes two rows, which updates and deletes then all hit and
	 * getDocDownInfo reads only the first of.
	 */
	public synchronized void save(DocDownInfo info) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("insert into " + TABLENAME +
					"(" + FIELD_FILEID +"," +
					FIELD_FILENAME +"," +
					FIELD_FILEPATH +"," +
					FIELD_DOWNLOADSIZE +"," +
					FIELD_FILESIZE +"," +
					FIELD_VERSION +"," +
					FIELD_STATE +"," +
					FIELD_DOWNLOADDATE +"," +
					FIELD_SERVICEPATH +"," +
					FIELD_FOLDERID +"," +
					FIELD_DOWNLOADTYPE +"," +
					FIELD_SERVERCODE +")" +
					" values(?,?,?,?,?,?,?,?,?,?,?,?)",
					new Object[]{ info.getFileId(),
							info.getFileName(),
							info.getFilePath(),
							info.getDownloadSize(),
							info.getFileSize(),
							info.getVersion(),
							info.getState(),
							info.getDownloadDate(),
							info.getServicePath(),
							info.getFolderId(),
							info.getDownloadType(),
							info.getServerCode()});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * 依据文件Id，版本，服务器编号删除
	 */
	public synchronized void delete(long fileId,String version,String serverCode) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The array follows the placeholder order (server code, file id, version), not the
			// order of the method's parameters.
			db.execSQL("delete from " + TABLENAME + " where "+FIELD_SERVERCODE +"=? and "+FIELD_FILEID + "=? and "+FIELD_VERSION+"=?",
					new Object[] {serverCode, fileId, version });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * 依据文件状态删除表中的数据
	 * @param state
	 */
	public synchronized void deleteByStatus(int state) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Removes every row in the given state, whatever the file or server.
			db.execSQL("delete from " + TABLENAME + " where "+FIELD_STATE + " = ?",
					new Object[] {state});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	public synchronized void deleteAll() {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Clears all rows but keeps the table and the database file.
			db.execSQL("delete from " + TABLENAME);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	public synchronized void updateProgress(long receiveLength, long fileId, String version,
			String serverCode) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Overwrites downloadSize with receiveLength rather than adding to it, so the caller
			// passes the running total of bytes received.
			db.execSQL("update " + TABLENAME + " set " + FIELD_DOWNLOADSIZE+ "=?"+
					" where "+FIELD_SERVERCODE +"=? and "+FIELD_FILEID + "=? and "+FIELD_VERSION+"=?",
					new Object[] { receiveLength, serverCode, fileId, version });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * 修改文件状态信息
	 */
	public synchronized void updateFileStatus(int state,long fileId,String version, String serverCode) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.execSQL("update " + TABLENAME + " set " + FIELD_STATE+ "=?"+
					" where "+FIELD_SERVERCODE +"=? and "+ FIELD_FILEID + "=? and "+FIELD_VERSION+"=?",
					new Object[] {state, serverCode, fileId,version });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * 初始化数据库中的状态信息
	 */
	public synchronized void initStatus(int state, int initState) {
		SQLiteDatabase db = openHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Moves every row in initState to state; the new value comes first, so initStatus(0,
			// 1) turns all rows in state 1 into state 0.
			db.execSQL("update " + TABLENAME + " set " + FIELD_STATE+ "=?"+
					" where "+FIELD_STATE + "=?",
					new Object[] {state, initState});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	/**
	 * 获取数据库中指定状态的数据
	 * @param state
	 * @return
	 */
	public synchronized List<DocDownInfo> getDataByStatus(int state) {
		List<DocDownInfo> list = new ArrayList<DocDownInfo>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try {
			// Ordered by newest downloadDate first; the result is an empty list when no row has
			// the state.
			String sql = "select * from " + TABLENAME + " where "+FIELD_STATE+"=? order by "+FIELD_DOWNLOADDATE+" desc";
			Cursor cursor = db.rawQuery(sql, new String[] {String.valueOf(state)});
			while (cursor.moveToNext()) {
				list.add(makeDocDownInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}
	public synchronized List<DocDownInfo> getAllData() {
		List<DocDownInfo> list = new ArrayList<DocDownInfo>();
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try {
			// Same ordering as getDataByStatus, but without a state filter.
			String sql = "select * from " + TABLENAME + " order by "+FIELD_DOWNLOADDATE+" desc";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				list.add(makeDocDownInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return list;
	}
	public synchronized DocDownInfo getDocDownInfo(long fileId, String version, String serverCode) {
		DocDownInfo info = null;
		SQLiteDatabase db = openHelper.getReadableDatabase();
		try {
			String sql = "select * from " + TABLENAME +
					" where "+FIELD_SERVERCODE +"=? and "+FIELD_FILEID + "=? and "+FIELD_VERSION+"=?";
			// Returns null when no row matches; with duplicate rows only the first one from the
			// cursor is used.
			Cursor cursor = db.rawQuery(sql, new String[] {serverCode, String.valueOf(fileId), version });
			if (cursor.moveToFirst()) {
				info = makeDocDownInfo(cursor);
			}
			cursor.close();

		} finally {
			db.close();
		}
		return info;
	}
	/**
	 * 设置文件下载信息
	 * @param cursor
	 * @return
	 */
	private DocDownInfo makeDocDownInfo(Cursor cursor){
		DocDownInfo info = new DocDownInfo();
		// Columns are looked up by name for each row, so the column order of SELECT * does not
		// matter.
		info.setFileId(cursor.getLong(cursor.getColumnIndex(FIELD_FILEID)));
		info.setFileName(cursor.getString(cursor.getColumnIndex(FIELD_FILENAME))); 
		info.setFilePath(cursor.getString(cursor.getColumnIndex(FIELD_FILEPATH)));
		info.setDownloadSize(cursor.getLong(cursor.getColumnIndex(FIELD_DOWNLOADSIZE)));
		info.setFileSize(cursor.getLong(cursor.getColumnIndex(FIELD_FILESIZE)));
		info.setVersion(cursor.getString(cursor.getColumnIndex(FIELD_VERSION)));
		info.setDownloadDate(cursor.getLong(cursor.getColumnIndex(FIELD_DOWNLOADDATE)));
		info.setServicePath(cursor.getString(cursor.getColumnIndex(FIELD_SERVICEPATH)));
		info.setState(cursor.getInt(cursor.getColumnIndex(FIELD_STATE)));
		info.setFolderId(cursor.getLong(cursor.getColumnIndex(FIELD_FOLDERID)));
		info.setDownloadType(cursor.getInt(cursor.getColumnIndex(FIELD_DOWNLOADTYPE)));
		info.setServerCode(cursor.getString(cursor.getColumnIndex(FIELD_SERVERCODE)));
		return info;
	}

	private class DownloadDBOpenHelper extends SQLiteOpenHelper {

		public DownloadDBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Runs only when the database file is first created; a new column here reaches
			// existing installs only after DB_VERSION grows and onUpgrade rebuilds the table.
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + 
					" (" + FIELD_FILEID + " INTEGER, " +
					FIELD_FILENAME + " VARCHAR(50), " +
					FIELD_FILEPATH + " VARCHAR(100), " +
					FIELD_DOWNLOADSIZE + " INTEGER, " +
					FIELD_FILESIZE + " INTEGER, " +
					FIELD_VERSION + " VARCHAR(20), " +
					FIELD_STATE + " INTEGER, " +
					FIELD_DOWNLOADDATE + " INTEGER, " +
					FIELD_SERVICEPATH + " VARCHAR(100), " +
					FIELD_FOLDERID + " INTEGER, " +
					FIELD_DOWNLOADTYPE + " INTEGER,"+
					FIELD_SERVERCODE + " VARCHAR(10))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Dropping the table loses every download record, including progress and state, before
			// the empty table is recreated.
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}

	}
}
