/*
 * Describes a document notification: reminder and message IDs, a reminder type, the acting user's
 * name, the affected file's name and a creation time. Each of the two names is paired with an int
 * length. It crosses process boundaries as a Parcelable, where writeToParcel and the protected
 * Parcel constructor must list the same eight values in the same order. writeToParcel is declared
 * before CREATOR, but member order in source has no effect; only the call order inside the two
 * methods matters.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 发送文档消息信息。
 */
public class SendInfoDocNotify2 implements Parcelable {
    /** 通知ID。 */
    @Bytes(position = 1, size = 8)
    private long remindId;
    /** 消息ID。 */
    @Bytes(position = 2, size = 8)
    private long notifyId;
    /** 接收提醒的消息类型。 */
    @Bytes(position = 3, size = 4)
    private int remindType;
    /** 操作用户名长度。 */
    @Bytes(position = 4, size = 4)
    private int userNameLength;
    /** 操作用户名。*/
    @Bytes(position = 5)
    private String userName;
    /** 业务的文件名长度。 */
    @Bytes(position = 6, size = 4)
    private int fNameLength;
    /** 业务的文件名。 */
    @Bytes(position = 7)
    private String fName;
    /** 消息的创建日期。 */
    @Bytes(position = 8, size = 8)
    private long createTime;

    public SendInfoDocNotify2() {
    }

    /**
     * Two longs come first, remindId then notifyId. Both use readLong, so exchanging these lines
     * would not fail but would silently swap the two IDs.
     */
    protected SendInfoDocNotify2(Parcel in) {
        this.remindId = in.readLong();
        this.notifyId = in.readLong();
        this.remindType = in.readInt();
        this.userNameLength = in.readInt();
        this.userName = in.readString();
        this.fNameLength = in.readInt();
        this.fName = in.readString();
        this.createTime = in.readLong();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.remindId);
        parcel.writeLong(this.notifyId);
        parcel.writeInt(this.remindType);
        parcel.writeInt(this.userNameLength);
        parcel.writeString(this.userName);
        parcel.writeInt(this.fNameLength);
        parcel.writeString(this.fName);
        parcel.writeLong(this.createTime);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * CREATOR is required by Parcelable and delegates to the protected constructor, which is
     * reachable here from inside the class.
     */
    public static final Creator<SendInfoDocNotify2> CREATOR = new Creator<SendInfoDocNotify2>() {
        @Override
        public SendInfoDocNotify2 createFromParcel(Parcel parcel) {
            return new SendInfoDocNotify2(parcel);
        }

        @Override
        public SendInfoDocNotify2[] newArray(int i) {
            return new SendInfoDocNotify2[i];
        }
    };

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
    }

    public long getNotifyId() {
        return notifyId;
    }

    public void setNotifyId(long notifyId) {
        this.notifyId = notifyId;
    }

    public int getRemindType() {
        return remindType;
    }

    public void setRemindType(int remindType) {
        this.remindType = remindType;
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

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
