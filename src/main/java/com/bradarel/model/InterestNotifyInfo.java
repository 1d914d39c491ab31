package com.bradarel.model;

import android.content.Context;
import com.bradarel.model.comm.SendInfoInterestNotify;
import java.io.Serializable;

/**
 * A notice that a file or folder the user follows was operated on, built from the push
 * message (SendInfoInterestNotify) and kept by db.InterestNotifyDao (readStatus 1 unread, 2 read).
 */
public class InterestNotifyInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private long remindId;
    private long fid;
    private int fType;
    private String fName;
    private long parentFolderId;
    private String parentFolderName;
    private int operate;
    private long operateTime;
    private int operatorId;
    private String operatorName;
    private int readStatus;
    private String serverCode;
    private String path;

    public InterestNotifyInfo() {
    }

    /**
     * Takes the notice as pushed by the server with the code of that server; it starts unread and
     * its path is the parent folder's name.
     */
    public InterestNotifyInfo(SendInfoInterestNotify notify, String serverCode, Context context) {
        this.remindId = notify.getRemindId();
        this.fid = notify.getFid();
        this.fType = notify.getfType();
        this.fName = notify.getfName();
        this.parentFolderId = notify.getParentFolderId();
        this.parentFolderName = notify.getParentFolderName();
        this.operate = notify.getOperate();
        this.operateTime = notify.getOperateTime();
        this.operatorId = notify.getOperatorId();
        this.operatorName = notify.getOperatorName();
        this.readStatus = 1;
        this.serverCode = serverCode;
        this.path = notify.getParentFolderName();
    }

    public long getRemindId() {
        return remindId;
    }

    public void setRemindId(long remindId) {
        this.remindId = remindId;
    }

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

    public String getfName() {
        return fName;
    }

    public void setfName(String fName) {
        this.fName = fName;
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

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    public long getOperateTime() {
        return operateTime;
    }

    public void setOperateTime(long operateTime) {
        this.operateTime = operateTime;
    }

    public int getOperatorId() {
        return operatorId;
    }

    public void setOperatorId(int operatorId) {
        this.operatorId = operatorId;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }

    public int getReadStatus() {
        return readStatus;
    }

    public void setReadStatus(int readStatus) {
        this.readStatus = readStatus;
    }

    public String getServerCode() {
        return serverCode;
    }

    public void setServerCode(String serverCode) {
        this.serverCode = serverCode;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
