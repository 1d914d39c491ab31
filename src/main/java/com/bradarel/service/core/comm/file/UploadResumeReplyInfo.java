/*
 * Holds one public eight-byte field, the count of bytes already uploaded.
 */
package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

public class UploadResumeReplyInfo {
    /**
     * 已上传字节数
     */
    @Bytes(position = 1,size = 8)
    public long doneLength;
}
