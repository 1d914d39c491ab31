package com.bradarel.model;

import java.io.Serializable;
import java.util.Date;

/**
 * One operation log entry of a file or folder, read from the log list replies
 * (WebServiceImpl.getFileLogListFrom / getFolderLogListFrom) by ParserUtils, one field per XML tag.
 */
public class DocLogInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String operate;
    private Date operateDate;
    private String userName;
    private String fileVersion;

    public String getOperate() {
        return operate;
    }

    public void setOperate(String operate) {
        this.operate = operate;
    }

    public Date getOperateDate() {
        return operateDate;
    }

    public void setOperateDate(Date operateDate) {
        this.operateDate = operateDate;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        this.fileVersion = fileVersion;
    }
}
