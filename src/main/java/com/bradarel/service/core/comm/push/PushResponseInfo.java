/*
 * Holds a push reply: a one-byte reply type, an eight-byte identity and a two-byte check value.
 * The value-taking constructor derives the check value from the other two fields.
 */
package com.bradarel.service.core.comm.push;

import com.bradarel.service.core.ByteUtils;
import com.bradarel.service.core.comm.Bytes;

public class PushResponseInfo {
	/**
	 * 回复类型
	 */
	@Bytes(position = 1,size = 1)
	private int responseType;
	/**
	 * 标识
	 */
	@Bytes(position = 2,size = 8)
	private long identity;
	/**
	 * 校验位
	 */
	@Bytes(position = 3,size = 2)
	private int checkDigit;

	/**
	 * Leaves checkDigit at zero; the setters fill fields without recomputing it.
	 */
	public PushResponseInfo() {}

	public PushResponseInfo(int responseType, long identity) throws Exception {
		this.responseType = responseType;
		this.identity = identity;
		// Sum of two ByteUtils results: the first over responseType with argument 1, the same
		// number as its Bytes size, and the second over identity.
		this.checkDigit = ByteUtils.checkIntDigit(responseType,1) + ByteUtils.checkLongDigit(identity);
	}

	public int getResponseType() {
		return responseType;
	}

	public void setResponseType(int responseType) {
		this.responseType = responseType;
	}

	public long getIdentity() {
		return identity;
	}

	public void setIdentity(long identity) {
		this.identity = identity;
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
				.append("responseType:" + responseType + "  ")
				.append("identity:" + identity + "  ")
				.append("checkDigit:" + checkDigit));
	}
}
