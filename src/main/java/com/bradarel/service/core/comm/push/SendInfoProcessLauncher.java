/*
 * Carries one process-flow event as an Android Parcelable: a process's id, state and name, one
 * node's id, state and name, and a comment. Each of the three strings follows an int named as its
 * length. The @Bytes annotations number the ten fields in declaration order, give sizes only to
 * numeric fields and give size 1 to both states. writeToParcel emits long, int, int, string, long,
 * int, int, string, int, string, and CREATOR.createFromParcel reads that same sequence, so the two
 * must be edited together.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoProcessLauncher implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long processId;
    /**
     * processState, like nodeState, is annotated with size 1 but kept as an int and parcelled with
     * writeInt. Values wider than a byte therefore still round-trip through a Parcel.
     */
    @Bytes(position = 2, size = 1)
    private int processState;
    /**
     * Length fields are independent of their strings, and no setter here changes another field.
     */
    @Bytes(position = 3, size = 4)
    private int processNameLength;
    @Bytes(position = 4)
    private String processName;
    @Bytes(position = 5, size = 8)
    private long nodeId;
    @Bytes(position = 6, size = 1)
    private int nodeState;
    @Bytes(position = 7, size = 4)
    private int nodeNameLength;
    @Bytes(position = 8)
    private String nodeName;
    @Bytes(position = 9, size = 4)
    private int commentLength;
    /**
     * comment is the last field; like the other strings it has a position and no size.
     */
    @Bytes(position = 10)
    private String comment;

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
        // Lists the ten fields in order, separated by two spaces. Null strings appear as null, for
        // example comment:null.
        StringBuilder sb = new StringBuilder();
        sb.append("processId:" + processId + "  ");
        sb.append("processState:" + processState + "  ");
        sb.append("processNameLength:" + processNameLength + "  ");
        sb.append("processName:" + processName + "  ");
        sb.append("nodeId:" + nodeId + "  ");
        sb.append("nodeState:" + nodeState + "  ");
        sb.append("nodeNameLength:" + nodeNameLength + "  ");
        sb.append("nodeName:" + nodeName + "  ");
        sb.append("commentLength:" + commentLength + "  ");
        sb.append("comment:" + comment);
        return String.valueOf(sb);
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
        // Parcel.writeString takes null and readString gives null back, so unset names or an unset
        // comment stay null after a round trip.
        dest.writeString(processName);
        dest.writeLong(nodeId);
        dest.writeInt(nodeState);
        dest.writeInt(nodeNameLength);
        dest.writeString(nodeName);
        dest.writeInt(commentLength);
        dest.writeString(comment);
    }
    /**
     * Android locates this public static field by the name CREATOR. It builds through the implicit
     * no-arg constructor and fills the fields by their setters in write order.
     */
    public static final Parcelable.Creator<SendInfoProcessLauncher> CREATOR = new Parcelable.Creator<SendInfoProcessLauncher>() {
        @Override
        public SendInfoProcessLauncher createFromParcel(Parcel in) {
            SendInfoProcessLauncher sendInfoProcessLauncher = new SendInfoProcessLauncher();
            sendInfoProcessLauncher.setProcessId(in.readLong());
            sendInfoProcessLauncher.setProcessState(in.readInt());
            sendInfoProcessLauncher.setProcessNameLength(in.readInt());
            sendInfoProcessLauncher.setProcessName(in.readString());
            sendInfoProcessLauncher.setNodeId(in.readLong());
            sendInfoProcessLauncher.setNodeState(in.readInt());
            sendInfoProcessLauncher.setNodeNameLength(in.readInt());
            sendInfoProcessLauncher.setNodeName(in.readString());
            sendInfoProcessLauncher.setCommentLength(in.readInt());
            sendInfoProcessLauncher.setComment(in.readString());
            return sendInfoProcessLauncher;
        }
        @Override
        public SendInfoProcessLauncher[] newArray(int size) {
            // Returns an array of nulls of the requested length.
            return new SendInfoProcessLauncher[size];
        }
    };
}
