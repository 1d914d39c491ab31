package com.bradarel.model.biz;

import java.io.Serializable;
import java.util.List;

/**
 * A user of a server with the groups the user belongs to, read from the user list reply
 * (WebServiceManager.getUserList) or built by db.UserTreeBizDao from the user tree; gender is the
 * tree's source type (2 or 3).
 */
public class UserBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int userId;
    private String userName;
    private int gender;
    private int serverId;
    private String serverName;
    private List<Integer> groupIds;
    private List<String> groupNames;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(int gender) {
        this.gender = gender;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public List<Integer> getGroupIds() {
        return groupIds;
    }

    public void setGroupIds(List<Integer> groupIds) {
        this.groupIds = groupIds;
    }

    public List<String> getGroupNames() {
        return groupNames;
    }

    public void setGroupNames(List<String> groupNames) {
        this.groupNames = groupNames;
    }
}
