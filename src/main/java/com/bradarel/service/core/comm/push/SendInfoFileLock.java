/*
 * Describes a file lock: the locking user's ID and name, the file ID and the lock time, carried
 * between processes as a Parcelable. There is no Parcel constructor. Instead, CREATOR builds an
 * empty instance and fills it through the setters, in the same order that writeToParcel writes the
 * five fields.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 发送文件锁定。
 */
public class SendInfoFileLock implements Parcelable {
    /**
     * The read order int, long, long, int, String must match writeToParcel. The class declares no
     * constructor, so new SendInfoFileLock() is the implicit default one.
     */
    public static final Creator<SendInfoFileLock> CREATOR = new Creator<SendInfoFileLock>() {
        @Override
        public SendInfoFileLock createFromParcel(Parcel parcel) {
            SendInfoFileLock info = new SendInfoFileLock();
            info.setUserId(parcel.readInt());
            info.setFileId(parcel.readLong());
            info.setLockTime(parcel.readLong());
            info.setUserNameLength(parcel.readInt());
            info.setUserName(parcel.readString());
            return info;
        }

        @Override
        public SendInfoFileLock[] newArray(int i) {
            return new SendInfoFileLock[i];
        }
    };
    /**
     * 锁定者的用户ID。
     */
    @Bytes(position = 1, size = 4)
    private int userId;
    /**
     * 文件ID。
     */
    @Bytes(position = 2, size = 8)
    private long fileId;
    /**
     * 锁定的时间。
     */
    @Bytes(position = 3, size = 8)
    private long lockTime;
    /**
     * 锁定的用户名长度。
     */
    @Bytes(position = 4, size = 4)
    private int userNameLength;
    /**
     * 锁定的用户名。
     */
    @Bytes(position = 5)
    private String userName;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getLockTime() {
        return lockTime;
    }

    public void setLockTime(long lockTime) {
        this.lockTime = lockTime;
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

    /**
     * Produces a log-friendly dump of all five fields, separated by two spaces; a null userName
     * prints as "null".
     */
    @Override
    public String toString() {
        return "userId:" + userId + "  "
                + "fileId:" + fileId + "  "
                + "lockTime:" + lockTime + "  "
                + "userNameLength:" + userNameLength + "  "
                + "userName:" + userName;
    }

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
        parcel.writeLong(fileId);
        parcel.writeLong(lockTime);
        parcel.writeInt(userNameLength);
        parcel.writeString(userName);
    }
}
