/*
 * Bean for a file in the recycle bin, recording who deleted it and when. It also derives a numeric
 * key from the delete time.
 */
package com.bradarel.model.biz;

import java.util.Date;

/**
 * <p>文件名:	RecycleBizInfo.java
 * <p>功能说明: 回收站文件
 */
public class RecycleBizInfo extends BaseBizExInfo {

	private static final long serialVersionUID = 1L;

	private int delOperatorId;									// 删除人ID
	private String delOperatorName;								// 删除人名称
	private Date delTime; 										// 删除时间

	public int getDelOperatorId() {
		return delOperatorId;
	}

	public void setDelOperatorId(int delOperatorId) {
		this.delOperatorId = delOperatorId;
	}

	public String getDelOperatorName() {
		return delOperatorName;
	}

	public void setDelOperatorName(String delOperatorName) {
		this.delOperatorName = delOperatorName;
	}

	public Date getDelTime() {
		return delTime;
	}

	public void setDelTime(Date delTime) {
		this.delTime = delTime;
	}

	/**
	 * Returns delTime in epoch milliseconds, or 0 when it is unset. A time 1500 ms past the epoch
	 * gives 1500.
	 */
	public long getRecycleKey() {
		return null == delTime ? 0 : delTime.getTime();
	}
}
