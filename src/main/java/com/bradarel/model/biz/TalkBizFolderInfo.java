/*
 * Parcelable record of a folder shared in a talk: code, talk, server and folder ids, parent
 * folder, name, a shared flag and a parent server id. The Parcel constructor and writeToParcel
 * must keep the same field order and types, since Parcel data carries no field names; CREATOR
 * rebuilds instances through that constructor. TalkBizInfo fills in serverId, parentServerId, code
 * and talkId through the setters.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

// serialize
public class TalkBizFolderInfo implements Parcelable {
    private String code;
    private long   talkId;
    private long   serverId;
    private long   folderId;
    private long   parentFolderId;
    private String folderName;

    private boolean isShared;
    private long   parentServerId;         // 会话所在服务器

    public TalkBizFolderInfo() {
    }

    /**
     * 序列化
     */
    protected TalkBizFolderInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        serverId = in.readLong();
        folderId = in.readLong();
        parentFolderId = in.readLong();
        folderName = in.readString();

        // The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
        // as true.
        isShared = in.readByte() != 0;
        parentServerId = in.readLong();
    }

    /**
     * 序列化
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeLong(serverId);
        dest.writeLong(folderId);
        dest.writeLong(parentFolderId);
        dest.writeString(folderName);

        dest.writeByte((byte) (isShared ? 1 : 0));
        dest.writeLong(parentServerId);
    }

    /**
     * 序列化
     */
    @Override
    public int describeContents() {
        // 0: the contents hold no special objects such as file descriptors.
        return 0;
    }

    /**
     * 序列化
     */
    public static final Creator<TalkBizFolderInfo> CREATOR = new Creator<TalkBizFolderInfo>() {
        @Override
        public TalkBizFolderInfo createFromParcel(Parcel in) {
            return new TalkBizFolderInfo(in);
        }

        @Override
        public TalkBizFolderInfo[] newArray(int size) {
            return new TalkBizFolderInfo[size];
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

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getFolderName() {
        return folderName;
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean shared) {
        isShared = shared;
    }

    public long getParentServerId() {
        return parentServerId;
    }

    public void setParentServerId(long parentServerId) {
        this.parentServerId = parentServerId;
    }
}
