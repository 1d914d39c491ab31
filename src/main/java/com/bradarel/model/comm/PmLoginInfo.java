/*
 * Login message with ten slots: the client type, the server id, and four strings (client version,
 * serial number, account and password). Each string is preceded by a 4-byte length slot. Both full
 * constructors store the strings first and then compute each length as its UTF-8 byte count, so
 * every length matches the encoded bytes. The no-argument constructor leaves all zeros and nulls.
 */
package com.bradarel.model.comm;

import java.io.UnsupportedEncodingException;

/**
 * <p>文件名:	PmLoginInfo.java
 * <p>功能说明: 消息登录
 */
public class PmLoginInfo {

	@Bytes(position = 1, size = 4)
	private int clientType;
	@Bytes(position = 2, size = 4)
	private int clientVersionLength;
	@Bytes(position = 3)
	private String clientVersion;
	@Bytes(position = 4, size = 4)
	private int serialNumberLength;
	@Bytes(position = 5)
	private String serialNumber;
	@Bytes(position = 6, size = 8)
	private long serverId;
	@Bytes(position = 7, size = 4)
	private int accountLength;
	@Bytes(position = 8)
	private String account;
	@Bytes(position = 9, size = 4)
	private int passwordLength;
	@Bytes(position = 10)
	private String password;

	/**
	 * Leaves serverId at 0. A null string argument throws NullPointerException when its bytes are
	 * taken. Example: the two-character account 用户 encodes to 6 UTF-8 bytes, so accountLength is
	 * 6, not 2.
	 */
	public PmLoginInfo(int clientType, String account, String password, String clientVersion, String serialNumber) throws UnsupportedEncodingException {
		this.clientType = clientType;
		this.account = account;
		this.password = password;
		this.clientVersion = clientVersion;
		this.serialNumber = serialNumber;
		// The lengths are computed after assignment because they read the fields just set. UTF-8
		// is a charset every JVM must support, so the declared UnsupportedEncodingException does
		// not occur in practice.
		this.clientVersionLength = this.clientVersion.getBytes("UTF-8").length;
		this.accountLength = this.account.getBytes("UTF-8").length;
		this.passwordLength = this.password.getBytes("UTF-8").length;
		this.serialNumberLength = this.serialNumber.getBytes("UTF-8").length;
	}

	/**
	 * Same as the constructor above, but also fills the 8-byte serverId slot.
	 */
	public PmLoginInfo(int clientType, long serverId, String account, String password, String clientVersion, String serialNumber) throws UnsupportedEncodingException {
		this.clientType = clientType;
		this.serverId = serverId;
		this.account = account;
		this.password = password;
		this.clientVersion = clientVersion;
		this.serialNumber = serialNumber;
		this.clientVersionLength = this.clientVersion.getBytes("UTF-8").length;
		this.accountLength = this.account.getBytes("UTF-8").length;
		this.passwordLength = this.password.getBytes("UTF-8").length;
		this.serialNumberLength = this.serialNumber.getBytes("UTF-8").length;
	}

	public PmLoginInfo() {

	}

	public int getClientType() {
		return clientType;
	}

	public void setClientType(int clientType) {
		this.clientType = clientType;
	}

	public int getSerialNumberLength() {
		return serialNumberLength;
	}

	public void setSerialNumberLength(int serialNumberLength) {
		this.serialNumberLength = serialNumberLength;
	}

	public String getSerialNumber() {
		return serialNumber;
	}

	public void setSerialNumber(String serialNumber) {
		this.serialNumber = serialNumber;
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
	 * The string setters do not recompute lengths. After setClientVersion, setSerialNumber,
	 * setAccount or setPassword, set the matching length to the new UTF-8 byte count.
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

	public int getClientVersionLength() {
		return clientVersionLength;
	}

	public void setClientVersionLength(int clientVersionLength) {
		this.clientVersionLength = clientVersionLength;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

}
