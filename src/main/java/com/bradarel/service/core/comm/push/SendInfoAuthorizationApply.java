/*
 * Carries an authorization request message: record id, user id and name, resource type, id and
 * name, and requested rights, tagged with Bytes positions 1 to 9, with each string after its
 * four-byte length. It also implements Android Parcelable, writing and reading the same nine
 * fields in position order so the object can pass through a Parcel. No constructor is declared, so
 * the Creator builds an instance with the implicit no-arg constructor and fills it through
 * setters.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/** Description: 授权邮件申请消息格式 */
public class SendInfoAuthorizationApply implements Parcelable {

    /** remindId 记录编号 */
    @Bytes(position = 1,size = 8)
    private long remindId;
    /** userId 用户编号 */
    @Bytes(position = 2,size = 4)
    private int userId;
    /** userNameLength 用户名长度 */
    @Bytes(position = 3,size = 4)
    private int userNameLength;
    /** userName 用户名 */
    @Bytes(position = 4)
    private String userName;
    /** fType 授权类型 1 柜 2 夹 3 是文档*/
    @Bytes(position = 5,size = 1)
    private int fType;
    /**fId 授权资源编号 */
    @Bytes(position = 6,size = 8)
    private long fId;
    /** fNameLength 授权名长度 */
    @Bytes(position = 7,size = 4)
    private int fNameLength;
    /** fName 授权名 */
    @Bytes(position = 8)
    private String fName;
    /** rights 申请权限 */
    @Bytes(position = 9,size = 4)
    private int rights;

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

    /**
     * Does not update userNameLength; nothing in this class derives a length from its string.
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getfType() {
        return fType;
    }

    /**
     * fType has Bytes width 1 but is an int, and the Parcel form writes it as a full int.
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

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    /**
     * Lists fields in position order, separated by two spaces.
     */
    @Override
    public String toString(){
        return String.valueOf(new StringBuilder()
                .append("remindId:" + remindId + "  ")
                .append("userId:" + userId + "  ")
                .append("userNameLength:" + userNameLength + "  ")
                .append("userName:" +  userName + "  ")
                .append("fType:" + fType + "  ")
                .append("fId:" + fId + "  ")
                .append("fNameLength:" + fNameLength + "  ")
                .append("fName:" + fName + "  ")
                .append("rights:" + rights));
    }

    @Override
    public int describeContents() {
        // Zero means the flattened form holds no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // A Parcel is read back sequentially, so this write order must match createFromParcel
        // exactly; moving one line shifts every later read.
        parcel.writeLong(remindId);
        parcel.writeInt(userId);
        parcel.writeInt(userNameLength);
        // writeString accepts null, so a null userName comes back as null.
        parcel.writeString(userName);
        parcel.writeInt(fType);
        parcel.writeLong(fId);
        parcel.writeInt(fNameLength);
        parcel.writeString(fName);
        parcel.writeInt(rights);
    }

    /**
     * Android looks up this static field named CREATOR to rebuild instances.
     */
    public static final Parcelable.Creator<SendInfoAuthorizationApply> CREATOR = new Parcelable.Creator<SendInfoAuthorizationApply>() {
        @Override
        public SendInfoAuthorizationApply createFromParcel(Parcel parcel) {
            // Uses the implicit no-arg constructor, then reads each field in the order
            // writeToParcel wrote it.
            SendInfoAuthorizationApply applyForSVO = new SendInfoAuthorizationApply();
            applyForSVO.setRemindId(parcel.readLong());
            applyForSVO.setUserId(parcel.readInt());
            // The stored length is read back as written, not recomputed from the name.
            applyForSVO.setUserNameLength(parcel.readInt());
            applyForSVO.setUserName(parcel.readString());
            applyForSVO.setfType(parcel.readInt());
            applyForSVO.setfId(parcel.readLong());
            applyForSVO.setfNameLength(parcel.readInt());
            applyForSVO.setfName(parcel.readString());
            applyForSVO.setRights(parcel.readInt());
            return applyForSVO;
        }
        @Override
        public SendInfoAuthorizationApply[] newArray(int size) {
            // Returns an array of nulls of the size the framework asks for.
            return new SendInfoAuthorizationApply[size];
        }
    };
}
