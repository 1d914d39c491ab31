/*
 * Marks the end of an upload by naming the file's eight-byte id and its version, the version
 * string sitting after its own four-byte length field.
 */
package com.bradarel.model.comm;

public class UploadEndInfo {

    @Bytes(position = 1, size = 8)
    private long fileId;
    /**
     * Length of version at position 3, which has no size tag, so set both together.
     */
    @Bytes(position = 2, size = 4)
    private int versionLength;
    @Bytes(position = 3)
    private String version;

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
