/*
 * Holds one public eight-byte field at position 1, the total file length.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

public class DownloadResumeReplyInfo {
    /**
     * 文件总长度
     */
    @Bytes(position = 1,size = 8)
    public long fileLength;
}
