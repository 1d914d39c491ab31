/*
 * Stores ExternalBizInfo records in the ExternalBiz table, whose thirty columns onCreate declares
 * and both make methods walk in the same order. make(Cursor) fills an object from a row by index,
 * and make(info) flattens one into an argument array, with the four flag fields passed through
 * convert in each direction. save hands a new non-empty batch to clear and then insert. The two
 * getList overloads read either with no matching columns or with serverCode and fid.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.ExternalBizInfo;

import java.util.ArrayList;

public class ExternalBizDao extends Dao<ExternalBizInfo> {

    ExternalBizDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        // The position of each column here fixes the cursor index in make(Cursor) and the array
        // slot in make(info), with fid at 0 and availableDeadlineString at 29, so a column added,
        // removed or moved must be changed in all three places.
        return "fid INTEGER," +
                "fType INTEGER," +
                "ownerId INTEGER," +
                "fName VARCHAR(20)," +
                "extName VARCHAR(20)," +
                "version VARCHAR(20)," +
                "fileSize INTEGER," +
                "lastOperatorId INTEGER," +
                "lastOperatorName VARCHAR(20)," +
                "lastOperateTime VARCHAR(20)," +
                "editorId INTEGER," +
                "editorName VARCHAR(20)," +
                "editTime VARCHAR(20)," +
                "rights INTEGER," +
                "isConflict INTEGER," +
                "isFavorite INTEGER," +
                "interestType INTEGER," +
                "isShareSetting INTEGER," +
                "isDeleted INTEGER," +
                "serverId INTEGER," +
                "serverCode VARCHAR(10)," +
                "externalId INTEGER," +
                "externalCreatorId INTEGER," +
                "externalCreatorNamel VARCHAR(20)," +
                "externalRights INTEGER," +
                "confidential INTEGER," +
                "downloadNum INTEGER," +
                "availableNum INTEGER," +
                "createTimeString VARCHAR(20)," +
                "availableDeadlineString VARCHAR(20)";
    }

    @Override
    protected ExternalBizInfo make(Cursor cursor) {
        ExternalBizInfo info = new ExternalBizInfo();
        info.setFid(cursor.getLong(0));
        info.setfType(cursor.getInt(1));
        info.setOwnerId(cursor.getInt(2));
        info.setfName(cursor.getString(3));
        info.setExtName(cursor.getString(4));
        info.setVersion(cursor.getString(5));
        info.setFileSize(cursor.getLong(6));
        info.setLastOperatorId(cursor.getInt(7));
        info.setLastOperatorName(cursor.getString(8));
        info.setLastOperateTime(cursor.getString(9));
        info.setEditorId(cursor.getInt(10));
        info.setEditorName(cursor.getString(11));
        info.setEditTime(cursor.getString(12));
        info.setRights(cursor.getInt(13));
        // Indexes 14, 15, 17 and 18 are declared INTEGER and go through convert to reach the flag
        // setters; make(info) applies convert the other way in the same slots, so the two
        // directions must stay paired.
        info.setConflict(convert(cursor.getInt(14)));
        info.setFavorite(convert(cursor.getInt(15)));
        info.setInterestType(cursor.getInt(16));
        info.setShareSetting(convert(cursor.getInt(17)));
        info.setDeleted(convert(cursor.getInt(18)));
        info.setServerId(cursor.getLong(19));
        info.setServerCode(cursor.getString(20));
        info.setExternalId(cursor.getLong(21));
        info.setExternalCreatorId(cursor.getInt(22));
        info.setExternalCreatorName(cursor.getString(23));
        info.setExternalRights(cursor.getInt(24));
        info.setConfidential(cursor.getInt(25));
        info.setDownloadNum(cursor.getInt(26));
        info.setAvailableNum(cursor.getInt(27));
        info.setCreateTimeString(cursor.getString(28));
        info.setAvailableDeadlineString(cursor.getString(29));
        return info;
    }

    @Override
    protected Object[] make(ExternalBizInfo info) {
        // Slot order must follow onCreate and make(Cursor) column for column; a value moved here
        // no longer sits at the index make(Cursor) reads it back from.
        return new Object[] {
                info.getFid(),
                info.getfType(),
                info.getOwnerId(),
                info.getfName(),
                info.getExtName(),
                info.getVersion(),
                info.getFileSize(),
                info.getLastOperatorId(),
                info.getLastOperatorName(),
                info.getLastOperateTime(),
                info.getEditorId(),
                info.getEditorName(),
                info.getEditTime(),
                info.getRights(),
                convert(info.isConflict()),
                convert(info.isFavorite()),
                info.getInterestType(),
                convert(info.isShareSetting()),
                convert(info.isDeleted()),
                info.getServerId(),
                info.getServerCode(),
                info.getExternalId(),
                info.getExternalCreatorId(),
                info.getExternalCreatorName(),
                info.getExternalRights(),
                info.getConfidential(),
                info.getDownloadNum(),
                info.getAvailableNum(),
                info.getCreateTimeString(),
                info.getAvailableDeadlineString()
        };
    }

    public void save(ArrayList<ExternalBizInfo> list) {
        // A null or empty list returns before clear, so an empty batch leaves the stored rows as
        // they were; a non-empty list is inserted only after clear has run.
        if (list == null || list.isEmpty()) return;
        clear();
        insert(list);
    }

    @Override
    public String table() {
        return "ExternalBiz";
    }

    public ArrayList<ExternalBizInfo> getList() {
        // Passes empty column and value arrays, where the overload below passes two of each.
        return list(new String[0], new Object[0]);
    }

    public ArrayList<ExternalBizInfo> getList(String serverCode, long fid) {
        // Column names and values pair up by position: serverCode with the first value, fid with
        // the second.
        return list(new String[] {"serverCode", "fid"}, new Object[] {serverCode, fid});
    }
}
