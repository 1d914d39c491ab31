/*
 * Stores notification records in a per-server, per-user SQLite database reached through the shared
 * instance that getInstance hands out. A record is written only when no row with the same remindId
 * exists; reads split rows by read status, 1 or 2, and updateReadStauts sets every row to 2. The
 * public instance methods are synchronized and delegate to private query and write helpers that
 * each open the database, wrap writes in a transaction and close it before returning. getList
 * combines the two status queries, padding unread rows with read ones up to twenty.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.InterestNotifyInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 订阅通知消息缓存类
 */
public class InterestNotifyDao {
	static final String TABLENAME = "LogBizInfo"; 
	static final String FIELD_REMINDID = "remindId"; 
	static final String FIELD_FID = "fId"; 
	static final String FIELD_FTYPE = "fType"; 
	static final String FIELD_FNAME = "fName"; 
	static final String FIELD_PARENTFOLDERID = "parentFolderId"; 
	static final String FIELD_PARENTFOLDERNAME = "parentFolderName"; 
	static final String FIELD_OPERATE = "operate"; 
	static final String FIELD_OPERATETIME = "operateTime"; 
	static final String FIELD_OPERATORID = "operatorId"; 
	static final String FIELD_OPERATORNAME = "operatorName"; 
	static final String FIELD_READSTATUS = "readStatus"; 
	static final String FIELD_SERVERCODE = "serverCode"; 
	static final String FIELD_VERSION = "version"; 
	static final String FIELD_PATH = "path"; 
	static final String FIELD_RIGHTS = "rights"; 
	static final String FIELD_ISINTEREST = "isInterest"; 
	static final String FIELD_ISFAVORITE = "isFavorite"; 
	static final String FIELD_PARENTFOLDERRIGHTS = "parentFolderRights"; 
	
	/**
	 * Holds the most recently created instance for reuse by later getInstance calls.
	 */
	static InterestNotifyDao dao = null;
	SQLiteOpenHelper mHelper;
	static final int DB_VERSION = 1; 

	private InterestNotifyDao(Context context,int userId,String serverCode) {
		// Server code "s1" and user 9 give "s1_9_interestNotify.db".
		String DB_NAME = serverCode+"_"+userId+"_interestNotify.db"; 
		mHelper =new LogBizDbOpenHelper(context, DB_NAME);
	}
	/**
	 * 获取操作对象
	 * @param context
	 * @return
	 */
	public static InterestNotifyDao getInstance(Context context,int userId,String serverCode){
		// A call with a different userId or serverCode replaces the instance with one for that
		// user and server.
		if (dao==null || !(serverCode+"_"+userId+"_interestNotify.db").equals(dao.mHelper.getDatabaseName())) {
			// getDatabaseName returns the name given to the helper's constructor, so this compares
			// against the name built for the current instance.
			return dao=new InterestNotifyDao(context, userId, serverCode);
		}
		return dao;
	}


	class LogBizDbOpenHelper extends SQLiteOpenHelper {

		public LogBizDbOpenHelper(Context context, String DB_NAME) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		public void onCreate(SQLiteDatabase db) {
			// The column order here is the order the positional 13-value INSERT in saveInfo relies
			// on.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " (" +
					FIELD_REMINDID + " INTEGER," +
					FIELD_FID + " INTEGER," +
					FIELD_FTYPE + " INTEGER," +
					FIELD_FNAME + " VARCHAR(50)," +
					FIELD_PARENTFOLDERID + " INTEGER," +
					FIELD_PARENTFOLDERNAME + " VARCHAR(50)," +
					FIELD_OPERATE + " INTEGER," +
					FIELD_OPERATETIME + " INTEGER," +
					FIELD_OPERATORID + " INTEGER," +
					FIELD_OPERATORNAME + " VARCHAR(50)," +
					FIELD_READSTATUS + " INTEGER," +
					FIELD_SERVERCODE + " VARCHAR(10)," +
					FIELD_PATH + " VARCHAR(50)" +
					")";		
			db.execSQL(sql);
		}

