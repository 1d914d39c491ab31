/*
 * Holds one authorization list entry in private fields behind plain getters and setters, and moves
 * it between Android components as a Parcelable. Parceling is positional: writeToParcel writes the
 * eighteen fields in a fixed order, and the private Parcel constructor, reached through CREATOR,
 * reads them back in that same order with matching types.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 授权列表-业务实体对象
 */
public class AuthorizationBizInfo implements Parcelable {

    private String authorizationId;

    private int fType;

    /**
     * A long, not an int: the parcel writes it with writeLong, and its width must match on both
     * sides.
     */
    private long fid;

    private String fName;

    private int userId;

    private String userName;

    private int handleUserId;

    private String handleUserName;

    private String auditors;

    private int rights;

    private long deadline;

    private String userComments;

    private String handleComments;

    private int authorizationState;

    private long createTime;

    private long handleTime;

    private String serverCode;

    private int listType;

    /**
     * Leaves every String null and every number 0 for callers that fill fields through setters.
     */
    public AuthorizationBizInfo() {
    }

    /**
     * Private, so only CREATOR builds instances from a parcel. Reads must mirror writeToParcel
     * exactly; a read of the wrong width, such as readInt where writeLong was used, shifts every
     * later field.
     */
    private AuthorizationBizInfo(Parcel in) {
        // readString returns null where null was written, so null strings survive the round trip.
        authorizationId = in.readString();
        fType = in.readInt();
        fid = in.readLong();
        fName = in.readString();
        userId = in.readInt();
        userName = in.readString();
        handleUserId = in.readInt();
        handleUserName = in.readString();
        auditors = in.readString();
        rights = in.readInt();
        // Each readLong here pairs with a writeLong at the same position: fid, deadline,
        // createTime and handleTime.
        deadline = in.readLong();
        userComments = in.readString();
        handleComments = in.readString();
        authorizationState = in.readInt();
        createTime = in.readLong();
        handleTime = in.readLong();
        serverCode = in.readString();
        listType = in.readInt();
    }

    /**
     * Android finds this public static field by the name CREATOR when unparceling, so it must keep
     * that name and stay static.
     */
    public static final Parcelable.Creator<AuthorizationBizInfo> CREATOR = new Parcelable.Creator<AuthorizationBizInfo>() {
        @Override
        public AuthorizationBizInfo createFromParcel(Parcel in) {
            return new AuthorizationBizInfo(in);
        }

        @Override
        public AuthorizationBizInfo[] newArray(int size) {
            return new AuthorizationBizInfo[size];
        }
    };

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public int getfType() {
        return fType;
    }

    public void setfType(int fType) {
        this.fType = fType;
    }

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getHandleUserId() {
        return handleUserId;
    }

    public void setHandleUserId(int handleUserId) {
        this.handleUserId = handleUserId;
    }

    public String getHandleUserName() {
        return handleUserName;
    }

    public void setHandleUserName(String handleUserName) {
        this.handleUserName = handleUserName;
    }

    public String getAuditors() {
        return auditors;
    }

    public void setAuditors(String auditors) {
        this.auditors = auditors;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public long getDeadline() {
        return deadline;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public String getUserComments() {
        return userComments;
    }

    public void setUserComments(String userComments) {
        this.userComments = userComments;
    }

    public String getHandleComments() {
        return handleComments;
    }

    public void setHandleComments(String handleComments) {
        this.handleComments = handleComments;
    }

    public int getAuthorizationState() {
        return authorizationState;
    }

    public void setAuthorizationState(int authorizationState) {
        this.authorizationState = authorizationState;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public int getListType() {
        return listType;
    }

    public void setListType(int listType) {
        this.listType = listType;
    }

    /**
     * 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel layout; a field added, removed or moved must change the Parcel
     * constructor the same way.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null; writeString accepts null and the reader gets null back.
        dest.writeString(authorizationId);
        dest.writeInt(fType);
        dest.writeLong(fid);
        dest.writeString(fName);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeInt(handleUserId);
        dest.writeString(handleUserName);
        dest.writeString(auditors);
        dest.writeInt(rights);
        dest.writeLong(deadline);
        dest.writeString(userComments);
        dest.writeString(handleComments);
        dest.writeInt(authorizationState);
        dest.writeLong(createTime);
        dest.writeLong(handleTime);
        dest.writeString(serverCode);
        dest.writeInt(listType);
    }
}
