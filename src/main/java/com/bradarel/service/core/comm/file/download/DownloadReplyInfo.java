/*
 * Wraps one 8-byte long, fileLength, at @Bytes position 1, with a plain getter and setter.
 */
package com.bradarel.service.core.comm.file.download;

import com.bradarel.service.core.comm.Bytes;

public class DownloadReplyInfo {
	@Bytes(position = 1, size = 8)
	private long fileLength;

	public long getFileLength() {
		return fileLength;
	}

	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}
}
