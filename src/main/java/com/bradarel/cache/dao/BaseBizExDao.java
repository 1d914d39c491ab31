/*
 * Caches document rows in one SQLite table through the Dao base class. onCreate gives the columns,
 * and the two make methods convert between rows and BaseBizExInfo by position. Folder listings,
 * favorites and items of interest all share this table, each with a save and a get. Every save
 * deletes the matching old rows before inserting the new ones, and a delete keyed for one kind can
 * also remove rows saved by another.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.cache.dao.DataBaseField.BaseBiz;
import com.bradarel.cache.dao.DataBaseField.BaseBizEx;
import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;

public class BaseBizExDao extends Dao<BaseBizExInfo> {

    public BaseBizExDao(SQLiteHelper helper) {
        super(helper);
    }

    @Override
    public String onCreate() {
        // Returns only the comma-separated definitions of the 31 columns of table(). Their order
        // must match indices 0 to 30 in make(Cursor) and the array order in make(BaseBizExInfo),
        // since both go by position.
        StringBuilder builder = new StringBuilder();
        builder.append(BaseBiz.fid).append(" INTEGER,");
        builder.append(BaseBiz.fType).append(" INTEGER,");
        builder.append(BaseBiz.ownerId).append(" INTEGER,");
        builder.append(BaseBiz.fName).append(" VARCHAR(20),");
        builder.append(BaseBiz.extName).append(" VARCHAR(20),");
        builder.append(BaseBiz.version).append(" VARCHAR(20),");
        builder.append(BaseBiz.fileSize).append(" INTEGER,");
        builder.append(BaseBiz.lastOperatorId).append(" INTEGER,");
        builder.append(BaseBiz.lastOperatorName).append(" VARCHAR(20),");
        builder.append(BaseBiz.lastOperateTime).append(" VARCHAR(20),");
        builder.append(BaseBiz.editorId).append(" INTEGER,");
        builder.append(BaseBiz.editorName).append(" VARCHAR(20),");
        builder.append(BaseBiz.editTime).append(" VARCHAR(20),");
        builder.append(BaseBiz.rights).append(" INTEGER,");
        builder.append(BaseBiz.isConflict).append(" INTEGER,");
        builder.append(BaseBiz.isFavorite).append(" INTEGER,");
        builder.append(BaseBiz.interestType).append(" INTEGER,");
        builder.append(BaseBiz.isShareSetting).append(" INTEGER,");
        builder.append(BaseBiz.isDeleted).append(" INTEGER,");
        builder.append(BaseBiz.serverId).append(" INTEGER,");
        builder.append(BaseBiz.serverCode).append(" VARCHAR(10),");
        // Columns from here on are named in BaseBizEx; the ones above come from BaseBiz.
        builder.append(BaseBizEx.parentFolderId).append(" INTEGER,");
        builder.append(BaseBizEx.parentFolderName).append(" VARCHAR(20),");
        builder.append(BaseBizEx.path).append(" VARCHAR(20),");
        builder.append(BaseBizEx.pathString).append(" VARCHAR(20),");
        builder.append(BaseBizEx.externalNum).append(" INTEGER,");
        builder.append(BaseBizEx.isInheritExternal).append(" INTEGER,");
        builder.append(BaseBizEx.processId).append(" INTEGER,");
        builder.append(BaseBizEx.processNodeName).append(" VARCHAR(20),");
        builder.append(BaseBizEx.processState).append(" INTEGER,");
        builder.append(BaseBizEx.emailId).append(" INTEGER");
        return String.valueOf(builder);
    }

    @Override
    public String table() {
        return "BaseBizEx";
    }

    @Override
    protected BaseBizExInfo make(Cursor cursor) {
        BaseBizExInfo info = new BaseBizExInfo();

        // Indices follow the onCreate column order, so inserting or moving a column there shifts
        // every index after it.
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
        // Boolean flags are stored as integers via convert(boolean) in the write array and read
        // back here through convert(int).
        info.setConflict(convert(cursor.getInt(14)));
        info.setFavorite(convert(cursor.getInt(15)));
        info.setInterestType(cursor.getInt(16));
        info.setShareSetting(convert(cursor.getInt(17)));
        info.setDeleted(convert(cursor.getInt(18)));
        info.setServerId(cursor.getLong(19));
        info.setServerCode(cursor.getString(20));

        info.setParentFolderId(cursor.getLong(21));
        info.setParentFolderName(cursor.getString(22));
        info.setPath(cursor.getString(23));
        info.setPathString(cursor.getString(24));
        info.setExternalNum(cursor.getInt(25));
        info.setInheritExternal(convert(cursor.getInt(26)));
        info.setProcessId(cursor.getLong(27));
        info.setProcessNodeName(cursor.getString(28));
        info.setProcessState(cursor.getInt(29));
        info.setEmailId(cursor.getInt(30));

        return info;
    }

    @Override
    protected Object[] make(BaseBizExInfo BaseBizExInfo) {
        // One value per column in exactly the onCreate order, 31 in all.
        Object[] param = new Object[]{BaseBizExInfo.getFid(), BaseBizExInfo.getfType(),
                BaseBizExInfo.getOwnerId(), BaseBizExInfo.getfName(), BaseBizExInfo.getExtName(),
                BaseBizExInfo.getVersion(), BaseBizExInfo.getFileSize(), BaseBizExInfo.getLastOperatorId(),
                BaseBizExInfo.getLastOperatorName(), BaseBizExInfo.getLastOperateTime(), BaseBizExInfo.getEditorId(),
                BaseBizExInfo.getEditorName(), BaseBizExInfo.getEditTime(), BaseBizExInfo.getRights(),
                convert(BaseBizExInfo.isConflict()), convert(BaseBizExInfo.isFavorite()), BaseBizExInfo.getInterestType(),
                convert(BaseBizExInfo.isShareSetting()), convert(BaseBizExInfo.isDeleted()), BaseBizExInfo.getServerId(),
                BaseBizExInfo.getServerCode(), BaseBizExInfo.getParentFolderId(), BaseBizExInfo.getParentFolderName(),
                BaseBizExInfo.getPath(), BaseBizExInfo.getPathString(), BaseBizExInfo.getExternalNum(),
                convert(BaseBizExInfo.isInheritExternal()), BaseBizExInfo.getProcessId(),
                BaseBizExInfo.getProcessNodeName(), BaseBizExInfo.getProcessState(), BaseBizExInfo.getEmailId()};
        return param;
    }

    /**
     * 文档缓存数据保存到数据库<br>
     * 先删除与{@code serverCode}、{@code parentFolderId}相同的旧数据，再写入
     */
    public void save(ArrayList<BaseBizExInfo> documentList) {
        // Null or empty input does nothing, so an empty folder listing leaves the old cached rows
        // in place.
        if (documentList != null && !documentList.isEmpty()) {
            // The key comes from the first element only, so the list is expected to hold one
            // folder of one server. Example: three documents of folder 5 on server S1 delete every
            // S1/folder-5 row, then all three are inserted.
            String serverCode = documentList.get(0).getServerCode();
            long parentFolderId = documentList.get(0).getParentFolderId();

            String[] where = {BaseBiz.serverCode, BaseBizEx.parentFolderId};
            Object[] param = {serverCode, parentFolderId};
            delete(whereSql(where), param);// 删除缓存数据中serverCode、parentFolderId对应的数据

            insert(documentList);// 最新缓存数据添加到本地
        }
    }

    /**
     * 文档缓存数据查询
     */
    public ArrayList<BaseBizExInfo> getList(String serverCode, long parentFolderId) {
        // Uses the same key as save, so this returns what the last save for that folder stored.
        String[] where = {BaseBiz.serverCode, BaseBizEx.parentFolderId};
        Object[] params = {serverCode, parentFolderId};
        return list(where, params);
    }

    // 收藏==========================================================================

    /**
     * 收藏数据保存
     */
    public void saveFavorite(ArrayList<BaseBizExInfo> favoriteList) {
        if (favoriteList != null && !favoriteList.isEmpty()) {
            // One parameter array per item, so each item's serverCode and fid row is deleted
            // before reinsert and saving an item twice does not duplicate it. Folder rows share
            // the table, so a folder-cache row with the same pair is removed too.
            ArrayList<Object[]> delete = new ArrayList<>();
            for (BaseBizExInfo bizEx : favoriteList) {
                delete.add(new Object[]{bizEx.getServerCode(), bizEx.getFid()});
            }
            String[] where = {BaseBiz.serverCode, BaseBiz.fid};
            // Favorites absent from the new list keep their old rows.
            delete(whereSql(where), delete);

            insert(favoriteList);
        }
    }

    /**
     * 收藏数据查询
     */
    public ArrayList<BaseBizExInfo> getFavorite() {
        String[] where = {BaseBiz.isFavorite};
        // Matches rows whose stored flag equals convert(true).
        Object[] params = {convert(true)};
        return list(where, params);
    }

    // 关注==========================================================================

    /**
     * 关注数据保存
     */
    public void saveInterest(ArrayList<BaseBizExInfo> interestList) {
        if (interestList != null && !interestList.isEmpty()) {
            // Same delete-then-insert by serverCode and fid as saveFavorite.
            ArrayList<Object[]> delete = new ArrayList<>();
            for (BaseBizExInfo bizEx : interestList) {
                delete.add(new Object[]{bizEx.getServerCode(), bizEx.getFid()});
            }
            String[] where = {BaseBiz.serverCode, BaseBiz.fid};
            delete(whereSql(where), delete);

            insert(interestList);
        }
    }

    /**
     * 关注数据查询
     */
    public ArrayList<BaseBizExInfo> getInterest() {
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(table());
        // Any non-zero interestType counts. The query has no placeholders, hence the empty
        // parameter array.
        builder.append(" WHERE ").append(BaseBiz.interestType).append(" <> 0");
        return list(builder, new Object[]{});
    }
}
