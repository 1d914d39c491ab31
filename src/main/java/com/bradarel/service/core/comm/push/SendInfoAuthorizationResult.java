/*
 * Holds the outcome of an authorization request (who handled it, which file it concerned and the
 * result code) and passes it between Android processes as a Parcelable. writeToParcel and the
 * protected Parcel constructor walk the eight fields in the same fixed order, and CREATOR uses
 * that constructor to rebuild an equal object on the receiving side. The @Bytes annotations number
 * the fields 1 to 8 and give widths for most of them, but the Parcel code does not consult them
 * and relies on its own hard-coded order.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 授权请求处理结果。
 */
public class SendInfoAuthorizationResult implements Parcelable {
    /**
     * 处理人用户id。
     */
    @Bytes(position = 1, size = 4)
    private int userId;
    /**
     * 处理人用户名长度。
     */
    @Bytes(position = 2, size = 4)
    private int userNameLength;
    /**
     * 处理人用户名。
     */
    @Bytes(position = 3)
    private String userName;
    /**
     * 待处理授权ID的文件类型。
     */
    @Bytes(position = 4, size = 1)
    private int fType;
    /**
     * 待处理授权ID的文件ID。
     */
    @Bytes(position = 5, size = 8)
    private long fId;
    /**
     * 待处理授权ID的文件名长度。
     */
    @Bytes(position = 6, size = 4)
    private int fNameLength;
    /**
     * 待处理授权ID的文件名。
     */
    @Bytes(position = 7, size = 4)
    private String fName;
    /**
     * 授权请求的处理结果。
     */
    @Bytes(position = 8, size = 4)
    private int result;

    public SendInfoAuthorizationResult() {
    }

    /**
     * Reads must follow exactly the order writeToParcel writes, because a Parcel carries no field
     * tags. Swapping two reads of the same type, such as userId and userNameLength, would silently
     * exchange their values. A read of the wrong type would throw off every read after it.
     */
    protected SendInfoAuthorizationResult(Parcel in) {
        this.userId = in.readInt();
        this.userNameLength = in.readInt();
        this.userName = in.readString();
        this.fType = in.readInt();
        this.fId = in.readLong();
        this.fNameLength = in.readInt();
        this.fName = in.readString();
        this.result = in.readInt();
    }

    /**
     * Android finds this field by name when unparcelling, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<SendInfoAuthorizationResult> CREATOR = new Creator<SendInfoAuthorizationResult>() {
        @Override
        public SendInfoAuthorizationResult createFromParcel(Parcel parcel) {
            return new SendInfoAuthorizationResult(parcel);
        }

        @Override
        public SendInfoAuthorizationResult[] newArray(int i) {
            return new SendInfoAuthorizationResult[i];
        }
    };

    /**
     * Zero means the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeInt(this.userId);
        parcel.writeInt(this.userNameLength);
        parcel.writeString(this.userName);
        parcel.writeInt(this.fType);
        parcel.writeLong(this.fId);
        parcel.writeInt(this.fNameLength);
        parcel.writeString(this.fName);
        parcel.writeInt(this.result);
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

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }
}
