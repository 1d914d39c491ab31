/*
 * Caches file entries of the extended business model in the SQLite table BaseBizEx, translating
 * each BaseBizExInfo to and from a 34-column row. onCreate lists the columns, make(Cursor) reads a
 * row by column position, and make(model) produces the value array for a new row. All three use
 * the same numbered order 0–33, so a column that is added or moved must change at the same
 * position in each. The save methods replace rows instead of updating them: they delete by a key
 * (server code plus parent folder, favourite flag, non-zero interest type, or server code plus
 * fid) and then insert the new list. The readers select by the same keys.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;

/** 业务表实体操作类 */
public class BaseBizExDao extends Dao<BaseBizExInfo> {
    /**
     * Package-private, so only code in com.bradarel.dao can build this DAO around the shared
     * SQLite helper.
     */
    BaseBizExDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        // getInterest builds its raw SELECT from this name, so renaming the table changes that
        // query as well.
        return "BaseBizEx";
    }

    @Override
    public String onCreate() {
        // Returns only the comma-separated column definitions, without CREATE TABLE or a primary
        // key; the numbered comments are the positions make(Cursor) reads from. No column is
        // declared unique, so each key stays unique only through the delete-before-insert pattern
        // of the save methods. SQLite does not enforce VARCHAR(n) as a length limit.
        return (
                (new StringBuilder())
                /* 0.*/.append(Field.BaseBizEx.fid).append(" INTEGER,")
                /* 1.*/.append(Field.BaseBizEx.fType).append(" INTEGER,")
                /* 2.*/.append(Field.BaseBizEx.ownerId).append(" INTEGER,")
                /* 3.*/.append(Field.BaseBizEx.fName).append(" VARCHAR(20),")
                /* 4.*/.append(Field.BaseBizEx.extName).append(" VARCHAR(20),")
                /* 5.*/.append(Field.BaseBizEx.version).append(" VARCHAR(20),")
                /* 6.*/.append(Field.BaseBizEx.fileSize).append(" INTEGER,")
                /* 7.*/.append(Field.BaseBizEx.lastOperatorId).append(" INTEGER,")
                /* 8.*/.append(Field.BaseBizEx.lastOperatorName).append(" VARCHAR(20),")
                /* 9.*/.append(Field.BaseBizEx.lastOperateTime).append(" VARCHAR(20),")
                /*10.*/.append(Field.BaseBizEx.editorId).append(" INTEGER,")
                /*11.*/.append(Field.BaseBizEx.editorName).append(" VARCHAR(20),")
                /*12.*/.append(Field.BaseBizEx.editTime).append(" VARCHAR(20),")
                /*13.*/.append(Field.BaseBizEx.rights).append(" INTEGER,")
                /*14.*/.append(Field.BaseBizEx.isConflict).append(" INTEGER,")
                /*15.*/.append(Field.BaseBizEx.isFavorite).append(" INTEGER,")
                /*16.*/.append(Field.BaseBizEx.interestType).append(" INTEGER,")
                /*17.*/.append(Field.BaseBizEx.isShareSetting).append(" INTEGER,")
                /*18.*/.append(Field.BaseBizEx.isDeleted).append(" INTEGER,")
                /*19.*/.append(Field.BaseBizEx.disableShared).append(" INTEGER,")
                /*20.*/.append(Field.BaseBizEx.modifySecret).append(" INTEGER,")
                /*21.*/.append(Field.BaseBizEx.serverId).append(" INTEGER,")
                /*22.*/.append(Field.BaseBizEx.serverCode).append(" VARCHAR(10),")
                /*23.*/.append(Field.BaseBizEx.parentFolderId).append(" INTEGER,")
                /*24.*/.append(Field.BaseBizEx.parentFolderName).append(" VARCHAR(20),")
                /*25.*/.append(Field.BaseBizEx.path).append(" VARCHAR(20),")
                /*26.*/.append(Field.BaseBizEx.pathString).append(" VARCHAR(20),")
                /*27.*/.append(Field.BaseBizEx.externalNum).append(" INTEGER,")
                /*28.*/.append(Field.BaseBizEx.isInheritExternal).append(" INTEGER,")
                /*29.*/.append(Field.BaseBizEx.processId).append(" INTEGER,")
                /*30.*/.append(Field.BaseBizEx.processNodeName).append(" VARCHAR(20),")
                /*31.*/.append(Field.BaseBizEx.processState).append(" INTEGER,")
                /*32.*/.append(Field.BaseBizEx.emailId).append(" INTEGER,")
                /*33.*/.append(Field.BaseBizEx.index).append(" INTEGER")
        ).toString();
    }

    @Override
    protected BaseBizExInfo make(Cursor cursor) {
        // Reads every value by position, so it depends on the cursor returning the columns in
        // onCreate order, as SELECT * does on a table created from that list.
        BaseBizExInfo model = new BaseBizExInfo();
        // fid, fileSize, serverId, parentFolderId and processId are read as long; the other
        // numeric columns are read as int.
        model.setFid(cursor.getLong(0));
        model.setfType(cursor.getInt(1));
        model.setOwnerId(cursor.getInt(2));
        model.setfName(cursor.getString(3));
        model.setExtName(cursor.getString(4));
        model.setVersion(cursor.getString(5));
        model.setFileSize(cursor.getLong(6));
        model.setLastOperatorId(cursor.getInt(7));
        model.setLastOperatorName(cursor.getString(8));
        model.setLastOperateTime(cursor.getString(9));
        model.setEditorId(cursor.getInt(10));
        model.setEditorName(cursor.getString(11));
        model.setEditTime(cursor.getString(12));
        model.setRights(cursor.getInt(13));
        // The flag columns 14, 15, 17–20 and 28 pass through convert before reaching their
        // setters. make(model) applies convert at the same positions in the other direction, and
        // the favourite queries compare against convert(true).
        model.setConflict(convert(cursor.getInt(14)));
        model.setFavorite(convert(cursor.getInt(15)));
        model.setInterestType(cursor.getInt(16));
        model.setShareSetting(convert(cursor.getInt(17)));
        model.setDeleted(convert(cursor.getInt(18)));
        model.setDisableShared(convert(cursor.getInt(19)));
        model.setModifySecret(convert(cursor.getInt(20)));
        model.setServerId(cursor.getLong(21));
        model.setServerCode(cursor.getString(22));
        model.setParentFolderId(cursor.getLong(23));
        model.setParentFolderName(cursor.getString(24));
        model.setPath(cursor.getString(25));
        model.setPathString(cursor.getString(26));
        model.setExternalNum(cursor.getInt(27));
        model.setInheritExternal(convert(cursor.getInt(28)));
        model.setProcessId(cursor.getLong(29));
        model.setProcessNodeName(cursor.getString(30));
        model.setProcessState(cursor.getInt(31));
        model.setEmailId(cursor.getInt(32));
        model.setIndex(cursor.getInt(33));
        return model;
    }

    @Override
    protected Object[] make(BaseBizExInfo model) {
        // Builds the insert values in the same 0–33 order; each entry must stay at the index of
        // its column in onCreate.
        return new Object[]{
                /* 0.*/model.getFid(),
                /* 1.*/model.getfType(),
                /* 2.*/model.getOwnerId(),
                /* 3.*/model.getfName(),
                /* 4.*/model.getExtName(),
                /* 5.*/model.getVersion(),
                /* 6.*/model.getFileSize(),
                /* 7.*/model.getLastOperatorId(),
                /* 8.*/model.getLastOperatorName(),
                /* 9.*/model.getLastOperateTime(),
                /*10.*/model.getEditorId(),
                /*11.*/model.getEditorName(),
                /*12.*/model.getEditTime(),
                /*13.*/model.getRights(),
                /*14.*/convert(model.isConflict()),
                /*15.*/convert(model.isFavorite()),
                /*16.*/model.getInterestType(),
                /*17.*/convert(model.isShareSetting()),
                /*18.*/convert(model.isDeleted()),
                /*19.*/convert(model.isDisableShared()),
                /*20.*/convert(model.isModifySecret()),
                /*21.*/model.getServerId(),
                /*22.*/model.getServerCode(),
                /*23.*/model.getParentFolderId(),
                /*24.*/model.getParentFolderName(),
                /*25.*/model.getPath(),
                /*26.*/model.getPathString(),
                /*27.*/model.getExternalNum(),
                /*28.*/convert(model.isInheritExternal()),
                /*29.*/model.getProcessId(),
                /*30.*/model.getProcessNodeName(),
                /*31.*/model.getProcessState(),
                /*32.*/model.getEmailId(),
                /*33.*/model.getIndex()
        };
    }

    /** 保存当前文件夹下的业务数据 */
    public void save(ArrayList<BaseBizExInfo> list, String serverCode, long parentFolderId) {
        // A null list is ignored, but an empty list still deletes the folder's cached rows. For
        // example, save(empty, "S1", 7) leaves no rows with serverCode S1 and parentFolderId 7.
        if (list == null) return;
        String[] filed = {Field.BaseBizEx.serverCode, Field.BaseBizEx.parentFolderId};
        Object[] params = {serverCode, parentFolderId};
        // Deleting first makes the insert a full replacement: entries that are gone from the new
        // list vanish from the cache, and re-saved entries are not duplicated.
        delete(whereSql(filed), params);
        if (list.size() > 0) insert(list);
    }

    /** 保存一个文件夹下的业务数据，其服务器和父文件夹取自第一项；空列表不动缓存 */
    public void save(ArrayList<BaseBizExInfo> list) {
        // Unlike the three-argument save, an empty list returns before any delete, so an empty
        // folder cannot be cleared through this overload.
        if (list == null || list.isEmpty()) return;
        // The key comes from item 0 only. Items from other servers or folders are still inserted,
        // but their old rows are not deleted first.
        save(list, list.get(0).getServerCode(), list.get(0).getParentFolderId());
    }

    /** 获取当前文件夹下的业务数据 */
    public ArrayList<BaseBizExInfo> getList(String serverCode, long parentFolderId) {
        String[] filed = {Field.BaseBizEx.serverCode, Field.BaseBizEx.parentFolderId};
        Object[] params = {serverCode, parentFolderId};
        // Matches rows on both values; no sort column is passed.
        return list(filed, params);
    }

    /** 获取业务数据 */
    public BaseBizExInfo get(String serverCode, long fid, int fType) {
        String[] filed = {Field.BaseBizEx.serverCode, Field.BaseBizEx.fid, Field.BaseBizEx.fType};
        Object[] params = {serverCode, fid, fType};
        // fid alone is not the key: fType and serverCode narrow it, so two entries with the same
        // fid but a different fType or server are kept apart.
        return unique(filed, params);
    }

    /** 保存所有收藏文件 */
    public void saveFavorite(ArrayList<BaseBizExInfo> list) {
        if (list == null) return;
        // An empty list clears only rows flagged favourite, while a non-empty list also clears
        // them and then replaces rows by serverCode and fid.
        if (list.isEmpty()) {
            String[] filed = {Field.BaseBizEx.isFavorite};
            Object[] params = {convert(true)};
            delete(whereSql(filed), params);
        } else {
            String[] favoriteFiled = {Field.BaseBizEx.isFavorite};
            delete(whereSql(favoriteFiled), new Object[]{convert(true)});
            // Builds one serverCode/fid pair per item for a single WHERE shape. This removes any
            // row for that item, including copies cached under a folder by save, before insert
            // adds the list.
            ArrayList<Object[]> paramsList = new ArrayList<Object[]>();
            for (BaseBizExInfo info : list) {
                Object[] paramArray = {info.getServerCode(), info.getFid()};
                paramsList.add(paramArray);
            }
            String[] filed = {Field.BaseBizEx.serverCode, Field.BaseBizEx.fid};
            delete(whereSql(filed), paramsList);
            insert(list);
        }
    }

    /** 获取所有收藏的文档 */
    public ArrayList<BaseBizExInfo> getFavorite() {
        // Relies on the stored favourite flag equalling convert(true), the same value saveFavorite
        // deletes by.
        String[] filed = {Field.BaseBizEx.isFavorite};
        Object[] params = {convert(true)};
        return list(filed, params);
    }

    /** 保存所有关注的文档 */
    public void saveInterest(ArrayList<BaseBizExInfo> list) {
        if (list == null) return;
        if (list.isEmpty()) {
            // Any non-zero interestType counts as followed; with an empty list all such rows are
            // removed and nothing is inserted.
            String selection = Field.BaseBizEx.interestType + " <> ?";
            Object[] filed = {0};
            delete(selection, filed);
        } else {
            // Clearing all followed rows first drops documents that are no longer in the list. The
            // per-item delete that follows then removes any other cached copy of each new entry,
            // whatever its interestType.
            delete(Field.BaseBizEx.interestType + " <> ?", new Object[]{0});
            ArrayList<Object[]> paramsList = new ArrayList<Object[]>();
            for (BaseBizExInfo info : list) {
                Object[] paramArray = {info.getServerCode(), info.getFid()};
                paramsList.add(paramArray);
            }
            String[] filed = {Field.BaseBizEx.serverCode, Field.BaseBizEx.fid};
            delete(whereSql(filed), paramsList);
            insert(list);
        }
    }

    /** 获取所有关注的文档 */
    public ArrayList<BaseBizExInfo> getInterest() {
        StringBuilder sql = new StringBuilder();
        String filedInterestType = Field.BaseBizEx.interestType;
        // The 0 is written into the SQL text rather than bound, so the parameter array is empty.
        sql.append("SELECT * FROM ").append(table()).append(" WHERE ").append(filedInterestType).append(" <> 0");
        return list(sql, new Object[]{});
    }
}
