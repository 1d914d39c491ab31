/*
 * Caches discussion messages and the local paths of sent files in a SQLite database whose file
 * name combines the product code and user id. A single shared instance is handed out by
 * getInStance and rebuilt whenever a call names a different database file. Every read and write
 * opens the database through the nested open helper, runs under this instance's monitor, and
 * closes it again before returning. Writes go through a transaction each, and the save paths first
 * delete rows with the same serverCode and msgId so re-saving a message replaces it instead of
 * adding a copy.
 */
package com.bradarel.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.utils.TalkUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * 讨论区消息本地缓存
 *
 */
public class TalkMsgDao {

	static final int DB_VERSION = 1;

	private TalkMsgDBOpenHelper openHelper;

	/**
	 * Volatile so the double-checked test in getInStance sees a fully built instance from other
	 * threads.
	 */
	private volatile static TalkMsgDao dao;

	/**
	 * Columns of TalkMsg; FIELD_PATH exists only in TalkLocalFileMsg, which shares serverCode and
	 * msgId as its key columns.
	 */
	public static final String FIELD_SERVERCODE = "serverCode";// 服务器名 eg：003210401
	public static final String FIELD_MSGID = "msgId";// 消息Id
	public static final String FIELD_TALKID = "talkId";// 栏目Id
	public static final String FIELD_USERID = "userId";// 发送者Id
	public static final String FIELD_CONTENT = "content";// 消息内容
	public static final String FIELD_SENTTIME = "sentTime";// 消息发送时间
	public static final String FIELD_USERNAME = "userName";// 消息发送者名字
	public static final String FIELD_MSGTYPE = "msgType";// 消息类型
	public static final String FIELD_MSGSTATE = "msgState";// 消息状态
	public static final String FIELD_PATH = "path";// 文件物理路径

	public static final String TABLENAME = "TalkMsg";
	public static final String TABLENAME_LOCALFILEMSG = "TalkLocalFileMsg";// 发送本地文件缓存表

	private TalkMsgDao(int userId, String prodCode, Context context) {
		// 数据库名由服务器代码和userId组成
		String dataBaseName =  prodCode + "_" + userId + "_talkMsg.db";

		openHelper = new TalkMsgDBOpenHelper(context, dataBaseName);
	}

	/**
	 * Returns the shared instance. A new instance replaces it when userId and prodCode name a
	 * different database than the current one.
	 */
	public static TalkMsgDao getInStance(int userId, String prodCode, Context context) {
		String name = prodCode + "_" + userId + "_talkMsg.db";
		// The outer test skips locking in the common case; the test is repeated inside the lock
		// because another thread may have replaced the instance meanwhile. Switching user 7 to
		// user 8 on the same product gives a new file name, so a new instance is built.
		if (dao == null || !name.equals(dao.openHelper.getDatabaseName())) {
			synchronized (TalkMsgDao.class) {
				if (dao == null || !name.equals(dao.openHelper.getDatabaseName())) {
					dao = new TalkMsgDao(userId, prodCode, context);
				}
			}
		}
		return dao;
	}

	/**
	 * Reads one row at the cursor's current position by column name. The path column is not read,
	 * and a stored sentTime of 0 becomes a Date at the epoch.
	 */
	private TalkMsgInfo makeInfo(Cursor cursor) {
		TalkMsgInfo info = new TalkMsgInfo();
		info.setServerCode(cursor.getString(cursor.getColumnIndex(FIELD_SERVERCODE)));
		info.setMsgId(cursor.getLong(cursor.getColumnIndex(FIELD_MSGID)));
		info.setTalkId(cursor.getLong(cursor.getColumnIndex(FIELD_TALKID)));
		info.setUserId(cursor.getInt(cursor.getColumnIndex(FIELD_USERID)));
		info.setContent(cursor.getString(cursor.getColumnIndex(FIELD_CONTENT)));
		info.setSentTime(new Date(
				cursor.getLong(cursor.getColumnIndex(FIELD_SENTTIME))));
		info.setUserName(cursor.getString(cursor.getColumnIndex(FIELD_USERNAME)));
		info.setMsgType(cursor.getInt(cursor.getColumnIndex(FIELD_MSGTYPE)));
		info.setMsgState(cursor.getInt(cursor.getColumnIndex(FIELD_MSGSTATE)));
		return info;
	}