		/**
		 * Drops all stored notifications and recreates an empty table when DB_VERSION is raised.
		 */
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}
	}

	/**
	 * 存储一条订阅业务
	 * @param interestNotifyInfo
	 */
	private synchronized void saveInfo(InterestNotifyInfo interestNotifyInfo) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Thirteen placeholders, one per column in onCreate order; the values array below must
			// match that order.
			String sql = "INSERT INTO "+ TABLENAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?)";

			db.execSQL(sql, new Object[] {  
					interestNotifyInfo.getRemindId(),
					interestNotifyInfo.getFid(),
					interestNotifyInfo.getfType(),
					interestNotifyInfo.getfName(),
					interestNotifyInfo.getParentFolderId(),
					interestNotifyInfo.getParentFolderName(),
					interestNotifyInfo.getOperate(),
					interestNotifyInfo.getOperateTime(),
					interestNotifyInfo.getOperatorId(),
					interestNotifyInfo.getOperatorName(),
					interestNotifyInfo.getReadStatus(),
					interestNotifyInfo.getServerCode(),
					interestNotifyInfo.getPath(),
			});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}


	/**
	 * 根据阅读状态查询记录，按操作时间倒序
	 * @param status  1未读，2，已读
	 * @return
	 */
	private synchronized List<InterestNotifyInfo> getAll(final int status) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<InterestNotifyInfo> infos = new ArrayList<InterestNotifyInfo>();
		try {
			// Newest first by operateTime, so getList takes the most recent rows when it pads with
			// read ones.
			String sql = "SELECT * FROM " + TABLENAME+ " WHERE " + FIELD_READSTATUS + " = ? ORDER BY " + FIELD_OPERATETIME +" DESC";

			Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(status)});

			while (cursor.moveToNext()) {
				infos.add(makeInterestInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}
		return infos;
	}

	/**
	 * 查询某种状态下的数量
	 * @param status
	 * @return
	 */
	private synchronized int getCount(final int status){
		SQLiteDatabase db = mHelper.getReadableDatabase();
		int count = 0;
		try {
			String sql = "SELECT COUNT(*) FROM " + TABLENAME+
					" WHERE " + FIELD_READSTATUS + " = ?";

			// COUNT(*) returns one row, so a status with no matching rows gives 0.
			Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(status)});

			if (cursor.moveToFirst()) {
				count = cursor.getInt(0);
			}
			
			cursor.close();
		} finally {
			db.close();
		}
		return count;
	}
	
	/***
	 * 根据remindId查询订阅记录
	 * @param remindId
	 * @return
	 */
	private synchronized InterestNotifyInfo getInfo(final long remindId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		InterestNotifyInfo info = null;
		try {
			String sql = "SELECT * FROM " + TABLENAME+" WHERE " + FIELD_REMINDID + " = ?";

			Cursor cursor = db.rawQuery(sql,new String[]{String.valueOf(remindId)});

			// Only the first matching row is read; null means no row has this remindId, which
			// saveList and saveInterestNotifyInfo use as their duplicate check.
			if (cursor.moveToFirst()) {
				info = makeInterestInfo(cursor);
			}
			cursor.close();
		} finally {
			db.close();
		}
		return info;
	}

	/**
	 * 将所有订阅消息标记为已读
	 */
	private synchronized void updateStauts() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// There is no WHERE clause, so every row, unread or already read, ends with status 2.
			String sql = "UPDATE "+ TABLENAME+" SET "+ FIELD_READSTATUS + " = 2";
			
			db.execSQL(sql);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}
	
	/**
	 * 删除某条记录
	 * @param remindId
	 */
	private synchronized void delete(long remindId) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			String sql = "delete from "+TABLENAME+" where "+FIELD_REMINDID+"= ?";
			// Removes every row with this remindId; when none match nothing changes and no error
			// is raised.
			db.execSQL(sql,new Object[]{remindId});
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 删除所有的记录
	 */
	private synchronized void delete() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null where clause deletes every row while keeping the table.
			db.delete(TABLENAME, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	/**
	 * 将数据库的记录转换成订阅通知消息对象
	 * 
	 * @param cursor
	 * @return
	 */
	private synchronized InterestNotifyInfo makeInterestInfo(Cursor cursor) {

		// Fields are read by column name, so this does not depend on the column order used by the
		// INSERT.
		InterestNotifyInfo notifyInfo =new InterestNotifyInfo();
		

		notifyInfo.setRemindId(cursor.getInt(cursor.getColumnIndex(FIELD_REMINDID)));
		notifyInfo.setOperate(cursor.getInt(cursor.getColumnIndex(FIELD_OPERATE)));
		notifyInfo.setOperateTime(cursor.getLong(cursor.getColumnIndex(FIELD_OPERATETIME)));
		notifyInfo.setOperatorId(cursor.getInt(cursor.getColumnIndex(FIELD_OPERATORID)));
		notifyInfo.setOperatorName(cursor.getString(cursor.getColumnIndex(FIELD_OPERATORNAME)));
		notifyInfo.setFid(cursor.getLong(cursor.getColumnIndex(FIELD_FID)));
		notifyInfo.setfType(cursor.getInt(cursor.getColumnIndex(FIELD_FTYPE)));
		notifyInfo.setfName(cursor.getString(cursor.getColumnIndex(FIELD_FNAME)));
		notifyInfo.setParentFolderId(cursor.getLong(cursor.getColumnIndex(FIELD_PARENTFOLDERID)));
		notifyInfo.setParentFolderName(cursor.getString(cursor.getColumnIndex(FIELD_PARENTFOLDERNAME)));
		notifyInfo.setReadStatus(cursor.getInt(cursor.getColumnIndex(FIELD_READSTATUS)));
		notifyInfo.setServerCode(cursor.getString(cursor.getColumnIndex(FIELD_SERVERCODE)));
		notifyInfo.setPath(cursor.getString(cursor.getColumnIndex(FIELD_PATH)));
		return notifyInfo;
	}

	/**
	 * 存储订阅消息集合
	 * @param interestNotifyInfos 
	 */
	public synchronized void saveList(List<InterestNotifyInfo> interestNotifyInfos) {
		// Null input is ignored; items whose remindId is already stored are skipped, so saving the
		// same list twice adds nothing the second time.
		if (interestNotifyInfos != null) {
			for (InterestNotifyInfo itemInfo : interestNotifyInfos) {
				// Each lookup and each insert opens and closes the database separately, so a list
				// of n new items opens it 2n times.
				if(getInfo(itemInfo.getRemindId())==null){
					this.saveInfo(itemInfo);
				}
			}
		}
	}

	/**
	 * 从DB查询订阅消息：全部未读消息，不足20条时用已读消息补足
	 * @return 
	 */
	public synchronized List<InterestNotifyInfo> getList() {
		List<InterestNotifyInfo> interestList=new ArrayList<InterestNotifyInfo>();
		// With 25 unread rows, all 25 are returned and no read rows are queried.
		List<InterestNotifyInfo> unReadList=getAll(1);
		if (unReadList.size()>=20) {
			interestList.addAll(unReadList);
		}else{
			List<InterestNotifyInfo> readList=getAll(2);
			interestList.addAll(unReadList);
			// nSize is how many read rows are needed to reach twenty, e.g. 5 unread leaves 15.
			int nSize=20-unReadList.size();
			// With 30 read rows only the newest 15 are appended, giving 20; with 10 read rows all
			// 10 are appended, giving 15.
			if (readList.size()>nSize) {
				for (int i = 0; i < nSize; i++) {
					interestList.add(readList.get(i));
				}
			}else{
				for (int i = 0; i < readList.size(); i++) {
					interestList.add(readList.get(i));
				}
			}
		}
		return interestList;
	}

	/**
	 * 保存订阅推送内容
	 * @param info 订阅通知消息
	 */
	public synchronized void saveInterestNotifyInfo(InterestNotifyInfo info) {
		// A null info and an already stored remindId are both skipped without writing.
		if (info!=null && getInfo(info.getRemindId())==null) {
			saveInfo(info);
		}
	}

	/**
	 * 更新阅读状态
	 */
	public synchronized void updateReadStauts() {
		updateStauts(); 		
	}


	/**
	 * 查询未读消息的条数
	 * @return
	 */
	public synchronized int findNoReadCount() {
		// Status 1 is the unread value, the same one getList queries first.
		return getCount(1);
	}

	/**
	 * 取消订阅消息时，需要删除对应的消息
	 * @param remindId
	 */
	public synchronized void remove(long remindId) {
		// Deletes only the rows for this remindId; other notifications stay.
		delete(remindId);
	}

	/**
	 * 删除所有的订阅消息内容
	 */
	public synchronized void removeAll() {
		// Empties the table but keeps it, so later saves work without recreating it.
		delete();
	}
	


}
