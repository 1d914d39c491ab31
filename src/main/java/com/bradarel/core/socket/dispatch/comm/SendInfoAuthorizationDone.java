/*
 * Carries an authorization confirmation: a reminder index, a one-byte document type, an eight-byte
 * document id and a four-byte operator id, in @Bytes order, all fixed width with no strings. As a
 * Parcelable it writes and reads those four fields in the same order, and the two sides must stay
 * matched.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 确认授权推送信息.
 */
public class SendInfoAuthorizationDone implements Parcelable {

    /**
     * 提醒索引号.
     */
    @Bytes(position = 1, size = 8)
    private long remindId;

    /**
     * 文档类型.
     */
    @Bytes(position = 2, size = 1)
    private int fType;

    /**
     * 文档Id号.
     */
    @Bytes(position = 3, size = 8)
    private long fId;

    /**
     * 操作人ID.
     */
    @Bytes(position = 4, size = 4)
    private int userId;

    public SendInfoAuthorizationDone() {
    }

    protected SendInfoAuthorizationDone(Parcel in) {
        remindId = in.readLong();
        // fType is read as an int, matching writeInt in writeToParcel, although its @Bytes width
        // is one byte.
        fType = in.readInt();
        fId = in.readLong();
        userId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(remindId);
        parcel.writeInt(fType);
        parcel.writeLong(fId);
        parcel.writeInt(userId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Rebuilds through the Parcel constructor; newArray returns an array whose slots are all null.
     */
    public static final Creator<SendInfoAuthorizationDone> CREATOR = new Creator<SendInfoAuthorizationDone>() {
        @Override
        public SendInfoAuthorizationDone createFromParcel(Parcel source) {
            return new SendInfoAuthorizationDone(source);
        }

        @Override
        public SendInfoAuthorizationDone[] newArray(int size) {
            return new SendInfoAuthorizationDone[size];
        }
    };

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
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

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }
}
