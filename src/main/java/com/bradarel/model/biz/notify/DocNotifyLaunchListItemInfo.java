/*
 * Describes one document notification row, with its location, counters, read flags and timestamps,
 * and makes it Parcelable so Android can pass it between components. writeToParcel writes all
 * eighteen fields, and the Parcel constructor, reached through CREATOR, reads them back. The two
 * methods must list the same types in the same order, because the parcel carries no field names.
 */
package com.bradarel.model.biz.notify;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 转发的文档项
 */
public class DocNotifyLaunchListItemInfo implements Parcelable {
    private int count; // 消息数量
    private long createTime; // 创建时间
    private int creator; // 创建者标识
    private String fName; // 文档名称
    private long folderId; // 文档标识(文件夹)
    private long fileId; // 文档标识(文件)
    private int handleCount; // 已处理用户数
    private long lastHandleTime; // 最后处理时间
    private int messageCount; // 留言数量
    private boolean newMessage; // 有新消息
    private int notifyId; // 消息标识
    private int notifyState; // 消息状态
    private int notifyType; // 消息类型
    private long parentId; // 父文件夹标识
    private String path; // 文档路径
    private boolean read; // 是否读取
    private int rights; // 权限信息
    private long sortTime; // 排序时间

    public DocNotifyLaunchListItemInfo() {}

    /**
     * Reads fileId before folderId, the reverse of their declaration order, because writeToParcel
     * writes them that way; parcel order follows the write calls, not the field list. Both are
     * longs, so if only one side were reordered nothing would fail and the two identifiers would
     * silently trade places.
     */
    protected DocNotifyLaunchListItemInfo(Parcel in) {
        count = in.readInt();
        createTime = in.readLong();
        creator = in.readInt();
        // readString returns null when writeString was given null, so an unset name or path
        // survives the round trip as null.
        fName = in.readString();
        fileId = in.readLong();
        folderId = in.readLong();
        handleCount = in.readInt();
        lastHandleTime = in.readLong();
        messageCount = in.readInt();
        // The flag travels as a single byte, and any nonzero byte reads as true; writeToParcel
        // only ever sends 1 or 0.
        newMessage = in.readByte() != 0;
        notifyId = in.readInt();
        notifyState = in.readInt();
        notifyType = in.readInt();
        parentId = in.readLong();
        path = in.readString();
        read = in.readByte() != 0;
        rights = in.readInt();
        sortTime = in.readLong();
    }

    /**
     * Android calls createFromParcel to rebuild an instance and newArray to size typed arrays, and
     * it finds this factory by the exact field name CREATOR.
     */
    public static final Creator<DocNotifyLaunchListItemInfo> CREATOR = new Creator<DocNotifyLaunchListItemInfo>() {
        @Override
        public DocNotifyLaunchListItemInfo createFromParcel(Parcel in) {
            return new DocNotifyLaunchListItemInfo(in);
        }

        @Override
        public DocNotifyLaunchListItemInfo[] newArray(int size) {
            return new DocNotifyLaunchListItemInfo[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(count);
        dest.writeLong(createTime);
        dest.writeInt(creator);
        dest.writeString(fName);
        // Written before folderId to match the reading order in the Parcel constructor.
        dest.writeLong(fileId);
        dest.writeLong(folderId);
        dest.writeInt(handleCount);
        dest.writeLong(lastHandleTime);
        dest.writeInt(messageCount);
        // True becomes byte 1 and false becomes byte 0. For example, newMessage true is written as
        // 1 and read back as true because 1 != 0.
        dest.writeByte((byte) (newMessage ? 1 : 0));
        dest.writeInt(notifyId);
        dest.writeInt(notifyState);
        dest.writeInt(notifyType);
        dest.writeLong(parentId);
        dest.writeString(path);
        dest.writeByte((byte) (read ? 1 : 0));
        dest.writeInt(rights);
        dest.writeLong(sortTime);
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public int getCreator() {
        return creator;
    }

    public void setCreator(int creator) {
        this.creator = creator;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public int getHandleCount() {
        return handleCount;
    }

    public void setHandleCount(int handleCount) {
        this.handleCount = handleCount;
    }

    public long getLastHandleTime() {
        return lastHandleTime;
    }

    public void setLastHandleTime(long lastHandleTime) {
        this.lastHandleTime = lastHandleTime;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public void setMessageCount(int messageCount) {
        this.messageCount = messageCount;
    }

    public boolean isNewMessage() {
        return newMessage;
    }

    public void setNewMessage(boolean newMessage) {
        this.newMessage = newMessage;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(int notifyId) {
        this.notifyId = notifyId;
    }

    public int getNotifyState() {
        return notifyState;
    }

    public void setNotifyState(int notifyState) {
        this.notifyState = notifyState;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public long getSortTime() {
        return sortTime;
    }

    public void setSortTime(long sortTime) {
        this.sortTime = sortTime;
    }
}
