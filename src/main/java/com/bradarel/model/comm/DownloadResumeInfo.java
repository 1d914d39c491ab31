/*
 * Resume-download request carrying the user id, flag, file id, bytes already received, and a
 * version string with its length. The full constructor fills every slot; the empty one leaves
 * zeros and null for setters.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	DownloadResumeInfo.java
 * <p>功能说明: 下载续传请求
 */
public class DownloadResumeInfo {
	
	@Bytes(position = 1, size = 4)
	private int userId;							// 用户ID
	@Bytes(position = 2, size = 4)
	private int flag; 							// 标识
	@Bytes(position = 3, size = 8)
	private long fileId;						// 文件ID
	@Bytes(position = 5, size = 4)
	private int versionLength;					// 版本长度
	@Bytes(position = 6)
	private String version;						// 版本
	/**
	 * Declared last but annotated position 4, so by position it sits between fileId (3) and
	 * versionLength (5).
	 */
	@Bytes(position = 4, size = 8)
	private long doneLength;					// 已下载长度
	
	public DownloadResumeInfo() {}
	
	public DownloadResumeInfo(int userId, int flag, long fileId, String version, long doneLength) {
		this.userId = userId;
		this.flag = flag;
		this.fileId = fileId;
		this.version = version;
		// Takes version.length(), the UTF-16 char count. A null version throws
		// NullPointerException.
		this.versionLength = version.length();
		this.doneLength = doneLength;
	}
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getFlag() {
		return flag;
	}
	
	public void setFlag(int flag) {
		this.flag = flag;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getDoneLength() {
		return doneLength;
	}

	public void setDoneLength(long doneLength) {
		this.doneLength = doneLength;
	}

	public int getVersionLength() {
		return versionLength;
	}

	public void setVersionLength(int versionLength) {
		this.versionLength = versionLength;
	}

	public String getVersion() {
		return version;
	}

	/**
	 * This setter does not update versionLength; set both together.
	 */
	public void setVersion(String version) {
		this.version = version;
	}

}