	/**
	 * All rows are inserted in one transaction, so either every row is written or none is. This
	 * does not remove existing rows, and the table has no unique key, so callers go through
	 * saveList or saveTalkMsgInfo, which delete first.
	 */
	private void save(List<TalkMsgInfo> listInfo) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (TalkMsgInfo info : listInfo) {
					String sql = "INSERT INTO " + TABLENAME
							+ "(serverCode,msgId,talkId,userId,content,sentTime,userName,msgType,msgState) VALUES(?,?,?,?,?,?,?,?,?)";
					Object[] bindArgs = {
							info.getServerCode(),
							info.getMsgId(),
							info.getTalkId(),
							info.getUserId(),
							info.getContent(),
							info.getSentTime() == null ? 0 : info.getSentTime()
									.getTime(), info.getUserName(),
							info.getMsgType(), info.getMsgState() };
					db.execSQL(sql, bindArgs);
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * 获取该讨论中发送时间早于sendTime的iNumber条消息（按时间顺序）
	 */
	public synchronized List<TalkMsgInfo> GetMsgListBefore(String code, long talkId, long sendTime, int iNumber) {

		SQLiteDatabase db = openHelper.getReadableDatabase();
		List<TalkMsgInfo> listData = new ArrayList<>();
		List<TalkMsgInfo> listRet = new ArrayList<>();
		try {
			String sql;
			// A sendTime of 0 means a first load: the newest iNumber rows of the talk, whatever
			// their state. Later pages also require msgState 1 and a strictly earlier time.
			if (sendTime == 0) {
				// 初次获取讨论数据
				String strOrder = " desc limit " + iNumber;
				sql = "select * from " + TABLENAME
						+ " where " + FIELD_SERVERCODE + " = ?"
						+ " and " + FIELD_TALKID + " = ? "
						+ " order by " + FIELD_SENTTIME
						+ strOrder;
			} else {
				String strWhere = " where " + FIELD_SERVERCODE + " = ?"
						+ " and " + FIELD_TALKID + " = ?"
						+ " and " + FIELD_MSGSTATE+" = 1 "
						+ " and " + FIELD_SENTTIME
						+ " < " + sendTime;
				// Sorting descending with a limit picks the newest iNumber rows before the cutoff;
				// with times 10, 20, 30, 40, cutoff 35 and iNumber 2 the query yields 30, 20.
				// SQLite treats a negative limit as no limit.
				String strOrder = " desc limit " + iNumber;

				sql = "select * from " + TABLENAME + strWhere
						+ " order by " + FIELD_SENTTIME
						+ strOrder;
			}
			// 创建 Cursor 对象
			Cursor cursor = db.rawQuery(sql, new String[] {
					code, Long.toString(talkId) });
			while (cursor.moveToNext()) {
				listData.add(makeInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}

		int count = listData.size();
		//将倒序的数据变成顺序数据
		for (int i = count - 1; i >= 0; i--) {
			listRet.add(listData.get(i));
		}

		return listRet;
	}

	/**
	 * Returns every row of the talk sent strictly after sendTime, oldest first, with no limit and
	 * no state filter.
	 */
	public synchronized List<TalkMsgInfo> getMsgListAfter(String code, long talkId, long sendTime) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		List<TalkMsgInfo> listData = new ArrayList<>();
		try {
			String sql = "select * from " + TABLENAME
					+ " where " + FIELD_SERVERCODE+" = ? and "
					+ FIELD_TALKID+" = ? and "
					+ FIELD_SENTTIME + " > ? "
					+ " order by " + FIELD_SENTTIME+" asc ";

			// 创建 Cursor 对象
			Cursor cursor = db.rawQuery(sql, new String[] {
					code, String.valueOf(talkId), String.valueOf(sendTime) });
			while (cursor.moveToNext()) {
				listData.add(makeInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return listData;
	}

	/**
	 * 按msgId获取消息
	 */
	public synchronized List<TalkMsgInfo> getMsgListByMsgId(String code, long msgId) {
		SQLiteDatabase db = openHelper.getReadableDatabase();
		List<TalkMsgInfo> listData = new ArrayList<>();
		try {
			// A list is returned because nothing stops several rows from sharing serverCode and
			// msgId.
			String sql = "select * from " + TABLENAME
					+ " where " + FIELD_SERVERCODE+" = ? and "
					+ FIELD_MSGID+" = ? ";

			// 创建 Cursor 对象
			Cursor cursor = db.rawQuery(sql, new String[] { code, String.valueOf(msgId) });
			while (cursor.moveToNext()) {
				listData.add(makeInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return listData;
	}

	public void delete() {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// Clears only the message table; cached file paths in TalkLocalFileMsg are kept.
				db.delete(TABLENAME, null, null);
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void delete(String code, long msgId) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(TABLENAME,
						FIELD_SERVERCODE + " = ? and "+FIELD_MSGID + " = ? ",
						new String[] { code, String.valueOf(msgId) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void delete(List<TalkMsgInfo> listInfo) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				for (TalkMsgInfo info : listInfo) {
					// Each message is matched by serverCode and msgId only; its other fields play
					// no part. All deletes commit together.
					db.delete(TABLENAME, FIELD_SERVERCODE + " = ? and " + FIELD_MSGID + " = ? ",
							new String[] { info.getServerCode(), String.valueOf(info.getMsgId()) });
				}
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public void deleteByTalkId(String code, long talkId) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(TABLENAME,
						FIELD_SERVERCODE + " = ? and "+FIELD_TALKID + " = ? ",
						new String[] { code, String.valueOf(talkId) });

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Changing the state to 1 makes the message visible to the paged query in GetMsgListBefore.
	 */
	public void updateMsgState(String code, long msgId, int msgState) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				ContentValues cv = new ContentValues();
				cv.put(FIELD_MSGSTATE, msgState);
				db.update(TABLENAME, cv,
						FIELD_SERVERCODE + " = ? and "+FIELD_MSGID + " = ? ",
						new String[] { code, String.valueOf(msgId) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	// //////保存讨论中本地文件缓存数据///////////////
	public void saveFilePath(String code, long msgId, String path) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				// The positional insert depends on the table's column order: serverCode, msgId,
				// path. Saving the same key twice adds a second row.
				String sql = "INSERT INTO " + TABLENAME_LOCALFILEMSG + " VALUES(?,?,?)";
				db.execSQL(sql, new Object[] { code, msgId, path });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	public synchronized String getFilePath(String code, long msgId) {
		SQLiteDatabase db = openHelper.getReadableDatabase();

		String filePath = null;
		try {
			String sql = "select * from " + TABLENAME_LOCALFILEMSG
					+ " where "+FIELD_SERVERCODE + " = ? and "
					+ FIELD_MSGID + " = ?";
			Cursor cursor = db.rawQuery(sql,
					new String[] { code, String.valueOf(msgId) });
			// Only the first matching row is used; null is returned when there is none.
			if (cursor.moveToFirst()) {
				filePath = cursor.getString(cursor.getColumnIndex(FIELD_PATH));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return filePath;
	}

	public void removeFilePath(String code, long msgId) {
		synchronized (this) {
			SQLiteDatabase db = openHelper.getWritableDatabase();
			db.beginTransaction();
			try {
				db.delete(TABLENAME_LOCALFILEMSG,
						FIELD_SERVERCODE + " = ? and "+FIELD_MSGID + " = ? ",
						new String[] { code, String.valueOf(msgId) });
				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
				db.close();
			}
		}
	}

	/**
	 * Deleting and then inserting make saving idempotent per serverCode and msgId. The two steps
	 * commit in separate transactions, so a failing insert leaves the old rows already removed.
	 * The nested calls lock the same monitor, which Java allows to be re-entered.
	 */
	public synchronized void saveList(List<TalkMsgInfo> listTalkMsgInfo) {
		if (listTalkMsgInfo == null) {
			return;
		}
		// 插入前 删除之前的
		delete(listTalkMsgInfo);
		save(listTalkMsgInfo);
	}

	public synchronized void saveTalkMsgInfo(TalkMsgInfo tmInfo) {
		if (tmInfo == null) {
			return;
		}
		// Wrapped in a list to reuse the same delete-then-insert path as saveList.
		List<TalkMsgInfo> listTalkMsgInfo = new ArrayList<>();
		listTalkMsgInfo.add(tmInfo);
		// 插入前 删除之前的
		delete(listTalkMsgInfo);
		save(listTalkMsgInfo);
	}

	public synchronized void saveList(List<SendInfoMsg> listMsg,
			int state, String code) {
		if (listMsg == null) {
			return;
		}

		List<TalkMsgInfo> listTalkMsgInfo = new ArrayList<>();
		// Every message is converted with the same state and server code before the
		// delete-then-insert save.
		for (SendInfoMsg imsg : listMsg) {
			listTalkMsgInfo.add(TalkUtils.convertTalkMsg(imsg, state, code));
		}

		saveList(listTalkMsgInfo);
	}

	/**
	 * Inner class, so it reads the outer constants; the database file is created or opened lazily
	 * on the first get call.
	 */
	private class TalkMsgDBOpenHelper extends SQLiteOpenHelper {

		public TalkMsgDBOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Neither table has a primary key or index, so uniqueness rests on the
			// delete-before-insert done by the save methods.
			String sql_Info = "CREATE TABLE IF NOT EXISTS "
					+ TABLENAME
					+ " (serverCode VARCHAR(10),msgId INTEGER,talkId INTEGER,userId INTEGER,content VARCHAR(200),sentTime INTEGER,userName VARCHAR(10),msgType INTEGER,msgState INTEGER)";
			String sql_localFile = "CREATE TABLE IF NOT EXISTS "
					+ TABLENAME_LOCALFILEMSG
					+ " (serverCode VARCHAR(10),msgId INTEGER,path VARCHAR(200))";
			db.execSQL(sql_Info);
			db.execSQL(sql_localFile);
			Log.i(TalkMsgDao.class.getName(), "onCreate");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.i(TalkMsgDao.class.getName(), "onUpgrade");
			// An upgrade drops both tables and recreates them empty, discarding every cached
			// message and file path.
			String sql_Info = "DROP TABLE IF EXISTS " + TABLENAME;
			String sql_localFile = "DROP TABLE IF EXISTS "
					+ TABLENAME_LOCALFILEMSG;
			db.execSQL(sql_Info);
			db.execSQL(sql_localFile);
			onCreate(db);
			Log.i(TalkMsgDao.class.getName(),
					"onUpgrade oldVersion:" + oldVersion + " newVersion:"
					+ newVersion);
		}
	}
}
