/*
 * Stores talk headers (code, talkId, ownerId, talkName) in the TalkBiz table. Their server, group,
 * participant, file and folder lists live in five other daos reached through mHelper, keyed by the
 * same code and talkId. Save methods write the header row and then hand each list to its dao. Read
 * methods load header rows and fill in the lists through toTalkBizInfo. getByUser searches rows
 * with ownerId 0, and workshop returns rows with any other ownerId.
 */
package com.bradarel.cache.dao;

import android.database.Cursor;

import com.bradarel.cache.SQLiteHelper;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;

import java.util.ArrayList;

public class TalkBizDao extends Dao<TalkBizInfo> {

    public TalkBizDao(SQLiteHelper helper) {
        super(helper);
    }

    /**
     * Declares four columns, in the order both make methods use by index.
     */
    @Override
    public String onCreate() {
        StringBuilder sql = new StringBuilder();
        sql.append("code VARCHAR(10),");
        sql.append("talkId INTEGER,");
        sql.append("ownerId INTEGER,");
        sql.append("talkName VARCHAR(20)");
        return String.valueOf(sql);
    }

    @Override
    public String table() {
        return "TalkBiz";
    }

    @Override
    protected TalkBizInfo make(Cursor cursor) {
        TalkBizInfo info = new TalkBizInfo();
        info.setCode(cursor.getString(0));
        info.setTalkId(cursor.getLong(1));
        info.setOwnerId(cursor.getInt(2));
        info.setTalkName(cursor.getString(3));
        return info;
    }

    @Override
    protected Object[] make(TalkBizInfo info) {
        return new Object[]{
                info.getCode(),
                info.getTalkId(),
                info.getOwnerId(),
                info.getTalkName()};
    }

    /**
     * Makes five lookups, one per child dao, with this talk's code and talkId. It sets the results
     * on the same object it was given and returns that instance filled in.
     */
    private TalkBizInfo toTalkBizInfo(TalkBizInfo info) {
        String code = info.getCode();
        long talkId = info.getTalkId();
        ArrayList<TalkBizServerInfo> server = mHelper.getTalkBizServerDao().getList(code, talkId);
        ArrayList<TalkBizGroupInfo> group = mHelper.getTalkBizGroupDao().getList(code, talkId);
        ArrayList<TalkBizParticipantInfo> participant = mHelper.getTalkBizParticipantDao().getList(code, talkId);
        ArrayList<TalkBizFileInfo> file = mHelper.getTalkBizFileDao().getList(code, talkId);
        ArrayList<TalkBizFolderInfo> folder = mHelper.getTalkBizFolderDao().getList(code, talkId);
        info.setServerList(server);
        info.setGroupList(group);
        info.setParticipantList(participant);
        info.setFileList(file);
        info.setFolderList(folder);
        return info;
    }

    /**
     * A null or empty list writes nothing. Header rows with the same code and talkId as any item
     * are deleted before the list is inserted, so a talk is not stored twice. Each item's five
     * lists are then handed to their own daos.
     */
    public void save(ArrayList<TalkBizInfo> list) {
        if (list != null && !list.isEmpty()) {
            ArrayList<Object[]> args = new ArrayList<>();
            for (TalkBizInfo info : list) {
                Object[] arg = new Object[]{info.getCode(), info.getTalkId()};
                args.add(arg);
            }
            String[] where = new String[]{"code", "talkId"};
            delete(whereSql(where), args);
            insert(list);

            for (TalkBizInfo info : list) {
                mHelper.getTalkBizServerDao().save(info.getServerList());
                mHelper.getTalkBizGroupDao().save(info.getGroupList());
                mHelper.getTalkBizParticipantDao().save(info.getParticipantList());
                mHelper.getTalkBizFileDao().save(info.getFileList());
                mHelper.getTalkBizFolderDao().save(info.getFolderList());
            }
        }
    }

    /**
     * The single-talk form of the list save: it deletes by code and talkId, inserts, and then runs
     * the five child saves.
     */
    public void save(TalkBizInfo info) {
        if (info != null) {
            String[] where = new String[]{"code", "talkId"};
            Object[] arg = new Object[]{info.getCode(), info.getTalkId()};
            delete(whereSql(where), arg);
            insert(info);

            mHelper.getTalkBizServerDao().save(info.getServerList());
            mHelper.getTalkBizGroupDao().save(info.getGroupList());
            mHelper.getTalkBizParticipantDao().save(info.getParticipantList());
            mHelper.getTalkBizFileDao().save(info.getFileList());
            mHelper.getTalkBizFolderDao().save(info.getFolderList());
        }
    }

    /**
     * Replaces each header in the list by its filled-in form, at a cost of five child queries per
     * talk.
     */
    public ArrayList<TalkBizInfo> getList() {
        ArrayList<TalkBizInfo> list = list(new String[]{}, new Object[]{});
        for (int i = 0; i < list.size(); i++) {
            TalkBizInfo info = list.get(i);
            list.set(i, toTalkBizInfo(info));
        }
        return list;
    }

    /**
     * Returns null when no header matches, and child lists are loaded only for a row that was
     * found.
     */
    public TalkBizInfo get(String code, long talkId) {
        String[] where = new String[]{"code", "talkId"};
        Object[] value = new Object[]{code, talkId};
        TalkBizInfo info = unique(where, value);
        if (info != null) {
            info = toTalkBizInfo(info);
        }
        return info;
    }

    /**
     * Finds a two-person talk among headers with ownerId 0 whose participants are userId and id.
     * For example, with userId 5 and id 9, a talk whose two participants are 9 and 5 is returned.
     * A talk with three participants is skipped even if both users are in it. The first match in
     * list order wins, and null means none matched.
     */
    public TalkBizInfo getByUser(int userId, int id) {
        String[] where = new String[]{"ownerId"};
        Object[] value = new Object[]{0};
        ArrayList<TalkBizInfo> list = list(where, value);
        for (int i = 0; i < list.size(); i++) {
            TalkBizInfo info = list.get(i);
            TalkBizInfo detail = toTalkBizInfo(info);
            ArrayList<TalkBizParticipantInfo> participants = detail.getParticipantList();
            if (participants.size() == 2) {
                int fId = participants.get(0).getUserId();
                int sId = participants.get(1).getUserId();
                if ((userId == fId || userId == sId) && (id == fId || id == sId)) {
                    return detail;
                }
            }
        }
        return null;
    }

    public ArrayList<TalkBizInfo> workshop() {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(table());
        sql.append(" WHERE ");
        // This is the complement of the ownerId 0 filter that getByUser uses.
        sql.append("ownerId <> 0");
        ArrayList<TalkBizInfo> list = list(sql, new Object[]{});
        for (int i = 0; i < list.size(); i++) {
            TalkBizInfo info = list.get(i);
            list.set(i, toTalkBizInfo(info));
        }
        return list;
    }
}
