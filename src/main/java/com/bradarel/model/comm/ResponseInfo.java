package com.bradarel.model.comm;

/**
 * The file socket's answer to a transfer request: the request type it answers and its code
 * (above 0 accepted; the downloader reads 1 as "start" and 2 as "already complete").
 */
public class ResponseInfo {

	@Bytes(position = 1, size = 1)
	private int msgType;
	@Bytes(position = 2, size = 4)
	private int msgCode;

	public ResponseInfo() {
	}

	public int getMsgType() {
		return msgType;
	}

	public int getMsgCode() {
		return msgCode;
	}
}
