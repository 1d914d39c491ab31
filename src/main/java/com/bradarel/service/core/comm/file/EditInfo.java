/*
 * Holds an edit request for a file: client and file kinds, file id, file length, and a version
 * string with its UTF-8 byte length, at positions 1 to 6 in declaration order.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

import java.nio.charset.StandardCharsets;

public class EditInfo {

    /**
     * 用户身份(客户端标识) 1 移动端
     */
    @Bytes(position = 1, size = 4)
    private int userId;
    /**
     * 文件类型 1 附件文档文件
     */
    @Bytes(position = 2, size = 4)
    private int flag;
    /**
     * 文件ID
     */
    @Bytes(position = 3, size = 8)
    private long fileId;
    /**
     * 文件长度
     */
    @Bytes(position = 4, size = 8)
    private long fileLength;
    /**
     * 文件版本长度
     */
    @Bytes(position = 5, size = 4)
    private int versionLength;
    /**
     * 文件版本
     */
    @Bytes(position = 6)
    private String version;
    public EditInfo(int userId, int flag, long fileId, long fileLength,String version) throws Exception {
        this.userId = userId;
        this.flag = flag;
        this.fileId = fileId;
        this.fileLength = fileLength;
        this.version = version;
        // Derived from the version as UTF-8 bytes, so "1.0" gives 3; a null version throws
        // NullPointerException.
        this.versionLength = version.getBytes(StandardCharsets.UTF_8).length;
    }
}
