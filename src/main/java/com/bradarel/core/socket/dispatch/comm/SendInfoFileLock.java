/*
 * Requests a lock on a file and holds the user id, file id, lock time, user name length and user
 * name as a Parcelable. The class declares no constructor, so CREATOR uses the implicit
 * no-argument one and then sets each field in the same int, long, long, int, String order that
 * writeToParcel uses. toString joins all five values for logging.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 申请文件锁定
 */
public class SendInfoFileLock implements Parcelable {
    /**
     * 用户ID
     */
    @Bytes(position = 1, size = 4) private int userId;
    /**
     * 文件ID
     */
    @Bytes(position = 2, size = 8) private long fileId;
    /**
     * 锁定时间
     */
    @Bytes(position = 3, size = 8) private long lockTime;
    /**
     * (n1)用户名长度值
     */
    @Bytes(position = 4, size = 4) private int userNameLength;
    /**
     * 用户名, 长度：n1
     */
    @Bytes(position = 5, length = "userNameLength") private String userName;

    public int getUserId() {
        return this.userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public long getFileId() {
        return this.fileId;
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
        return this.userNameLength;
    }

    public void setUserNameLength(int userNameLength) {
        // Stored independently of userName; no code here keeps the two in step.
        this.userNameLength = userNameLength;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are included.
        return 0;
    }

    @Override
    public String toString() {
        // For userId 7, fileId 40, lockTime 1000, userNameLength 3 and userName "bob" this gives
        // "userId:7  fileId:40  lockTime:1000  userNameLength:3  userName:bob". A null name
        // appears as the text "null".
        StringBuilder str = new StringBuilder();
        str.append("userId:").append(userId).append("  ");
        str.append("fileId:").append(fileId).append("  ");
        str.append("lockTime:").append(lockTime).append("  ");
        str.append("userNameLength:").append(userNameLength).append("  ");
        str.append("userName:").append(userName);
        return str.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // userId is written as an int and fileId as a long, so the reads in createFromParcel must
        // use readInt and then readLong in that same order.
        dest.writeInt(this.userId);
        dest.writeLong(this.fileId);
        dest.writeLong(this.lockTime);
        dest.writeInt(this.userNameLength);
        // writeString accepts null; readString then returns null.
        dest.writeString(this.userName);
    }

    public static final Creator<SendInfoFileLock> CREATOR = new Creator<SendInfoFileLock>() {
        @Override
        public SendInfoFileLock createFromParcel(Parcel source) {
            // Relies on the implicit no-argument constructor, because the class declares none.
            SendInfoFileLock value = new SendInfoFileLock();
            value.setUserId(source.readInt());
            value.setFileId(source.readLong());
            value.setLockTime(source.readLong());
            value.setUserNameLength(source.readInt());
            value.setUserName(source.readString());
            return value;
        }

        @Override
        public SendInfoFileLock[] newArray(int size) {
            // Slots start as null.
            return new SendInfoFileLock[size];
        }
    };
}
