/*
 * Holds a push message header: a one-byte push type, an eight-byte identity, a two-byte content
 * length and a two-byte check value. By their declared sizes these add up to thirteen bytes.
 */
package com.bradarel.service.core.comm.push;

import com.bradarel.service.core.comm.Bytes;

public class PushHeaderInfo {

	/**
	 * 推送类型
	 */
	@Bytes(position = 1,size = 1)
	private int pushType;
	/**
	 * 标识
	 */
	@Bytes(position = 2,size = 8)
	private long identity;
	/**
	 * 推送内容长度
	 */
	@Bytes(position = 3,size = 2)
	private int pushLength;
	/**
	 * 校验位
	 */
	@Bytes(position = 4,size = 2)
	private int checkDigit;
	/**
	 * Leaves all fields at zero, to be filled through setters.
	 */
	public PushHeaderInfo() {
	}
	/**
	 * Stores checkDigit as given; unlike PushResponseInfo, nothing here computes it from the other
	 * fields.
	 */
	public PushHeaderInfo(int pushType, long identity, int pushLength, int checkDigit) {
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
	/**
	 * pushLength is an int, but its Bytes width is 2.
	 */
	public void setPushLength(int pushLength) {
		this.pushLength = pushLength;
	}
	public int getCheckDigit() {
		return checkDigit;
	}
	public void setCheckDigit(int checkDigit) {
		this.checkDigit = checkDigit;
	}
	@Override
	public String toString() {
		return String.valueOf(new StringBuilder()
				.append("pushType:" + pushType + "  ")
				.append("identity:" + identity + "  ")
				.append("pushLength:" + pushLength + "  ")
				.append("checkDigit:" + checkDigit));
	}
}
