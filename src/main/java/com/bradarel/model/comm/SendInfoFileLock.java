/*
 * File-lock message that is also a Serializable bean. It holds the user id, file id and lock time,
 * then the user name after its 4-byte length, giving 24 fixed bytes before the name.
 */
package com.bradarel.model.comm;

import java.io.Serializable;

/**
 * <p>文件名:	SendInfoFileLock.java
 * <p>功能说明: 文件加锁
 */
public class SendInfoFileLock implements Serializable {

	/**
	 * Fixed serialization id; saved copies read back only while it matches.
	 */
	private static final long serialVersionUID = 1L;
	
	@Bytes(position = 1, size = 4)
	private int userId;									// 锁定用户ID
	@Bytes(position = 2, size = 8)
	private long fileId;								// 文件ID
	@Bytes(position = 3, size = 8)
	private long lockTime;								// 锁定时间
	@Bytes(position = 4, size = 4)
	private int userNameLength;							// 锁定用户名称长度
	@Bytes(position = 5)
	private String userName;							// 锁定用户名称
	
	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public long getFileId() {
		return fileId;
	}

	public void setFileId(long fileId) {
		this.fileId = fileId;
	}

	public long getLockTime() {
		return lockTime;
	}

	public void setLockTime(long lockTime) {
		this.lockTime = lockTime;
	}

	public int getUserNameLength() {
		return userNameLength;
	}

	public void setUserNameLength(int userNameLength) {
		this.userNameLength = userNameLength;
	}

	public String getUserName() {
		return userName;
	}

	/**
	 * No constructor fills the fields, and this setter leaves userNameLength unchanged, so set the
	 * length alongside the name.
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}

}
