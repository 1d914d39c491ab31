/*
 * Holds one email list entry in private fields behind getters and setters: file metadata, editing
 * and sharing flags, server and folder location, process state and email sender details. It
 * travels between Android components as a Parcelable. writeToParcel writes the thirty-eight fields
 * in one fixed order, and the protected Parcel constructor, reached through CREATOR, reads them
 * back in that order. Booleans cross the parcel as single bytes.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 邮件列表-业务实体对象
 */
public class BaseEmailBizInfo implements Parcelable {

    /**
     * 文件Id
     */
    private long fid;


    /**
     * Parcelled as an int right after fid; its getter and setter keep the lowercase f, getfType
     * and setfType.
     */
    private int fType;


    private int ownerId;


    private String fName;

    /**
     * 扩展名
     */
    private String extName;

    /**
     * 版本(当前版本/最新版本)
     */
    private String version;

    /**
     * 文件尺寸
     */
    private long fileSize;
    /**
     * 最后操作者Id
     */
    private int lastOperatorId;

    /**
     * 最后操作者
     */
    private String lastOperatorName;

    /**
     * 最后操作时间
     */
    private String lastOperateTime;

    /**
     * 编辑者Id
     */
    private int editorId;

    /**
     * 编辑者
     */
    private String editorName;

    /**
     * 编辑者所在组
     */
    private String editorGroupName;


    /**
     * A String like lastOperateTime, whereas sendTime below is a long, so the two kinds of time
     * cannot be compared without converting one.
     */
    private String editTime;

    private int rights;

    /**
     * Each boolean is parcelled as one byte, 1 for true and 0 for false, and read back as true for
     * any nonzero byte; isConflict true writes 1 and reads back true.
     */
    private boolean isConflict;

    private boolean isFavorite;

    private int interestType;


    private boolean isShareSetting;

    private boolean isDeleted;

    /**
     * No is prefix on the field, so its setter needs this.disableShared; the getter is still named
     * isDisableShared.
     */
    private boolean disableShared;

    private boolean modifySecret;

    /**
     * serverId and serverCode are written back to back, a long then a String.
     */
    private long serverId;

    private String serverCode;

    /**
     * Folder location as a numeric id plus a name; path and pathString below are two separate
     * strings, both parcelled.
     */
    private long parentFolderId;

    private String parentFolderName;

    private String path;

    private String pathString;

    /**
     * An int count parcelled just before the isInheritExternal byte.
     */
    private int externalNum;

    private boolean isInheritExternal;

    /**
     * Process id, node name and state travel together as long, String and int.
     */
    private long processId;

    private String processNodeName;

    private int processState;

    /**
     * Email fields come last in the parcel, so a subclass reading after super(in) starts right
     * after mailTitle.
     */
    private long emailId;

    private String senderAddress;

    private String senderName;

    /**
     * A long, unlike the String times above; unset it reads 0.
     */
    private long sendTime;

    private String mailTitle;
    /**
     * Leaves strings null, numbers 0 and flags false for callers that fill fields through setters.
     */
    public BaseEmailBizInfo() {
    }

    /**
     * Protected so a subclass can call super(in) and then read its own fields, which works only if
     * its writeToParcel calls this class's first. Reads must match writeToParcel in order and
     * width; one readInt where writeLong was used shifts all later fields.
     */
    protected BaseEmailBizInfo(Parcel in) {
        fid = in.readLong();
        fType = in.readInt();
        ownerId = in.readInt();
        fName = in.readString();
        extName = in.readString();
        version = in.readString();
        fileSize = in.readLong();
        lastOperatorId = in.readInt();
        lastOperatorName = in.readString();
        lastOperateTime = in.readString();
        editorId = in.readInt();
        editorName = in.readString();
        editorGroupName = in.readString();
        editTime = in.readString();
        rights = in.readInt();
        // A byte of 1 gives true and 0 gives false; any other nonzero byte also reads as true.
        isConflict = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        interestType = in.readInt();
        isShareSetting = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        disableShared = in.readByte() != 0;
        modifySecret = in.readByte() != 0;
        serverId = in.readLong();
        serverCode = in.readString();
        parentFolderId = in.readLong();
        parentFolderName = in.readString();
        path = in.readString();
        pathString = in.readString();
        externalNum = in.readInt();
        isInheritExternal = in.readByte() != 0;
        processId = in.readLong();
        processNodeName = in.readString();
        processState = in.readInt();
        emailId = in.readLong();
        senderAddress = in.readString();
        senderName = in.readString();
        sendTime = in.readLong();
        mailTitle = in.readString();
    }

    /**
     * Android looks up this public static field by name when unparceling. It always builds this
     * exact class, so a subclass needs its own CREATOR.
     */
    public static final Parcelable.Creator<BaseEmailBizInfo> CREATOR = new Parcelable.Creator<BaseEmailBizInfo>() {
        @Override
        public BaseEmailBizInfo createFromParcel(Parcel in) {
            return new BaseEmailBizInfo(in);
        }

        @Override
        public BaseEmailBizInfo[] newArray(int size) {
            return new BaseEmailBizInfo[size];
        }
    };

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    public int getfType() {
        return fType;
    }

