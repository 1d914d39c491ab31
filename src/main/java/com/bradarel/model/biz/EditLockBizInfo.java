package com.bradarel.model.biz;

import java.io.Serializable;

/**
 * An edit lock on a file: who holds it (user and group), on which server, when the request was
 * pushed and completed, and its state (0 unread). Kept by dao.EditLockDao; the lockFile reply
 * (WebServiceManager.lockFile) is parsed into it, a userId above 0 meaning the lock was granted.
 */
public class EditLockBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private int userId;
    private String userName;
    private String groupName;
    private long fileId;
    private String fileName;
    private String serverCode;
    private long pushTime;
    private long completeTime;
    private int state;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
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

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public long getPushTime() {
        return pushTime;
    }

    public void setPushTime(long pushTime) {
        this.pushTime = pushTime;
    }

    public long getCompleteTime() {
        return completeTime;
    }

    public void setCompleteTime(long completeTime) {
        this.completeTime = completeTime;
    }

    public int getState() {
        return state;
    }

    public void setState(int state) {
        this.state = state;
    }
}
