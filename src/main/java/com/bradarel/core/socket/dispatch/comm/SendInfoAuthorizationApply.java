/*
 * Carries an authorization request: a reminder index, an authorization identifier, the requesting
 * user, the document's type, id and name, the requested right and a creation time. Each field is
 * tagged by @Bytes with its place in the byte layout, with fixed widths for numbers and a named
 * length field for each string. The class is also Parcelable, so an instance can pass between
 * Android components. The Parcel constructor and writeToParcel walk the same twelve fields in the
 * same order, which is also the @Bytes position order.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 请求授权推送信息.
 */
public class SendInfoAuthorizationApply implements Parcelable {

    /**
     * 提醒索引号.
     */
    @Bytes(position = 1, size = 8)
    private long remindId;

    /**
     * 授权标识长度.
     */
    @Bytes(position = 2, size = 4)
    private int authorizationIdLength;

    /**
     * 授权标识.
     */
    @Bytes(position = 3, length = "authorizationIdLength")
    private String authorizationId;

    /**
     * 用户ID号.
     */
    @Bytes(position = 4, size = 4)
    private int userId;

    /**
     * 用户名称长度.
     */
    @Bytes(position = 5, size = 4)
    private int userNameLength;

    /**
     * 用户名称.
     */
    @Bytes(position = 6, length = "userNameLength")
    private String userName;

    /**
     * 文档类型.
     */
    @Bytes(position = 7, size = 1)
    private int fType;

    /**
     * 文档Id号.
     */
    @Bytes(position = 8, size = 8)
    private long fId;

    /**
     * 文档名称长度.
     */
    @Bytes(position = 9, size = 4)
    private int fNameLength;

    /**
     * 文档名称.
     */
    @Bytes(position = 10, length = "fNameLength")
    private String fName;

    /**
     * 授权权限.
     */
    @Bytes(position = 11, size = 4)
    private int right;

    /**
     * 申请时间.
     */
    @Bytes(position = 12, size = 8)
    private long createTime;

    public SendInfoAuthorizationApply() {
    }

    /**
     * Reads fields back in exactly the order writeToParcel writes them. Reordering, adding or
     * dropping a field in only one of the two shifts every later read onto the wrong value.
     */
    protected SendInfoAuthorizationApply(Parcel in) {
        remindId = in.readLong();
        authorizationIdLength = in.readInt();
        authorizationId = in.readString();
        userId =in.readInt();
        userNameLength = in.readInt();
        userName = in.readString();
        // fType is one byte wide in the byte layout but travels through the Parcel as a full int,
        // so values above 255 survive here.
        fType = in.readInt();
        fId = in.readLong();
        fNameLength = in.readInt();
        fName = in.readString();
        right = in.readInt();
        createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(remindId);
        parcel.writeInt(authorizationIdLength);
        parcel.writeString(authorizationId);
        parcel.writeInt(userId);
        parcel.writeInt(userNameLength);
        parcel.writeString(userName);
        parcel.writeInt(fType);
        parcel.writeLong(fId);
        parcel.writeInt(fNameLength);
        parcel.writeString(fName);
        parcel.writeInt(right);
        parcel.writeLong(createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Android looks up this static field by name to rebuild instances; newArray only allocates,
     * leaving each slot null.
     */
    public static final Creator<SendInfoAuthorizationApply> CREATOR = new Creator<SendInfoAuthorizationApply>() {
        @Override
        public SendInfoAuthorizationApply createFromParcel(Parcel source) {
            return new SendInfoAuthorizationApply(source);
        }

        @Override
        public SendInfoAuthorizationApply[] newArray(int size) {
            return new SendInfoAuthorizationApply[size];
        }
    };

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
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

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
