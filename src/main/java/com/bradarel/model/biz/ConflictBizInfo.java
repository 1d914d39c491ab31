/*
 * Deprecated bean describing one write conflict. It records which version and user were
 * overwritten, which version and user overwrote them, when the conflict happened, and who resolved
 * it and when. Every member is a plain field with a getter and setter, and no method checks or
 * links the values. The resolution fields therefore stay null or 0 until they are set. The
 * @Deprecated mark makes compilers warn wherever the class is still used.
 */
package com.bradarel.model.biz;

import java.util.Date;

/**
 * <p>文件名:	ConflictBizInfo.java
 * <p>功能说明: 冲突记录
 */
@Deprecated
public class ConflictBizInfo extends BaseBizExInfo {

	/**
	 * Fixed serialization id; saved copies deserialize only while it matches.
	 */
	private static final long serialVersionUID = 1L;

	private long conflictId;									// 冲突ID
	private String beOverWriteVersion;							// 被覆盖版本
	private int beOverWriteUserId;								// 被覆盖人ID
	private String beOverWriteUserName;							// 被覆盖人名称
	private String overWriteVersion;							// 覆盖版本
	private int overWriteUserId;								// 覆盖人ID
	private String overWriteUserName;							// 覆盖人名称
	private Date solutionTime;									// 处理时间
	private int solutionUserId;									// 处理人ID
	private String solutionUserName;							// 处理人名称
	private Date conflictTime;									// 冲突时间
	/**
	 * conflictState is a bare int; this class defines no named values for it.
	 */
	private int conflictState;									// 冲突状态

	public long getConflictId() {
		return conflictId;
	}

	public void setConflictId(long conflictId) {
		this.conflictId = conflictId;
	}

	public String getBeOverWriteVersion() {
		return beOverWriteVersion;
	}

	public void setBeOverWriteVersion(String beOverWriteVersion) {
		this.beOverWriteVersion = beOverWriteVersion;
	}

	public int getBeOverWriteUserId() {
		return beOverWriteUserId;
	}

	public void setBeOverWriteUserId(int beOverWriteUserId) {
		this.beOverWriteUserId = beOverWriteUserId;
	}

	public String getBeOverWriteUserName() {
		return beOverWriteUserName;
	}

	public void setBeOverWriteUserName(String beOverWriteUserName) {
		this.beOverWriteUserName = beOverWriteUserName;
	}

	public String getOverWriteVersion() {
		return overWriteVersion;
	}

	public void setOverWriteVersion(String overWriteVersion) {
		this.overWriteVersion = overWriteVersion;
	}

	public int getOverWriteUserId() {
		return overWriteUserId;
	}

	public void setOverWriteUserId(int overWriteUserId) {
		this.overWriteUserId = overWriteUserId;
	}

	public String getOverWriteUserName() {
		return overWriteUserName;
	}

	public void setOverWriteUserName(String overWriteUserName) {
		this.overWriteUserName = overWriteUserName;
	}

	/**
	 * The Date is stored and returned by reference, so changing that object elsewhere changes this
	 * record.
	 */
	public Date getSolutionTime() {
		return solutionTime;
	}

	public void setSolutionTime(Date solutionTime) {
		this.solutionTime = solutionTime;
	}

	public int getSolutionUserId() {
		return solutionUserId;
	}

	public void setSolutionUserId(int solutionUserId) {
		this.solutionUserId = solutionUserId;
	}

	public String getSolutionUserName() {
		return solutionUserName;
	}

	public void setSolutionUserName(String solutionUserName) {
		this.solutionUserName = solutionUserName;
	}

	/**
	 * Like solutionTime, this returns the stored Date object itself.
	 */
	public Date getConflictTime() {
		return conflictTime;
	}

	public void setConflictTime(Date conflictTime) {
		this.conflictTime = conflictTime;
	}

	public int getConflictState() {
		return conflictState;
	}

	public void setConflictState(int conflictState) {
		this.conflictState = conflictState;
	}
	
}
