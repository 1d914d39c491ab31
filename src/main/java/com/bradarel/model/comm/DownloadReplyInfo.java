/*
 * Reply message holding one 8-byte slot, the file length, at position 1; the width matches a Java
 * long.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	DownloadReplyInfo.java
 * <p>功能说明: 下载返回
 */
public class DownloadReplyInfo {
	
	@Bytes(position = 1, size = 8)
	private long fileLength;					// 文件大小
	
	public long getFileLength() {
		return fileLength;
	}
	
	public void setFileLength(long fileLength) {
		this.fileLength = fileLength;
	}

}
