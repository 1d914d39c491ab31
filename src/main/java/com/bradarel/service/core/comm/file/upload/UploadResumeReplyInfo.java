/*
 * Wraps one 8-byte long, doneLength, at @Bytes position 1, with a plain getter and setter.
 */
package com.bradarel.service.core.comm.file.upload;

import com.bradarel.service.core.comm.Bytes;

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
