package com.bradarel.model.biz;

import java.io.Serializable;

/**
 * One node of a server's user tree (WebServiceManager.getUserTreeItemList): a group or a user.
 * sourceType 4 is a group, 2 and 3 a user (the type doubles as gender); sourceId is the group or user id and
 * parentId the itemId of the node above.
 */
public class UserTreeItemBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String itemId;
    private String itemName;
    private String parentId;
    private int serverId;
    private long serverSourceId;
    private int sourceId;
    private int sourceType;

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public long getServerSourceId() {
        return serverSourceId;
    }

    public void setServerSourceId(long serverSourceId) {
        this.serverSourceId = serverSourceId;
    }

    public int getSourceId() {
        return sourceId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }

    public int getSourceType() {
        return sourceType;
    }

    public void setSourceType(int sourceType) {
        this.sourceType = sourceType;
    }
}
