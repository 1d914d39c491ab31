package com.bradarel.model.biz;

import java.io.Serializable;

/**
 * A group of a server's user tree, as db.UserTreeBizDao lists it for the user browser.
 */
public class GroupBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int groupId;
    private String groupName;
    private int serverId;
    private String serverName;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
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
}
