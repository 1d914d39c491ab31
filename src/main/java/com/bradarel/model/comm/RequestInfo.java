/*
 * General request message: a 1-byte message type and an 8-byte server id, followed by the account
 * and password, each after a 4-byte length slot. The constructors compute both lengths from the
 * strings; the empty constructor leaves zeros and nulls for setters.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	RequestInfo.java
 * <p>功能说明: 通用请求
 */
public class RequestInfo {

	/**
	 * msgType has a one-byte slot although the field is an int.
	 */
	@Bytes(position = 1, size = 1)
	private int msgType;
	@Bytes(position = 2, size = 8)
	private long serverId;
	@Bytes(position = 3, size = 4)
	private int accountLength;
	@Bytes(position = 4)
	private String account;
	@Bytes(position = 5, size = 4)
	private int passwordLength;
	@Bytes(position = 6)
	private String password;

	/**
	 * Leaves serverId at 0. A null account or password throws NullPointerException.
	 */
	public RequestInfo(int msgType, String account, String password) throws Exception {
		this.msgType = msgType;
		// As in PmLoginInfo, these lengths count UTF-8 bytes, so they match the encoded size.
		this.accountLength = account.getBytes("UTF-8").length;
		this.account = account;
		this.passwordLength = password.getBytes("UTF-8").length;
		this.password = password;
	}

	/**
	 * Same as above, plus the server id.
	 */
	public RequestInfo(int msgType, long serverId, String account, String password) throws Exception {
		this.msgType = msgType;
		this.serverId = serverId;
		this.accountLength = account.getBytes("UTF-8").length;
		this.account = account;
		this.passwordLength = password.getBytes("UTF-8").length;
		this.password = password;
	}

	public RequestInfo() {

	}

	public int getMsgType() {
		return msgType;
	}

	public void setMsgType(int msgType) {
		this.msgType = msgType;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public int getAccountLength() {
		return accountLength;
	}

	public void setAccountLength(int accountLength) {
		this.accountLength = accountLength;
	}

	public String getAccount() {
		return account;
	}

	/**
	 * Setting the account or password does not refresh its length slot; set both.
	 */
	public void setAccount(String account) {
		this.account = account;
	}

	public int getPasswordLength() {
		return passwordLength;
	}

	public void setPasswordLength(int passwordLength) {
		this.passwordLength = passwordLength;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}
