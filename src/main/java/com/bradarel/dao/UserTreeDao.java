/*
 * Maps UserTreeBizInfo rows to and from the UserTree table. onCreate supplies the column list,
 * make(Cursor) reads a row by column position, and make(biz) builds the value array in the same
 * order. The public methods select rows by parentId, by sourceType, or by sourceType together with
 * serverId, using the inherited list and unique helpers. Both save methods delete a group of rows
 * before inserting the new list, so a save replaces those rows rather than adding to them.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.UserTreeBizInfo;

import java.util.ArrayList;

public class UserTreeDao extends Dao<UserTreeBizInfo> {

    UserTreeDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        return "UserTree";
    }

    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        // The order of these columns is what cursor indexes 0 to 10 in make(Cursor) and the array
        // in make(biz) rely on. Adding or moving a column means changing all three together.
        builder.append("itemId VARCHAR(10),");
        builder.append("itemName VARCHAR(20),");
        builder.append("parentId VARCHAR(20),");
        builder.append("serverId INTEGER,");
        builder.append("serverSourceId INTEGER,");
        builder.append("sourceId INTEGER,");
        builder.append("sourceType INTEGER,");
        /*普通用户表排序字段*/
        builder.append("pinyin VARCHAR(20),");
        builder.append("account VARCHAR(20),");
        builder.append("accountNum INTEGER,");
        // The last column has no trailing comma because the returned text is a comma-separated
        // column list.
        builder.append("accountType INTEGER");
        return String.valueOf(builder);
    }

    @Override
    protected UserTreeBizInfo make(Cursor cursor) {
        UserTreeBizInfo info = new UserTreeBizInfo();
        info.setItemId(cursor.getString(0));
        info.setItemName(cursor.getString(1));
        info.setParentId(cursor.getString(2));
        info.setServerId(cursor.getInt(3));
        // Read as a long, unlike the neighbouring integer columns; SQLite INTEGER storage holds
        // values up to 64 bits.
        info.setServerSourceId(cursor.getLong(4));
        info.setSourceId(cursor.getInt(5));
        info.setSourceType(cursor.getInt(6));
        info.setPinyin(cursor.getString(7));
        info.setAccount(cursor.getString(8));
        info.setAccountNum(cursor.getInt(9));
        info.setAccountType(cursor.getInt(10));
        return info;
    }

    @Override
    protected Object[] make(UserTreeBizInfo biz) {
        return new Object[] {
            biz.getItemId(),
            biz.getItemName(),
            biz.getParentId(),
            biz.getServerId(),
            biz.getServerSourceId(),
            biz.getSourceId(),
            biz.getSourceType(),
            biz.getPinyin(),
            biz.getAccount(),
            biz.getAccountNum(),
            biz.getAccountType()
        };
    }

    public void save(ArrayList<UserTreeBizInfo> list, String parentId) {
        if (list == null) return;
        // Only the rows under this parent are replaced: rows whose parentId equals the argument
        // are deleted, then the whole list is inserted. A null list returns before the delete, so
        // the existing rows stay.
        delete(whereSql(new String[] {"parentId"}), new Object[] {parentId});
        insert(list);
    }

    public void save(ArrayList<UserTreeBizInfo> list) {
        if (list == null) return;
        // Clears every row whose sourceType is 1 or 5, whatever its parent, before the list is
        // inserted.
        String sql = "DELETE FROM " + table() + " WHERE sourceType IN(?, ?)";
        execSQL(sql, new Object[] {1, 5});
        insert(list);
    }

    public ArrayList<UserTreeBizInfo> getList() {
        // Empty column and value arrays are passed, so no column condition is given.
        return list(new String[] {}, new Object[] {});
    }

    public ArrayList<UserTreeBizInfo> init(int sourceType) {
        String[] columns = {"sourceType"};
        Object[] values = {sourceType};
        return list(columns, values);
    }

    public UserTreeBizInfo partner(int sourceType, long serverId) {
        String[] columns = {"sourceType", "serverId"};
        Object[] values = {sourceType, serverId};
        return unique(columns, values);
    }

    public ArrayList<UserTreeBizInfo> get(String parentId) {
        String[] columns = {"parentId"};
        Object[] values = {parentId};
        return list(columns, values);
    }
}
