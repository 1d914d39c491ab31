package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.biz.LogBizInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Local cache of the recent-document logs, one database file per server and user: the user's
 * own last visits (MyHistoryDoc) and the colleagues' operations (ColleageDoc, UserLog). Each
 * list is replaced as a whole when the server sends a new one.
 */
public class LogBizDao {

	static final String TABLENAME = "LogBizInfo";
	static final String KIND = "kind";// 1 我的访问, 2 同事操作
	static final int KIND_MINE = 1, KIND_COLLEAGUE = 2;
	private static final int DB_VERSION = 1;

	private final LogDBOpenHelper mHelper;

	public LogBizDao(Context context, int userId, String serverCode) {
		mHelper = new LogDBOpenHelper(context, serverCode + "_" + userId + "_logBiz.db");
	}

	class LogDBOpenHelper extends SQLiteOpenHelper {
		LogDBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" + KIND + " INTEGER," + DocDao.columnsSql()
					+ ",operate VARCHAR(20),operateTime INTEGER,operatorId INTEGER,operatorName VARCHAR(50))");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}
	}

	private List<LogBizInfo> query(String where, String[] args) {
		List<LogBizInfo> list = new ArrayList<LogBizInfo>();
		SQLiteDatabase db = mHelper.getReadableDatabase();
		try {
			Cursor c = db.rawQuery("SELECT * FROM " + TABLENAME + " WHERE " + where + " ORDER BY operateTime DESC", args);
			try {
				while (c.moveToNext()) {
					LogBizInfo info = DocDao.read(c, new LogBizInfo());
					info.setOperate(c.getString(c.getColumnIndex("operate")));
					info.setOperateTime(new Date(c.getLong(c.getColumnIndex("operateTime"))));
					info.setOperatorId(c.getInt(c.getColumnIndex("operatorId")));
					info.setOperatorName(c.getString(c.getColumnIndex("operatorName")));
					list.add(info);
				}
			} finally {
				c.close();
			}
		} finally {
			db.close();
		}
		return list;
	}

	private void save(int kind, List<LogBizInfo> list) {
		if (list == null) {
			return;
		}
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			db.delete(TABLENAME, KIND + "=?", new String[] { String.valueOf(kind) });
			String sql = "INSERT INTO " + TABLENAME + " VALUES(" + DocDao.placeholders(DocDao.COLUMNS.length + 5) + ")";
			for (LogBizInfo info : list) {
				Object[] v = DocDao.values(info);
				Object[] row = new Object[v.length + 5];
				row[0] = kind;
				System.arraycopy(v, 0, row, 1, v.length);
				Date time = info.getOperateTime();
				row[v.length + 1] = info.getOperate();
				row[v.length + 2] = time == null ? 0 : time.getTime();
				row[v.length + 3] = info.getOperatorId();
				row[v.length + 4] = info.getOperatorName();
				db.execSQL(sql, row);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	public synchronized List<LogBizInfo> getMyHistoryList() {
		return query(KIND + "=?", new String[] { String.valueOf(KIND_MINE) });
	}

	public synchronized void saveMyHistory(List<LogBizInfo> list) {
		save(KIND_MINE, list);
	}

	public synchronized List<LogBizInfo> getColleagueHistoryList() {
		return query(KIND + "=?", new String[] { String.valueOf(KIND_COLLEAGUE) });
	}

	/** The colleagues' operations done by one user. */
	public synchronized List<LogBizInfo> getColleagueHistoryListByUser(int userId) {
		return query(KIND + "=? AND operatorId=?", new String[] { String.valueOf(KIND_COLLEAGUE), String.valueOf(userId) });
	}

	public synchronized void saveColleagueHistory(List<LogBizInfo> list) {
		save(KIND_COLLEAGUE, list);
	}
}
