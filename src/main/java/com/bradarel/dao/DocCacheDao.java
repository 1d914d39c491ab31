/*
 * Keeps the DocCache table of file transfer records on top of the generic Dao base class, which
 * save() limits to one row per file id, version and server code. Rows are mapped to DocCacheInfo
 * by column position, so onCreate and both make methods must list the columns in the same order.
 * save assigns ids itself, and the query methods filter rows by type and status, with status 5
 * marking a finished row. The synchronized update methods each change one column of the rows that
 * match a file triple. of converts an IoService task into this row form.
 */
package com.bradarel.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.SparseArray;

import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.DocTaskInfo;

import java.util.ArrayList;

@SuppressWarnings("WeakerAccess")
public class DocCacheDao extends Dao<DocCacheInfo> {

    DocCacheDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * Returns only the column definitions, while table() supplies the name. id has no key or
     * autoincrement, so new ids come only from save().
     */
    @Override
    public String onCreate() {
        return new StringBuilder()
                .append(DataBaseField.DocCache.id).append(" INTEGER,")
                .append(DataBaseField.DocCache.serverCode).append(" VARCHAR(10),")
                .append(DataBaseField.DocCache.fId).append(" INTEGER,")
                .append(DataBaseField.DocCache.folderId).append(" INTEGER,")
                .append(DataBaseField.DocCache.fName).append(" VARCHAR(20),")
                .append(DataBaseField.DocCache.version).append(" VARCHAR(10),")
                .append(DataBaseField.DocCache.fSize).append(" INTEGER,")
                .append(DataBaseField.DocCache.length).append(" INTEGER,")
                .append(DataBaseField.DocCache.path).append(" VARCHAR(50),")
                .append(DataBaseField.DocCache.md5).append(" VARCHAR(20),")
                .append(DataBaseField.DocCache.time).append(" INTEGER,")
                .append(DataBaseField.DocCache.rights).append(" INTEGER,")
                .append(DataBaseField.DocCache.type).append(" INTEGER,")
                .append(DataBaseField.DocCache.status).append(" INTEGER,")
                .append(DataBaseField.DocCache.retry).append(" INTEGER")
                .toString();
    }

    @Override
    protected DocCacheInfo make(Cursor cursor) {
        int iterator = 0;
        DocCacheInfo info = new DocCacheInfo();

        info.setId(cursor.getInt(iterator++));
        info.setServerCode(cursor.getString(iterator++));

        info.setfId(cursor.getLong(iterator++));
        info.setFolderId(cursor.getLong(iterator++));
        info.setName(cursor.getString(iterator++));
        info.setVersion(cursor.getString(iterator++));
        info.setSize(cursor.getLong(iterator++));
        info.setLength(cursor.getLong(iterator++));
        info.setPath(cursor.getString(iterator++));
        info.setMd5(cursor.getString(iterator++));
        info.setTime(cursor.getLong(iterator++));
        info.setRights(cursor.getInt(iterator++));

        info.setType(cursor.getInt(iterator++));
        info.setStatus(cursor.getInt(iterator++));
        // Last column, so the index is not advanced.
        info.setRetry(cursor.getInt(iterator));
        return info;
    }

    @Override
    protected Object[] make(DocCacheInfo entity) {
        return new Object[]{
                entity.getId(),
                entity.getServerCode(),

                entity.getfId(),
                entity.getFolderId(),
                entity.getName(),
                entity.getVersion(),
                entity.getSize(),
                entity.getLength(),
                entity.getPath(),
                entity.getMd5(),
                entity.getTime(),
                entity.getRights(),
                entity.getType(),
                entity.getStatus(),
                entity.getRetry()

        };
    }

    @Override
    public String table() {
        return "DocCache";
    }

    /**
     * Highest id present, found with ORDER BY id DESC LIMIT 1. save adds one to it, so with ids 3
     * and 7 in the table the next row gets id 8.
     */
    private int getId() {
        return rawQuery(new StringBuilder()
                .append("SELECT ").append(DataBaseField.DocCache.id)
                .append(" FROM ").append(table())
                .append(" ORDER BY ").append(DataBaseField.DocCache.id).append(" DESC")
                .append(" LIMIT 1"), new Object[]{});
    }

