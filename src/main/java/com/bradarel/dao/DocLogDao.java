package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.dao.DataBaseField.DocLog;
import com.bradarel.model.biz.DocLogBizInfo;

/**
 * The operation log of a document as last read from the server (columns dao.DataBaseField.DocLog).
 */
public class DocLogDao extends Dao<DocLogBizInfo> {

    DocLogDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        return "DocLog";
    }

    @Override
    public String onCreate() {
        // Positional: make(Cursor) and make(info) follow this order.
        return DocLog.logId + " INTEGER,"
                + DocLog.serverCode + " VARCHAR(10),"
                + DocLog.userId + " INTEGER,"
                + DocLog.userName + " VARCHAR(20),"
                + DocLog.operate + " VARCHAR(20),"
                + DocLog.operateName + " VARCHAR(20),"
                + DocLog.operateDate + " VARCHAR(20),"
                + DocLog.operateDateLong + " INTEGER,"
                + DocLog.description + " VARCHAR(50),"
                + DocLog.folderId + " INTEGER,"
                + DocLog.fType + " INTEGER,"
                + DocLog.fileId + " INTEGER,"
                + DocLog.fileVersion + " VARCHAR(20),"
                + DocLog.itemName + " VARCHAR(20),"
                + DocLog.versionExist + " INTEGER";
    }

    @Override
    protected DocLogBizInfo make(Cursor cursor) {
        DocLogBizInfo info = new DocLogBizInfo();
        info.logId = cursor.getLong(0);
        info.serverCode = cursor.getString(1);
        info.userId = cursor.getInt(2);
        info.userName = cursor.getString(3);
        info.operate = cursor.getString(4);
        info.operateName = cursor.getString(5);
        info.operateDate = cursor.getString(6);
        info.operateDateLong = cursor.getLong(7);
        info.description = cursor.getString(8);
        info.folderId = cursor.getLong(9);
        info.fType = cursor.getInt(10);
        info.fileId = cursor.getLong(11);
        info.fileVersion = cursor.getString(12);
        info.itemName = cursor.getString(13);
        info.versionExist = convert(cursor.getInt(14));
        return info;
    }

    @Override
    protected Object[] make(DocLogBizInfo info) {
        return new Object[]{
                info.logId, info.serverCode, info.userId, info.userName, info.operate, info.operateName,
                info.operateDate, info.operateDateLong, info.description, info.folderId, info.fType,
                info.fileId, info.fileVersion, info.itemName, convert(info.versionExist)
        };
    }
}
