/*
 * Holds a download-resume request: client and file kinds, file id, bytes already received, and a
 * version string preceded by its UTF-8 byte length. The fields are ranked by position number
 * rather than declaration order, so doneLength is 4 and versionLength is 5.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

import java.nio.charset.StandardCharsets;

public class DownloadResumeInfo {
    /**
     * 用户身份(客户端标识) 1:移动端
     */
    @Bytes(position = 1, size = 4)
    private int userId;
    /**
     * 文件类型 1:附件文档
     */
    @Bytes(position = 2, size = 4)
    private int flag;
    /**
     * 文件ID
     */
    @Bytes(position = 3, size = 8)
    private long fileId;
    /**
     * 版本长度
     */
    @Bytes(position = 5,size = 4)
    private int versionLength;
    /**
     * 已下载字节数
     */
    @Bytes(position = 4, size = 8)
    private long doneLength;
    /**
     * 版本
     */
    @Bytes(position = 6)
    private String version;
    public DownloadResumeInfo(int userId, int flag, long fileId,String version, long doneLength) {
        this.userId = userId;
        this.flag = flag;
        this.fileId = fileId;
        this.version = version;
        // Counts UTF-8 bytes, not chars, so "v1" gives 2; a null version throws
        // NullPointerException.
        this.versionLength = version.getBytes(StandardCharsets.UTF_8).length;
        this.doneLength = doneLength;
    }
}
