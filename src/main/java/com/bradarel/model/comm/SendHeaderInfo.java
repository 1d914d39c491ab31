/*
 * Message header with four slots that total 13 bytes by their sizes: a 1-byte type, an 8-byte
 * identity, a 2-byte whole-message length and a 2-byte check digit.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	SendHeaderInfo.java
 * <p>功能说明: 消息头
 */
public class SendHeaderInfo {

	@Bytes(position = 1, size = 1)
	private int pushType;						// 消息类型
	@Bytes(position = 2, size = 8)
	private long identity;						// 标识串
	@Bytes(position = 3, size = 2)
	private int pushLength;						// 消息整体长度
	@Bytes(position = 4, size = 2)
	private int checkDigit;						// 校验码

	public SendHeaderInfo() {

	}

	/**
	 * Stores the values as given. Neither the message length nor the check digit is computed here,
	 * so the caller must supply both.
	 */
	public SendHeaderInfo(int pushType, long identity, int pushLength, int checkDigit) {
		this.pushType = pushType;
		this.identity = identity;
		this.pushLength = pushLength;
		this.checkDigit = checkDigit;
	}

	public int getPushType() {
		return pushType;
	}

	public void setPushType(int pushType) {
		this.pushType = pushType;
	}

	public long getIdentity() {
		return identity;
	}

	public void setIdentity(long identity) {
		this.identity = identity;
	}

	public int getPushLength() {
		return pushLength;
	}

	public void setPushLength(int pushLength) {
		this.pushLength = pushLength;
	}

	public int getCheckDigit() {
		return checkDigit;
	}

	public void setCheckDigit(int checkDigit) {
		this.checkDigit = checkDigit;
	}

}
