/*
 * Describes one node of a process: its id, name, index, state, three flags, and the ids and names
 * of its users and roles. It is Parcelable. writeToParcel and the protected constructor used by
 * CREATOR share one order, in which the two name lists come before the two id lists even though
 * the fields are declared the other way round.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 流程节点数据模型
 */
public class ProcessNodeBizInfo implements Parcelable{
    /**
     * createFromParcel rebuilds an object through the protected constructor; newArray only
     * allocates.
     */
    public static final Parcelable.Creator<ProcessNodeBizInfo> CREATOR = new Parcelable.Creator<ProcessNodeBizInfo>() {
        @Override
        public ProcessNodeBizInfo createFromParcel(Parcel source) {
            return new ProcessNodeBizInfo(source);
        }

        @Override
        public ProcessNodeBizInfo[] newArray(int size) {
            return new ProcessNodeBizInfo[size];
        }
    };
    /**
     * 节点id
     */
    private long nodeId;
    /**
     * 节点名称
     */
    private String nodeName;
    /**
     * 启用电子印章
     */
    private boolean useDc;
    /**
     * 修改文件
     */
    private boolean editFile;
    /**
     * 是否为联办节点
     */
    private boolean isUnionNode;
    /**
     * 序号
     */
    private int nodeIndex;
    /**
     * 流程节点状态
     */
    private int nodeState;
    /**
     * 用户id列表
     */
    private ArrayList<Integer> userIdList;
    /**
     * 用户名称列表
     */
    private ArrayList<String> userNameList;
    /**
     * 角色id列表
     */
    private ArrayList<Integer> roleIdList;
    /**
     * 角色名称列表
     */
    private ArrayList<String> roleNameList;

    public ProcessNodeBizInfo() {
    }

    /**
     * Reads mirror writeToParcel.
     */
    protected ProcessNodeBizInfo(Parcel in) {
        this.nodeId = in.readLong();
        this.nodeName = in.readString();
        // The three flags come back from single bytes, with any nonzero byte meaning true.
        this.useDc = in.readByte() != 0;
        this.editFile = in.readByte() != 0;
        this.isUnionNode = in.readByte() != 0;
        this.nodeIndex = in.readInt();
        this.nodeState = in.readInt();
        // The name lists use the string-list format, so they must be read with
        // createStringArrayList, which returns null if a null list was written.
        this.userNameList = in.createStringArrayList();
        this.roleNameList = in.createStringArrayList();
        // writeList stores each Integer with a type tag, and readArrayList rebuilds the values
        // using the given class loader; the result is a raw ArrayList assigned without a generic
        // type check.
        this.userIdList = in.readArrayList(Integer.class.getClassLoader());
        this.roleIdList = in.readArrayList(Integer.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.nodeId);
        dest.writeString(this.nodeName);
        dest.writeByte((byte) (this.useDc ? 1 : 0));
        dest.writeByte((byte) (this.editFile ? 1 : 0));
        dest.writeByte((byte) (this.isUnionNode ? 1 : 0));
        dest.writeInt(this.nodeIndex);
        dest.writeInt(this.nodeState);
        // Moving any of these four writes requires the same move in the constructor, because
        // string lists and tagged lists are encoded differently and cannot be read in place of
        // each other.
        dest.writeStringList(this.userNameList);
        dest.writeStringList(this.roleNameList);
        dest.writeList(this.userIdList);
        dest.writeList(this.roleIdList);
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public boolean isUseDc() {
        return useDc;
    }

    public void setUseDc(boolean useDc) {
        this.useDc = useDc;
    }

    public boolean isEditFile() {
        return editFile;
    }

    public void setEditFile(boolean editFile) {
        this.editFile = editFile;
    }

    public boolean isUnionNode() {
        return isUnionNode;
    }

    public void setUnionNode(boolean unionNode) {
        isUnionNode = unionNode;
    }

    /**
     * nodeIndex and nodeState are raw ints passed through unchanged.
     */
    public int getNodeIndex() {
        return nodeIndex;
    }

    public void setNodeIndex(int nodeIndex) {
        this.nodeIndex = nodeIndex;
    }

    public int getNodeState() {
        return nodeState;
    }

    public void setNodeState(int nodeState) {
        this.nodeState = nodeState;
    }

    /**
     * The id and name lists are separate. Nothing here keeps userIdList and userNameList the same
     * length or in matching order, and the same holds for the two role lists.
     */
    public ArrayList<Integer> getUserIdList() {
        return userIdList;
    }

    public void setUserIdList(ArrayList<Integer> userIdList) {
        this.userIdList = userIdList;
    }

    public ArrayList<String> getUserNameList() {
        return userNameList;
    }

    public void setUserNameList(ArrayList<String> userNameList) {
        this.userNameList = userNameList;
    }

    public ArrayList<Integer> getRoleIdList() {
        return roleIdList;
    }

    public void setRoleIdList(ArrayList<Integer> roleIdList) {
        this.roleIdList = roleIdList;
    }

    public ArrayList<String> getRoleNameList() {
        return roleNameList;
    }

    public void setRoleNameList(ArrayList<String> roleNameList) {
        this.roleNameList = roleNameList;
    }
}
