/*
 * Holds the full detail of one process: the summary fields, archive and attachment folders, flags
 * about the current node, and four lists of files, nodes, edit entries and signatures. It is
 * Parcelable: writeToParcel writes the scalar fields, then the four typed lists, then serverCode,
 * and the private constructor, reached only through CREATOR, reads them back in the same sequence.
 * Each list is rebuilt with its element type's CREATOR, so those element types must keep their own
 * write and read order aligned as well. Because the only constructor is private, code outside this
 * class cannot create an instance with new.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

/**
 * 流程详情数据模型
 */
public class ProcessDetailBizInfo implements Parcelable{
    /**
     * createFromParcel is the only path in this class to the private constructor; newArray lets
     * the framework allocate arrays of this type.
     */
    public static final Creator<ProcessDetailBizInfo> CREATOR = new Creator<ProcessDetailBizInfo>() {
        @Override
        public ProcessDetailBizInfo createFromParcel(Parcel source) {
            return new ProcessDetailBizInfo(source);
        }

        @Override
        public ProcessDetailBizInfo[] newArray(int size) {
            return new ProcessDetailBizInfo[size];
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
     * 分类名称
     */
    private String categoryName;
    /**
     * 发起人id
     */
    private int launcherId;
    /**
     * 发起人名称
     */
    private String launcherName;
    /**
     * 主文件夹id
     */
    private long archiveFolderId;
    /**
     * Written and read right after archiveFolderId and before archiveFolderPathString; the two
     * path strings are stored separately and neither is derived from the other.
     */
    private String archiveFolderPath;
    /**
     * 主文件夹路径
     */
    private String archiveFolderPathString;
    /**
     * 附件文件夹id
     */
    private long attachmentFolderId;
    /**
     * Follows the same pattern as archiveFolderPath: parcelled between attachmentFolderId and
     * attachmentFolderPathString, and set independently of both.
     */
    private String attachmentFolderPath;
    /**
     * 附件文件夹路径
     */
    private String attachmentFolderPathString;
    /**
     * 节点id
     */
    private long nodeId;
    /**
     * 是否我的节点
     */
    private boolean nodePlayer;
    /**
     * 是否最后节点
     */
    private boolean nodeLastPlayer;
    /**
     * 允许直接转交
     */
    private boolean directForward;
    /**
     * 系统编码
     */
    private String serverCode;
    /**
     * 流程文件列表
     */
    private ArrayList<ProcessFileBizInfo> fileList;
    /**
     * 流程节点列表
     */
    private ArrayList<ProcessNodeBizInfo> nodeList;
    /**
     * 流程权限列表
     */
    private ArrayList<ProcessNodeEditBizInfo> editList;
    /**
     * 流程用户签名列表
     */
    private ArrayList<ProcessNodeSignatureBizInfo> signatureList;


    /**
     * The read order is not the field order: processState is read after the two node flags and
     * before directForward, and serverCode comes last, after the lists. Any change to
     * writeToParcel must be mirrored here at the same position, because a mismatch makes every
     * later read pick up the wrong bytes.
     */
    private ProcessDetailBizInfo(Parcel in) {
        this.processId = in.readLong();
        this.processName = in.readString();
        this.templateName = in.readString();
        this.categoryName = in.readString();
        this.launcherId = in.readInt();
        this.launcherName = in.readString();
        this.archiveFolderId = in.readLong();
        this.archiveFolderPath = in.readString();
        this.archiveFolderPathString = in.readString();
        this.attachmentFolderId = in.readLong();
        this.attachmentFolderPath = in.readString();
        this.attachmentFolderPathString = in.readString();
        this.nodeId = in.readLong();
        // A boolean travels as one byte; any nonzero byte reads as true, matching the 1 or 0 that
        // writeToParcel writes.
        this.nodePlayer = in.readByte() != 0;
        this.nodeLastPlayer = in.readByte() != 0;
        this.processState = in.readInt();
        this.directForward = in.readByte() != 0;
        // createTypedArrayList gives back null when the writer passed a null list and an empty
        // list when the writer passed an empty one, so either state survives the round trip.
        this.fileList = in.createTypedArrayList(ProcessFileBizInfo.CREATOR);
        this.nodeList = in.createTypedArrayList(ProcessNodeBizInfo.CREATOR);
        this.editList = in.createTypedArrayList(ProcessNodeEditBizInfo.CREATOR);
        this.signatureList = in.createTypedArrayList(ProcessNodeSignatureBizInfo.CREATOR);
        this.serverCode = in.readString();
    }

    /**
     * Returns 0 since no field of this class is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.processId);
        dest.writeString(this.processName);
        dest.writeString(this.templateName);
        dest.writeString(this.categoryName);
        dest.writeInt(this.launcherId);
        dest.writeString(this.launcherName);
        dest.writeLong(this.archiveFolderId);
        dest.writeString(this.archiveFolderPath);
        dest.writeString(this.archiveFolderPathString);
        dest.writeLong(this.attachmentFolderId);
        dest.writeString(this.attachmentFolderPath);
        dest.writeString(this.attachmentFolderPathString);
        dest.writeLong(this.nodeId);
        // true is written as 1 and false as 0, one byte each, for the three flags.
        dest.writeByte((byte) (this.nodePlayer ? 1 : 0));
        dest.writeByte((byte) (this.nodeLastPlayer ? 1 : 0));
        dest.writeInt(this.processState);
        dest.writeByte((byte) (this.directForward ? 1 : 0));
        // writeTypedList writes the element count and then each element through its own
        // writeToParcel; a null list is written as a negative count, which the reader turns back
        // into null.
        dest.writeTypedList(this.fileList);
        dest.writeTypedList(this.nodeList);
        dest.writeTypedList(this.editList);
        dest.writeTypedList(this.signatureList);
        dest.writeString(this.serverCode);
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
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

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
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

    public long getArchiveFolderId() {
        return archiveFolderId;
    }

    public void setArchiveFolderId(long archiveFolderId) {
        this.archiveFolderId = archiveFolderId;
    }

    public String getArchiveFolderPath() {
        return archiveFolderPath;
    }

    public void setArchiveFolderPath(String archiveFolderPath) {
        this.archiveFolderPath = archiveFolderPath;
    }

    public String getArchiveFolderPathString() {
        return archiveFolderPathString;
    }

    public void setArchiveFolderPathString(String archiveFolderPathString) {
        this.archiveFolderPathString = archiveFolderPathString;
    }

    public long getAttachmentFolderId() {
        return attachmentFolderId;
    }

    public void setAttachmentFolderId(long attachmentFolderId) {
        this.attachmentFolderId = attachmentFolderId;
    }

    public String getAttachmentFolderPath() {
        return attachmentFolderPath;
    }

    public void setAttachmentFolderPath(String attachmentFolderPath) {
        this.attachmentFolderPath = attachmentFolderPath;
    }

    public String getAttachmentFolderPathString() {
        return attachmentFolderPathString;
    }

    public void setAttachmentFolderPathString(String attachmentFolderPathString) {
        this.attachmentFolderPathString = attachmentFolderPathString;
    }

    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    /**
     * nodePlayer and nodeLastPlayer are independent flags; nothing here makes one imply the other.
     */
    public boolean isNodePlayer() {
        return nodePlayer;
    }

    public void setNodePlayer(boolean nodePlayer) {
        this.nodePlayer = nodePlayer;
    }

    public boolean isNodeLastPlayer() {
        return nodeLastPlayer;
    }

    public void setNodeLastPlayer(boolean nodeLastPlayer) {
        this.nodeLastPlayer = nodeLastPlayer;
    }

    /**
     * processState is grouped with the other getters here, but in the parcel it sits after
     * nodeLastPlayer, so keep that slot when editing the read or write order.
     */
    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public boolean isDirectForward() {
        return directForward;
    }

    public void setDirectForward(boolean directForward) {
        this.directForward = directForward;
    }

    /**
     * The list getters return the stored list itself, so callers that add or remove items change
     * this model directly.
     */
    public ArrayList<ProcessFileBizInfo> getFileList() {
        return fileList;
    }

    public void setFileList(ArrayList<ProcessFileBizInfo> fileList) {
        this.fileList = fileList;
    }

    public ArrayList<ProcessNodeBizInfo> getNodeList() {
        return nodeList;
    }

    public void setNodeList(ArrayList<ProcessNodeBizInfo> nodeList) {
        this.nodeList = nodeList;
    }

    public ArrayList<ProcessNodeEditBizInfo> getEditList() {
        return editList;
    }

    public void setEditList(ArrayList<ProcessNodeEditBizInfo> editList) {
        this.editList = editList;
    }

    public ArrayList<ProcessNodeSignatureBizInfo> getSignatureList() {
        return signatureList;
    }

    public void setSignatureList(ArrayList<ProcessNodeSignatureBizInfo> signatureList) {
        this.signatureList = signatureList;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }
}
