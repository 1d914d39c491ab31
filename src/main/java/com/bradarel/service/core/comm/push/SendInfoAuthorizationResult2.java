/*
 * Carries a pushed authorization result with the same handler and file fields as
 * SendInfoAuthorizationResult. It adds a leading notification ID, a workflow authorization ID with
 * its length, and the time the request was handled. writeToParcel emits twelve values and the
 * protected Parcel constructor reads them back in the same sequence; CREATOR is the entry point
 * Android uses to reach that constructor. The @Bytes positions 1 to 12 follow the same field
 * order, but the Parcel methods do not read them.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 授权结果推送。
 */
public class SendInfoAuthorizationResult2 implements Parcelable {
    /** 通知ID。 */
    @Bytes(position = 1, size = 8)
    private long remindId;
    /** 处理人用户id。 */
    @Bytes(position = 2, size = 4)
    private int userId;
    /** 处理人用户名长度。 */
    @Bytes(position = 3, size = 4)
    private int userNameLength;
    /** 处理人用户名。 */
    @Bytes(position = 4)
    private String userName;
    /** 待处理授权ID的文件类型。 */
    @Bytes(position = 5, size = 1)
    private int fType;
    /** 待处理授权ID的文件ID。 */
    @Bytes(position = 6, size = 8)
    private long fId;
    /** 待处理授权ID的文件名长度。 */
    @Bytes(position = 7, size = 4)
    private int fNameLength;
    /** 待处理授权ID的文件名。 */
    @Bytes(position = 8)
    private String fName;
    /** 工作流授权ID长度。 */
    @Bytes(position = 9, size = 4)
    private int authorizationIdLength;
    /** 工作流授权ID。 */
    @Bytes(position = 10)
    private String authorizationId;
    /** 授权请求的处理结果。 */
    @Bytes(position = 11, size = 4)
    private int result;
    /** 授权请求的处理时间。 */
    @Bytes(position = 12, size = 8)
    private long handleTime;

    public SendInfoAuthorizationResult2() {
    }

    /**
     * The read order is the contract with writeToParcel: long, int, int, String, int, long, int,
     * String, int, String, int, long. fType comes back through readInt because it was written with
     * writeInt; the Parcel form takes no account of the annotated widths.
     */
    protected SendInfoAuthorizationResult2(Parcel in) {
        this.remindId = in.readLong();
        this.userId = in.readInt();
        this.userNameLength = in.readInt();
        this.userName = in.readString();
        this.fType = in.readInt();
        this.fId = in.readLong();
        this.fNameLength = in.readInt();
        this.fName = in.readString();
        this.authorizationIdLength = in.readInt();
        this.authorizationId = in.readString();
        this.result = in.readInt();
        this.handleTime = in.readLong();
    }

    /**
     * Android looks up this public static CREATOR by name to unparcel the type. newArray only
     * allocates an array of nulls for typed-array reads.
     */
    public static final Creator<SendInfoAuthorizationResult2> CREATOR = new Creator<SendInfoAuthorizationResult2>() {
        @Override
        public SendInfoAuthorizationResult2 createFromParcel(Parcel parcel) {
            return new SendInfoAuthorizationResult2(parcel);
        }

        @Override
        public SendInfoAuthorizationResult2[] newArray(int i) {
            return new SendInfoAuthorizationResult2[i];
        }
    };

    /**
     * Zero means no file descriptors are written into the parcel.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.remindId);
        parcel.writeInt(this.userId);
        parcel.writeInt(this.userNameLength);
        parcel.writeString(this.userName);
        parcel.writeInt(this.fType);
        parcel.writeLong(this.fId);
        parcel.writeInt(this.fNameLength);
        parcel.writeString(this.fName);
        parcel.writeInt(this.authorizationIdLength);
        parcel.writeString(this.authorizationId);
        parcel.writeInt(this.result);
        parcel.writeLong(this.handleTime);
    }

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
