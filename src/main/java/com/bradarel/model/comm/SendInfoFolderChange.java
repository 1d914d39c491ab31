/*
 * Folder-change message with three fixed slots, 20 bytes by their sizes: an 8-byte folder id, an
 * 8-byte parent folder id and a 4-byte operation code. It has the same layout as the file-change
 * message.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	SendInfoFolderChange.java
 * <p>功能说明: 文件夹改变
 */
public class SendInfoFolderChange {

	@Bytes(position = 1, size = 8)
	private long folderId;								// 文件夹ID
	@Bytes(position = 2, size = 8)
	private long parentId;								// 父文件夹ID
	@Bytes(position = 3, size = 4)
	private int operate;								// 操作码

	public SendInfoFolderChange() {

	}

	/**
	 * Fills all three slots; the empty constructor leaves them at 0.
	 */
	public SendInfoFolderChange(long folderId, long parentId, int operate) {
		this.folderId = folderId;
		this.parentId = parentId;
		this.operate = operate;
	}

	public long getFolderId() {
		return folderId;
	}

	public void setFolderId(long folderId) {
		this.folderId = folderId;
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
