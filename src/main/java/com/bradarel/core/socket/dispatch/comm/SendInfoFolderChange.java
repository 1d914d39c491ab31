/*
 * Reports a change to one folder as three numbers, the folder id, the parent id and an operation
 * code, and moves it between Android components as a Parcelable. writeToParcel writes long, long,
 * int, and CREATOR reads them back into a fresh instance through the setters in that same order.
 * toString lays out the three values for logging.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 文件夹变更
 */
public class SendInfoFolderChange implements Parcelable {
    /**
     * 文件夹ID
     */
    @Bytes(position = 1, size = 8) private long folderId;
    /**
     * 父ID
     */
    @Bytes(position = 2, size = 8) private long parentId;
    /**
     * 操作类型
     */
    @Bytes(position = 3, size = 4) private int operate;

    /**
     * CREATOR starts from this empty instance and sets each field afterwards.
     */
    public SendInfoFolderChange() {
    }

    /**
     * Takes all three values in one call and keeps operate as given, with no range check.
     */
    public SendInfoFolderChange(long folderId, long parentId, int operate) {
        this.folderId = folderId;
        this.parentId = parentId;
        this.operate = operate;
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are flattened.
        return 0;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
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
        // For folderId 9, parentId 1 and operate 2 this gives "folderId:9  parentId:1  operate:2",
        // with two spaces between entries.
        StringBuilder str = new StringBuilder();
        str.append("folderId:").append(folderId).append("  ");
        str.append("parentId:").append(parentId).append("  ");
        str.append("operate:").append(operate);
        return str.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The reads in createFromParcel depend on this order; changing it here alone would put
        // each value into the wrong field.
        dest.writeLong(this.folderId);
        dest.writeLong(this.parentId);
        dest.writeInt(this.operate);
    }

    public static final Parcelable.Creator<SendInfoFolderChange> CREATOR = new Parcelable.Creator<SendInfoFolderChange>() {
        @Override
        public SendInfoFolderChange createFromParcel(Parcel source) {
            // Reads folderId, parentId and operate in the same order that writeToParcel writes
            // them.
            SendInfoFolderChange value = new SendInfoFolderChange();
            value.setFolderId(source.readLong());
            value.setParentId(source.readLong());
            value.setOperate(source.readInt());
            return value;
        }

        @Override
        public SendInfoFolderChange[] newArray(int size) {
            // Returns a new array whose slots are all null.
            return new SendInfoFolderChange[size];
        }
    };
}
