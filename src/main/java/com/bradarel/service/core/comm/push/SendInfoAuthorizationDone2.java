/*
 * Carries an authorization-handled message of four fixed-width fields: record id, one-byte
 * resource type, resource id and user id, tagged with Bytes positions 1 to 4. It implements
 * Parcelable with the same fields in the same order.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/** Description: 授权处理消息 */
public class SendInfoAuthorizationDone2 implements Parcelable {

    /** remindId 记录编号 */
    @Bytes(position = 1,size = 8)
    private long remindId;
    /** fType 授权类型 1 柜 2 夹 3 文档(内容资源, 内容授权) */
    @Bytes(position = 2,size = 1)
    private int fType;
    /**fId 授权资源编号 */
    @Bytes(position = 3,size = 8)
    private long fId;
    /** userId 用户编号 */
    @Bytes(position = 4,size = 4)
    private int userId;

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

    /**
     * Leaves all fields at zero, to be filled through setters.
     */
    public SendInfoAuthorizationDone2() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order must match the Parcel constructor, since a Parcel is read sequentially.
        dest.writeLong(remindId);
        dest.writeInt(fType);
        dest.writeLong(fId);
        dest.writeInt(userId);
    }
    /**
     * Reads the four fields in write order; fType comes back as a full int although its Bytes
     * width is 1.
     */
    protected SendInfoAuthorizationDone2(Parcel in) {
        remindId = in.readLong();
        fType = in.readInt();
        fId = in.readLong();
        userId = in.readInt();
    }

    /**
     * Android finds this static CREATOR field by name; it delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<SendInfoAuthorizationDone2> CREATOR = new Parcelable.Creator<SendInfoAuthorizationDone2>() {
        @Override
        public SendInfoAuthorizationDone2 createFromParcel(Parcel in) {
            return new SendInfoAuthorizationDone2(in);
        }

        @Override
        public SendInfoAuthorizationDone2[] newArray(int size) {
            return new SendInfoAuthorizationDone2[size];
        }
    };
}
