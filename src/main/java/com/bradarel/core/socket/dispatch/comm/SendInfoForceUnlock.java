/*
 * Holds the data of a forced-unlock message: a file id, the file name, a user id and name, and a
 * lock type. Each field carries an @Bytes annotation. The annotation gives the field's position
 * and either a fixed size or the name of the field that holds its length. The same fields also
 * travel between Android components as a Parcelable. The Parcel constructor must read them in
 * exactly the order writeToParcel writes them.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 锁定者信息
 */
public class SendInfoForceUnlock implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long fileId;
    @Bytes(position = 2, size = 4)
    private int fileNameLength;
    /**
     * The length attribute names fileNameLength by its field name. setFileName does not change
     * that count, so callers set both.
     */
    @Bytes(position = 3, length = "fileNameLength")
    private String fileName;
    @Bytes(position = 4, size = 4)
    private int userId;
    @Bytes(position = 5, size = 4)
    private int userNameLength;
    @Bytes(position = 6, length = "userNameLength")
    private String userName;
    @Bytes(position = 7, size = 4)
    private int lockType;

    public SendInfoForceUnlock() {
    }

    /**
     * Reads the seven values in the same order writeToParcel writes them. A Parcel is read in
     * sequence, so reordering either side shifts every later value into the wrong field.
     */
    protected SendInfoForceUnlock(Parcel in) {
        fileId = in.readLong();
        fileNameLength = in.readInt();
        fileName = in.readString();
        userId = in.readInt();
        userNameLength = in.readInt();
        userName = in.readString();
        lockType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fileId);
        dest.writeInt(fileNameLength);
        dest.writeString(fileName);
        dest.writeInt(userId);
        dest.writeInt(userNameLength);
        dest.writeString(userName);
        dest.writeInt(lockType);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are flagged in the parcel contents.
        return 0;
    }

    /**
     * Android uses this static CREATOR to rebuild objects when unparcelling, and uses newArray to
     * allocate typed arrays of them.
     */
    public static final Creator<SendInfoForceUnlock> CREATOR = new Creator<SendInfoForceUnlock>() {
        @Override
        public SendInfoForceUnlock createFromParcel(Parcel in) {
            return new SendInfoForceUnlock(in);
        }

        @Override
        public SendInfoForceUnlock[] newArray(int size) {
            return new SendInfoForceUnlock[size];
        }
    };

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

    public int getLockType() {
        return lockType;
    }

    public void setLockType(int lockType) {
        this.lockType = lockType;
    }

}
