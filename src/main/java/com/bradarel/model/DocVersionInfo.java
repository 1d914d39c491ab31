package com.bradarel.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One version of a file, read from the version list reply (WebServiceImpl.getFileVersionList)
 * by ParserUtils, one field per XML tag, and cached by db.DocVersionDao.
 */
public class DocVersionInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long versionId;
    private long fileId;
    private int userId;
    private String userName;
    private String version;
    private long fileSize;
    private Date updateDate;
    private String comment;
    private long serverId;

    public long getVersionId() {
        return versionId;
    }

    public void setVersionId(long versionId) {
        this.versionId = versionId;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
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

    public Date getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(Date updateDate) {
        this.updateDate = updateDate;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }
}
