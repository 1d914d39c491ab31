/*
 * Describes one file attached to a process: id, name, size, version, rights, owner and
 * last-operator data, folder location, and edit and delete flags. It is Parcelable with a plain
 * mirror scheme: writeToParcel writes the seventeen fields in declaration order, and the protected
 * Parcel constructor, used by CREATOR, reads them back in that same order. The public no-argument
 * constructor serves code that fills the object through setters. No method checks or derives any
 * value.
 */
package com.bradarel.model.biz.bpm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件数据模型
 */
public class ProcessFileBizInfo implements Parcelable{
    /**
     * These are the framework entry points: createFromParcel delegates to the protected
     * constructor and newArray only allocates.
     */
    public static final Parcelable.Creator<ProcessFileBizInfo> CREATOR = new Parcelable.Creator<ProcessFileBizInfo>() {
        @Override
        public ProcessFileBizInfo createFromParcel(Parcel source) {
            return new ProcessFileBizInfo(source);
        }

        @Override
        public ProcessFileBizInfo[] newArray(int size) {
            return new ProcessFileBizInfo[size];
        }
    };
    /**
     * 文件id
     */
    private long fileId;
    /**
     * 文件名称
     */
    private String fileName;
    /**
     * 文件大小
     */
    private long fileSize;
    /**
     * 文件版本
     */
    private String fileVersion;
    /**
     * 可操作权限
     */
    private int rights;
    /**
     * 外链数量
     */
    private int externalNum;
    /**
     * 最后操作者id
     */
    private int lastOperatorId;
    /**
     * 最后操作者名称
     */
    private String lastOperatorName;
    /**
     * 最后操作时间
     */
    private long lastOperateTime;
    /**
     * 是否模板文件
     */
    private boolean isTemplateFile;
    /**
     * 是否父文件夹可读
     */
    private boolean isParentFolderReadable;
    /**
     * 所有者id
     */
    private int ownerId;
    /**
     * 父文件夹id
     */
    private long parentFolderId;
    /**
     * 文件路径id
     */
    private String path;
    /**
     * 文件路径
     */
    private String pathString;
    /**
     * 可编辑
     */
    private boolean canEdit;
    /**
     * 可删除
     */
    private boolean canDel;

    public ProcessFileBizInfo() {
    }

    /**
     * Reads run in exactly the order of writeToParcel. The four booleans come back from single
     * bytes, where any nonzero value means true. A read of the wrong width at any step would
     * misalign every value after it.
     */
    protected ProcessFileBizInfo(Parcel in) {
        this.fileId = in.readLong();
        this.fileName = in.readString();
        this.fileSize = in.readLong();
        this.fileVersion = in.readString();
        this.rights = in.readInt();
        this.externalNum = in.readInt();
        this.lastOperatorId = in.readInt();
        this.lastOperatorName = in.readString();
        this.lastOperateTime = in.readLong();
        this.isTemplateFile = in.readByte() != 0;
        this.isParentFolderReadable = in.readByte() != 0;
        this.ownerId = in.readInt();
        this.parentFolderId = in.readLong();
        this.path = in.readString();
        this.pathString = in.readString();
        this.canEdit = in.readByte() != 0;
        this.canDel = in.readByte() != 0;
    }

    /**
     * Returns 0 because the object holds no file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order is the wire format shared with the constructor above; a new field must be
        // appended at the same point in both.
        dest.writeLong(this.fileId);
        dest.writeString(this.fileName);
        dest.writeLong(this.fileSize);
        dest.writeString(this.fileVersion);
        dest.writeInt(this.rights);
        dest.writeInt(this.externalNum);
        dest.writeInt(this.lastOperatorId);
        dest.writeString(this.lastOperatorName);
        dest.writeLong(this.lastOperateTime);
        // Each boolean is sent as byte 1 for true or 0 for false.
        dest.writeByte((byte) (this.isTemplateFile ? 1 : 0));
        dest.writeByte((byte) (this.isParentFolderReadable ? 1 : 0));
        dest.writeInt(this.ownerId);
        dest.writeLong(this.parentFolderId);
        dest.writeString(this.path);
        dest.writeString(this.pathString);
        dest.writeByte((byte) (this.canEdit ? 1 : 0));
        dest.writeByte((byte) (this.canDel ? 1 : 0));
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }

    /**
     * rights is an opaque int passed through as received; no bits are tested or combined in this
     * class.
     */
    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public int getExternalNum() {
        return externalNum;
    }

    public void setExternalNum(int externalNum) {
        this.externalNum = externalNum;
    }

    public int getLastOperatorId() {
        return lastOperatorId;
    }

    public void setLastOperatorId(int lastOperatorId) {
        this.lastOperatorId = lastOperatorId;
    }

    public String getLastOperatorName() {
        return lastOperatorName;
    }

    public void setLastOperatorName(String lastOperatorName) {
        this.lastOperatorName = lastOperatorName;
    }

    public long getLastOperateTime() {
        return lastOperateTime;
    }

    public void setLastOperateTime(long lastOperateTime) {
        this.lastOperateTime = lastOperateTime;
    }

    public boolean isTemplateFile() {
        return isTemplateFile;
    }

    /**
     * Because the field keeps its is prefix, the setter drops it: setTemplateFile and
     * isTemplateFile both use the single isTemplateFile field, and setParentFolderReadable follows
     * the same pattern.
     */
    public void setTemplateFile(boolean templateFile) {
        isTemplateFile = templateFile;
    }

    public boolean isParentFolderReadable() {
        return isParentFolderReadable;
    }

    public void setParentFolderReadable(boolean parentFolderReadable) {
        isParentFolderReadable = parentFolderReadable;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    /**
     * path and pathString are separate strings set independently; neither is built from the other
     * or from parentFolderId.
     */
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getPathString() {
        return pathString;
    }

    public void setPathString(String pathString) {
        this.pathString = pathString;
    }

    /**
     * canEdit and canDel are stored apart from rights, and nothing here keeps them consistent with
     * it.
     */
    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    public boolean isCanDel() {
        return canDel;
    }

    public void setCanDel(boolean canDel) {
        this.canDel = canDel;
    }
}
