/*
 * Carries the server's answer to an upload: the file id it assigned or confirmed and the file's
 * version, the version string coming after its own four-byte length field.
 */
package com.bradarel.model.comm;

public class UploadReplyInfo {

    @Bytes(position = 1, size = 8)  //回传的文件ID
    private long fileId;
    /**
     * Length of the returned version at position 3; the string carries no size tag of its own.
     */
    @Bytes(position = 2, size = 4)
    private int versionLength;
    @Bytes(position = 3)
    private String version;//回传的文件版本

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public int getVersionLength() {
        return versionLength;
    }

    public void setVersionLength(int versionLength) {
        this.versionLength = versionLength;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
