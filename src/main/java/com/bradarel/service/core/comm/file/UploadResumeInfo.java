/*
 * Holds an upload-resume request: client and file kinds, file id, file length, then version and
 * SHA-1 strings, each right after its four-byte UTF-8 length, at positions 1 to 8.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

import java.nio.charset.StandardCharsets;

public class UploadResumeInfo {
    /**
     *  用户身份 1:移动端
     */
    @Bytes(position = 1,size = 4)
    private int userId;
    /**
     * 文件类型 1:附件文档
     */
    @Bytes(position = 2,size = 4)
    private int flag;
    /**
     * 文件ID
     */
    @Bytes(position = 3,size = 8)
    private long fileId;
    /**
     * 文件长度
     */
    @Bytes(position = 4,size = 8)
    private long fileLength;
    /**
     * 版本长度
     */
    @Bytes(position = 5,size = 4)
    private int versionLength;
    /**
     * 版本
     */
    @Bytes(position = 6)
    private String version;
    /**
     * SHA1长度
     */
    @Bytes(position = 7,size = 4)
    private int sha1Length;
    /**
     * SHA1
     */
    @Bytes(position = 8)
    private String sha1;

    /**
     * Both length fields are derived here; a null version or sha1 throws NullPointerException from
     * getBytes.
     */
    public UploadResumeInfo(int userId, int flag, long fileId, long fileLength, String version, String sha1) {
        this.userId = userId;
        this.flag = flag;
        this.fileId = fileId;
        this.fileLength = fileLength;
        this.version = version;
        this.versionLength = version.getBytes(StandardCharsets.UTF_8).length;
        this.sha1 = sha1;
        // A 40-character hex digest gives 40, since ASCII characters take one byte each in UTF-8.
        this.sha1Length = sha1.getBytes(StandardCharsets.UTF_8).length;
    }
}
