/*
 * Carries one eight-byte count, doneLength, for replies about resuming an upload.
 */
package com.bradarel.model.comm;

public class UploadResumeReplyInfo {

    @Bytes(position = 1, size = 8)
    private long doneLength;

    public long getDoneLength() {
        return doneLength;
    }

    public void setDoneLength(long doneLength) {
        this.doneLength = doneLength;
    }
}