    /**
     * 获取所有已完成上传的缓存信息。
     */
    public ArrayList<DocCacheInfo> completed() {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ").append(table())
                .append(" WHERE ").append(DataBaseField.DocCache.status).append(" = ? ")
                .append(" ORDER BY ").append(DataBaseField.DocCache.time).append(" DESC");
        return list(sql, new Object[]{5});
    }

    /**
     * 获取所有未完成上传中的缓存信息。<p>
     * 0:未完成上传数据 <br/>
     * 1:失败上传数据 : 超过重试次数3次的文档
     */
    public SparseArray<ArrayList<DocCacheInfo>> undone() {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ").append(table())
                .append(" ORDER BY ").append(DataBaseField.DocCache.time).append(" DESC");
        ArrayList<DocCacheInfo> docs = list(sql, new Object[]{}), undone = new ArrayList<>(), failure = new ArrayList<>();
        for (DocCacheInfo doc : docs) {
            int status = doc.getStatus(), retry = doc.getRetry();
            if (status == 5) {// 已上传完成
                continue;
            }
            if (status == -1 && retry >= 3) {// 失败且超过重试次数
                failure.add(doc);
            } else {// 未成功
                undone.add(doc);
            }
        }
        SparseArray<ArrayList<DocCacheInfo>> array = new SparseArray<>();
        array.put(0, undone);
        array.put(1, failure);
        return array;
    }

    /**
     * 获取上传文件。
     * <p>
     * serverCode String 服务器编号。<br/>
     * folderId long 文件夹id。
     */
    public ArrayList<DocCacheInfo> upload(long folderId, String serverCode) {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ").append(table())
                .append(" WHERE ").append(DataBaseField.DocCache.folderId).append(" = ?")
                .append(" AND ").append(DataBaseField.DocCache.serverCode).append(" = ?")
                .append(" AND ").append(DataBaseField.DocCache.type).append(" IN (?, ?)")
                .append(" ORDER BY ").append(DataBaseField.DocCache.time).append(" DESC");
        ArrayList<DocCacheInfo> docs = list(sql, new Object[]{folderId, serverCode, 3, 101});
        ArrayList<DocCacheInfo> upload = new ArrayList<>();
        for (DocCacheInfo doc : docs) {
            if (doc.getStatus() == 5) {// 已上传完成
                continue;
            }
            upload.add(doc);
        }
        return upload;
    }

    /**
     * 删除所有上传记录（类型 3 与 101），下载记录不动。
     */
    public void clearUpTask() {
        delete(DataBaseField.DocCache.type + " IN (?, ?)", new Object[]{3, 101});
    }

    /**
     * 删除指定文件的缓存信息。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public void delete(long fId, String version, String serverCode) {
        delete(whereSql(new String[]{DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode}),
                new Object[]{fId, version, serverCode});
    }

    /**
     * 获取指定服务器上指定文件版本的已完成记录。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public DocCacheInfo complete(long fId, String version, String serverCode) {
        return unique(new String[]{
                        DataBaseField.DocCache.serverCode, DataBaseField.DocCache.fId,
                        DataBaseField.DocCache.version, DataBaseField.DocCache.status
                },
                new Object[]{serverCode, fId, version, 5});
    }

    /**
     * 保存或更新缓存信息并生成一个新的编号。
     */
    public synchronized int save(DocCacheInfo info) {
        if (info == null) {
            return 0;
        }
        // Deleting first keeps at most one row per triple, which lets info() and the update
        // methods address a single record.
        delete(info.getfId(), info.getVersion(), info.getServerCode());
        int id = getId() + 1;
        info.setId(id);
        insert(info);
        return id;
    }

