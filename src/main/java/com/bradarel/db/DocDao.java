package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local cache of folder listings, one database file per server and user: each file or folder
 * row is kept under the folder it was listed in (folderKey), so a folder opened offline shows
 * its last known content. saveList replaces one folder's content as a whole.
 */
public class DocDao {

	static final String TABLENAME = "DocBizInfo";
	static final String FOLDERKEY = "folderKey";// 所在文件夹id(列表时的父节点)
	private static final int DB_VERSION = 1;

	/** Columns of one BaseBizExInfo, in the order of values() and read(). */
	static final String[] COLUMNS = { "parentFolderId", "parentFolderName", "path", "pathString", "fid", "fType",
			"ownerId", "fName", "extName", "version", "fileSize", "lastOperatorId", "lastOperatorName",
			"lastOperateTime", "rights", "isConflict", "isFavorite", "isInterest", "isShareSetting", "serverId" };
	static final String[] TYPES = { "INTEGER", "VARCHAR(50)", "VARCHAR(50)", "VARCHAR(50)", "INTEGER", "INTEGER",
			"INTEGER", "VARCHAR(50)", "VARCHAR(50)", "VARCHAR(50)", "INTEGER", "INTEGER", "VARCHAR(50)",
			"VARCHAR(20)", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER", "INTEGER" };

	private final DocDBOpenHelper mHelper;

	public DocDao(Context context, int userId, String serverCode) {
		mHelper = new DocDBOpenHelper(context, serverCode + "_" + userId + "_docBiz.db");
	}

	class DocDBOpenHelper extends SQLiteOpenHelper {
		DocDBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" + FOLDERKEY + " INTEGER," + columnsSql() + ")");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}
	}

	static String columnsSql() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < COLUMNS.length; i++) {
			sb.append(i == 0 ? "" : ",").append(COLUMNS[i]).append(' ').append(TYPES[i]);
		}
		return sb.toString();
	}

	static String placeholders(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++) {
			sb.append(i == 0 ? "?" : ",?");
		}
		return sb.toString();
	}

	/** The row values of one item, in COLUMNS order. */
	static Object[] values(BaseBizExInfo info) {
		return new Object[] { info.getParentFolderId(), info.getParentFolderName(), info.getPath(),
				info.getPathString(), info.getFid(), info.getFType(), info.getOwnerId(), info.getFName(),
				info.getExtName(), info.getVersion(), info.getFileSize(), info.getLastOperatorId(),
				info.getLastOperatorName(), info.getLastOperateTime(), info.getRights(),
				info.getIsConflict() ? 1 : 0, info.getIsFavorite() ? 1 : 0, info.getIsInterest() ? 1 : 0,
				info.getIsShareSetting() ? 1 : 0, info.getServerId() };
	}

	/** Fills info from the cursor's current row, columns looked up by name. */
	static <T extends BaseBizExInfo> T read(Cursor c, T info) {
		info.setParentFolderId(c.getLong(c.getColumnIndex("parentFolderId")));
		info.setParentFolderName(c.getString(c.getColumnIndex("parentFolderName")));
		info.setPath(c.getString(c.getColumnIndex("path")));
		info.setPathString(c.getString(c.getColumnIndex("pathString")));
		info.setFid(c.getLong(c.getColumnIndex("fid")));
		info.setFType(c.getInt(c.getColumnIndex("fType")));
		info.setOwnerId(c.getInt(c.getColumnIndex("ownerId")));
		info.setFName(c.getString(c.getColumnIndex("fName")));
		info.setExtName(c.getString(c.getColumnIndex("extName")));
		info.setVersion(c.getString(c.getColumnIndex("version")));
		info.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
		info.setLastOperatorId(c.getInt(c.getColumnIndex("lastOperatorId")));
		info.setLastOperatorName(c.getString(c.getColumnIndex("lastOperatorName")));
		info.setLastOperateTime(c.getString(c.getColumnIndex("lastOperateTime")));
		info.setRights(c.getInt(c.getColumnIndex("rights")));
		info.setIsConflict(c.getInt(c.getColumnIndex("isConflict")) == 1);
		info.setIsFavorite(c.getInt(c.getColumnIndex("isFavorite")) == 1);
		info.setIsInterest(c.getInt(c.getColumnIndex("isInterest")) == 1);
		info.setIsShareSetting(c.getInt(c.getColumnIndex("isShareSetting")) == 1);
		info.setServerId(c.getLong(c.getColumnIndex("serverId")));
		return info;
	}

	private List<BaseBizExInfo> query(String where, String[] args) {
		List<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		try {
			Cursor cursor = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + where, args);
			try {
				while (cursor.moveToNext()) {
					list.add(read(cursor, new BaseBizExInfo()));
				}
			} finally {
				cursor.close();
			}
		} finally {
			db.close();
		}
		return list;
	}

	/** The cached content of folder fId (empty when it was never listed). */
	public synchronized List<BaseBizExInfo> getSubItemList(long fId) {
		return query(FOLDERKEY + "=?", new String[] { String.valueOf(fId) });
	}

	/** The cached row of folder fId itself, as listed in its parent, or null. */
	public synchronized BaseBizExInfo getFolderInfo(long fId) {
		List<BaseBizExInfo> list = query("fid=? AND fType=2", new String[] { String.valueOf(fId) });
		return list.isEmpty() ? null : list.get(0);
	}

	/** Replaces the cached content of folder fId with list. */
	public synchronized void saveList(List<BaseBizExInfo> list, long fId) {
		if (list == null) {
			return;
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLENAME, FOLDERKEY + "=?", new String[] { String.valueOf(fId) });
			String sql = "INSERT INTO " + TABLENAME + " VALUES(" + placeholders(COLUMNS.length + 1) + ")";
			for (BaseBizExInfo info : list) {
				Object[] v = values(info);
				Object[] row = new Object[v.length + 1];
				row[0] = fId;
				System.arraycopy(v, 0, row, 1, v.length);
				db.execSQL(sql, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
}
