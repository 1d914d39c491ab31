/*
 * Carries an ordered @Bytes layout of two 4-byte ints, two 8-byte longs, a 4-byte length and then
 * the version string, which has no fixed size. The full constructor fills every field and derives
 * versionLength from version. The no-argument constructor and the setters set each field on its
 * own.
 */
package com.bradarel.service.core.comm.file.download;

import com.bradarel.service.core.comm.Bytes;

public class DownloadResumeInfo {
	@Bytes(position = 1, size = 4)
	private int userId;

	@Bytes(position = 2, size = 4)
	private int flag;

	@Bytes(position = 3, size = 8)
	private long fileId;

	@Bytes(position = 4, size = 8)
	private long doneLength;

	/**
	 * Byte count of version in UTF-8. It sits at the position just before the unsized version
	 * field.
	 */
	@Bytes(position = 5, size = 4)
	private int versionLength;

	@Bytes(position = 6)
	private String version;

	public DownloadResumeInfo() {
	}

	/**
	 * Throws if version is null or UTF-8 is unsupported. Because versionLength counts bytes rather
	 * than characters, "1.2" gives 3 and "é" gives 2.
	 */
	public DownloadResumeInfo(int userId, int flag, long fileId, String version, long doneLength) throws Exception {
		this.userId = userId;
		this.flag = flag;
		this.fileId = fileId;
		this.version = version;
		this.versionLength = version.getBytes("UTF-8").length;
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

	public void setVersion(String version) {
		this.version = version;
	}
}
