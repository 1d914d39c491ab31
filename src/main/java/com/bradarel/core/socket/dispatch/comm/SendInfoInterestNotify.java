/*
 * Holds a notice about an operation on an item: a remind id, the item's id, type and name, its
 * parent folder id and name, the operation code and time, and the operator's id and name. Each
 * field has an @Bytes position from 1 to 13. Numbers have fixed sizes, and each of the three
 * strings names its length field. The object also crosses Android component boundaries as a
 * Parcelable, so writeToParcel and CREATOR.createFromParcel must walk the thirteen fields in the
 * same order. toString renders every field for logs.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注释: 通告信息
 */
public class SendInfoInterestNotify implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long remindId;// 通告ID
    @Bytes(position = 2, size = 8)
    private long fid;
    /**
     * Declared with size 1, yet held as an int and written to the parcel with writeInt, so the
     * parcel path never narrows it to a byte.
     */
    @Bytes(position = 3, size = 1)
    private int fType;
    @Bytes(position = 4, size = 4)
    private int fNameLength;
    /**
     * The length attribute points at fNameLength at position 4. The name and its count are set
     * separately, so a new name needs a matching length set by the caller.
     */
    @Bytes(position = 5, length = "fNameLength")
    private String fName;
    @Bytes(position = 6, size = 8)
    private long parentFolderId;
    @Bytes(position = 7, size = 4)
    private int parentFolderNameLength;
    @Bytes(position = 8, length = "parentFolderNameLength")
    private String parentFolderName;
    @Bytes(position = 9, size = 4)
    private int operate;
    /**
     * Eight bytes, the same width as the Java long that holds it.
     */
    @Bytes(position = 10, size = 8)
    private long operateTime;
    @Bytes(position = 11, size = 4)
    private int operatorId;
    @Bytes(position = 12, size = 4)
    private int operatorNameLength;
    @Bytes(position = 13, length = "operatorNameLength")
    private String operatorName;

    public SendInfoInterestNotify() {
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

    @Override
    public String toString() {
        // Joins the fields as name:value pairs separated by two spaces, with no separator after
        // the last. A null string shows as "null", for example "fName:null".
        StringBuilder str = new StringBuilder();
        str.append("remindId:").append(remindId).append("  ");
        str.append("fid:").append(fid).append("  ");
        str.append("fType:").append(fType).append("  ");
        str.append("fNameLength:").append(fNameLength).append("  ");
        str.append("fName:").append(fName).append("  ");
        str.append("parentFolderId:").append(parentFolderId).append("  ");
        str.append("parentFolderNameLength:").append(parentFolderNameLength).append("  ");
        str.append("parentFolderName:").append(parentFolderName).append("  ");
        str.append("operate:").append(operate).append("  ");
        str.append("operateTime:").append(operateTime).append("  ");
        str.append("operatorId:").append(operatorId).append("  ");
        str.append("operatorNameLength:").append(operatorNameLength).append("  ");
        str.append("operatorName:").append(operatorName);
        return str.toString();
    }

    /**
     * This write order is the contract with createFromParcel: long, long, int, int, string, long,
     * int, string, int, long, int, int, string.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(remindId);
        dest.writeLong(fid);
        dest.writeInt(fType);
        dest.writeInt(fNameLength);
        dest.writeString(fName);
        dest.writeLong(parentFolderId);
        dest.writeInt(parentFolderNameLength);
        dest.writeString(parentFolderName);
        dest.writeInt(operate);
        dest.writeLong(operateTime);
        dest.writeInt(operatorId);
        dest.writeInt(operatorNameLength);
        dest.writeString(operatorName);
    }

    @Override
    public int describeContents() {
        // Zero means no file descriptors are flagged in the parcel contents.
        return 0;
    }

    public static final Creator<SendInfoInterestNotify> CREATOR = new Creator<SendInfoInterestNotify>() {
        @Override
        public SendInfoInterestNotify createFromParcel(Parcel in) {
            // Uses the setters rather than a Parcel constructor. Each read must mirror
            // writeToParcel, so adding a field means putting it at the same place in both methods.
            SendInfoInterestNotify info = new SendInfoInterestNotify();
            info.setRemindId(in.readLong());
            info.setFid(in.readLong());
            info.setfType(in.readInt());
            info.setfNameLength(in.readInt());
            info.setfName(in.readString());
            info.setParentFolderId(in.readLong());
            info.setParentFolderNameLength(in.readInt());
            info.setParentFolderName(in.readString());
            info.setOperate(in.readInt());
            info.setOperateTime(in.readLong());
            info.setOperatorId(in.readInt());
            info.setOperatorNameLength(in.readInt());
            info.setOperatorName(in.readString());
            return info;
        }

        @Override
        public SendInfoInterestNotify[] newArray(int size) {
            // Lets Parcel allocate a typed array when an array of these objects is unparcelled.
            return new SendInfoInterestNotify[size];
        }
    };

}
