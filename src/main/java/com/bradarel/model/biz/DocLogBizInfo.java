package com.bradarel.model.biz;

/**
 * One operation-log row of a file or folder (columns in dao.DataBaseField.DocLog). operate is the
 * operation as shown to the user; serverCode, type and operateDateLong are filled in by the client.
 */
public class DocLogBizInfo {
    public long logId;
    public String serverCode;
    public int userId;
    public String userName;
    public String operate;
    public String operateName;
    public String operateDate;
    public long operateDateLong;
    public String description;
    public long folderId;
    public int fType;
    public long fileId;
    public String fileVersion;
    public String itemName;
    public boolean versionExist;
    /** 1 file log, 2 folder log. */
    public int type;
}
