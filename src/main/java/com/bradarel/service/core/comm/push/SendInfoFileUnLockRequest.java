/*
 * Carries a request to unlock a file, naming the requesting user and the file, each by an ID plus
 * a name with its length. It implements Parcelable without a Parcel constructor. CREATOR creates
 * the object with the implicit no-arg constructor and applies the setters in the order
 * writeToParcel emits values. toString lists the same six fields for logging.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 文件解锁请求信息。
 */
public class SendInfoFileUnLockRequest implements Parcelable {
    /**
     * 用户id。
     */
    @Bytes(position = 1, size = 4)
    private int userId;
    /**
     * 用户名的长度。
     */
    @Bytes(position = 2, size = 4)
    private int userNameLength;
    /**
     * 用户名。
     */
    @Bytes(position = 3)
    private String userName;
    /**
     * 文件ID。
     */
    @Bytes(position = 4, size = 8)
    private long fileId;
    /**
     * 文件名长度。
     */
    @Bytes(position = 5, size = 4)
    private int fileNameLength;
    /**
     * 文件名。
     */
    @Bytes(position = 6)
    private String fileName;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public int getUserNameLength() {
        return userNameLength;
    }

    public void setUserNameLength(int userNameLength) {
        this.userNameLength = userNameLength;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getFileNameLength() {
        return fileNameLength;
    }

    public void setFileNameLength(int fileNameLength) {
        this.fileNameLength = fileNameLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * Fields appear in the same order as the Parcel layout, separated by two spaces. For example,
     * userId 3 and a null fileName give text that starts with "userId:3" and ends with
     * "fileName:null".
     */
    @Override
    public String toString() {
        return "userId:" + userId + "  "
                + "userNameLength:" + userNameLength + "  "
                + "userName:" + userName + "  "
                + "fileId:" + fileId + "  "
                + "fileNameLength:" + fileNameLength + "  "
                + "fileName:" + fileName;
    }

    public static final Creator<SendInfoFileUnLockRequest> CREATOR = new Creator<SendInfoFileUnLockRequest>() {
        @Override
        public SendInfoFileUnLockRequest createFromParcel(Parcel parcel) {
            // Reads int, int, String, long, int, String in turn. The two leading ints are userId
            // then userNameLength, so reversing them would not fail but would swap the values.
            SendInfoFileUnLockRequest info = new SendInfoFileUnLockRequest();
            info.setUserId(parcel.readInt());
            info.setUserNameLength(parcel.readInt());
            info.setUserName(parcel.readString());
            info.setFileId(parcel.readLong());
            info.setFileNameLength(parcel.readInt());
            info.setFileName(parcel.readString());
            return info;
        }

        @Override
        public SendInfoFileUnLockRequest[] newArray(int i) {
            return new SendInfoFileUnLockRequest[i];
        }
    };

    /**
     * Zero means no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(userId);
        parcel.writeInt(userNameLength);
        parcel.writeString(userName);
        parcel.writeLong(fileId);
        parcel.writeInt(fileNameLength);
        parcel.writeString(fileName);
    }
}
