/*
 * Caches version history entries of files in the DocVersion table. save removes stored entries by
 * versionId and then inserts the given ones. getList reads the versions of one file on one server,
 * newest updateDateLong first. Rows are mapped to and from DocVersionBizInfo by column position.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.DocVersionBizInfo;

import java.util.ArrayList;

public class DocVersionDao extends Dao<DocVersionBizInfo> {
    public DocVersionDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * Declares twelve columns. make(Cursor) reads them by index 0 to 11 and
     * make(DocVersionBizInfo) writes values in the same order, so the three must stay aligned.
     * updateDate holds the text form of the date, and updateDateLong holds the number that getList
     * sorts by.
     */
    @Override
    public String onCreate() {
        StringBuilder sql = new StringBuilder();
        sql.append("versionId INTEGER,");
        sql.append("fileId INTEGER,");
        sql.append("ownerId INTEGER,");
        sql.append("userId INTEGER,");
        sql.append("userName VARCHAR(20),");
        sql.append("version VARCHAR(20),");
        sql.append("baseVersion VARCHAR(20),");
        sql.append("fileSize INTEGER,");
        sql.append("updateDate VARCHAR(20),");
        sql.append("comment VARCHAR(50),");
        sql.append("updateDateLong INTEGER,");
        sql.append("serverCode VARCHAR(10)");
        return String.valueOf(sql);
    }

    @Override
    public String table() {
        return "DocVersion";
    }

    @Override
    protected DocVersionBizInfo make(Cursor cursor) {
        DocVersionBizInfo docVersionInfo = new DocVersionBizInfo();
        docVersionInfo.setVersionId(cursor.getLong(0));
        docVersionInfo.setFileId(cursor.getLong(1));
        docVersionInfo.setOwnerId(cursor.getInt(2));
        docVersionInfo.setUserId(cursor.getInt(3));
        docVersionInfo.setUserName(cursor.getString(4));
        docVersionInfo.setVersion(cursor.getString(5));
        docVersionInfo.setBaseVersion(cursor.getString(6));
        docVersionInfo.setFileSize(cursor.getLong(7));
        docVersionInfo.setUpdateDate(cursor.getString(8));
        docVersionInfo.setComment(cursor.getString(9));
        docVersionInfo.setUpdateDateLong(cursor.getLong(10));
        docVersionInfo.setServerCode(cursor.getString(11));
        return docVersionInfo;
    }

    @Override
    protected Object[] make(DocVersionBizInfo docVersionInfo) {
        return new Object[]{
                docVersionInfo.getVersionId(),
                docVersionInfo.getFileId(),
                docVersionInfo.getOwnerId(),
                docVersionInfo.getUserId(),
                docVersionInfo.getUserName(),
                docVersionInfo.getVersion(),
                docVersionInfo.getBaseVersion(),
                docVersionInfo.getFileSize(),
                docVersionInfo.getUpdateDate(),
                docVersionInfo.getComment(),
                docVersionInfo.getUpdateDateLong(),
                docVersionInfo.getServerCode()};
    }

    /**
     * A null or empty list writes nothing. Otherwise one argument array holding the versionId is
     * built per item and passed to delete with a versionId condition before insert runs. An entry
     * already cached under the same versionId is therefore removed before the new one is written.
     */
    public void save(ArrayList<DocVersionBizInfo> list) {
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> args = new ArrayList<>();
            for (DocVersionBizInfo info : list) {
                Object[] arg = new Object[]{info.getVersionId()};
                args.add(arg);
            }
            String[] where = new String[]{"versionId"};
            delete(whereSql(where), args);
            insert(list);
        }
    }

    /**
     * Both serverCode and fileId must match. Entries with equal updateDateLong come back in no set
     * order.
     */
    public ArrayList<DocVersionBizInfo> getList(String code, long fileId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(table());
        sql.append(" WHERE ");
        sql.append("serverCode = ?");
        sql.append(" AND ");
        sql.append("fileId = ?");
        sql.append(" ORDER BY updateDateLong DESC");
        ArrayList<DocVersionBizInfo> list = list(sql, new Object[]{code, fileId});
        return list;
    }
}
