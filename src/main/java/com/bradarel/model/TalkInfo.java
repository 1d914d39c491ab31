/*
 * Serializable bean for one talk record. It holds numeric server, talk and owner ids and a name.
 * It also holds the shared users, files, servers, folders and groups, each as one String whose
 * format nothing here parses.
 */
package com.bradarel.model;

import java.io.Serializable;

/**
 * <p>文件名:	TalkInfo.java
 * <p>功能说明: 快传
 */
public class TalkInfo implements Serializable {
	
	/**
	 * Java serialization reads back saved objects only when this id matches, so keep it stable
	 * unless the field set changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;
	
	private long 	serverId;					// 服务器ID
	private long 	talkId;						// 快传ID
	private int 	ownerId;					// 创建用户ID
	private String 	talkName;					// 快传名称
	private String 	users;						// 分享用户
	private String 	files;						// 文件列表
	private String 	servers;					// 服务器列表
	private String 	folders;					// 文件夹列表
	private String 	groups;						// 分享组
	
	/**
	 * Leaves the ids at 0 and all strings null, for code that fills the bean through setters.
	 */
	public TalkInfo() {
	}

	/**
	 * The parameter order is folders, groups, then servers, unlike the field order, where servers
	 * come before folders. Every one of these is a String, so passing arguments in field order
	 * swaps them without any error.
	 */
	public TalkInfo(long serverId, long talkId, int ownerId, String talkName,
		String users, String files, String folders, String groups, String servers) {
		this.serverId = serverId;
		this.talkId = talkId;
		this.ownerId = ownerId;
		this.talkName = talkName;
		this.users = users;
		this.files = files;
		this.folders = folders;
		this.groups = groups;
		this.servers = servers;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public long getTalkId() {
		return talkId;
	}

	public void setTalkId(long talkId) {
		this.talkId = talkId;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public void setOwnerId(int ownerId) {
		this.ownerId = ownerId;
	}

	public String getTalkName() {
		return talkName;
	}

	public void setTalkName(String talkName) {
		this.talkName = talkName;
	}

	public String getUsers() {
		return users;
	}

	public void setUsers(String users) {
		this.users = users;
	}

	public String getFiles() {
		return files;
	}

	public void setFiles(String files) {
		this.files = files;
	}

	public String getServers() {
		return servers;
	}

	public void setServers(String servers) {
		this.servers = servers;
	}

	public String getFolders() {
		return folders;
	}

	public void setFolders(String folders) {
		this.folders = folders;
	}

	public String getGroups() {
		return groups;
	}

	public void setGroups(String groups) {
		this.groups = groups;
	}
	
}
