/*
 * Has public fields and no constructor, so versionLength is not derived from version, and whoever
 * fills them must set it to the version's byte length.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

public class UploadEndInfo {
    /**
     * 文件id
     */
    @Bytes(position = 1,size = 8)
    public long fileId;
    /**
     * 版本长度
     */
    @Bytes(position = 2,size = 4)
    public int versionLength;
    /**
     * 文件版本
     */
    @Bytes(position = 3)
    public String version;

    /**
     * Wraps version in single quotes.
     */
    @Override
    public String toString() {
        return "UploadEndInfo{fileId=" + fileId + ", versionLength=" + versionLength +  ", version='" + version +  "'}";
    }
}
