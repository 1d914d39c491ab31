/*
 * Holds login data tagged for a byte layout: a client type, then client version, serial number, an
 * eight-byte server number, account and password, with each string preceded by its UTF-8 byte
 * length. The full constructor derives every length from its string. The no-arg constructor plus
 * setters leave the lengths to the caller, since no setter recomputes one. toString lists the
 * fields in position order.
 */
package com.bradarel.service.core.comm.push;

import com.bradarel.service.core.comm.Bytes;

public class LoginInfo {

	/**
	 * 客户端类型, 2移动端
	 */
	@Bytes(position = 1,size = 4)
	private int clientType;
	/**
	 * 客户端版本长度
	 */
	@Bytes(position = 2,size = 4)
	private int clientVersionLength;
	/**
	 * 客户端版本
	 */
	@Bytes(position = 3)
	private String clientVersion;
	/**
	 * 序列号长度
	 */
	@Bytes(position = 4,size = 4)
	private int serialNumberLength;
	/**
	 * 序列号
	 */
	@Bytes(position = 5)
	private String serialNumber;
	/**
	 * 服务器编号
	 */
	@Bytes(position = 6,size = 8)
	private long serverId;
	/**
	 * 账号长度
	 */
	@Bytes(position = 7,size = 4)
	private int accountLength;
	/**
	 * 账号
	 */
	@Bytes(position = 8)
	private String account;
	/**
	 * 密码长度
	 */
	@Bytes(position = 9,size = 4)
	private int passwordLength;
	/**
	 * 密码
	 */
	@Bytes(position = 10)
	private String password;

	/**
	 * Leaves the ints and server number at zero and the strings null, to be filled through
	 * setters.
	 */
	public LoginInfo() {
	}

	/**
	 * Delegates with serverId 0L, so position 6 holds zero.
	 */
	public LoginInfo(int clientType, String account, String password, String clientVersion, String serialNumber) throws Exception {
		this(clientType,0L,account,password,clientVersion,serialNumber);
	}

	/**
	 * Declares Exception because String.getBytes(String) declares UnsupportedEncodingException for
	 * a charset name; null strings throw NullPointerException from getBytes.
	 */
	public LoginInfo(int clientType, long serverId, String account, String password, String clientVersion, String serialNumber) throws Exception {
		this.clientType = clientType;
		this.serverId = serverId;
		this.account = account;
		this.password = password;
		this.clientVersion = clientVersion;
		this.serialNumber = serialNumber;
		// Counts bytes, not chars: an account of "abc" gives 3, and a single character such as 中
		// also gives 3.
		this.clientVersionLength = clientVersion.getBytes("UTF-8").length;
		this.accountLength = this.account.getBytes("UTF-8").length;
		this.passwordLength = this.password.getBytes("UTF-8").length;
		this.serialNumberLength = this.serialNumber.getBytes("UTF-8").length;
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

	/**
	 * Not checked against serialNumber; keep it equal to that string's UTF-8 byte length.
	 */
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
	 * Leaves accountLength unchanged; call setAccountLength with the new UTF-8 byte length as
	 * well.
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

	/**
	 * As with setAccount, passwordLength is not updated.
	 */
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

	/**
	 * clientVersionLength is not updated here either.
	 */
	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	@Override
	public String toString() {
		// Fields appear in Bytes position order, separated by two spaces.
		return String.valueOf(new StringBuilder()
				.append("clientType:" + clientType + "  ")
				.append("clientVersionLength:" + clientVersionLength + "  ")
				.append("clientVersion:" + clientVersion + "  ")
				.append("serialNumberLength:" + serialNumberLength + "  ")
				.append("serialNumber:" + serialNumber + "  ")
				.append("serverId:" + serverId + "  ")
				.append("accountLength:" + accountLength + "  ")
				.append("account:" + account + "  ")
				.append("passwordLength:" + passwordLength + "  ")
				.append("password:" + password));
	}
}
