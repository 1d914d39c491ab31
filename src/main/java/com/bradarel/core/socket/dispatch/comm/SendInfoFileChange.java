/*
 * Reports a change to one file as three numbers, the file id, the parent id and an operation code,
 * and carries it as a Parcelable. CREATOR builds an empty instance and fills it through the
 * setters, reading long, long, int in the same order that writeToParcel writes them. toString
 * lists the three values for logging.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件变更
 */
public class SendInfoFileChange implements Parcelable {
    /**
     * 文件ID
     */
    @Bytes(position = 1, size = 8) private long fileId;
    /**
     * 父ID
     */
    @Bytes(position = 2, size = 8) private long parentId;
    /**
     * 操作类型
     */
    @Bytes(position = 3, size = 4) private int operate;

    /**
     * Used by CREATOR, which fills the fields through the setters afterwards.
     */
    public SendInfoFileChange() {
    }

    /**
     * Sets all three values at once; operate is stored as given, with no check on its range.
     */
    public SendInfoFileChange(long fileId, long parentId, int operate) {
        this.fileId = fileId;
        this.parentId = parentId;
        this.operate = operate;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written.
        return 0;
    }

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getOperate() {
        return operate;
    }

    public void setOperate(int operate) {
        this.operate = operate;
    }

    @Override
    public String toString() {
        // For fileId 5, parentId 2 and operate 1 this gives "fileId:5  parentId:2  operate:1",
        // with two spaces between entries and none after the last.
        StringBuilder str = new StringBuilder();
        str.append("fileId:").append(fileId).append("  ");
        str.append("parentId:").append(parentId).append("  ");
        str.append("operate:").append(operate);
        return str.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This order (fileId, parentId, operate) is the order that createFromParcel reads back.
        dest.writeLong(this.fileId);
        dest.writeLong(this.parentId);
        dest.writeInt(this.operate);
    }

    public static final Parcelable.Creator<SendInfoFileChange> CREATOR = new Parcelable.Creator<SendInfoFileChange>() {
        @Override
        public SendInfoFileChange createFromParcel(Parcel source) {
            // Reads in write order, and the setter calls must stay in this sequence because each
            // Parcel read takes the next value from the stream.
            SendInfoFileChange value = new SendInfoFileChange();
            value.setFileId(source.readLong());
            value.setParentId(source.readLong());
            value.setOperate(source.readInt());
            return value;
        }

        @Override
        public SendInfoFileChange[] newArray(int size) {
            // Each slot in the new array is null.
            return new SendInfoFileChange[size];
        }
    };
}
