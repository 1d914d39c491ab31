/*
 * Reports a damaged file by its ID, name, parent folder ID, version string and handling time, and
 * passes that record across processes as a Parcelable. The Parcel constructor and writeToParcel
 * share one fixed sequence of seven values, and CREATOR calls that constructor on the receiving
 * side. The name and the version each travel with an int length that is set separately.
 */
package com.bradarel.service.core.comm.push;

import android.os.Parcel;
import android.os.Parcelable;

import com.bradarel.service.core.comm.Bytes;

/**
 * 文件损坏信息。
 */
public class SendInfoFileBroken implements Parcelable {
    /**
     * 文件ID。
     */
    @Bytes(position = 1, size = 8)
    private long fileId;
    /**
     * 文件名的长度。
     */
    @Bytes(position = 2, size = 4)
    private int fileNameLength;
    /**
     * 文件名。
     */
    @Bytes(position = 3)
    private String fileName;
    /**
     * 父文件夹的文档ID。
     */
    @Bytes(position = 4, size = 8)
    private long parentId;
    /**
     * 文件版本的长度。
     */
    @Bytes(position = 5, size = 4)
    private int fileVersionLength;
    /**
     * 文件版本。
     */
    @Bytes(position = 6)
    private String fileVersion;
    /**
     * 处理时间。
     */
    @Bytes(position = 7, size = 8)
    private long handleTime;

    public SendInfoFileBroken() {
    }

    /**
     * This constructor is public, so any caller holding a Parcel positioned at the start of this
     * record can rebuild the object directly. It consumes exactly what writeToParcel writes (long,
     * int, String, long, int, String, long) and leaves the Parcel positioned after the final long.
     */
    public SendInfoFileBroken(Parcel in) {
        this.fileId = in.readLong();
        this.fileNameLength = in.readInt();
        this.fileName = in.readString();
        this.parentId = in.readLong();
        this.fileVersionLength = in.readInt();
        this.fileVersion = in.readString();
        this.handleTime = in.readLong();
    }

    /**
     * CREATOR is the Parcelable hook and delegates to the Parcel constructor.
     */
    public static final Creator<SendInfoFileBroken> CREATOR = new Creator<SendInfoFileBroken>() {
        @Override
        public SendInfoFileBroken createFromParcel(Parcel parcel) {
            return new SendInfoFileBroken(parcel);
        }

        @Override
        public SendInfoFileBroken[] newArray(int i) {
            return new SendInfoFileBroken[i];
        }
    };

    /**
     * Zero means no file descriptors are written.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeLong(this.fileId);
        parcel.writeInt(this.fileNameLength);
        parcel.writeString(this.fileName);
        parcel.writeLong(this.parentId);
        parcel.writeInt(this.fileVersionLength);
        parcel.writeString(this.fileVersion);
        parcel.writeLong(this.handleTime);
    }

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
        this.fileVersion = fileVersion;
    }

    public long getHandleTime() {
        return handleTime;
    }

    public void setHandleTime(long handleTime) {
        this.handleTime = handleTime;
    }
}
