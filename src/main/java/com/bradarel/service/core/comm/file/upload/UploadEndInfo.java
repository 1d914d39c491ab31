/*
 * Holds an 8-byte fileId, a 4-byte versionLength and an unsized version string at @Bytes positions
 * 1 to 3. No constructor ties versionLength to version.
 */
package com.bradarel.service.core.comm.file.upload;

import com.bradarel.service.core.comm.Bytes;

public class UploadEndInfo {
	@Bytes(position = 1, size = 8)
	private long fileId;

	/**
	 * Callers must set this to match version, since setVersion leaves it unchanged.
	 */
	@Bytes(position = 2, size = 4)
	private int versionLength;

	@Bytes(position = 3)
	private String version;

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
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
