/*
 * Caches one flat list of tree items in the UserTree table and answers lookups over it. save
 * replaces the whole table, getList reads every row, and getGender and getLogin both scan that
 * full list in memory, linking an item to its parent through parentId and itemId. Items whose
 * sourceType is 1 or 4 are skipped by both lookups; all others are matched on their sourceId.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;
import android.util.SparseArray;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.UserTreeBizInfo;

import java.util.ArrayList;

public class UserTreeDao extends Dao<UserTreeBizInfo> {

    public UserTreeDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("itemId VARCHAR(10),");
        builder.append("itemName VARCHAR(20),");
        builder.append("parentId VARCHAR(20),");
        builder.append("serverId INTEGER,");
        builder.append("serverSourceId INTEGER,");
        builder.append("sourceId INTEGER,");
        builder.append("sourceType INTEGER");
        return String.valueOf(builder);
    }

    @Override
    public String table() {
        return "UserTree";
    }

    @Override
    protected UserTreeBizInfo make(Cursor cursor) {
        UserTreeBizInfo bizInfo = new UserTreeBizInfo();
        bizInfo.setItemId(cursor.getString(0));
        bizInfo.setItemName(cursor.getString(1));
        bizInfo.setParentId(cursor.getString(2));
        bizInfo.setServerId(cursor.getInt(3));
        bizInfo.setServerSourceId(cursor.getLong(4));
        bizInfo.setSourceId(cursor.getInt(5));
        bizInfo.setSourceType(cursor.getInt(6));
        return bizInfo;
    }

    @Override
    protected Object[] make(UserTreeBizInfo data) {
        return new Object[] {
                data.getItemId(),
                data.getItemName(),
                data.getParentId(),
                data.getServerId(),
                data.getServerSourceId(),
                data.getSourceId(),
                data.getSourceType()
        };
    }

    public void save(ArrayList<UserTreeBizInfo> list) {
        // A null or empty list keeps the old rows; any other list clears the table first, so the
        // stored tree is exactly the last list saved.
        if (list != null && !list.isEmpty()) {
            clear();
            insert(list);
        }
    }

    public ArrayList<UserTreeBizInfo> getList() {
        // Passes empty key and value arrays, so no column condition is given and the read covers
        // the whole table.
        String[] key = new String[]{};
        Object[] param = new Object[]{};
        return list(key, param);
    }

    public SparseArray<Integer> getGender() {
        ArrayList<UserTreeBizInfo> list = getList();
        SparseArray<Integer> data = new SparseArray<>();
        for (UserTreeBizInfo bizInfo : list) {
            // For each sourceId the map keeps the last matching item's sourceType, because put
            // replaces an earlier entry. Items (sourceId 7, type 2) then (sourceId 7, type 3)
            // leave 7 mapped to 3.
            if (bizInfo.getSourceType() != 1 && bizInfo.getSourceType() != 4) {
                data.put(bizInfo.getSourceId(), bizInfo.getSourceType());
            }
        }
        return data;
    }

    public String[] getLogin(int userId) {
        String[] data = null;
        ArrayList<UserTreeBizInfo> list = getList();
        UserTreeBizInfo login = null;
        for (UserTreeBizInfo bizInfo : list) {
            // Takes the first item in list order with the given sourceId and a sourceType other
            // than 1 or 4; later matches are ignored.
            if (bizInfo.getSourceType() != 1 && bizInfo.getSourceType() != 4 && bizInfo.getSourceId() == userId) {
                login = bizInfo;
                break;
            }
        }
        // Looks up the item whose itemId equals the found item's parentId and returns the two
        // names, found item first. If the login item (sourceId 12, itemName "A", parentId "p1")
        // has a parent (itemId "p1", itemName "B"), the result is {"A", "B"}; if either item is
        // missing, null is returned.
        if (login != null) {
            for (UserTreeBizInfo bizInfo : list) {
                if (bizInfo.getItemId().equals(login.getParentId())) {
                    data = new String[]{ login.getItemName(), bizInfo.getItemName() };
                    break;
                }
            }
        }
        return data;
    }
}
