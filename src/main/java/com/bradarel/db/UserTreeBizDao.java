/*
 * Keeps a flat list of tree items in a SQLite file chosen by a code string, then rebuilds user and
 * group lists from it. saveList empties the table and inserts the new rows. Each read runs a
 * private synchronized query, maps every row through makeUserTreeInfo and closes the database
 * before returning. The public list methods treat rows with sourceType 2 or 3 as users and 4 as
 * groups. They link users to groups through parentId and add server names from
 * HostUtils.getServerList. One shared instance lives in dao and is replaced when getInstance gets
 * a different code.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.GroupBizInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.model.biz.UserTreeItemBizInfo;
import com.bradarel.utils.HostUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserTreeBizDao {
	static final int DB_VERSION = 1;
	static final String TABLENAME = "UserTreeBizInfo";
	static final String ITEMID = "itemId";
	static final String ITEMNAME = "itemName";
	static final String PARENTID = "parentId";
	static final String SERVERID = "serverId";
	static final String SERVERSOURCEID = "serverSourceId";
	static final String SOURCEID = "sourceId";
	static final String SOURCETYPE = "sourceType";
	/**
	 * Opens the per-code database file; created in the constructor and never replaced, so its
	 * database name identifies which code this instance serves.
	 */
	SQLiteOpenHelper mHelper;
	Context context;
	/**
	 * Volatile so that a thread skipping the lock in getInstance sees a fully built instance.
	 */
	static volatile UserTreeBizDao dao;

	private UserTreeBizDao(Context context, String code) {
		this.context = context;
		// The code becomes the file prefix, for example "abc" gives "abc_userTreeBiz.db".
		String md = code + "_userTreeBiz.db";
		mHelper = new UserBizDbOpenHelper(context, md);
	}

	/**
	 * The instance is built on the first call and built again whenever another code is passed, so
	 * each code gets its own database file.
	 */
	public static UserTreeBizDao getInstance(Context context, String code) {
		String md = code + "_userTreeBiz.db";
		// Compares file names rather than codes, since the instance stores only the helper; a
		// different code fails the check and leads to a new instance.
		if (dao == null || !md.equals(dao.mHelper.getDatabaseName())) {
			synchronized (UserTreeBizDao.class) {
				// Checked again under the lock so two threads asking for the same new code build
				// only one instance.
				if (dao == null || !md.equals(dao.mHelper.getDatabaseName())) {
					dao = new UserTreeBizDao(context, code);
				}
			}
		}
		return dao;
	}

	// 保存用户树
	private synchronized void save(List<UserTreeItemBizInfo> list) {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// Positional insert with no column list: the seven values must follow the column order
			// created in onCreate, from itemId through sourceType.
			String sql = "INSERT INTO UserTreeBizInfo VALUES(?,?,?,?,?,?,?)";
			for (UserTreeItemBizInfo itemInfo : list) {
				db.execSQL(sql, new Object[] { itemInfo.getItemId(),
						itemInfo.getItemName(), itemInfo.getParentId(),
						itemInfo.getServerId(), itemInfo.getServerSourceId(),
						itemInfo.getSourceId(), itemInfo.getSourceType() });
			}
			// Without this mark, endTransaction rolls back every insert of the batch.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Each method closes the database after use; the next call reopens it through mHelper.
			db.close();
		}
	}

	// 查询所有数据
	private synchronized List<UserTreeItemBizInfo> getAll() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<UserTreeItemBizInfo> list = new ArrayList<UserTreeItemBizInfo>();
		try {
			String sql = "SELECT * FROM UserTreeBizInfo";
			Cursor cursor = db.rawQuery(sql, null);
			// Starts before the first row, so an empty table gives an empty list.
			while (cursor.moveToNext()) {
				UserTreeItemBizInfo info = makeUserTreeInfo(cursor);
				list.add(info);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}

	// 查询所有用户
	private synchronized List<UserTreeItemBizInfo> getUsers() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<UserTreeItemBizInfo> list = new ArrayList<UserTreeItemBizInfo>();
		try {
			String sql = "SELECT * FROM UserTreeBizInfo WHERE "
					+ SOURCETYPE + "=? OR " + SOURCETYPE + "=?";
			// Rows whose sourceType is 3 or 2 are returned as users.
			Cursor cursor = db.rawQuery(sql, new String[] {
					String.valueOf(3),
					String.valueOf(2) });
			while (cursor.moveToNext()) {
				UserTreeItemBizInfo info = makeUserTreeInfo(cursor);
				list.add(info);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}

	// 查询所有部门
	private synchronized List<UserTreeItemBizInfo> getGroups() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<UserTreeItemBizInfo> list = new ArrayList<UserTreeItemBizInfo>();
		try {
			String sql = "SELECT * FROM UserTreeBizInfo WHERE "
					+ SOURCETYPE + " = ?";
			// Rows whose sourceType is 4 are returned as groups.
			Cursor cursor = db.rawQuery(sql, new String[] { String
					.valueOf(4) });
			while (cursor.moveToNext()) {
				UserTreeItemBizInfo info = makeUserTreeInfo(cursor);
				list.add(info);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}

	// 查询用户
	private synchronized List<UserTreeItemBizInfo> getUsers(long serverId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<UserTreeItemBizInfo> list = new ArrayList<UserTreeItemBizInfo>();
		try {
			// The parentheses keep the server filter on both types; without them, "serverId=? AND
			// sourceType=3 OR sourceType=2" would return type 2 rows from every server.
			String sql = "SELECT * FROM UserTreeBizInfo WHERE "+ SERVERID +"=? AND ( "
					+ SOURCETYPE + "=? OR " + SOURCETYPE + "=? )" ;
			Cursor cursor = db.rawQuery(sql, new String[] {
					String.valueOf(serverId),
					String.valueOf(3),
					String.valueOf(2) });
			while (cursor.moveToNext()) {
				UserTreeItemBizInfo info = makeUserTreeInfo(cursor);
				list.add(info);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}
	
	// 查询部门
	private synchronized List<UserTreeItemBizInfo> getGroups(long serverId) {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<UserTreeItemBizInfo> list = new ArrayList<UserTreeItemBizInfo>();
		try {
			String sql = "SELECT * FROM UserTreeBizInfo WHERE "
					+ SERVERID + " = ? AND "
					+ SOURCETYPE + " = ?";
			Cursor cursor = db.rawQuery(sql, new String[] {
					String.valueOf(serverId),
					String.valueOf(4) });
			while (cursor.moveToNext()) {
				UserTreeItemBizInfo info = makeUserTreeInfo(cursor);
				list.add(info);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}

	// 获取存储的所有用户性别ID
	private synchronized List<Integer[]> getGenderAll() {
		SQLiteDatabase db = mHelper.getReadableDatabase();
		List<Integer[]> list = new ArrayList<Integer[]>();
		try {
			// Reads only the two columns needed for the id and type pairs.
			String sql = "SELECT "+ SOURCEID +"," + SOURCETYPE + " FROM "+ TABLENAME +"";
			Cursor cursor = db.rawQuery(sql, null);
			while (cursor.moveToNext()) {
				int sourceId = cursor.getInt(cursor.getColumnIndex(SOURCEID));
				int sourceType = cursor.getInt(cursor.getColumnIndex(SOURCETYPE));
				// Each entry is a pair in the order sourceId, sourceType, which getUserGender
				// reads by index.
				Integer[] i = new Integer[] { sourceId, sourceType };
				list.add(i);
			}
			cursor.close();
			return list;
		} finally {
			db.close();
		}
	}

	// 删除所有保存的信息
	private synchronized void delete() {
		SQLiteDatabase db = mHelper.getWritableDatabase();
		db.beginTransaction();
		try {
			// A null where clause removes every row.
			db.delete(TABLENAME, null, null);
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
	}

	// 组装查询出来的数据
	private UserTreeItemBizInfo makeUserTreeInfo(Cursor cursor) {
		UserTreeItemBizInfo info = new UserTreeItemBizInfo();
		// Columns are found by name, so the column order of SELECT * does not matter here.
		info.setItemId(cursor.getString(cursor.getColumnIndex(ITEMID)));
		info.setItemName(cursor.getString(cursor.getColumnIndex(ITEMNAME)));
		info.setParentId(cursor.getString(cursor.getColumnIndex(PARENTID)));
		info.setServerId(cursor.getInt(cursor.getColumnIndex(SERVERID)));
		info.setServerSourceId(cursor.getLong(cursor.getColumnIndex(SERVERSOURCEID)));
		info.setSourceId(cursor.getInt(cursor.getColumnIndex(SOURCEID)));
		info.setSourceType(cursor.getInt(cursor.getColumnIndex(SOURCETYPE)));
		return info;
	}

	// 保存用户树列表（先清空再保存）
	public void saveList(List<UserTreeItemBizInfo> list) {
		// A null list leaves the stored tree untouched, while an empty list clears it. delete
		// commits before save begins, so if save throws, the table stays empty.
		if (list != null) {
			delete();
			save(list);
		}
	}

	// 读取用户树
	public List<UserTreeItemBizInfo> getUserTreeList() {
		return getAll();
	}

	// 获取转换成List< UserBizInfo >
	public List<UserBizInfo> getUserList() {
		List<UserBizInfo> list = new ArrayList<UserBizInfo>();
		// With no server list the method returns an empty list even when user rows are stored.
		List<ServerInfo> serverInfos = HostUtils.getServerList(context);
		if (serverInfos == null) {
			return list;
		}
		// Indexes servers by serverId so each user's server name is looked up without scanning the
		// list.
		SparseArray<ServerInfo> serverList = new SparseArray<ServerInfo>();
		for (ServerInfo serverInfo : serverInfos) {
			serverList.put(serverInfo.getServerId(), serverInfo);
		}
		List<UserTreeItemBizInfo> listUser = getUsers();
		List<UserTreeItemBizInfo> listRoot = getGroups();
		// Maps each group's itemId to its row; a user's parentId is looked up here. If two groups
		// share an itemId, the one read later wins.
		HashMap<String, UserTreeItemBizInfo> map = new HashMap<String, UserTreeItemBizInfo>();
		for (UserTreeItemBizInfo r : listRoot) {
			map.put(r.getItemId(), r);
		}
		for (UserTreeItemBizInfo item : listUser) {
			UserBizInfo info = new UserBizInfo();
			info.setUserId(item.getSourceId());
			info.setUserName(item.getItemName());
			// The user's sourceType, 2 or 3, is what goes into gender.
			info.setGender(item.getSourceType());
			info.setServerId(item.getServerId());
			// Example: a user with parentId "g7" and a group with itemId "g7", sourceId 12 and
			// name "Sales" gives groupIds [12] and groupNames ["Sales"]; with no match, both stay
			// unset.
			UserTreeItemBizInfo groupItem = map.get(item.getParentId());
			if (groupItem != null) {
				List<Integer> ints = new ArrayList<Integer>();
				ints.add(groupItem.getSourceId());
				info.setGroupIds(ints);

				List<String> strings = new ArrayList<String>();
				strings.add(groupItem.getItemName());
				info.setGroupNames(strings);
			}
			// A serverId absent from the server list leaves serverName unset, but the user is
			// still added.
			ServerInfo serverInfo = serverList.get(item.getServerId());
			if (serverInfo != null) {
				info.setServerName(serverInfo.getServerName());
			}
			list.add(info);
		}
		return list;
	}
	
	// 获取指定服务器的用户，转换成List< UserBizInfo >
	public List<UserBizInfo> getUserList(ServerInfo serverInfo) {
		List<UserBizInfo> list = new ArrayList<UserBizInfo>();
		if (serverInfo != null) {
			// Filters in SQL by the given server and takes the name from the argument, so
			// HostUtils is not consulted and no group ids are filled in.
			List<UserTreeItemBizInfo> listUser = getUsers(serverInfo.getServerId());
			for (UserTreeItemBizInfo item : listUser) {
				UserBizInfo info = new UserBizInfo();
				info.setUserId(item.getSourceId());
				info.setUserName(item.getItemName());
				info.setGender(item.getSourceType());
				info.setServerId(item.getServerId());
				info.setServerName(serverInfo.getServerName());
				list.add(info);
			}
		}
		return list;
	}

	// 获取转换成List< GroupBizInfo >
	public List<GroupBizInfo> getGroupList() {
		List<GroupBizInfo> list = new ArrayList<GroupBizInfo>();
		List<ServerInfo> serverInfos = HostUtils.getServerList(context);
		if (serverInfos == null) {
			return list;
		}
		SparseArray<ServerInfo> serverList = new SparseArray<ServerInfo>();
		for (ServerInfo serverInfo : serverInfos) {
			serverList.put(serverInfo.getServerId(), serverInfo);
		}
		List<UserTreeItemBizInfo> listRoot = getGroups();
		// Every group row becomes a GroupBizInfo; a serverId with no entry in serverList leaves
		// its server name unset.
		for (UserTreeItemBizInfo item : listRoot) {
			GroupBizInfo info = new GroupBizInfo();
			info.setGroupId(item.getSourceId());
			info.setGroupName(item.getItemName());
			info.setServerId(item.getServerId());
			ServerInfo serverInfo = serverList.get(item.getServerId());
			if (serverInfo != null) {
				info.setServerName(serverInfo.getServerName());
			}
			list.add(info);
		}
		return list;
	}
	
	// 获取指定服务器的部门，转换成List< GroupBizInfo >
	public List<GroupBizInfo> getGroupList(ServerInfo serverInfo) {
		List<GroupBizInfo> list = new ArrayList<GroupBizInfo>();
		if (serverInfo != null) {
			// Only groups stored under this server's id are returned; a null serverInfo gives an
			// empty list.
			List<UserTreeItemBizInfo> listGroup = getGroups(serverInfo.getServerId());
			for (UserTreeItemBizInfo item : listGroup) {
				GroupBizInfo info = new GroupBizInfo();
				info.setGroupId(item.getSourceId());
				info.setGroupName(item.getItemName());
				info.setServerId(item.getServerId());
				info.setServerName(serverInfo.getServerName());
				list.add(info);
			}
		}
		return list;
	}

	// 获取所有存储的用户ID和性别
	public SparseArray<Integer> getUserGender() {
		List<Integer[]> result = getGenderAll();
		SparseArray<Integer> array = new SparseArray<Integer>();
		for (Integer[] i : result) {
			// Skips pairs whose type is 1 or 4, so only other types become values keyed by
			// sourceId. Example: [5,3], [9,4], [5,2] gives {5: 2}, since a repeated sourceId keeps
			// the last pair read.
			if (i[1] == 1 || i[1] == 4) {
				continue;
			}
			array.put(i[0], i[1]);
		}
		return array;
	}

	/**
	 * Creates the single table on first open of each code's file.
	 */
	class UserBizDbOpenHelper extends SQLiteOpenHelper {

		public UserBizDbOpenHelper(Context context, String name) {
			super(context, name, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Column order here sets the value order that the positional insert in save must
			// follow.
			String sql = "CREATE TABLE IF NOT EXISTS " + TABLENAME + " ("
					+ ITEMID + " VARCHAR(10)," + ITEMNAME
					+ " VARCHAR(20)," + PARENTID + " VARCHAR(10),"
					+ SERVERID + " INTEGER," + SERVERSOURCEID
					+ " INTEGER," + SOURCEID + " INTEGER," + SOURCETYPE
					+ " INTEGER)";
			db.execSQL(sql);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all stored rows; the table stays empty until the next saveList.
			String sql = "DROP TABLE IF EXISTS " + TABLENAME;
			db.execSQL(sql);
			onCreate(db);
		}
	}
}
