package com.bradarel.model.biz;

/**
 * One version of a file, as getFileVersionList returns it (columns in dao.DataBaseField.DocVersion).
 */
public class DocVersionBizInfo {
    private long versionId;
    private long fileId;
    private int ownerId;
    private int userId;
    private String userName;
    private String version;
    private String baseVersion;
    private long fileSize;
    private String updateDate;
    private String comment;
    private long updateDateLong;
    private String serverCode;

    public long getVersionId() { return versionId; }
    public void setVersionId(long versionId) { this.versionId = versionId; }
    public long getFileId() { return fileId; }
    public void setFileId(long fileId) { this.fileId = fileId; }
    public int getOwnerId() { return ownerId; }
    public void setOwnerId(int ownerId) { this.ownerId = ownerId; }
    public int getUserId() { return userId; }
    public void setUserId(int userId) { this.userId = userId; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getVersion() { return version; }
    public void setVersion(String version) { this.version = version; }
    public String getBaseVersion() { return baseVersion; }
    public void setBaseVersion(String baseVersion) { this.baseVersion = baseVersion; }
    public long getFileSize() { return fileSize; }
    public void setFileSize(long fileSize) { this.fileSize = fileSize; }
    public String getUpdateDate() { return updateDate; }
    public void setUpdateDate(String updateDate) { this.updateDate = updateDate; }
    public String getComment() { return comment; }
    public void setComment(String comment) { this.comment = comment; }
    public long getUpdateDateLong() { return updateDateLong; }
    public void setUpdateDateLong(long updateDateLong) { this.updateDateLong = updateDateLong; }
    public String getServerCode() { return serverCode; }
    public void setServerCode(String serverCode) { this.serverCode = serverCode; }
}
