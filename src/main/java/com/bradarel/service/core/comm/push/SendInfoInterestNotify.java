/*
 * Carries one notification about a folder item as an Android Parcelable: a remind id, the item's
 * id, type and name, its parent folder's id and name, and the operation, its time and the
 * operator's id and name. Each of the three strings follows an int field named as its length. The
 * @Bytes annotations number all thirteen fields in that order and give sizes only to the numeric
 * ones. writeToParcel and CREATOR.createFromParcel walk the fields in the same order, so adding or
 * moving a field means editing both, along with its annotation position.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

public class SendInfoInterestNotify implements Parcelable {
    @Bytes(position = 1, size = 8)
    private long remindId;
    @Bytes(position = 2, size = 8)
    private long fid;
    /**
     * Annotated with size 1 but held as an int. The Parcel path still writes and reads it with
     * writeInt and readInt, so it takes a full int there.
     */
    @Bytes(position = 3, size = 1)
    private int fType;
    /**
     * Each length field is set separately from the string after it, and nothing here keeps them in
     * step. Setting fName alone leaves fNameLength unchanged.
     */
    @Bytes(position = 4, size = 4)
    private int fNameLength;
    /**
     * String fields carry a position but no size, unlike every numeric field in this class.
     */
    @Bytes(position = 5)
    private String fName;
    @Bytes(position = 6, size = 8)
    private long parentFolderId;
    @Bytes(position = 7, size = 4)
    private int parentFolderNameLength;
    @Bytes(position = 8)
    private String parentFolderName;
    @Bytes(position = 9, size = 4)
    private int operate;
    @Bytes(position = 10, size = 8)
    private long operateTime;
    @Bytes(position = 11, size = 4)
    private int operatorId;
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
        // Lists all thirteen fields in declaration order, two spaces apart. A null string prints
        // as null, for example fName:null.
        StringBuilder sb = new StringBuilder();
        sb.append("remindId:" + remindId + "  ");
        sb.append("fid:" + fid + "  ");
        sb.append("fType:" + fType + "  ");
        sb.append("fNameLength:" + fNameLength + "  ");
        sb.append("fName:" + fName + "  ");
        sb.append("parentFolderId:" + parentFolderId + "  ");
        sb.append("parentFolderNameLength:" + parentFolderNameLength + "  ");
        sb.append("parentFolderName:" + parentFolderName + "  ");
        sb.append("operate:" + operate + "  ");
        sb.append("operateTime:" + operateTime + "  ");
        sb.append("operatorId:" + operatorId + "  ");
        sb.append("operatorNameLength:" + operatorNameLength + "  ");
        sb.append("operatorName:" + operatorName);
        return String.valueOf(sb);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order here is long, long, int, int, string, long, int, string, int, long, int, int,
        // string, and createFromParcel must read exactly that sequence.
        dest.writeLong(remindId);
        dest.writeLong(fid);
        dest.writeInt(fType);
        dest.writeInt(fNameLength);
        // Parcel.writeString accepts null and readString hands null back, so unset names
        // round-trip as null.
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
    /**
     * Android looks up this public static field by the name CREATOR to rebuild objects of this
     * class from a Parcel.
     */
    public static final Parcelable.Creator<SendInfoInterestNotify> CREATOR = new Parcelable.Creator<SendInfoInterestNotify>() {
        @Override
        public SendInfoInterestNotify createFromParcel(Parcel in) {
            // Built through the implicit no-arg constructor, since the class declares none. Every
            // field is then filled by its setter in write order.
            SendInfoInterestNotify sendInfoInterestNotify = new SendInfoInterestNotify();
            sendInfoInterestNotify.setRemindId(in.readLong());
            sendInfoInterestNotify.setFid(in.readLong());
            sendInfoInterestNotify.setfType(in.readInt());
            sendInfoInterestNotify.setfNameLength(in.readInt());
            sendInfoInterestNotify.setfName(in.readString());
            sendInfoInterestNotify.setParentFolderId(in.readLong());
            sendInfoInterestNotify.setParentFolderNameLength(in.readInt());
            sendInfoInterestNotify.setParentFolderName(in.readString());
            sendInfoInterestNotify.setOperate(in.readInt());
            sendInfoInterestNotify.setOperateTime(in.readLong());
            sendInfoInterestNotify.setOperatorId(in.readInt());
            sendInfoInterestNotify.setOperatorNameLength(in.readInt());
            sendInfoInterestNotify.setOperatorName(in.readString());
            return sendInfoInterestNotify;
        }
        @Override
        public SendInfoInterestNotify[] newArray(int size) {
            // Returns an array of nulls of the requested length for the Parcel machinery to fill.
            return new SendInfoInterestNotify[size];
        }
    };
}
