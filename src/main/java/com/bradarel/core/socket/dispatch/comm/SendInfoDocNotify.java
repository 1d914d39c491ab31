/*
 * Holds one push reminder about a document (reminder and notification ids, reminder type, sender
 * name, file name and creation time) and moves it between Android components as a Parcelable. The
 * @Bytes annotations give each field a position from 1 to 8 and either a fixed size or the name of
 * the field that holds its length. writeToParcel and the Parcel constructor, reached through
 * CREATOR, must visit the fields in the same order, because a Parcel has no field names and is
 * read back purely by sequence.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 推送
 */
public class SendInfoDocNotify implements Parcelable {
    /**
     * 推送消息ID
     */
    @Bytes(position = 1, size = 8) private long remindId;
    /**
     * 关联通知ID
     */
    @Bytes(position = 2, size = 8) private long notifyId;
    /**
     * 提醒类型
     */
    @Bytes(position = 3, size = 4) private int remindType;
    /**
     *  (n1)发送人名称长度
     */
    @Bytes(position = 4, size = 4) private int userNameLength;
    /**
     *  发送人名称, 长度：n1
     */
    @Bytes(position = 5, length = "userNameLength") private String userName;
    /**
     * (n2)文件名称长度
     */
    @Bytes(position = 6, size = 4) private int fNameLength;
    /**
     * 文件名称, 长度：n2
     */
    @Bytes(position = 7, length = "fNameLength") private String fName;
    /**
     * 推送创建时间
     */
    @Bytes(position = 8, size = 8) private long createTime;

    /**
     * Leaves every field at its default (0 for the numbers, null for the two strings) so callers
     * can fill it through the setters.
     */
    public SendInfoDocNotify() {
    }

    /**
     * 从流中还原Parcel对象
     * @param parcel Parcel对象
     */
    protected SendInfoDocNotify(Parcel parcel) {
        // The reads follow writeToParcel exactly: long, long, int, int, String, int, String, long.
        // Swapping any two would shift every later value into the wrong field.
        this.remindId = parcel.readLong();
        this.notifyId = parcel.readLong();
        this.remindType = parcel.readInt();
        // userNameLength is restored as its own int and is not worked out from userName, so the
        // two carry whatever values were written.
        this.userNameLength = parcel.readInt();
        this.userName = parcel.readString();
        this.fNameLength = parcel.readInt();
        this.fName = parcel.readString();
        this.createTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form carries no file descriptors.
        return 0;
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.remindId);
        dest.writeLong(this.notifyId);
        dest.writeInt(this.remindType);
        dest.writeInt(this.userNameLength);
        // writeString accepts null, and the matching readString then gives null back.
        dest.writeString(this.userName);
        dest.writeInt(this.fNameLength);
        dest.writeString(this.fName);
        dest.writeLong(this.createTime);
    }

    public static final Parcelable.Creator<SendInfoDocNotify> CREATOR = new Parcelable.Creator<SendInfoDocNotify>() {
        @Override
        public SendInfoDocNotify createFromParcel(Parcel source) {
            // Delegates to the protected Parcel constructor, which reads the fields in write
            // order.
            return new SendInfoDocNotify(source);
        }

        @Override
        public SendInfoDocNotify[] newArray(int size) {
            // Used by the platform when unmarshalling arrays; each slot starts as null.
            return new SendInfoDocNotify[size];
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
        // Leaves userNameLength unchanged; the name and its length are set separately.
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
        // Leaves fNameLength unchanged; the file name and its length are set separately.
        this.fName = fName;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
