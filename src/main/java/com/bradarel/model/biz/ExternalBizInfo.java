/*
 * Parcelable snapshot of a file entry together with the details of its external share: ids, names,
 * size, owner, last operator and editor, flags, server identity, share creator, rights and limits.
 * It is filled through the setters or rebuilt from a parcel by CREATOR, and writeToParcel is its
 * only way out. The Parcel constructor and writeToParcel walk the same fields in the same order
 * with matching widths, so together they form one format that must be changed as a unit. Times are
 * carried as strings and never parsed here.
 */
package com.bradarel.model.biz;

import android.os.Parcel;
import android.os.Parcelable;

public class ExternalBizInfo implements Parcelable {
    /**
     * Kept as a long, while ownerId, creatorId and the other person ids are ints; the parcel uses
     * writeLong for it, so changing its type means changing both parcel methods.
     */
    private long fid;
    private int fType;
    private int ownerId;
    private int creatorId;
    private String fName;
    private String extName;
    private String version;
    private long fileSize;
    private int lastOperatorId;
    private String lastOperatorName;
    /**
     * Held as text, not a number, and passed through as given, like editTime; any formatting or
     * parsing happens outside this class.
     */
    private String lastOperateTime;
    private int editorId;
    private String editorName;
    private String editTime;
    private int rights;
    /**
     * Each of the four booleans is written to the parcel as one byte, 1 for true and 0 for false.
     */
    private boolean isConflict;
    private boolean isFavorite;
    private int interestType;
    private boolean isShareSetting;
    private boolean isDeleted;
    private long serverId;
    private String serverCode;
    private long externalId;
    private int externalCreatorId;
    private String externalCreatorName;
    private int externalRights;
    private int confidential;
    private int downloadNum;
    private int availableNum;
    private String createTimeString;
    private String availableDeadlineString;

    /**
     * Leaves every field at its Java default (0, false or null) until the setters run; such an
     * object can still be written, since writeString accepts null.
     */
    public ExternalBizInfo() {
    }

    /**
     * Reads fields in the exact order writeToParcel wrote them; reading one slot out of order, say
     * an int where a long was written, shifts every later field.
     */
    protected ExternalBizInfo(Parcel in) {
        fid = in.readLong();
        fType = in.readInt();
        ownerId = in.readInt();
        creatorId = in.readInt();
        fName = in.readString();
        extName = in.readString();
        version = in.readString();
        fileSize = in.readLong();
        lastOperatorId = in.readInt();
        lastOperatorName = in.readString();
        lastOperateTime = in.readString();
        editorId = in.readInt();
        editorName = in.readString();
        editTime = in.readString();
        rights = in.readInt();
        // Any nonzero byte reads as true, so a written 1 becomes true and a written 0 becomes
        // false.
        isConflict = in.readByte() != 0;
        isFavorite = in.readByte() != 0;
        interestType = in.readInt();
        isShareSetting = in.readByte() != 0;
        isDeleted = in.readByte() != 0;
        serverId = in.readLong();
        serverCode = in.readString();
        externalId = in.readLong();
        externalCreatorId = in.readInt();
        externalCreatorName = in.readString();
        externalRights = in.readInt();
        confidential = in.readInt();
        downloadNum = in.readInt();
        availableNum = in.readInt();
        createTimeString = in.readString();
        // This is the last field read, so it must also be the last one written.
        availableDeadlineString = in.readString();
    }

