/*
 * Parcelable model of a talk with its servers, groups, participants, files and folders. After
 * parsing, getTalkBizInfo or getTalkBizList stamps a server id across the talk and its entries,
 * and set copies the talk's code and talkId into every entry and may change the talk name; both
 * change the entries in place. Each list is written and read as a typed list, so every entry type
 * supplies its own CREATOR and writeToParcel. Any list may be null; the methods here check before
 * looping.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

// serialize
public class TalkBizInfo implements Parcelable {
    private String                         code;
    private long                           talkId;
    private long                           serverId;               // 会话所在服务器(旧版)
    /**
     * set checks for ownerId 0 to decide whether participants' names replace talkName.
     */
    private int                            ownerId;
    private String                         talkName;
    private ArrayList<TalkBizServerInfo>   serverList;
    private ArrayList<TalkBizGroupInfo>    groupList;
    private ArrayList<TalkBizParticipantInfo> participantList;         // 参与人
    private ArrayList<TalkBizFileInfo>     fileList;
    private ArrayList<TalkBizFolderInfo>   folderList;

    public TalkBizInfo() {
    }

    /**
     * 序列化
     */
    protected TalkBizInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        serverId = in.readLong();
        ownerId = in.readInt();
        talkName = in.readString();
        serverList = in.createTypedArrayList(TalkBizServerInfo.CREATOR);
        groupList = in.createTypedArrayList(TalkBizGroupInfo.CREATOR);
        participantList = in.createTypedArrayList(TalkBizParticipantInfo.CREATOR);
        fileList = in.createTypedArrayList(TalkBizFileInfo.CREATOR);
        folderList = in.createTypedArrayList(TalkBizFolderInfo.CREATOR);
    }

    /**
     * 序列化
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeLong(serverId);
        dest.writeInt(ownerId);
        dest.writeString(talkName);
        dest.writeTypedList(serverList);
        dest.writeTypedList(groupList);
        dest.writeTypedList(participantList);
        dest.writeTypedList(fileList);
        dest.writeTypedList(folderList);
    }

    /**
     * 序列化
     */
    @Override
    public int describeContents() {
        // 0: the contents hold no file descriptors.
        return 0;
    }

    /**
     * 序列化
     */
    public static final Creator<TalkBizInfo> CREATOR = new Creator<TalkBizInfo>() {
        @Override
        public TalkBizInfo createFromParcel(Parcel in) {
            return new TalkBizInfo(in);
        }

        @Override
        public TalkBizInfo[] newArray(int size) {
            return new TalkBizInfo[size];
        }
    };

    /******************************************************************
     * 属性 set/get                                                   *
     ******************************************************************/

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public long getTalkId() {
        return talkId;
    }

    public void setTalkId(long talkId) {
        this.talkId = talkId;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    /**
     * Marks a talk read from server serverId: the talk and each of its entries take that server
     * as theirs (parentServerId), and entries that name no server of their own get it too.
     * Returns the same object.
     */
    public static TalkBizInfo getTalkBizInfo(TalkBizInfo info, long serverId) {
        // The talk's own serverId is overwritten even when it was already nonzero.
        info.serverId = serverId;
        // Null lists are skipped; entries are updated in place and nothing is copied.
        if (info.serverList != null) for (TalkBizServerInfo s : info.serverList) s.setParentServerId(serverId);
        if (info.groupList != null) for (TalkBizGroupInfo g : info.groupList) g.setParentServerId(serverId);
        if (info.participantList != null) for (TalkBizParticipantInfo p : info.participantList) p.setParentServerId(serverId);
        if (info.fileList != null) {
            for (TalkBizFileInfo f : info.fileList) {
                f.setParentServerId(serverId);
                // Example: with serverId 7, a file whose serverId is 0 gets 7, one with 3 keeps 3,
                // and both get parentServerId 7.
                if (f.getServerId() == 0) f.setServerId(serverId);
            }
        }
        if (info.folderList != null) {
            for (TalkBizFolderInfo f : info.folderList) {
                f.setParentServerId(serverId);
                if (f.getServerId() == 0) f.setServerId(serverId);
            }
        }
        return info;
    }

    /** getTalkBizInfo for each talk of a list read from server serverId; returns the list. */
    public static java.util.List<TalkBizInfo> getTalkBizList(java.util.List<TalkBizInfo> list, long serverId) {
        // A null list throws NullPointerException; each talk is changed in place and the same list
        // object is returned.
        for (TalkBizInfo info : list) {
            getTalkBizInfo(info, serverId);
        }
        return list;
    }

    /**
     * Keeps null and any ArrayList as the same object; any other list is copied into a new
     * ArrayList, so later changes to the caller's list no longer show here.
     */
    private static <T> ArrayList<T> arrayList(java.util.List<T> list) {
        return list == null || list instanceof ArrayList ? (ArrayList<T>) list : new ArrayList<T>(list);
    }

    /** The list setters below take any list, as the oldest generation's callers pass them. */
    public void setServerList(java.util.List<TalkBizServerInfo> serverList) {
        // Both overloads store an ArrayList as is; an argument declared as ArrayList picks the
        // ArrayList overload, any other List type picks this one.
        this.serverList = arrayList(serverList);
    }

    public void setGroupList(java.util.List<TalkBizGroupInfo> groupList) {
        this.groupList = arrayList(groupList);
    }

    public void setParticipantList(java.util.List<TalkBizParticipantInfo> participantList) {
        this.participantList = arrayList(participantList);
    }

    public void setFileList(java.util.List<TalkBizFileInfo> fileList) {
        this.fileList = arrayList(fileList);
    }

    public void setFolderList(java.util.List<TalkBizFolderInfo> folderList) {
        this.folderList = arrayList(folderList);
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getTalkName() {
        return talkName;
    }

    public void setTalkName(String talkName) {
        this.talkName = talkName;
    }

    /**
     * Returns the stored list itself, so changes made through it change this talk.
     */
    public ArrayList<TalkBizServerInfo> getServerList() {
        return serverList;
    }

    public void setServerList(ArrayList<TalkBizServerInfo> serverList) {
        this.serverList = serverList;
    }

    public ArrayList<TalkBizGroupInfo> getGroupList() {
        return groupList;
    }

    public void setGroupList(ArrayList<TalkBizGroupInfo> groupList) {
        this.groupList = groupList;
    }

    public ArrayList<TalkBizParticipantInfo> getParticipantList() {
        return participantList;
    }

    public void setParticipantList(ArrayList<TalkBizParticipantInfo> participantList) {
        this.participantList = participantList;
    }

    public ArrayList<TalkBizFileInfo> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<TalkBizFileInfo> fileList) {
        this.fileList = fileList;
    }

    public ArrayList<TalkBizFolderInfo> getFolderList() {
        return folderList;
    }

    public void setFolderList(ArrayList<TalkBizFolderInfo> folderList) {
        this.folderList = folderList;
    }

    public void set(int currentUserId) {
        // Needs a nonempty code and a nonzero talkId, and throws NullPointerException otherwise,
        // before any entry is touched.
        if (TextUtils.isEmpty(code) || talkId == 0) {
            throw new NullPointerException("code is null or talkId is 0");
        }

        if (serverList != null) {
            for (int i = 0; i < serverList.size(); i++) {
                TalkBizServerInfo server = serverList.get(i);
                // Every entry in every list gets the talk's code and talkId, replacing whatever it
                // had.
                server.setCode(code);
                server.setTalkId(talkId);
                serverList.set(i, server);
            }
        }

        if (groupList != null) {
            for (int i = 0; i < groupList.size(); i++) {
                TalkBizGroupInfo group = groupList.get(i);
                group.setCode(code);
                group.setTalkId(talkId);
                groupList.set(i, group);
            }
        }

        if (participantList != null) {
            for (int i = 0; i < participantList.size(); i++) {
                TalkBizParticipantInfo participant = participantList.get(i);
                participant.setCode(code);
                participant.setTalkId(talkId);
                participantList.set(i, participant);

                // With ownerId 0, talkName is overwritten by each participant who is not
                // currentUserId, so the last such one wins. Example: participants 5, the current
                // user, and 9, named B, give talkName B; if all are the current user, talkName is
                // left unchanged.
                if (ownerId == 0 && participant.getUserId() != currentUserId) {
                    // 仅会话标题
                    talkName = participant.getUserName();
                }
            }
        }

        if (fileList != null) {
            for (int i = 0; i < fileList.size(); i++) {
                TalkBizFileInfo file = fileList.get(i);
                file.setCode(code);
                file.setTalkId(talkId);
                fileList.set(i, file);
            }
        }

        if (folderList != null) {
            for (int i = 0; i < folderList.size(); i++) {
                TalkBizFolderInfo folder = folderList.get(i);
                folder.setCode(code);
                folder.setTalkId(talkId);
                folderList.set(i, folder);
            }
        }
    }
}
