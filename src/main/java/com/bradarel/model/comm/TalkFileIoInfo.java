package com.bradarel.model.comm;

/**
 * Opens a talk file transfer on the file socket (service.io.Uploader / Downloader): who asks and
 * for which file.
 */
public class TalkFileIoInfo {

	@Bytes(position = 1, size = 4)
	private int userId;
	@Bytes(position = 2, size = 8)
	private long fileId;

	public TalkFileIoInfo() {
	}

	public TalkFileIoInfo(int userId, long fileId) {
		this.userId = userId;
		this.fileId = fileId;
	}

	public int getUserId() {
		return userId;
	}

	public long getFileId() {
		return fileId;
	}
}
