/*
 * Caches a list of file records as rows of one SQLite table, in a database file named per host and
 * user. saveFavoriteList clears the table and then inserts each record, and getFavoriteList reads
 * every row back into new objects. saveInfo, getAll and delete each open the database from the
 * shared helper, do their work (writes inside a transaction) and close it before returning, so no
 * connection is held between calls. The four flag fields are stored as INTEGER 1 or 0 through the
 * convert overloads and read back the same way.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class FavoriteDao {

	static final String TABLENAME = "BaseBizExInfo";

	/**
	 * Column name constants are used both to build the CREATE TABLE statement and to find columns
	 * by name when reading rows.
	 */
	static final String PARENTFOLDERID = "parentFolderId";// 父节点id

	static final String PARENTFOLDERNAME = "parentFolderName";// 父节点名称

	static final String PATH = "path";// 全路径

	static final String PATHSTRING = "pathString";// 父路径

	/**
	 * Passed to SQLiteOpenHelper; raising it makes onUpgrade drop and recreate the table on
	 * existing installs.
	 */
	private static final int DB_VERSION = 1;// 数据库版本

	static final String FID = "fid";// 文件id

	static final String FTYPE = "fType";// 文件类型

	static final String OWNERID = "ownerId";// 所有者id

	static final String FNAME = "fName";// 文件名称

	static final String EXTNAME = "extName";// 文件扩展名

	static final String VERSION = "version";// 版本

	static final String FILESIZE = "fileSize";// 文件大小

	static final String LASTOPERATORID = "lastOperatorId";// 最后操作者id

	static final String LASTOPERATORNAME = "lastOperatorName";// 最后操作者名称

	static final String LASTOPERATETIME = "lastOperateTime";// 最后操作时间

	static final String RIGHTS = "rights";// 文件权限

	static final String ISCONFLICT = "isConflict";// 是否有冲突

	static final String ISFAVORITE = "isFavorite";// 是否是收藏文件

	static final String ISINTEREST = "isInterest";// 是否是订阅文件

	static final String ISSHARESETTING = "isShareSetting";// 是否已经是共享文件

	static final String SERVERID = "serverId";// 服务器id

	/**
	 * Shared by every database method; each call gets its own database from it and closes that
	 * database when done.
	 */
	private FavoriteFileDBOpenHelper mHelper;

	public FavoriteDao(Context context, int userId, String host) {
		// For host "myhost" and userId 7 the file is "myhost_7_favoriteBiz.db", so each host and
		// user pair keeps a separate cache.
		String DB_NAME = host + "_" + userId + "_favoriteBiz.db";
		mHelper = new FavoriteFileDBOpenHelper(context, DB_NAME);
	}

	class FavoriteFileDBOpenHelper extends SQLiteOpenHelper {
		public FavoriteFileDBOpenHelper(Context context, String DB_NAME) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		/**
		 * SQLiteOpenHelper calls this when the database file is first created; the column order
		 * here is the positional order that the INSERT in saveInfo depends on.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			// 这里执行的是建表语句
			String sql = "CREATE TABLE IF NOT EXISTS " +
					TABLENAME +
					" (" +
					PARENTFOLDERID + " INTEGER," +
					PARENTFOLDERNAME + " VARCHAR(50)," +
					PATH + " VARCHAR(50)," +
					PATHSTRING + " VARCHAR(50)," +
					FID + " INTEGER," +
					FTYPE + " INTEGER," +
					OWNERID + " INTEGER," +
					FNAME + " VARCHAR(50)," +
					EXTNAME + " VARCHAR(50)," +
					VERSION + " VARCHAR(50)," +
					FILESIZE + " INTEGER," +
					LASTOPERATORID + " INTEGER," +
					LASTOPERATORNAME + " VARCHAR(50)," +
					LASTOPERATETIME + " INTEGER," +
					RIGHTS + " INTEGER," +
					ISCONFLICT + " INTEGER," +
					ISFAVORITE + " INTEGER," +
					ISINTEREST + " INTEGER," +
					ISSHARESETTING + " INTEGER," +
					SERVERID + " INTEGER" +
					")";
			db.execSQL(sql);
		}

		/**
		 * Runs when the stored schema version is below DB_VERSION; every cached row is lost and
		 * the table is rebuilt empty.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// 版本升级时删除旧表并重建
			db.execSQL("DROP TABLE IF EXISTS " + TABLENAME);
			onCreate(db);
		}
	}

	/**
	 * 保存一条收藏文件记录
	 * 
	 * @param bizExInfo
	 *            收藏文件信息
	 */
	private void saveInfo(BaseBizExInfo bizExInfo) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// The INSERT names no columns, so the 20 placeholders and the values array below must
			// stay in the same order as the columns in onCreate; adding a column means changing
			// all three together.
			String sql = "INSERT INTO " + TABLENAME + " VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

			db.execSQL(sql, new Object[] {
					bizExInfo.getParentFolderId(),
					bizExInfo.getParentFolderName(),
					bizExInfo.getPath(),
					bizExInfo.getPathString(),
					bizExInfo.getFid(),
					bizExInfo.getFType(),
					bizExInfo.getOwnerId(),
					bizExInfo.getFName(),
					bizExInfo.getExtName(),
					bizExInfo.getVersion(),
					bizExInfo.getFileSize(),
					bizExInfo.getLastOperatorId(),
					bizExInfo.getLastOperatorName(),
					bizExInfo.getLastOperateTime(),
					bizExInfo.getRights(),
					convert(bizExInfo.getIsConflict()),
					convert(bizExInfo.getIsFavorite()),
					convert(bizExInfo.getIsInterest()),
					convert(bizExInfo.getIsShareSetting()),
					bizExInfo.getServerId() });
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Closing here means each insert reopens the database, so saving n records opens it n
			// times.
			db.close();
		}

	}

	/**
	 * 获取所有的收藏文件记录
	 * 
	 * @return
	 */
	private List<BaseBizExInfo> getAll() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
		try {
			// There is no ORDER BY, so the row order is whatever SQLite returns.
			String sql = "SELECT * FROM " + TABLENAME;

			Cursor cursor = db.rawQuery(sql, null);

			while (cursor.moveToNext()) {
				list.add(makeBizExInfo(cursor));
			}
			cursor.close();
		} finally {
			db.close();
		}

		return list;
	}

	/**
	 * 删除所有的收藏文件记录
	 */
	private void delete() {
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
	 * boolean转换成int
	 * 
	 * @param value
	 * @return
	 */
	private int convert(boolean value) {
		// Used when writing the flag columns: true is stored as 1, false as 0.
		return value ? 1 : 0;
	}

	/**
	 * int转换成boolean
	 * 
	 * @param value
	 * @return
	 */
	private boolean convert(int value) {
		// Only exactly 1 reads back as true; any other stored value, such as 0 or 2, gives false.
		return value == 1;
	}

	/**
	 * 将数据库的记录转换成收藏文件的JAVABIZ
	 * 
	 * @param cursor
	 * @return
	 */
	private BaseBizExInfo makeBizExInfo(Cursor cursor) {
		BaseBizExInfo bizExInfo = new BaseBizExInfo();

		// Columns are looked up by name, so this mapping does not depend on column order, unlike
		// the positional INSERT in saveInfo.
		bizExInfo.setParentFolderId((cursor.getLong(cursor.getColumnIndex(PARENTFOLDERID))));
		bizExInfo.setParentFolderName(cursor.getString(cursor.getColumnIndex(PARENTFOLDERNAME)));
		bizExInfo.setPath(cursor.getString(cursor.getColumnIndex(PATH)));
		bizExInfo.setPathString(cursor.getString(cursor.getColumnIndex(PATHSTRING)));
		bizExInfo.setFid(cursor.getLong(cursor.getColumnIndex(FID)));
		bizExInfo.setFType(cursor.getInt(cursor.getColumnIndex(FTYPE)));
		bizExInfo.setOwnerId(cursor.getInt(cursor.getColumnIndex(OWNERID)));
		bizExInfo.setFName(cursor.getString(cursor.getColumnIndex(FNAME)));
		bizExInfo.setExtName(cursor.getString(cursor.getColumnIndex(EXTNAME)));
		bizExInfo.setVersion(cursor.getString(cursor.getColumnIndex(VERSION)));
		bizExInfo.setFileSize(cursor.getLong(cursor.getColumnIndex(FILESIZE)));
		bizExInfo.setLastOperatorId(cursor.getInt(cursor.getColumnIndex(LASTOPERATORID)));
		bizExInfo.setLastOperatorName(cursor.getString(cursor.getColumnIndex(LASTOPERATORNAME)));
		bizExInfo.setLastOperateTime(cursor.getString(cursor.getColumnIndex(LASTOPERATETIME)));
		bizExInfo.setRights(cursor.getInt(cursor.getColumnIndex(RIGHTS)));
		bizExInfo.setIsConflict(convert(cursor.getInt(cursor.getColumnIndex(ISCONFLICT))));
		bizExInfo.setIsFavorite(convert(cursor.getInt(cursor.getColumnIndex(ISFAVORITE))));
		bizExInfo.setIsInterest(convert(cursor.getInt(cursor.getColumnIndex(ISINTEREST))));
		bizExInfo.setIsShareSetting(convert(cursor.getInt(cursor.getColumnIndex(ISSHARESETTING))));
		bizExInfo.setServerId(cursor.getLong(cursor.getColumnIndex(SERVERID)));

		return bizExInfo;
	}

	/**
	 * 添加一个收藏文件集合
	 * 
	 * @param bizExInfos
	 *            收藏文件集合
	 */
	public void saveFavoriteList(List<BaseBizExInfo> bizExInfos) {
		// A null list leaves the table untouched, while an empty list clears it and inserts
		// nothing.
		if (bizExInfos != null) {
			// 先清空表中的记录
			this.delete();

			// 然后缓存数据
			for (BaseBizExInfo bizExInfo : bizExInfos) {
				// The clear and each insert run in separate transactions, so if an insert throws,
				// the table keeps the rows written before it and the rest are not saved.
				this.saveInfo(bizExInfo);
			}
		}
	}

	/**
	 * 获取收藏文件集合
	 * 
	 * @return
	 */
	public List<BaseBizExInfo> getFavoriteList() {
		// Returns a newly built list, empty when nothing has been saved.
		return this.getAll();
	}
}
