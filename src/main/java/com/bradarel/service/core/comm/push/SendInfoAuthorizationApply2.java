/*
 * Carries an authorization request with twelve fields: record id, authorization group id, user id
 * and name, resource type, id and name, requested right and creation time. These are tagged with
 * Bytes positions 1 to 12, with each string after its four-byte length. As an Android Parcelable,
 * writeToParcel and the Parcel constructor handle the same twelve fields in position order, and
 * CREATOR delegates to that constructor. The length fields are stored values only; no method here
 * derives one from its string.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/** Description: 授权申请消息 */
public class SendInfoAuthorizationApply2 implements Parcelable {
    /** remindId 记录编号 */
    @Bytes(position = 1,size = 8)
    private long remindId;
    /** authorizationIdLength 授权组编号长度 */
    @Bytes(position = 2,size = 4)
    private int authorizationIdLength;
    /** authorizationId 授权组编号 */
    @Bytes(position = 3)
    private String authorizationId;
    /** userId 用户编号 */
    @Bytes(position = 4,size = 4)
    private int userId;
    /** userNameLength 用户名长度 */
    @Bytes(position = 5,size = 4)
    private int userNameLength;
    /** userName 用户名 */
    @Bytes(position = 6)
    private String userName;
    /** fType 授权类型 1 柜 2 夹 3 是文档*/
    @Bytes(position = 7,size = 1)
    private int fType;
    /**fId 授权资源编号 */
    @Bytes(position = 8,size = 8)
    private long fId;
    /** fNameLength 授权名长度 */
    @Bytes(position = 9,size = 4)
    private int fNameLength;
    /** fName 授权名 */
    @Bytes(position = 10)
    private String fName;
    /** right 申请权限 */
    @Bytes(position = 11,size = 4)
    private int right;
    /** createTime 申请时间 */
    @Bytes(position = 12,size = 8)
    private long createTime;

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
    }

    public int getAuthorizationIdLength() {
        return authorizationIdLength;
    }

    /**
     * Keep this in step with authorizationId, since setAuthorizationId leaves it unchanged.
     */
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

    /**
     * fType is an int with Bytes width 1; the Parcel form keeps the full int.
     */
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

    /**
     * Named right here but rights in SendInfoAuthorizationApply; both are four-byte ints.
     */
    public void setRight(int right) {
        this.right = right;
    }

    public long getCreateTime() {
        return createTime;
    }

    /**
     * createTime is a plain eight-byte long; nothing here sets it from the clock.
     */
    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    /**
     * Leaves numbers at zero and strings null, to be filled through setters.
     */
    public SendInfoAuthorizationApply2() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A Parcel is read sequentially, so this order must match the Parcel constructor line by
        // line; a swap would shift every later field.
        dest.writeLong(remindId);
        dest.writeInt(authorizationIdLength);
        // writeString accepts null, and readString returns it as null.
        dest.writeString(authorizationId);
        dest.writeInt(userId);
        dest.writeInt(userNameLength);
        dest.writeString(userName);
        dest.writeInt(fType);
        dest.writeLong(fId);
        dest.writeInt(fNameLength);
        dest.writeString(fName);
        dest.writeInt(right);
        dest.writeLong(createTime);
    }
    /**
     * Reads fields in exactly the order writeToParcel wrote them; because it is protected, code
     * outside the package reaches it through CREATOR or a subclass.
     */
    protected SendInfoAuthorizationApply2(Parcel in) {
        remindId = in.readLong();
        // Lengths are restored as written, not recomputed from the strings.
        authorizationIdLength = in.readInt();
        authorizationId = in.readString();
        userId = in.readInt();
        userNameLength = in.readInt();
        userName = in.readString();
        fType = in.readInt();
        fId = in.readLong();
        fNameLength = in.readInt();
        fName = in.readString();
        right = in.readInt();
        createTime = in.readLong();
    }

    /**
     * Android finds this static CREATOR field by name to rebuild instances.
     */
    public static final Parcelable.Creator<SendInfoAuthorizationApply2> CREATOR = new Parcelable.Creator<SendInfoAuthorizationApply2>() {
        @Override
        public SendInfoAuthorizationApply2 createFromParcel(Parcel in) {
            return new SendInfoAuthorizationApply2(in);
        }

        @Override
        public SendInfoAuthorizationApply2[] newArray(int size) {
            // Returns an array of nulls of the requested size.
            return new SendInfoAuthorizationApply2[size];
        }
    };
}
