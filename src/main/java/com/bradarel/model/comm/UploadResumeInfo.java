package com.bradarel.model.comm;

/**
 * Asks the file socket to go on with an upload: who, with which flag (0 a new version), which
 * file and the version being written.
 */
public class UploadResumeInfo {

	@Bytes(position = 1, size = 4)
	private int userId;
	@Bytes(position = 2, size = 4)
	private int flag;
	@Bytes(position = 3, size = 8)
	private long fileId;
	@Bytes(position = 4, size = 4)
	private int versionLength;
	@Bytes(position = 5)
	private String version;

	public UploadResumeInfo() {
	}

	public UploadResumeInfo(int userId, int flag, long fileId, String version) throws Exception {
		this.userId = userId;
		this.flag = flag;
		this.fileId = fileId;
		this.version = version;
		this.versionLength = version == null ? 0 : version.getBytes("UTF-8").length;
	}

	public int getUserId() {
		return userId;
	}

	public int getFlag() {
		return flag;
	}

	public long getFileId() {
		return fileId;
	}

	public String getVersion() {
		return version;
	}
}
