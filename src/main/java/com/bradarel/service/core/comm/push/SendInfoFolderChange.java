/*
 * Carries one folder-change record as an Android Parcelable: the id of a folder, the id of its
 * parent and an int operation code, with a @Bytes position and size on each field. writeToParcel
 * emits the fields as long, long, int, and CREATOR.createFromParcel reads them back in that same
 * order into an object built with the empty constructor. The two sides must change together,
 * because a Parcel holds no field names and any mismatch shifts every later value.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoFolderChange implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long folderId;
    @Bytes(position = 2, size = 8)
    private long parentId;
    @Bytes(position = 3, size = 4)
    private int operate;

    /**
     * Leaves every field at zero. CREATOR relies on this constructor and then fills each field
     * through its setter.
     */
    public SendInfoFolderChange() {
    }

    public SendInfoFolderChange(long folderId, long parentId, int operate) {
        this.folderId = folderId;
        this.parentId = parentId;
        this.operate = operate;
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
        // Gives, for example, folderId:7  parentId:3  operate:1, with two spaces between entries
        // and none after the last.
        StringBuilder sb = new StringBuilder();
        sb.append("folderId:" + folderId + "  ");
        sb.append("parentId:" + parentId + "  ");
        sb.append("operate:" + operate);
        return String.valueOf(sb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(folderId);
        dest.writeLong(parentId);
        dest.writeInt(operate);
    }
    public static final Parcelable.Creator<SendInfoFolderChange> CREATOR = new Parcelable.Creator<SendInfoFolderChange>() {
        @Override
        public SendInfoFolderChange createFromParcel(Parcel in) {
            SendInfoFolderChange sendInfoFolderChange = new SendInfoFolderChange();
            sendInfoFolderChange.setFolderId(in.readLong());
            sendInfoFolderChange.setParentId(in.readLong());
            sendInfoFolderChange.setOperate(in.readInt());
            return sendInfoFolderChange;
        }
        @Override
        public SendInfoFolderChange[] newArray(int size) {
            return new SendInfoFolderChange[size];
        }
    };
}
