/*
 * Holds one file-interest notification as a flat record whose fields carry an ascending position
 * tag and, for numbers, a byte size, so anything that walks those tags meets them in a fixed
 * order. Each of the three strings (file name, parent folder name and operator name) has no size
 * tag and comes right after its own four-byte length field, so that length must be set to match
 * the string before the record is used. The class only stores values, and its getters and setters
 * do no checking or conversion.
 */
package com.bradarel.model.comm;

import java.io.Serializable;

/**
 * Serializable with a fixed serialVersionUID, so Java serialization stays compatible as long as
 * the field set is unchanged.
 */
public class SendInfoInterestNotify implements Serializable {
    private static final long serialVersionUID = 1L;

    /*******************文件兴趣通知信息头*******************/
    @Bytes(position = 1, size = 8)
    private long remindId;
    @Bytes(position = 2, size = 8)
    private long fid;
    /**
     * fType is held in an int but tagged with a one-byte size, so keep its values within 0 to 255.
     */
    @Bytes(position = 3, size = 1)
    private int fType;
    /**
     * fName at position 5 has no size of its own, so this length is what marks where it ends;
     * update the two together.
     */
    @Bytes(position = 4, size = 4)
    private int fNameLength;
    @Bytes(position = 5)
    private String fName;
    @Bytes(position = 6, size = 8)
    private long parentFolderId;
    /**
     * Length partner of parentFolderName at position 8, with the same pairing rule as fNameLength
     * and fName.
     */
    @Bytes(position = 7, size = 4)
    private int parentFolderNameLength;
    @Bytes(position = 8)
    private String parentFolderName;
    @Bytes(position = 9, size = 4)
    private int operate;
    @Bytes(position = 10, size = 8)
    private long operateTime;
    /**
     * operatorId is a four-byte int, while fid, parentFolderId and remindId are eight-byte longs.
     */
    @Bytes(position = 11, size = 4)
    private int operatorId;
    /**
     * Length partner of operatorName, the last field; nothing follows it in the position order.
     */
    @Bytes(position = 12, size = 4)
    private int operatorNameLength;
    @Bytes(position = 13)
    private String operatorName;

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

    /**
     * Accessors for the f-prefixed fields keep a lowercase f (getfType, setfName and so on), so
     * callers must use exactly those names.
     */
    public int getfType() {
        return fType;
    }

    public void setfType(int fType) {
        this.fType = fType;
    }

    public int getfNameLength() {
        return fNameLength;
    }

    public void setfNameLength(int fNameLength) {
        this.fNameLength = fNameLength;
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

    public int getParentFolderNameLength() {
        return parentFolderNameLength;
    }

    public void setParentFolderNameLength(int parentFolderNameLength) {
        this.parentFolderNameLength = parentFolderNameLength;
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

    public int getOperatorNameLength() {
        return operatorNameLength;
    }

    public void setOperatorNameLength(int operatorNameLength) {
        this.operatorNameLength = operatorNameLength;
    }

    public String getOperatorName() {
        return operatorName;
    }

    public void setOperatorName(String operatorName) {
        this.operatorName = operatorName;
    }
}
