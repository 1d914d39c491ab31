/*
 * Carries one signer's record on a workflow node and lets Android pass it between components as a
 * Parcel. writeToParcel emits the seven fields in a fixed sequence of long, int, long, int and
 * three strings. The Parcel constructor, reached through CREATOR, reads them back in that same
 * sequence. Those two lists are the whole contract between sender and receiver.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 签核节点签名
 */
public class ProcessNodeSignatureBizInfo implements Parcelable {
    private long signatureId; // 签名标识
    private int signatureState; // 签核状态
    private long nodeId; // 节点标识
    private int userId; // 用户标识
    private String userName; // 用户名
    private String userComment; // 用户意见
    private String signatureTime; // 签名时间

    public ProcessNodeSignatureBizInfo() {}

    /**
     * Restores fields in exactly the order writeToParcel wrote them. If one side is reordered
     * without the other, every later read shifts. For example, swapping nodeId and userId here
     * would read half of a long as an int and corrupt the three strings after it.
     */
    protected ProcessNodeSignatureBizInfo(Parcel in) {
        signatureId = in.readLong();
        signatureState = in.readInt();
        nodeId = in.readLong();
        userId = in.readInt();
        userName = in.readString();
        userComment = in.readString();
        signatureTime = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an instance and newArray to size typed arrays, and
     * it looks the factory up by the exact field name CREATOR.
     */
    public static final Creator<ProcessNodeSignatureBizInfo> CREATOR = new Creator<ProcessNodeSignatureBizInfo>() {
        @Override
        public ProcessNodeSignatureBizInfo createFromParcel(Parcel in) {
            return new ProcessNodeSignatureBizInfo(in);
        }

        @Override
        public ProcessNodeSignatureBizInfo[] newArray(int size) {
            return new ProcessNodeSignatureBizInfo[size];
        }
    };

    /**
     * Returns 0 because no field holds a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(signatureId);
        dest.writeInt(signatureState);
        dest.writeLong(nodeId);
        dest.writeInt(userId);
        dest.writeString(userName);
        dest.writeString(userComment);
        dest.writeString(signatureTime);
    }

    public long getSignatureId() {
        return signatureId;
    }

    public void setSignatureId(long signatureId) {
        this.signatureId = signatureId;
    }

    public int getSignatureState() {
        return signatureState;
    }

    public void setSignatureState(int signatureState) {
        this.signatureState = signatureState;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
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

    public String getUserComment() {
        return userComment;
    }

    public void setUserComment(String userComment) {
        this.userComment = userComment;
    }

    public String getSignatureTime() {
        return signatureTime;
    }

    public void setSignatureTime(String signatureTime) {
        this.signatureTime = signatureTime;
    }
}
