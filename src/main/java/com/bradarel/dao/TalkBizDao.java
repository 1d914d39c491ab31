/*
 * Stores talk header rows and assembles each talk with five child lists (servers, groups,
 * participants, files, folders) kept by sibling Daos reached through mHelper. Writes replace the
 * header for each (code, talkId) and then have each child Dao replace that talk's rows. Reads load
 * headers and attach children through toTalkBizInfo. getByUser searches the ownerId 0 rows, while
 * the workshop pair reads and rewrites one code's rows whose ownerId is not 0.
 */
package com.bradarel.dao;

import android.database.Cursor;

import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;

import java.util.ArrayList;

public class TalkBizDao extends Dao<TalkBizInfo> {
    /** The database that also holds the child tables' Daos. */
    private final SQLiteHelper mHelper;

    TalkBizDao(SQLite helper) {
        super(helper);
        // The helper passed in must really be a SQLiteHelper, or this cast throws
        // ClassCastException.
        mHelper = (SQLiteHelper) helper;
    }

    @Override
    public String table() {
        return "TalkBiz";
    }

    /**
     * make(Cursor) reads by index and make(TalkBizInfo) fills slots in this column order, so all
     * three must change together. No column is declared as a key, so one row per (code, talkId) is
     * kept only by the delete-then-insert in save.
     */
    @Override
    public String onCreate() {
        StringBuilder builder = new StringBuilder();
        builder.append("code VARCHAR(10),");
        builder.append("talkId INTEGER,");
        builder.append("ownerId INTEGER,");
        builder.append("talkName VARCHAR(20)");
        return String.valueOf(builder);
    }

    @Override
    protected TalkBizInfo make(Cursor cursor) {
        // Only the four header columns are filled here; child lists are attached later by
        // toTalkBizInfo.
        TalkBizInfo result = new TalkBizInfo();
        result.setCode(cursor.getString(0));
        result.setTalkId(cursor.getLong(1));
        result.setOwnerId(cursor.getInt(2));
        result.setTalkName(cursor.getString(3));
        return result;
    }

    @Override
    protected Object[] make(TalkBizInfo info) {
        Object[] result = new Object[4];
        result[0] = info.getCode();
        result[1] = info.getTalkId();
        result[2] = info.getOwnerId();
        result[3] = info.getTalkName();
        return result;
    }

    /**
     * Mutates and returns the same instance after one getList call on each of the five child Daos,
     * all keyed by this talk's code and talkId.
     */
    private TalkBizInfo toTalkBizInfo(TalkBizInfo info) {
        String code = info.getCode();
        long talkId = info.getTalkId();
        ArrayList<TalkBizServerInfo> serverInfos = mHelper.getTalkBizServerDao().getList(code, talkId);
        ArrayList<TalkBizGroupInfo> groupInfos = mHelper.getTalkBizGroupDao().getList(code, talkId);
        ArrayList<TalkBizParticipantInfo> participantInfos = mHelper.getTalkBizParticipantDao().getList(code, talkId);
        ArrayList<TalkBizFileInfo> fileInfos = mHelper.getTalkBizFileDao().getList(code, talkId);
        ArrayList<TalkBizFolderInfo> folderInfos = mHelper.getTalkBizFolderDao().getList(code, talkId);
        info.setServerList(serverInfos);
        info.setGroupList(groupInfos);
        info.setParticipantList(participantInfos);
        info.setFileList(fileInfos);
        info.setFolderList(folderInfos);
        return info;
    }

    public void save(ArrayList<TalkBizInfo> list) {
        // A null or empty list writes nothing, not even child rows.
        if (null == list || list.isEmpty()) return;
        // Every (code, talkId) pair is gathered so one delete call clears all headers about to be
        // rewritten; deleting first stops the insert from adding a second row for a stored talk.
        ArrayList<Object[]> args = new ArrayList<>();
        for (TalkBizInfo info : list) {
            args.add(new Object[]{info.getCode(), info.getTalkId()});
        }
        delete(whereSql(new String[]{"code", "talkId"}), args);
        insert(list);

        // Each child save deletes the talk's rows before inserting, so a null or empty child list
        // on an info clears that table for the talk.
        for (TalkBizInfo info : list) {
            String code = info.getCode();
            long talkId = info.getTalkId();
            mHelper.getTalkBizServerDao().save(code, talkId, info.getServerList());
            mHelper.getTalkBizGroupDao().save(code, talkId, info.getGroupList());
            mHelper.getTalkBizParticipantDao().save(code, talkId, info.getParticipantList());
            mHelper.getTalkBizFileDao().save(code, talkId, info.getFileList());
            mHelper.getTalkBizFolderDao().save(code, talkId, info.getFolderList());
        }
    }