    /**
     * Writes long, int and string slots in declaration order, with the booleans as single bytes;
     * flags is ignored, so the output is the same in every write context.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(fid);
        dest.writeInt(fType);
        dest.writeInt(ownerId);
        dest.writeInt(creatorId);
        dest.writeString(fName);
        dest.writeString(extName);
        dest.writeString(version);
        dest.writeLong(fileSize);
        dest.writeInt(lastOperatorId);
        dest.writeString(lastOperatorName);
        dest.writeString(lastOperateTime);
        dest.writeInt(editorId);
        dest.writeString(editorName);
        dest.writeString(editTime);
        dest.writeInt(rights);
        // Maps true to 1 and false to 0 before narrowing to a byte.
        dest.writeByte((byte) (isConflict ? 1 : 0));
        dest.writeByte((byte) (isFavorite ? 1 : 0));
        dest.writeInt(interestType);
        dest.writeByte((byte) (isShareSetting ? 1 : 0));
        dest.writeByte((byte) (isDeleted ? 1 : 0));
        dest.writeLong(serverId);
        dest.writeString(serverCode);
        dest.writeLong(externalId);
        dest.writeInt(externalCreatorId);
        dest.writeString(externalCreatorName);
        dest.writeInt(externalRights);
        dest.writeInt(confidential);
        dest.writeInt(downloadNum);
        dest.writeInt(availableNum);
        dest.writeString(createTimeString);
        dest.writeString(availableDeadlineString);
    }

    /**
     * Returns 0 because no file descriptors are among the fields.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable requires this public static field named CREATOR; newArray only allocates, leaving
     * every slot null.
     */
    public static final Creator<ExternalBizInfo> CREATOR = new Creator<ExternalBizInfo>() {
        @Override
        public ExternalBizInfo createFromParcel(Parcel in) {
            return new ExternalBizInfo(in);
        }

        @Override
        public ExternalBizInfo[] newArray(int size) {
            return new ExternalBizInfo[size];
        }
    };

    public long getFid() {
        return fid;
    }

    public void setFid(long fid) {
        this.fid = fid;
    }

    /**
     * The accessors for fType are spelled getfType and setfType, and callers must use them as
     * spelled.
     */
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

    public int getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(int creatorId) {
        this.creatorId = creatorId;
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

    public String getEditTime() {
        return editTime;
    }

    public void setEditTime(String editTime) {
        this.editTime = editTime;
    }

    public int getRights() {
        return rights;
    }

    /**
     * Stored as an int and written with writeInt; externalRights is a separate int, and this class
     * never combines the two.
     */
    public void setRights(int rights) {
        this.rights = rights;
    }

    /**
     * The boolean setters drop the is prefix, so isConflict is written through setConflict.
     */
    public boolean isConflict() {
        return isConflict;
    }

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

    /**
     * Only changes this field; nothing in this class removes or hides the entry.
     */
    public void setDeleted(boolean deleted) {
        isDeleted = deleted;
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

    public long getExternalId() {
        return externalId;
    }

    public void setExternalId(long externalId) {
        this.externalId = externalId;
    }

    public int getExternalCreatorId() {
        return externalCreatorId;
    }

    public void setExternalCreatorId(int externalCreatorId) {
        this.externalCreatorId = externalCreatorId;
    }

    public String getExternalCreatorName() {
        return externalCreatorName;
    }

    public void setExternalCreatorName(String externalCreatorName) {
        this.externalCreatorName = externalCreatorName;
    }

    public int getExternalRights() {
        return externalRights;
    }

    public void setExternalRights(int externalRights) {
        this.externalRights = externalRights;
    }

    /**
     * confidential, downloadNum and availableNum are plain ints with no range check, so negative
     * values pass through the setters and the parcel unchanged.
     */
    public int getConfidential() {
        return confidential;
    }

    public void setConfidential(int confidential) {
        this.confidential = confidential;
    }

    public int getDownloadNum() {
        return downloadNum;
    }

    public void setDownloadNum(int downloadNum) {
        this.downloadNum = downloadNum;
    }

    public int getAvailableNum() {
        return availableNum;
    }

    public void setAvailableNum(int availableNum) {
        this.availableNum = availableNum;
    }

    public String getCreateTimeString() {
        return createTimeString;
    }

    public void setCreateTimeString(String createTimeString) {
        this.createTimeString = createTimeString;
    }

    /**
     * The deadline is kept as a string, like the create time, and this class never compares it
     * with any clock.
     */
    public String getAvailableDeadlineString() {
        return availableDeadlineString;
    }

    public void setAvailableDeadlineString(String availableDeadlineString) {
        this.availableDeadlineString = availableDeadlineString;
    }
}
