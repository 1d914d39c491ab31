/*
 * Asks for a file to be unlocked and carries the user id, the user name with its length, the file
 * id, and the file name with its length, as a Parcelable. There is no declared constructor;
 * CREATOR fills a new instance through the setters in the order int, int, String, long, int,
 * String, which is the exact order writeToParcel emits. Each name and its length are separate
 * fields that are written and read as separate values.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 申请文件解锁
 */
public class SendInfoFileUnLockRequest implements Parcelable {
    /**
     * 用户ID
     */
    @Bytes(position = 1, size = 4) private int userId;
    /**
     * (n1)用户名长度值
     */
    @Bytes(position = 2, size = 4) private int userNameLength;
    /**
     * 用户名, 长度：n1
     */
    @Bytes(position = 3, length = "userNameLength") private String userName;
    /**
     * 文件ID
     */
    @Bytes(position = 4, size = 8) private long fileId;
    /**
     * (n2)文件名称长度值
     */
    @Bytes(position = 5, size = 4) private int fileNameLength;
    /**
     * 文件名称, 长度：n2
     */
    @Bytes(position = 6, length = "fileNameLength") private String fileName;

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserNameLength() {
        return this.userNameLength;
    }

    public void setUserNameLength(int userNameLength) {
        // Kept apart from userName; setting one does not change the other.
        this.userNameLength = userNameLength;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getFileId() {
        return this.fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getFileNameLength() {
        return this.fileNameLength;
    }

    public void setFileNameLength(int fileNameLength) {
        // Kept apart from fileName; setting one does not change the other.
        this.fileNameLength = fileNameLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public int describeContents() {
        // No file descriptors are written, so this returns 0.
        return 0;
    }

    @Override
    public String toString() {
        // Lists the six fields in declaration order, separated by two spaces, for example
        // "userId:7  userNameLength:3  userName:bob  fileId:40  fileNameLength:5  fileName:a.txt".
        StringBuilder str = new StringBuilder();
        str.append("userId:").append(userId).append("  ");
        str.append("userNameLength:").append(userNameLength).append("  ");
        str.append("userName:").append(userName).append("  ");
        str.append("fileId:").append(fileId).append("  ");
        str.append("fileNameLength:").append(fileNameLength).append("  ");
        str.append("fileName:").append(fileName);
        return str.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The user data is written before the file data, and createFromParcel reads it back in the
        // same order.
        dest.writeInt(this.userId);
        dest.writeInt(this.userNameLength);
        dest.writeString(this.userName);
        // fileId is the only long in the record, so it is written with writeLong and read with
        // readLong at this point.
        dest.writeLong(this.fileId);
        dest.writeInt(this.fileNameLength);
        dest.writeString(this.fileName);
    }

    public static final Creator<SendInfoFileUnLockRequest> CREATOR = new Creator<SendInfoFileUnLockRequest>() {
        @Override
        public SendInfoFileUnLockRequest createFromParcel(Parcel source) {
            // The implicit no-argument constructor is used, and each setter then takes the next
            // value from the Parcel.
            SendInfoFileUnLockRequest value = new SendInfoFileUnLockRequest();
            value.setUserId(source.readInt());
            value.setUserNameLength(source.readInt());
            value.setUserName(source.readString());
            value.setFileId(source.readLong());
            value.setFileNameLength(source.readInt());
            value.setFileName(source.readString());
            return value;
        }

        @Override
        public SendInfoFileUnLockRequest[] newArray(int size) {
            // The array is returned with all slots null.
            return new SendInfoFileUnLockRequest[size];
        }
    };
}
