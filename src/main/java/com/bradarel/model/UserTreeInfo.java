/*
 * Serializable tree node for users and groups, built either empty or from a UserTreeItemBizInfo.
 * The mapping constructor derives the prefixed node id, group flag, gender and parent id from the
 * item's source type and parent id. Indentation and child count are left at 0 for later code to
 * set through setters.
 */
package com.bradarel.model;

import com.bradarel.model.biz.UserTreeItemBizInfo;

import java.io.Serializable;

/**
 * <p>文件名:	UserTreeInfo.java
 * <p>功能说明: 用户信息
 */
public class UserTreeInfo implements Serializable {
	
	private static final long serialVersionUID = -1932984457330504746L;
	
	private String nodeId;					// 节点ID(组：g用户组ID，用户：a人员ID)
	private String name; 					// 名称(用户名称或用户组名称)
	private int gender; 					// 性别
	private boolean isGroup; 				// 是否为用户组
	private String pid; 					// 父节点ID
	private String aid; 					// 人员ID
	private int indentation; 				// 缩进
	private int childCount;					// 子节点数量
	private long accountId; 				// 用户账号ID

	public UserTreeInfo() {
	}
	
	public UserTreeInfo(UserTreeItemBizInfo item) {
		// Types 2 and 3 give a person node and store the type number itself as the gender; type 4
		// gives a group. Any other type leaves nodeId null, isGroup false and gender 0.
		switch (item.getSourceType()) {
			case 2:
				setNodeId("a" + item.getSourceId());
				setGroup(false);
				setGender(2);
				break;
			case 3:
				setNodeId("a" + item.getSourceId());
				setGroup(false);
				setGender(3);
				break;
			case 4:
				setNodeId("g" + item.getSourceId());
				setGroup(true);
				break;
		}
		String parentId = item.getParentId();
		// A parent of "0" maps to node "1"; any other value, such as "15", becomes "g15". A null
		// parent id throws NullPointerException here.
		setPid(parentId.equals("0") ? "1" : "g" + parentId);
		setName(item.getItemName());
		setAid(item.getItemId());
		// The source id becomes the account id for group nodes too.
		setAccountId(item.getSourceId());
	}
	
    public String getNodeId() {
        return nodeId;
    }
    
    public void setNodeId(String nodeId) {
        this.nodeId = nodeId;
    }
   
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
   
    public int getGender() {
        return gender;
    }
    
    public void setGender(int gender) {
        this.gender = gender;
    }
    
    public boolean isGroup() {
        return isGroup;
    }
    
    public void setGroup(boolean isGroup) {
        this.isGroup = isGroup;
    }
    
    public String getPid() {
        return pid;
    }
    
    public void setPid(String pid) {
        this.pid = pid;
    }
    
    public String getAid() {
        return aid;
    }
    
    public void setAid(String aid) {
        this.aid = aid;
    }

	public int getIndentation() {
		return indentation;
	}
	
	public void setIndentation(int indentation) {
		this.indentation = indentation;
	}

	public int getChildCount() {
		return childCount;
	}

	public void setChildCount(int childCount) {
		this.childCount = childCount;
	}

	public long getAccountId() {
		return accountId;
	}

	public void setAccountId(long accountId) {
		this.accountId = accountId;
	}

}
