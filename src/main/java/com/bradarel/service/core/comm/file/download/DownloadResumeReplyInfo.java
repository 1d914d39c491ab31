/*
 * Wraps one 8-byte long, leftLength, at @Bytes position 1, with a plain getter and setter.
 */
package com.bradarel.service.core.comm.file.download;

import com.bradarel.service.core.comm.Bytes;

public class DownloadResumeReplyInfo {
	@Bytes(position = 1, size = 8)
	private long leftLength;

	public long getLeftLength() {
		return leftLength;
	}

	public void setLeftLength(long leftLength) {
		this.leftLength = leftLength;
	}
}
