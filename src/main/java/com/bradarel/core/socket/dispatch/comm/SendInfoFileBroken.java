/*
 * Describes a file with an interrupted transfer: the file id and name, the parent id, a version
 * string and the time the entry was last updated. It travels between Android components as a
 * Parcelable, and the @Bytes positions 1 to 7 list the same field order that the Parcel read and
 * write code follows. Both string fields are preceded by an int length field that @Bytes names,
 * and the two are kept as separate values.
 */
package com.bradarel.core.socket.dispatch.comm;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 断点信息
 */
public class SendInfoFileBroken implements Parcelable {
    /**
     * 文件ID
     */
    @Bytes(position = 1, size = 8) private long fileId;
    /**
     * (n1)文件名称长度
     */
    @Bytes(position = 2, size = 4) private int fileNameLength;
    /**
     * 文件名称, 长度：n1
     */
    @Bytes(position = 3, length = "fileNameLength") private String fileName;
    /**
     * 父组ID
     */
    @Bytes(position = 4, size = 8) private long parentId;
    /**
     * (n2)文件版本长度
     */
    @Bytes(position = 5, size = 4) private int fileVersionLength;
    /**
     * 文件版本, 长度：n2
     */
    @Bytes(position = 6, length = "fileVersionLength") private String fileVersion;
    /**
     * 断点文件更新时间
     */
    @Bytes(position = 7, size = 8) private long handleTime;

    /**
     * Fields stay at 0 or null until set.
     */
    public SendInfoFileBroken() {
    }

    /**
     * 从流中还原Parcel对象
     * @param parcel Parcel对象
     */
    public SendInfoFileBroken(Parcel parcel) {
        // This Parcel constructor is public, so code outside the class can also rebuild an
        // instance from a Parcel. It has to read in the order long, int, String, long, int,
        // String, long, exactly as writeToParcel writes.
        this.fileId = parcel.readLong();
        this.fileNameLength = parcel.readInt();
        this.fileName = parcel.readString();
        // parentId is a long placed between the file name and the version length, and its read
        // must stay in this slot.
        this.parentId = parcel.readLong();
        this.fileVersionLength = parcel.readInt();
        this.fileVersion = parcel.readString();
        this.handleTime = parcel.readLong();
    }

    @Override
    public int describeContents() {
        // No file descriptors are flattened, so the result is 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.fileId);
        dest.writeInt(this.fileNameLength);
        // writeString handles a null fileName, and readString restores it as null.
        dest.writeString(this.fileName);
        dest.writeLong(this.parentId);
        dest.writeInt(this.fileVersionLength);
        dest.writeString(this.fileVersion);
        dest.writeLong(this.handleTime);
    }

    public static final Parcelable.Creator<SendInfoFileBroken> CREATOR = new Parcelable.Creator<SendInfoFileBroken>() {
        @Override
        public SendInfoFileBroken createFromParcel(Parcel source) {
            // Builds the instance through the Parcel constructor.
            return new SendInfoFileBroken(source);
        }

        @Override
        public SendInfoFileBroken[] newArray(int size) {
            // Returns an array of nulls with the requested length.
            return new SendInfoFileBroken[size];
        }
    };

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getFileNameLength() {
        return fileNameLength;
    }

    public void setFileNameLength(int fileNameLength) {
        this.fileNameLength = fileNameLength;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        // fileNameLength is left as it was; the name and its length are updated separately.
        this.fileName = fileName;
    }

    public long getParentId() {
        return parentId;
    }

    public void setParentId(long parentId) {
        this.parentId = parentId;
    }

    public int getFileVersionLength() {
        return fileVersionLength;
    }

    public void setFileVersionLength(int fileVersionLength) {
        this.fileVersionLength = fileVersionLength;
    }

    public String getFileVersion() {
        return fileVersion;
    }

    public void setFileVersion(String fileVersion) {
        // fileVersionLength is left as it was; the version and its length are updated separately.
        this.fileVersion = fileVersion;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }
}
