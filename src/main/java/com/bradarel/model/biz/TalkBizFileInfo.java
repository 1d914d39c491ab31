package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A cloud file cited in a talk (TalkBizInfo's file list): which file of which server and
 * folder, at which version, and whether it is shared.
 */
public class TalkBizFileInfo implements Parcelable {
    private String code;
    private long talkId;
    private long serverId;
    private long fileId;
    private String fileName;
    private long parentFolderId;
    private String version;
    private boolean isShared;
    private long parentServerId;

    public TalkBizFileInfo() {
    }

    protected TalkBizFileInfo(Parcel in) {
        code = in.readString();
        talkId = in.readLong();
        serverId = in.readLong();
        fileId = in.readLong();
        fileName = in.readString();
        parentFolderId = in.readLong();
        version = in.readString();
        isShared = in.readByte() != 0;
        parentServerId = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(code);
        dest.writeLong(talkId);
        dest.writeLong(serverId);
        dest.writeLong(fileId);
        dest.writeString(fileName);
        dest.writeLong(parentFolderId);
        dest.writeString(version);
        dest.writeByte((byte) (isShared ? 1 : 0));
        dest.writeLong(parentServerId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TalkBizFileInfo> CREATOR = new Creator<TalkBizFileInfo>() {
        @Override
        public TalkBizFileInfo createFromParcel(Parcel in) {
            return new TalkBizFileInfo(in);
        }

        @Override
        public TalkBizFileInfo[] newArray(int size) {
            return new TalkBizFileInfo[size];
        }
    };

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

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setShared(boolean isShared) {
        this.isShared = isShared;
    }

    public long getParentServerId() {
        return parentServerId;
    }

    public void setParentServerId(long parentServerId) {
        this.parentServerId = parentServerId;
    }
}
