/*
 * Holds a document notification together with its per-recipient handling records, and makes both
 * levels Parcelable. writeToParcel writes the scalar fields and, between folderId and message, the
 * Handler list via writeTypedList. The Parcel constructor reads the same sequence and rebuilds the
 * list with Handler.CREATOR, so each Handler is encoded by its own writeToParcel and decoded by
 * its own constructor. Order and types must match on the write and read sides at both levels.
 */
package com.bradarel.model.biz.notify;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 文档通知统计信息
 */
public class DocNotifyStatisticInfo implements Parcelable {
    private long createTime; // 创建时间
    private int creator; // 创建者标识
    private String creatorName; // 创建者名称
    private String fName; // 文档名称
    private long folderId; // 文档标识(文件夹)
    private long fileId; // 文档标识(文件)
    private ArrayList<Handler> handleList; // 处理列表
    private String message; // 消息内容
    private long notifyId; // 消息标识
    private int notifyType; // 消息类型
    private long parentId; // 父文件夹标识
    private String path; // 文档路径
    private int rights; // 权限信息

    public DocNotifyStatisticInfo() {}

    /**
     * Mirrors writeToParcel field by field. As in the writer, fileId comes before folderId and
     * notifyId is read as a long, so the two sides stay aligned only while these sequences are
     * edited together.
     */
    protected DocNotifyStatisticInfo(Parcel in) {
        createTime = in.readLong();
        creator = in.readInt();
        creatorName = in.readString();
        fName = in.readString();
        fileId = in.readLong();
        folderId = in.readLong();
        // createTypedArrayList reads the element count written by writeTypedList, then calls
        // Handler.CREATOR once per element. A null list is written as count -1 and comes back as
        // null, while an empty list comes back as an empty ArrayList.
        handleList = in.createTypedArrayList(Handler.CREATOR);
        message = in.readString();
        notifyId = in.readLong();
        notifyType = in.readInt();
        parentId = in.readLong();
        path = in.readString();
        rights = in.readInt();
    }

    /**
     * Android calls createFromParcel to rebuild an instance and newArray to size typed arrays, and
     * it finds this factory by the field name CREATOR.
     */
    public static final Creator<DocNotifyStatisticInfo> CREATOR = new Creator<DocNotifyStatisticInfo>() {
        @Override
        public DocNotifyStatisticInfo createFromParcel(Parcel in) {
            return new DocNotifyStatisticInfo(in);
        }

        @Override
        public DocNotifyStatisticInfo[] newArray(int size) {
            return new DocNotifyStatisticInfo[size];
        }
    };

    /**
     * Returns 0 because neither this object nor its Handler entries hold a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(createTime);
        dest.writeInt(creator);
        dest.writeString(creatorName);
        dest.writeString(fName);
        dest.writeLong(fileId);
        dest.writeLong(folderId);
        // Writes the list size, then each Handler's own fields in place. The Handler layout is
        // therefore embedded inside this parcel, and any change to it shifts the message and later
        // fields.
        dest.writeTypedList(handleList);
        dest.writeString(message);
        dest.writeLong(notifyId);
        dest.writeInt(notifyType);
        dest.writeLong(parentId);
        dest.writeString(path);
        dest.writeInt(rights);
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

    public String getCreatorName() {
        return creatorName;
    }

    public void setCreatorName(String creatorName) {
        this.creatorName = creatorName;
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

    /**
     * Returns the stored list itself, so changes made through it are seen by this object and by
     * the next writeToParcel.
     */
    public ArrayList<Handler> getHandleList() {
        return handleList;
    }

    public void setHandleList(ArrayList<Handler> handleList) {
        this.handleList = handleList;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public long getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(long notifyId) {
        this.notifyId = notifyId;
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

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    /**
     * Records one recipient's handling of the notification. It is parcelled inline inside the
     * enclosing object's handle list, so its writer and reader must keep the same field order.
     * Otherwise every field of the outer object after the list is misread.
     */
    public static class Handler implements Parcelable {
        private int handleState; // 处理状态
        private long handleTime; // 处理时间
        private long receivedId; // 接收记录标识
        private int userId; // 用户标识
        private String userName; // 用户名
        public Handler() {}

        /**
         * Reads in write order: int, long, long, int, then string.
         */
        protected Handler(Parcel in) {
            handleState = in.readInt();
            handleTime = in.readLong();
            receivedId = in.readLong();
            userId = in.readInt();
            userName = in.readString();
        }

        public static final Creator<Handler> CREATOR = new Creator<Handler>() {
            @Override
            public Handler createFromParcel(Parcel in) {
                return new Handler(in);
            }

            @Override
            public Handler[] newArray(int size) {
                return new Handler[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(handleState);
            dest.writeLong(handleTime);
            dest.writeLong(receivedId);
            dest.writeInt(userId);
            dest.writeString(userName);
        }

        public int getHandleState() {
            return handleState;
        }

        public void setHandleState(int handleState) {
            this.handleState = handleState;
        }

        public long getHandleTime() {
            return handleTime;
        }

        public void setHandleTime(long handleTime) {
            this.handleTime = handleTime;
        }

        public long getReceivedId() {
            return receivedId;
        }

        public void setReceivedId(long receivedId) {
            this.receivedId = receivedId;
        }

        public int getUserId() {
            return userId;
        }

        public void setUserId(int userId) {
            this.userId = userId;
        }

        public String getUserName() {
            return userName;
        }

        public void setUserName(String userName) {
            this.userName = userName;
        }
    }
}
