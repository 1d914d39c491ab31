/*
 * Caches ExternalBizInfo records in the ExternalBiz table. save writes a whole list at once, and
 * getList returns either every row or the rows for one server code and file id. make(Cursor) and
 * make(ExternalBizInfo) map the thirty columns by position. Boolean flags go through convert in
 * both directions because their columns are INTEGER.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.ExternalBizInfo;

import java.util.ArrayList;

public class ExternalBizDao extends Dao<ExternalBizInfo> {

    public ExternalBizDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * The column order is the contract with both make methods: index 0 is fid and index 29 is
     * availableDeadlineString. A new or moved column must sit at the same position here and in
     * both mappings.
     */
    @Override
    public String onCreate() {
        StringBuilder sql = new StringBuilder();
        sql.append("fid INTEGER,");
        sql.append("fType INTEGER,");
        sql.append("ownerId INTEGER,");
        sql.append("fName VARCHAR(20),");
        sql.append("extName VARCHAR(20),");
        sql.append("version VARCHAR(20),");
        sql.append("fileSize INTEGER,");
        sql.append("lastOperatorId INTEGER,");
        sql.append("lastOperatorName VARCHAR(20),");
        sql.append("lastOperateTime VARCHAR(20),");
        sql.append("editorId INTEGER,");
        sql.append("editorName VARCHAR(20),");
        sql.append("editTime VARCHAR(20),");
        sql.append("rights INTEGER,");
        // These four flag columns hold the converted form of booleans. make(Cursor) reads them
        // back through convert.
        sql.append("isConflict INTEGER,");
        sql.append("isFavorite INTEGER,");
        sql.append("interestType INTEGER,");
        sql.append("isShareSetting INTEGER,");
        sql.append("isDeleted INTEGER,");
        sql.append("serverId INTEGER,");
        sql.append("serverCode VARCHAR(10),");
        sql.append("externalId INTEGER,");
        sql.append("externalCreatorId INTEGER,");
        sql.append("externalCreatorNamel VARCHAR(20),");
        sql.append("externalRights INTEGER,");
        sql.append("confidential INTEGER,");
        sql.append("downloadNum INTEGER,");
        sql.append("availableNum INTEGER,");
        sql.append("createTimeString VARCHAR(20),");
        sql.append("availableDeadlineString VARCHAR(20)");
        return String.valueOf(sql);
    }

    @Override
    public String table() {
        return "ExternalBiz";
    }

    /**
     * Builds one ExternalBizInfo from the current cursor row, purely by position. The cursor must
     * therefore carry the columns in the order onCreate declares them.
     */
    @Override
    protected ExternalBizInfo make(Cursor cursor) {
        ExternalBizInfo external = new ExternalBizInfo();
        external.setFid(cursor.getLong(0));
        external.setfType(cursor.getInt(1));
        external.setOwnerId(cursor.getInt(2));
        external.setfName(cursor.getString(3));
        external.setExtName(cursor.getString(4));
        external.setVersion(cursor.getString(5));
        external.setFileSize(cursor.getLong(6));
        external.setLastOperatorId(cursor.getInt(7));
        external.setLastOperatorName(cursor.getString(8));
        external.setLastOperateTime(cursor.getString(9));
        external.setEditorId(cursor.getInt(10));
        external.setEditorName(cursor.getString(11));
        external.setEditTime(cursor.getString(12));
        external.setRights(cursor.getInt(13));
        external.setConflict(convert(cursor.getInt(14)));
        external.setFavorite(convert(cursor.getInt(15)));
        external.setInterestType(cursor.getInt(16));
        external.setShareSetting(convert(cursor.getInt(17)));
        external.setDeleted(convert(cursor.getInt(18)));
        external.setServerId(cursor.getLong(19));
        external.setServerCode(cursor.getString(20));
        external.setExternalId(cursor.getLong(21));
        external.setExternalCreatorId(cursor.getInt(22));
        external.setExternalCreatorName(cursor.getString(23));
        external.setExternalRights(cursor.getInt(24));
        external.setConfidential(cursor.getInt(25));
        external.setDownloadNum(cursor.getInt(26));
        external.setAvailableNum(cursor.getInt(27));
        external.setCreateTimeString(cursor.getString(28));
        external.setAvailableDeadlineString(cursor.getString(29));
        return external;
    }

    /**
     * Returns the values for one row in column order. The four boolean fields at indexes 14, 15,
     * 17 and 18 are passed through convert so they fit their INTEGER columns.
     */
    @Override
    protected Object[] make(ExternalBizInfo externalBizInfo) {
        return new Object[]{
                externalBizInfo.getFid(),
                externalBizInfo.getfType(),
                externalBizInfo.getOwnerId(),
                externalBizInfo.getfName(),
                externalBizInfo.getExtName(),
                externalBizInfo.getVersion(),
                externalBizInfo.getFileSize(),
                externalBizInfo.getLastOperatorId(),
                externalBizInfo.getLastOperatorName(),
                externalBizInfo.getLastOperateTime(),
                externalBizInfo.getEditorId(),
                externalBizInfo.getEditorName(),
                externalBizInfo.getEditTime(),
                externalBizInfo.getRights(),
                convert(externalBizInfo.isConflict()),
                convert(externalBizInfo.isFavorite()),
                externalBizInfo.getInterestType(),
                convert(externalBizInfo.isShareSetting()),
                convert(externalBizInfo.isDeleted()),
                externalBizInfo.getServerId(),
                externalBizInfo.getServerCode(),
                externalBizInfo.getExternalId(),
                externalBizInfo.getExternalCreatorId(),
                externalBizInfo.getExternalCreatorName(),
                externalBizInfo.getExternalRights(),
                externalBizInfo.getConfidential(),
                externalBizInfo.getDownloadNum(),
                externalBizInfo.getAvailableNum(),
                externalBizInfo.getCreateTimeString(),
                externalBizInfo.getAvailableDeadlineString()};
    }

    /**
     * Null or empty input writes nothing and skips clear, so an empty list does not touch the
     * cached rows. Otherwise clear is called and every item is then inserted. There is no per-key
     * delete here, unlike the other save methods in this package.
     */
    public void save(ArrayList<ExternalBizInfo> list) {
        if (list != null && !list.isEmpty()) {
            clear();
            insert(list);
        }
    }

    /**
     * Passes empty condition arrays, so, unlike the overload below, no column is matched.
     */
    public ArrayList<ExternalBizInfo> getList() {
        return list(new String[]{}, new Object[]{});
    }

    /**
     * Matches on serverCode and fid, using the column names that onCreate declares.
     */
    public ArrayList<ExternalBizInfo> getList(String serverCode, long fileId) {
        String[] where = new String[]{"serverCode", "fid"};
        Object[] value = new Object[]{serverCode, fileId};
        return list(where, value);
    }
}
