package com.bradarel.service.core.comm.file;

import com.bradarel.service.core.comm.Bytes;

/**
 * The file service's first answer to a transfer request: the message type and its code (0 = go
 * on, else the error).
 */
public class ResponseInfo {
    @Bytes(position = 1, size = 1)
    public int msgType;

    @Bytes(position = 2, size = 4)
    public int msgCode;
}
