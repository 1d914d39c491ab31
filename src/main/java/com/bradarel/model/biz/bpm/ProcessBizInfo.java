/*
 * Carries one process entry (ids, state, names, launcher, main file, current node, three
 * timestamps and a system code) and makes it Parcelable so it can be passed between Android
 * components. writeToParcel flattens the fields in a fixed order, and the Parcel constructor,
 * reached through CREATOR, reads them back in that same order. The public no-argument constructor
 * serves code that fills the object through setters, none of which check their input.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 流程数据模型
 */
public class ProcessBizInfo implements Parcelable {
    /**
     * Android calls createFromParcel to rebuild one object from a Parcel and newArray to allocate
     * a typed array when several are unparcelled; both only delegate or allocate.
     */
    public static final Parcelable.Creator<ProcessBizInfo> CREATOR = new Parcelable.Creator<ProcessBizInfo>() {
        @Override
        public ProcessBizInfo createFromParcel(Parcel source) {
            return new ProcessBizInfo(source);
        }

        @Override
        public ProcessBizInfo[] newArray(int size) {
            return new ProcessBizInfo[size];
        }
    };
    /**
     * 流程id
     */
    private long processId;
    /**
     * 流程状态
     */
    private int processState;
    /**
     * 流程名称
     */
    private String processName;
    /**
     * 流程模板名称
     */
    private String templateName;
    /**
     * 发起人id
     */
    private int launcherId;
    /**
     * 发起人名称
     */
    private String launcherName;
    /**
     * 流程主文件id
     */
    private long fileId;
    /**
     * 流程节点id
     */
    private long nodeId;
    /**
     * 流程节点名称
     */
    private String nodeName;
    /**
     * 最后操作时间
     */
    private long lastProcessTime;
    /**
     * 流程开始时间
     */
    private long startTime;
    /**
     * 流程结束时间
     */
    private long endTime;
    /**
     * 系统编码
     */
    private String serverCode;


    public ProcessBizInfo() {
    }

    /**
     * Each read must match writeToParcel in position and width. Here fileId comes before
     * launcherId, unlike the field declarations, and swapping a long read with an int read would
     * shift every later value onto the wrong bytes, since a Parcel carries no field names.
     */
    protected ProcessBizInfo(Parcel in) {
        this.processId = in.readLong();
        this.processState = in.readInt();
        this.processName = in.readString();
        this.templateName = in.readString();
        this.fileId = in.readLong();
        this.launcherId = in.readInt();
        this.launcherName = in.readString();
        this.nodeId = in.readLong();
        this.nodeName = in.readString();
        this.lastProcessTime = in.readLong();
        this.startTime = in.readLong();
        this.endTime = in.readLong();
        this.serverCode = in.readString();
    }

    /**
     * Returns 0 because no field is a file descriptor, so the Parcel needs no special content
     * flags.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format shared with the constructor above; adding a field means
        // appending a write here and a read at the same point there. The flags argument is not
        // used.
        dest.writeLong(this.processId);
        dest.writeInt(this.processState);
        dest.writeString(this.processName);
        dest.writeString(this.templateName);
        dest.writeLong(this.fileId);
        dest.writeInt(this.launcherId);
        dest.writeString(this.launcherName);
        dest.writeLong(this.nodeId);
        dest.writeString(this.nodeName);
        dest.writeLong(this.lastProcessTime);
        dest.writeLong(this.startTime);
        dest.writeLong(this.endTime);
        dest.writeString(this.serverCode);
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    /**
     * The state is a raw int passed through unchanged; this class gives its values no meaning.
     */
    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public String getProcessName() {
        return processName;
    }

    public void setProcessName(String processName) {
        this.processName = processName;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String templateName) {
        this.templateName = templateName;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getLauncherId() {
        return launcherId;
    }

    public void setLauncherId(int launcherId) {
        this.launcherId = launcherId;
    }

    public String getLauncherName() {
        return launcherName;
    }

    public void setLauncherName(String launcherName) {
        this.launcherName = launcherName;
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

    /**
     * The three times are plain longs; nothing here fixes their unit or checks that startTime
     * comes before endTime.
     */
    public long getLastProcessTime() {
        return lastProcessTime;
    }

    public void setLastProcessTime(long lastProcessTime) {
        this.lastProcessTime = lastProcessTime;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }
}
