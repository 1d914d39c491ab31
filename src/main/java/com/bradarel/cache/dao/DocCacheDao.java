/*
 * Caches download and upload records of documents in one DocCache table, and tells the two kinds
 * apart by the type column, set to TYPE_DOWN or TYPE_UP. Each save first deletes any record of the
 * same kind with the same serverCode, fId and version. It then gives the new row an id one above
 * the highest id that getId reads, and inserts it. Readers look rows up by that key, list all
 * downloads newest first, or list the uploads of one folder.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.DocCacheInfo;

import java.util.ArrayList;

public class DocCacheDao extends Dao<DocCacheInfo> {
    /**
     * These are the values stored in the type column, and every query in this class filters on one
     * of them.
     */
    public static final int TYPE_DOWN = 1;
    public static final int TYPE_UP = 2;

    public DocCacheDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * The columns are listed in the order both make methods use: make(Cursor) reads them by index
     * 0 to 10, and make(DocCacheInfo) emits values in the same positions. A column added or moved
     * here must change in all three places.
     */
    @Override
    public String onCreate() {
        StringBuilder sql = new StringBuilder();
        sql.append("id INTEGER,");
        sql.append("serverCode VARCHAR(10),");
        sql.append("fId INTEGER,");
        sql.append("folderId INTEGER,");
        sql.append("fName VARCHAR(20),");
        sql.append("version VARCHAR(10),");
        sql.append("fSize INTEGER,");
        sql.append("path VARCHAR(50),");
        sql.append("md5 VARCHAR(20),");
        sql.append("time INTEGER,");
        sql.append("type INTEGER");
        return String.valueOf(sql);
    }

    @Override
    public String table() {
        return "DocCache";
    }

    @Override
    protected DocCacheInfo make(Cursor cursor) {
        DocCacheInfo docCacheInfo = new DocCacheInfo();
        docCacheInfo.setId(cursor.getInt(0));
        docCacheInfo.setServerCode(cursor.getString(1));
        docCacheInfo.setfId(cursor.getLong(2));
        docCacheInfo.setFolderId(cursor.getLong(3));
        docCacheInfo.setName(cursor.getString(4));
        docCacheInfo.setVersion(cursor.getString(5));
        docCacheInfo.setSize(cursor.getLong(6));
        docCacheInfo.setPath(cursor.getString(7));
        docCacheInfo.setMd5(cursor.getString(8));
        docCacheInfo.setTime(cursor.getLong(9));
        docCacheInfo.setType(cursor.getInt(10));
        return docCacheInfo;
    }

    @Override
    protected Object[] make(DocCacheInfo cacheInfo) {
        return new Object[]{
                cacheInfo.getId(),
                cacheInfo.getServerCode(),
                cacheInfo.getfId(),
                cacheInfo.getFolderId(),
                cacheInfo.getName(),
                cacheInfo.getVersion(),
                cacheInfo.getSize(),
                cacheInfo.getPath(),
                cacheInfo.getMd5(),
                cacheInfo.getTime(),
                cacheInfo.getType()};
    }

    /**
     * Reads the highest id over both record kinds, because the query has no type filter. The int
     * that rawQuery returns for this query is taken as that id.
     */
    private int getId() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT id FROM " + table());
        sql.append(" ORDER BY id DESC");
        sql.append(" LIMIT 1");
        int count = rawQuery(sql, new Object[0]);
        return count;
    }

    /**
     * Returns the id given to the row, or 0 when cache is null and nothing is written. The method
     * is synchronized so that two saves on this dao cannot read the same highest id. For example,
     * with 7 as the highest id the new row gets 8. The passed cache object is changed in place,
     * because its id and type are overwritten.
     */
    public synchronized int saveDownload(DocCacheInfo cache) {
        int date = 0;
        if (cache != null) {
            // Deleting the old record first keeps one download row per serverCode, fId and
            // version.
            deleteDownload(cache.getfId(), cache.getVersion(), cache.getServerCode());
            date = getId() + 1;
            cache.setId(date);
            cache.setType(TYPE_DOWN);
            insert(cache);
        }
        return date;
    }

    public void deleteDownload(long fId, String version, String code) {
        String[] where = new String[]{"serverCode", "fId", "version", "type"};
        Object[] args = new Object[]{code, fId, version, TYPE_DOWN};

        delete(whereSql(where), args);
    }

    public DocCacheInfo getDownload(long fId, String version, String code) {
        String[] where = new String[]{"serverCode", "fId", "version", "type"};
        Object[] args = new Object[]{code, fId, version, TYPE_DOWN};
        return unique(where, args);
    }

    /**
     * Returns all download rows, the most recent time first.
     */
    public ArrayList<DocCacheInfo> getDownload() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(table());
        sql.append(" WHERE ");
        sql.append("type = ?");
        sql.append(" ORDER BY time DESC");
        ArrayList<DocCacheInfo> list = list(sql, new Object[]{TYPE_DOWN});
        return list;
    }

    /**
     * Follows the same flow as saveDownload but marks the row TYPE_UP. Its ids come from the same
     * sequence as downloads.
     */
    public synchronized int saveUpload(DocCacheInfo cache) {
        int date = 0;
        if (cache != null) {
            deleteUpload(cache.getfId(), cache.getVersion(), cache.getServerCode());
            date = getId() + 1;
            cache.setId(date);
            cache.setType(TYPE_UP);
            insert(cache);
        }
        return date;
    }

    /**
     * Deletes every upload row, whatever its document or server.
     */
    public void clearUpTask(){
        String[] where = new String[]{"type"};
        Object[] args = new Object[]{TYPE_UP};

        delete(whereSql(where), args);
    }

    public void deleteUpload(long fId, String version, String code) {
        String[] where = new String[]{"serverCode", "fId", "version", "type"};
        Object[] args = new Object[]{code, fId, version, TYPE_UP};

        delete(whereSql(where), args);
    }

    public DocCacheInfo getUpload(long fId, String version, String code) {
        String[] where = new String[]{"serverCode", "fId", "version", "type"};
        Object[] args = new Object[]{code, fId, version, TYPE_UP};
        return unique(where, args);
    }

    /**
     * Returns the upload rows of one folder on one server, with no ordering applied here.
     */
    public ArrayList<DocCacheInfo> getUpload(long folderId, String code) {
        String[] where = new String[]{"serverCode", "folderId", "type"};
        Object[] args = new Object[]{code, folderId, TYPE_UP};
        return list(where, args);
    }
}
