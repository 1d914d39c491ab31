/*
 * Caches a list of users with their group ids and names in a SQLite database named after the
 * server code. saveList clears the table and writes the given users one row at a time, and getList
 * reads all rows back. UserBizInfo holds groups as lists, while the table stores each list as one
 * string with "|" before and after every element, so [3, 8] becomes "|3|8|". makeUserInfo builds
 * that string and makeUserBizInfo splits it again through TokenUtils. Each private helper opens
 * and closes the database itself.
 */
package com.bradarel.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.bradarel.model.UserInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.utils.TokenUtils;

import java.util.ArrayList;
import java.util.List;

public class UserBizDao {
    static final String TABLENAME = "UserBizInfo";
    final static int DB_VERSION = 1;
    static final String USERID = "userId";
    static final String USERNAME = "userName";
    static final String GENDER = "gender";
    //以"|"分割
    static final String GROUPIDS = "groupIds";
    static final String GROUPNAMES = "groupNames";

    SQLiteOpenHelper mHelper;

    /**
     * Each server code gets its own file, so "A1" gives "A1_userBiz.db".
     */
    public UserBizDao(Context context, String serverCode) {
        String DB_NAME = serverCode + "_userBiz.db";
        mHelper = new UserBizDbOpenHelper(context, DB_NAME);
    }


    /**
     * 保存单个用户信息
     */
    private void saveInfo(UserInfo user) {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            // VALUES without a column list fills columns in table order, so the array must follow
            // onCreate's order: userId, userName, gender, groupIds, groupNames.
            String sql = "INSERT INTO " + TABLENAME + " VALUES(?,?,?,?,?)";
            Object[] parms = new Object[]{user.getUserId(),
                    user.getUserName(),
                    user.getGender(),
                    user.getGroupIds(),
                    user.getGroupNames()
            };
            db.execSQL(sql, parms);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }

    /**
     * 获取所有人员
     */
    private List<UserInfo> getAll() {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        List<UserInfo> list = new ArrayList<>();
        try {
            String sql = "SELECT * FROM " + TABLENAME;
            Cursor cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                UserInfo user = makeUserInfo(cursor);
                list.add(user);
            }
            cursor.close();
        } finally {
            db.close();
        }
        return list;
    }

    /**
     * Empties the table but keeps it; saveList calls this before writing the new rows.
     */
    private void delete() {
        SQLiteDatabase db = mHelper.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(TABLENAME, null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            db.close();
        }
    }


    private UserInfo makeUserInfo(Cursor cursor) {
        UserInfo info = new UserInfo();
        info.setUserId(cursor.getInt(cursor.getColumnIndex(UserBizDao.USERID)));
        info.setUserName(cursor.getString(cursor.getColumnIndex(UserBizDao.USERNAME)));
        info.setGender(cursor.getInt(cursor.getColumnIndex(UserBizDao.GENDER)));
        info.setGroupIds(cursor.getString(cursor.getColumnIndex(UserBizDao.GROUPIDS)));
        info.setGroupNames(cursor.getString(cursor.getColumnIndex(UserBizDao.GROUPNAMES)));
        return info;
    }

    /**
     * A null or empty group list gives just "|", and ids [3, 8] give "|3|8|"; names are joined the
     * same way.
     */
    private UserInfo makeUserInfo(UserBizInfo userBizInfo) {
        UserInfo info = new UserInfo();
        info.setUserId(userBizInfo.getUserId());
        info.setUserName(userBizInfo.getUserName());
        info.setGender(userBizInfo.getGender());
        String groupIds = "|";
        if (userBizInfo.getGroupIds() != null) {
            for (Integer id : userBizInfo.getGroupIds()) {
                groupIds = groupIds + id + "|";
            }
        }
        info.setGroupIds(groupIds);

        String groupNmaes = "|";
        if (userBizInfo.getGroupNames() != null) {
            for (String name : userBizInfo.getGroupNames()) {
                groupNmaes = groupNmaes + name + "|";
            }
        }
        info.setGroupNames(groupNmaes);
        return info;
    }

    private UserBizInfo makeUserBizInfo(UserInfo userInfo) {
        UserBizInfo userBizInfo = new UserBizInfo();
        userBizInfo.setUserId(userInfo.getUserId());
        userBizInfo.setUserName(userInfo.getUserName());
        userBizInfo.setGender(userInfo.getGender());
        // Each token must parse as an integer, or Integer.valueOf throws NumberFormatException.
        // When the array is null or empty, groupIds is left unset on the new object.
        String[] groupIds = TokenUtils.getStringArray(userInfo.getGroupIds(), "|");
        if (groupIds != null && groupIds.length > 0) {
            List<Integer> id = new ArrayList<>();

            for (String groupId : groupIds) {
                id.add(Integer.valueOf(groupId));
            }
            userBizInfo.setGroupIds(id);
        }

        // The same rule applies to names, which are copied one by one into a new list.
        String[] groupNames = TokenUtils.getStringArray(userInfo.getGroupNames(), "|");
        if (groupNames != null && groupNames.length > 0) {
            List<String> name = new ArrayList<>();
            for (String groupNames1 : groupNames) {
                name.add(groupNames1);
            }
            userBizInfo.setGroupNames(name);
        }
        return userBizInfo;
    }

    /**
     * A null list leaves the table untouched, while an empty list clears it. Each user is written
     * by its own saveInfo call with its own transaction and open and close, so a failure partway
     * leaves the table cleared and only partly refilled.
     */
    public void saveList(List<UserBizInfo> list) {
        if (list != null) {
            delete();
            for (UserBizInfo userBizInfo : list) {
                saveInfo(makeUserInfo(userBizInfo));
            }
        }
    }

    /**
     * Reads all rows through getAll and converts each one back to a UserBizInfo; no ORDER BY is
     * given, so the order is not fixed.
     */
    public List<UserBizInfo> getList() {
        ArrayList<UserBizInfo> userBizInfos = new ArrayList<>();
        List<UserInfo> userInfos = getAll();
        for (UserInfo info : userInfos) {
            userBizInfos.add(makeUserBizInfo(info));
        }
        return userBizInfos;
    }

    class UserBizDbOpenHelper extends SQLiteOpenHelper {

        public UserBizDbOpenHelper(Context context, String name) {
            super(context, name, null, DB_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The table has no primary key or unique constraint, so duplicate userIds are kept as
            // separate rows.
            String sql = "CREATE TABLE IF NOT EXISTS " + UserBizDao.TABLENAME + " ("
                    + UserBizDao.USERID + " INTEGER,"
                    + UserBizDao.USERNAME + " VARCHAR(20),"
                    + UserBizDao.GENDER + " INTEGER,"
                    + UserBizDao.GROUPIDS + " VARCHAR(20),"
                    + UserBizDao.GROUPNAMES + " VARCHAR(50)"
                    + ")";

            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Dropping the table discards the cached users, so saveList must fill it again after
            // an upgrade.
            db.execSQL("DROP TABLE IF EXISTS " + UserBizDao.TABLENAME);
            onCreate(db);
        }

    }
}
