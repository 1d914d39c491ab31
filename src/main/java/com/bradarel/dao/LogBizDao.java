package com.bradarel.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.bradarel.dao.DataBaseField.LogBiz;
import com.bradarel.model.biz.LogBizInfo;

import java.util.ArrayList;
import java.util.Date;

/**
 * The operation logs last shown, kept per kind: type 1 my own operations, type 2 my colleagues'.
 * Each save replaces the rows of its kind.
 */
public class LogBizDao extends Dao<LogBizInfo> {
    static final int MINE = 1;
    static final int COLLEAGUE = 2;

    LogBizDao(SQLite sqLite) {
        super(sqLite);
    }

    @Override
    public String table() {
        return "LogBiz";
    }

    @Override
    public String onCreate() {
        // Positional: make(Cursor) and make(info) follow this order.
        return LogBiz.fid + " INTEGER,"
                + LogBiz.fType + " INTEGER,"
                + LogBiz.fName + " VARCHAR(20),"
                + LogBiz.extName + " VARCHAR(20),"
                + LogBiz.version + " VARCHAR(20),"
                + LogBiz.fileSize + " INTEGER,"
                + LogBiz.serverCode + " VARCHAR(10),"
                + LogBiz.rights + " INTEGER,"
                + LogBiz.parentFolderId + " INTEGER,"
                + LogBiz.parentFolderName + " VARCHAR(20),"
                + LogBiz.path + " VARCHAR(20),"
                + LogBiz.pathString + " VARCHAR(20),"
                + LogBiz.operate + " VARCHAR(20),"
                + LogBiz.operateTime + " INTEGER,"
                + LogBiz.operatorId + " INTEGER,"
                + LogBiz.operatorName + " VARCHAR(20),"
                + LogBiz.type + " INTEGER";
    }

    @Override
    protected LogBizInfo make(Cursor cursor) {
        LogBizInfo info = new LogBizInfo();
        info.setFid(cursor.getLong(0));
        info.setfType(cursor.getInt(1));
        info.setfName(cursor.getString(2));
        info.setExtName(cursor.getString(3));
        info.setVersion(cursor.getString(4));
        info.setFileSize(cursor.getLong(5));
        info.setServerCode(cursor.getString(6));
        info.setRights(cursor.getInt(7));
        info.setParentFolderId(cursor.getLong(8));
        info.setParentFolderName(cursor.getString(9));
        info.setPath(cursor.getString(10));
        info.setPathString(cursor.getString(11));
        info.setOperate(cursor.getString(12));
        info.setOperateTime(cursor.isNull(13) ? null : new Date(cursor.getLong(13)));
        info.setOperatorId(cursor.getInt(14));
        info.setOperatorName(cursor.getString(15));
        return info;
    }

    /** The last value, the kind, is filled in by save. */
    @Override
    protected Object[] make(LogBizInfo info) {
        Date time = info.getOperateTime();
        return new Object[]{
                info.getFid(), info.getfType(), info.getfName(), info.getExtName(), info.getVersion(),
                info.getFileSize(), info.getServerCode(), info.getRights(), info.getParentFolderId(),
                info.getParentFolderName(), info.getPath(), info.getPathString(), info.getOperate(),
                time == null ? null : time.getTime(), info.getOperatorId(), info.getOperatorName(), 0
        };
    }

    private void save(int type, ArrayList<LogBizInfo> list) {
        SQLiteDatabase database = database();
        database.beginTransaction();
        try {
            database.delete(table(), LogBiz.type + " = ?", new String[]{String.valueOf(type)});
            if (list != null) {
                for (LogBizInfo info : list) {
                    Object[] values = make(info);
                    values[values.length - 1] = type;
                    database.execSQL(insertSql(values), values);
                }
            }
            database.setTransactionSuccessful();
        } finally {
            database.endTransaction();
            close();
        }
    }

    /** The newest first, at most limit rows. */
    private ArrayList<LogBizInfo> list(int type, int limit) {
        String sql = "SELECT * FROM " + table() + " WHERE " + LogBiz.type + " = ? ORDER BY "
                + LogBiz.operateTime + " DESC LIMIT ?";
        return list(sql, new Object[]{type, limit});
    }

    public void saveMy(ArrayList<LogBizInfo> list) {
        save(MINE, list);
    }

    public void saveColleague(ArrayList<LogBizInfo> list) {
        save(COLLEAGUE, list);
    }

    public ArrayList<LogBizInfo> getMyListLimit(int limit) {
        return list(MINE, limit);
    }

    public ArrayList<LogBizInfo> getColleagueListLimit(int limit) {
        return list(COLLEAGUE, limit);
    }
}
