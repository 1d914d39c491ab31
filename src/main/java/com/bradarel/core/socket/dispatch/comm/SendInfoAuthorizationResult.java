/*
 * Carries a reported authorization result: a reminder index, the operator's id and name, the
 * document's type, id and name, an authorization identifier, the approval result and a handling
 * time. Each field is tagged by @Bytes; numbers carry a fixed width, and each string names the int
 * field holding its byte count, which sits right before it. Unlike the request class, the
 * authorization identifier comes after the document name rather than after the reminder index. The
 * Parcelable side writes and reads the twelve fields in @Bytes position order.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 授权上报结果.
 */
public class SendInfoAuthorizationResult implements Parcelable {

    /**
     * 提醒索引号.
     */
    @Bytes(position = 1, size = 8)
    private long remindId;

    /**
     * 用户ID号.
     */
    @Bytes(position = 2, size = 4)
    private int userId;

    /**
     * 操作人名称长度.
     */
    @Bytes(position = 3, size = 4)
    private int userNameLength;

    /**
     * 操作人名称.
     */
    @Bytes(position = 4, length = "userNameLength")
    private String userName;

    /**
     * 文档类型.
     */
    @Bytes(position = 5, size = 1)
    private int fType;

    /**
     * 文档ID.
     */
    @Bytes(position = 6, size = 8)
    private long fId;

    /**
     * 文档名称长度.
     */
    @Bytes(position = 7, size = 4)
    private int fNameLength;

    /**
     * 文档名称.
     */
    @Bytes(position = 8, length = "fNameLength")
    private String fName;

    /**
     * 授权标识长度.
     */
    @Bytes(position = 9, size = 4)
    private int authorizationIdLength;

    /**
     * 授权标识.
     */
    @Bytes(position = 10, length = "authorizationIdLength")
    private String authorizationId;

    /**
     * 审批结果.
     */
    @Bytes(position = 11, size = 4)
    private int result;

    /**
     * 处理时间
     */
    @Bytes(position = 12, size = 8)
    private long handleTime;

    public SendInfoAuthorizationResult() {
    }

    /**
     * Order must match writeToParcel field for field. The authorization id pair is read after
     * fName, so moving it to mirror the request class would misread every later field.
     */
    protected SendInfoAuthorizationResult(Parcel in) {
        remindId = in.readLong();
        userId = in.readInt();
        userNameLength = in.readInt();
        // readString returns null where a null userName was written, and userNameLength is read
        // separately, so the two are never checked against each other.
        userName = in.readString();
        fType = in.readInt();
        fId = in.readLong();
        fNameLength = in.readInt();
        fName = in.readString();
        authorizationIdLength = in.readInt();
        authorizationId = in.readString();
        result = in.readInt();
        handleTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(remindId);
        parcel.writeInt(userId);
        parcel.writeInt(userNameLength);
        parcel.writeString(userName);
        // fType goes out as a four-byte Parcel int even though the byte layout gives it one byte.
        parcel.writeInt(fType);
        parcel.writeLong(fId);
        parcel.writeInt(fNameLength);
        parcel.writeString(fName);
        parcel.writeInt(authorizationIdLength);
        parcel.writeString(authorizationId);
        parcel.writeInt(result);
        parcel.writeLong(handleTime);
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so this returns 0.
        return 0;
    }

    /**
     * Android rebuilds instances through this static Creator, which calls the Parcel constructor.
     */
    public static final Creator<SendInfoAuthorizationResult> CREATOR = new Creator<SendInfoAuthorizationResult>() {
        @Override
        public SendInfoAuthorizationResult createFromParcel(Parcel source) {
            return new SendInfoAuthorizationResult(source);
        }

        @Override
        public SendInfoAuthorizationResult[] newArray(int size) {
            return new SendInfoAuthorizationResult[size];
        }
    };

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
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

    public int getfType() {
        return fType;
    }

    public void setfType(int fType) {
        this.fType = fType;
    }

    public long getfId() {
        return fId;
    }

    public void setfId(long fId) {
        this.fId = fId;
    }

    public int getfNameLength() {
        return fNameLength;
    }

    public void setfNameLength(int fNameLength) {
        this.fNameLength = fNameLength;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public int getAuthorizationIdLength() {
        return authorizationIdLength;
    }

    public void setAuthorizationIdLength(int authorizationIdLength) {
        this.authorizationIdLength = authorizationIdLength;
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }
}
