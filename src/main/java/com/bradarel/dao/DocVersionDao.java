/*
 * Moves document version records between DocVersionBizInfo objects and the DocVersion table, with
 * onCreate, make(Cursor) and make(info) all in one twelve-column order. save writes a batch keyed
 * by versionId, and getList reads back one file's versions for one serverCode.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.DocVersionBizInfo;

import java.util.ArrayList;

public class DocVersionDao extends Dao<DocVersionBizInfo> {

    DocVersionDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        // Column position sets the cursor index in make(Cursor) and the array slot in make(info),
        // from versionId at 0 through serverCode at 11, so a column added or moved here must
        // change in all three places together.
        return "versionId INTEGER," +
                "fileId INTEGER," +
                "ownerId INTEGER," +
                "userId INTEGER," +
                "userName VARCHAR(20)," +
                "version VARCHAR(20)," +
                "baseVersion VARCHAR(20)," +
                "fileSize INTEGER," +
                "updateDate VARCHAR(20)," +
                "comment VARCHAR(50)," +
                "updateDateLong INTEGER," +
                "serverCode VARCHAR(10)";
    }

    @Override
    protected DocVersionBizInfo make(Cursor cursor) {
        DocVersionBizInfo info = new DocVersionBizInfo();
        info.setVersionId(cursor.getLong(0));
        info.setFileId(cursor.getLong(1));
        info.setOwnerId(cursor.getInt(2));
        info.setUserId(cursor.getInt(3));
        info.setUserName(cursor.getString(4));
        info.setVersion(cursor.getString(5));
        info.setBaseVersion(cursor.getString(6));
        info.setFileSize(cursor.getLong(7));
        info.setUpdateDate(cursor.getString(8));
        info.setComment(cursor.getString(9));
        info.setUpdateDateLong(cursor.getLong(10));
        info.setServerCode(cursor.getString(11));
        return info;
    }

    @Override
    protected Object[] make(DocVersionBizInfo info) {
        return new Object[] {
                info.getVersionId(),
                info.getFileId(),
                info.getOwnerId(),
                info.getUserId(),
                info.getUserName(),
                info.getVersion(),
                info.getBaseVersion(),
                info.getFileSize(),
                info.getUpdateDate(),
                info.getComment(),
                info.getUpdateDateLong(),
                info.getServerCode()
        };
    }

    public void save(ArrayList<DocVersionBizInfo> list) {
        // A null or empty list returns before any delete or insert runs.
        if (list == null || list.isEmpty()) return;
        ArrayList<Object[]> deletes = new ArrayList<>();
        for (DocVersionBizInfo info : list) {
            // Each argument row holds just the versionId, matching the one column given to
            // whereSql; a versionId listed twice gives two rows here, and both items still go to
            // insert.
            deletes.add(new Object[] {info.getVersionId()});
        }
        delete(whereSql(new String[] {"versionId"}), deletes);
        insert(list);
    }

    @Override
    public String table() {
        return "DocVersion";
    }

    public ArrayList<DocVersionBizInfo> getList(String serverCode, long fileId) {
        // SELECT * yields the columns in table order, which make(Cursor) indexes by; serverCode
        // and fileId bind to the two placeholders in that order, and rows come back largest
        // updateDateLong first.
        return list("SELECT * FROM " + table() + " WHERE " +
                "serverCode = ?" +  " AND " + "fileId = ?" + " ORDER BY updateDateLong DESC", new Object[] {serverCode, fileId});
    }
}
