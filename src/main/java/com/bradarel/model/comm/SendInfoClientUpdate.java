/*
 * Message carrying a single 4-byte update code at position 1, set through the constructor or the
 * setter.
 */
package com.bradarel.model.comm;

/**
 * <p>文件名:	SendInfoClientUpdate.java
 * <p>功能说明: 客户端更新
 */
public class SendInfoClientUpdate {
	
	@Bytes(position = 1, size = 4)
	private int updateCode; 							// 更新码

	/**
	 * Leaves updateCode at 0.
	 */
	public SendInfoClientUpdate() {
	}

	public SendInfoClientUpdate(int updateCode) {
		this.updateCode = updateCode;
	}

	public int getUpdateCode() {
		return updateCode;
	}

	public void setUpdateCode(int updateCode) {
		this.updateCode = updateCode;
	}

}
