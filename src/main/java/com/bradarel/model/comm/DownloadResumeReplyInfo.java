/*
 * Reply message holding one 8-byte slot at position 1, carrying the length still available for
 * download.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	DownloadResumeReplyInfo.java
 * <p>功能说明: 下载续传返回
 */
public class DownloadResumeReplyInfo {
	
	@Bytes(position = 1, size = 8)
	private long leftLength;					// 可下载长度
	
	public long getLeftLength() {
		return leftLength;
	}
	
	public void setLeftLength(long leftLength) {
		this.leftLength = leftLength;
	}

}
