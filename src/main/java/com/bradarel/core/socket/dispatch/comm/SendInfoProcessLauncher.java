/*
 * Holds a process update for its initiator: the process id, state and name, a node id, state and
 * name, and a comment text. Every field has an @Bytes position from 1 to 10. The two states are
 * declared one byte wide, and each string follows an int field that its length attribute names. As
 * a Parcelable, the object is flattened by writeToParcel and rebuilt by CREATOR.createFromParcel,
 * which handle the ten fields in one shared order. toString lists all the fields for logging.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 发起者发送信息
 */
public class SendInfoProcessLauncher implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long processId;// 流程ID
    /**
     * Annotated as one byte but kept as an int. The parcel writes it with writeInt, so parcelling
     * does not narrow it.
     */
    @Bytes(position = 2, size = 1)
    private int processState;// 流程状态
    @Bytes(position = 3, size = 4)
    private int processNameLength;
    /**
     * Its length field is processNameLength. setProcessName leaves that count unchanged, so both
     * need setting together.
     */
    @Bytes(position = 4, length = "processNameLength")
    private String processName;// 流程标题
    @Bytes(position = 5, size = 8)
    private long nodeId;// 节点ID
    @Bytes(position = 6, size = 1)
    private int nodeState;// 节点状态
    @Bytes(position = 7, size = 4)
    private int nodeNameLength;
    @Bytes(position = 8, length = "nodeNameLength")
    private String nodeName;// 节点标题
    @Bytes(position = 9, size = 4)
    private int commentLength;
    /**
     * Position 10 is the last in the layout. Its length comes from commentLength at position 9.
     */
    @Bytes(position = 10, length = "commentLength")
    private String comment;// 反馈信息

    public SendInfoProcessLauncher() {
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public int getProcessNameLength() {
        return processNameLength;
    }

    public void setProcessNameLength(int processNameLength) {
        this.processNameLength = processNameLength;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public int getNodeState() {
        return nodeState;
    }

    public void setNodeState(int nodeState) {
        this.nodeState = nodeState;
    }

    public int getNodeNameLength() {
        return nodeNameLength;
    }

    public void setNodeNameLength(int nodeNameLength) {
        this.nodeNameLength = nodeNameLength;
    }

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public int getCommentLength() {
        return commentLength;
    }

    public void setCommentLength(int commentLength) {
        this.commentLength = commentLength;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Prints every field as name:value separated by two spaces, length fields included. For
        // example, it gives "processId:5  processState:1  ...  comment:null" when no comment was
        // set.
        StringBuilder str = new StringBuilder();
        str.append("processId:").append(processId).append("  ");
        str.append("processState:").append(processState).append("  ");
        str.append("processNameLength:").append(processNameLength).append("  ");
        str.append("processName:").append(processName).append("  ");
        str.append("nodeId:").append(nodeId).append("  ");
        str.append("nodeState:").append(nodeState).append("  ");
        str.append("nodeNameLength:").append(nodeNameLength).append("  ");
        str.append("nodeName:").append(nodeName).append("  ");
        str.append("commentLength:").append(commentLength).append("  ");
        str.append("comment:").append(comment);
        return str.toString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(processId);
        dest.writeInt(processState);
        dest.writeInt(processNameLength);
        dest.writeString(processName);
        dest.writeLong(nodeId);
        dest.writeInt(nodeState);
        dest.writeInt(nodeNameLength);
        dest.writeString(nodeName);
        dest.writeInt(commentLength);
        dest.writeString(comment);
    }

    public static final Creator<SendInfoProcessLauncher> CREATOR = new Creator<SendInfoProcessLauncher>() {
        @Override
        public SendInfoProcessLauncher createFromParcel(Parcel in) {
            // Mirrors writeToParcel step by step through the setters. Reading nodeId before
            // processName, for example, would take int and string data as a long and misalign
            // every later read.
            SendInfoProcessLauncher info = new SendInfoProcessLauncher();
            info.setProcessId(in.readLong());
            info.setProcessState(in.readInt());
            info.setProcessNameLength(in.readInt());
            info.setProcessName(in.readString());
            info.setNodeId(in.readLong());
            info.setNodeState(in.readInt());
            info.setNodeNameLength(in.readInt());
            info.setNodeName(in.readString());
            info.setCommentLength(in.readInt());
            info.setComment(in.readString());
            return info;
        }

        @Override
        public SendInfoProcessLauncher[] newArray(int size) {
            // Lets Parcel allocate a typed array when an array of these objects is unparcelled.
            return new SendInfoProcessLauncher[size];
        }
    };

}
