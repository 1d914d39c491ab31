/*
 * File-change message with three fixed slots, 20 bytes by their sizes: an 8-byte file id, an
 * 8-byte parent id and a 4-byte operation code.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	SendInfoFileChange.java
 * <p>功能说明: 文件改变
 */
public class SendInfoFileChange {

	@Bytes(position = 1, size = 8)
	private long fileId;								// 文件ID
	@Bytes(position = 2, size = 8)
	private long parentId;								// 父ID
	@Bytes(position = 3, size = 4)
	private int operate;								// 操作码

	public SendInfoFileChange() {

	}

	/**
	 * Fills all three slots; the empty constructor leaves them at 0 for setters. The operation
	 * code is a plain int with no named values here.
	 */
	public SendInfoFileChange(long fileId, long parentId, int operate) {
		this.fileId = fileId;
		this.parentId = parentId;
		this.operate = operate;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public int getOperate() {
		return operate;
	}

	public void setOperate(int operate) {
		this.operate = operate;
	}

}