    public void save(TalkBizInfo info) {
        if (info == null) return;
        // Single-talk form of the list save: delete the header, insert it, then replace all five
        // child lists.
        Object[] args = new Object[]{info.getCode(), info.getTalkId()};
        delete(whereSql(new String[]{"code", "talkId"}), args);
        insert(info);
        String code = info.getCode();
        long talkId = info.getTalkId();
        mHelper.getTalkBizServerDao().save(code, talkId, info.getServerList());
        mHelper.getTalkBizGroupDao().save(code, talkId, info.getGroupList());
        mHelper.getTalkBizParticipantDao().save(code, talkId, info.getParticipantList());
        mHelper.getTalkBizFileDao().save(code, talkId, info.getFileList());
        mHelper.getTalkBizFolderDao().save(code, talkId, info.getFolderList());
    }

    public ArrayList<TalkBizInfo> getList() {
        // Empty column and value arrays select every header; with 3 talks this is one header query
        // plus 15 child queries.
        ArrayList<TalkBizInfo> list = list(new String[0], new Object[0]);
        for (int i = 0; i < list.size(); i++) {
            list.set(i, toTalkBizInfo(list.get(i)));
        }
        return list;
    }

    public TalkBizInfo get(String code, long talkId) {
        TalkBizInfo result = unique(new String[]{"code", "talkId"}, new Object[]{code, talkId});
        // A missing talk returns null and runs no child queries.
        if (result != null) result = toTalkBizInfo(result);
        return result;
    }

    public TalkBizInfo getByUser(int userId1, int userId2) {
        // Only ownerId 0 rows are searched, and each is fully hydrated before its participants are
        // compared.
        ArrayList<TalkBizInfo> list = list(new String[]{"ownerId"}, new Object[]{0});
        for (int i = 0; i < list.size(); i++) {
            TalkBizInfo info = toTalkBizInfo(list.get(i));
            ArrayList<TalkBizParticipantInfo> participantList = info.getParticipantList();
            if (participantList.size() != 2) continue;

            int ownerId1 = participantList.get(0).getUserId();
            int ownerId2 = participantList.get(1).getUserId();
            // Talks need exactly two participants, matched in either order: users 5 and 9 match
            // participants [9, 5] as well as [5, 9].
            if ((userId1 == ownerId1 || userId1 == ownerId2) && (userId2 == ownerId1 || userId2 == ownerId2)) {
                return info;
            }
        }
        return null;
    }

    public void workshop(String code, ArrayList<TalkBizInfo> list) {
        // Removes this code's headers whose ownerId is not 0, leaving ownerId 0 rows untouched,
        // then inserts the given list; list must be non-null.
        StringBuilder builder = new StringBuilder();
        builder.append("DELETE FROM ").append(table()).append(" WHERE ");
        builder.append("code = ? AND ");
        builder.append("ownerId <> ?");
        execSQL(builder, new Object[]{code, 0});
        insert(list);
        // Child rows are keyed by the code argument, not each info's own code.
        for (TalkBizInfo info : list) {
            long talkId = info.getTalkId();
            mHelper.getTalkBizServerDao().save(code, talkId, info.getServerList());
            mHelper.getTalkBizGroupDao().save(code, talkId, info.getGroupList());
            mHelper.getTalkBizParticipantDao().save(code, talkId, info.getParticipantList());
            mHelper.getTalkBizFileDao().save(code, talkId, info.getFileList());
            mHelper.getTalkBizFolderDao().save(code, talkId, info.getFolderList());
        }
    }

    public ArrayList<TalkBizInfo> workshop(String code) {
        // Reads the same set that workshop(code, list) rewrites, each hydrated with its children.
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT * FROM ").append(table()).append(" WHERE ");
        builder.append("code = ? AND ");
        builder.append("ownerId <> ?");
        ArrayList<TalkBizInfo> list = list(builder, new Object[]{code, 0});
        for (int i = 0; i < list.size(); i++) {
            list.set(i, toTalkBizInfo(list.get(i)));
        }
        return list;
    }
}