    /**
     * 获取上传文件信息。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public DocCacheInfo info(long fId, String version, String serverCode) {
        return unique(new String[]{
                        DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode
                },
                new Object[]{fId, version, serverCode});
    }

    /**
     * 获取指定服务器上指定文件夹和相对路径的上传数据。<p>
     * folderId long 文件夹id。<br/>
     * path String 相对路径。<br/>
     * serverCode String 服务器编号。
     */
    public DocCacheInfo get(long folderId, String path, String serverCode) {
        return unique(new String[]{
                        DataBaseField.DocCache.folderId, DataBaseField.DocCache.path, DataBaseField.DocCache.serverCode
                },
                new Object[]{folderId, path, serverCode});
    }

    /**
     * 根据编号和版本更新传输大小。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public synchronized void update(long fId, String version, String serverCode, long length) {
        ContentValues values = new ContentValues();
        values.put(DataBaseField.DocCache.length, length);
        update(values, whereSql(new String[]{
                DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode
        }), new Object[]{fId, version, serverCode});
    }

    /**
     * 根据编号和版本更新文档传输状态。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public synchronized void status(long fId, String version, String serverCode, int status) {
        ContentValues values = new ContentValues();
        values.put(DataBaseField.DocCache.status, status);
        update(values, whereSql(new String[]{
                DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode
        }), new Object[]{fId, version, serverCode});
    }

    /**
     * 根据编号和版本更新文件重试次数。<p>
     * serverCode String 服务器编号。<br/>
     * fId long 文档Id。<br/>
     * version String 文档版本。
     */
    public synchronized void retry(long fId, String version, String serverCode, int retry) {
        ContentValues values = new ContentValues();
        values.put(DataBaseField.DocCache.retry, retry);
        update(values, whereSql(new String[]{
                DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode
        }), new Object[]{fId, version, serverCode});
    }

    /**
     * 将状态为1和2的上传记录统一设为状态3。<p>
     */
    public synchronized void status() {
        StringBuilder sql = new StringBuilder().append("UPDATE ").append(table())
                .append(" SET ").append(DataBaseField.DocCache.status).append(" = ? ")
                .append(" WHERE ").append(DataBaseField.DocCache.status).append(" IN (?, ?)");
        execSQL(sql, new Object[]{3, 1, 2});
    }

    /**
     * A task of service.IoService (dao.DocTaskDao) in this table's form; types and statuses are the
     * service's (1, 2 download; 3, 4 upload; status 1 waiting, 2 running, 3 stopped, -1 failed).
     */
    public static DocCacheInfo of(DocTaskInfo task) {
        DocCacheInfo info = new DocCacheInfo();
        info.setServerCode(task.code);
        info.setfId(task.fileId);
        info.setFolderId(task.folderId);
        info.setName(task.fileName);
        info.setVersion(task.version);
        info.setSize(task.size);
        info.setLength(task.length);
        info.setPath(task.path);
        info.setMd5(task.md5);
        info.setTime(task.time);
        info.setRights(task.rights);
        info.setType(task.type);
        info.setStatus(task.status);
        info.setRetry(task.retry);
        return info;
    }

    /**
     * 获取所有已完成的下载记录（类型 1 与 2，状态 5），新的在前。
     */
    public ArrayList<DocCacheInfo> getDownload() {
        StringBuilder sql = new StringBuilder()
                .append("SELECT * FROM ").append(table())
                .append(" WHERE ").append(DataBaseField.DocCache.type).append(" IN (?, ?)")
                .append(" AND ").append(DataBaseField.DocCache.status).append(" = ?")
                .append(" ORDER BY ").append(DataBaseField.DocCache.time).append(" DESC");
        return list(sql, new Object[]{1, 2, 5});
    }

    /**
     * 删除指定文件版本的下载记录（类型 1 与 2）。
     */
    public void deleteDownload(long fId, String version, String serverCode) {
        delete(whereSql(new String[]{DataBaseField.DocCache.fId, DataBaseField.DocCache.version, DataBaseField.DocCache.serverCode})
                + " AND " + DataBaseField.DocCache.type + " IN (?, ?)", new Object[]{fId, version, serverCode, 1, 2});
    }
}