    public void setfType(int fType) {
        this.fType = fType;
    }


    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
    }

    public String getExtName() {
        return extName;
    }

    public void setExtName(String extName) {
        this.extName = extName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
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

    public String getLastOperateTime() {
        return lastOperateTime;
    }

    public void setLastOperateTime(String lastOperateTime) {
        this.lastOperateTime = lastOperateTime;
    }

    public int getEditorId() {
        return editorId;
    }

    public void setEditorId(int editorId) {
        this.editorId = editorId;
    }

    public String getEditorName() {
        return editorName;
    }

    public void setEditorName(String editorName) {
        this.editorName = editorName;
    }

    public String getEditorGroupName() {
        return editorGroupName;
    }

    public void setEditorGroupName(String editorGroupName) {
        this.editorGroupName = editorGroupName;
    }

    public String getEditTime() {
        return editTime;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public boolean isConflict() {
        return isConflict;
    }

    /**
     * The parameter lacks the is prefix, so the plain assignment reaches the field without this.
     */
    public void setConflict(boolean conflict) {
        isConflict = conflict;
    }

    public boolean isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean favorite) {
        isFavorite = favorite;
    }

    public int getInterestType() {
        return interestType;
    }

    public void setInterestType(int interestType) {
        this.interestType = interestType;
    }


    public boolean isShareSetting() {
        return isShareSetting;
    }

    public void setShareSetting(boolean shareSetting) {
        isShareSetting = shareSetting;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
    }

    public boolean isDisableShared() {
        return disableShared;
    }

    public void setDisableShared(boolean disableShared) {
        this.disableShared = disableShared;
    }

    public boolean isModifySecret() {
        return modifySecret;
    }

    public void setModifySecret(boolean modifySecret) {
        this.modifySecret = modifySecret;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public long getParentFolderId() {
        return parentFolderId;
    }

    public void setParentFolderId(long parentFolderId) {
        this.parentFolderId = parentFolderId;
    }

    public String getParentFolderName() {
        return parentFolderName;
    }

    public void setParentFolderName(String parentFolderName) {
        this.parentFolderName = parentFolderName;
    }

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

    public int getExternalNum() {
        return externalNum;
    }

    public void setExternalNum(int externalNum) {
        this.externalNum = externalNum;
    }

    /**
     * Returns the flag set by setInheritExternal or read from the byte written after externalNum.
     */
    public boolean isInheritExternal() {
        return isInheritExternal;
    }

    public void setInheritExternal(boolean inheritExternal) {
        isInheritExternal = inheritExternal;
    }

    public long getProcessId() {
        return processId;
    }

    public void setProcessId(long processId) {
        this.processId = processId;
    }

    public String getProcessNodeName() {
        return processNodeName;
    }

    public void setProcessNodeName(String processNodeName) {
        this.processNodeName = processNodeName;
    }

    public int getProcessState() {
        return processState;
    }

    public void setProcessState(int processState) {
        this.processState = processState;
    }

    public long getEmailId() {
        return emailId;
    }

    public void setEmailId(long emailId) {
        this.emailId = emailId;
    }

    public String getSenderAddress() {
        return senderAddress;
    }

    public void setSenderAddress(String senderAddress) {
        this.senderAddress = senderAddress;
    }

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public long getSendTime() {
        return sendTime;
    }

    public void setSendTime(long sendTime) {
        this.sendTime = sendTime;
    }

    public String getMailTitle() {
        return mailTitle;
    }

    public void setMailTitle(String mailTitle) {
        this.mailTitle = mailTitle;
    }

    /**
     * 0 because no field is a file descriptor.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This order is the parcel layout shared with the protected constructor; any field added,
     * removed or moved must change both the same way, or every later field is misread.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each writeLong, writeInt, writeString and writeByte here has a read of the same kind at
        // the same position in the constructor.
        dest.writeLong(fid);
        dest.writeInt(fType);
        dest.writeInt(ownerId);
        dest.writeString(fName);
        dest.writeString(extName);
        dest.writeString(version);
        dest.writeLong(fileSize);
        dest.writeInt(lastOperatorId);
        dest.writeString(lastOperatorName);
        dest.writeString(lastOperateTime);
        dest.writeInt(editorId);
        dest.writeString(editorName);
        dest.writeString(editorGroupName);
        dest.writeString(editTime);
        dest.writeInt(rights);
        // true becomes byte 1 and false byte 0, and the constructor turns any nonzero byte back
        // into true.
        dest.writeByte((byte) (isConflict ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(interestType);
        dest.writeByte((byte) (isShareSetting ? 1 : 0));
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeByte((byte) (disableShared ? 1 : 0));
        dest.writeByte((byte) (modifySecret ? 1 : 0));
        dest.writeLong(serverId);
        dest.writeString(serverCode);
        dest.writeLong(parentFolderId);
        dest.writeString(parentFolderName);
        dest.writeString(path);
        dest.writeString(pathString);
        dest.writeInt(externalNum);
        dest.writeByte((byte) (isInheritExternal ? 1 : 0));
        dest.writeLong(processId);
        dest.writeString(processNodeName);
        dest.writeInt(processState);
        dest.writeLong(emailId);
        dest.writeString(senderAddress);
        dest.writeString(senderName);
        dest.writeLong(sendTime);
        // mailTitle is the final field, so anything a subclass writes goes after it.
        dest.writeString(mailTitle);
    }
}
