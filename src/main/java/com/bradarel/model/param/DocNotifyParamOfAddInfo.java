/*
 * Carries a file's folder and file ids, the chosen recipients (groups, roles, users and multi-site
 * users), a partner id, a message and a notify type. Fields are private and are reached only
 * through getters and setters, which store and return values unchanged.
 */
package com.bradarel.model.param;

import java.util.ArrayList;

public class DocNotifyParamOfAddInfo {
    private long folderId; //文件所在文件夹ID
    private long fileId; //文件ID
    /**
     * Each id list stays null until its setter is called, so code reading these lists must allow
     * for null as well as for an empty list.
     */
    private ArrayList<Long> groupIdArray; //选择的组IDs
    private ArrayList<Long> serverIdArray; //选择的多站点用户ID
    private ArrayList<Long> roleIdArray; //选择的角色IDs
    private ArrayList<Long> userIdArray; //选择的用户IDs
    private long partnerId; //文件外发宙ID
    private String message; //分发留言
    private int notifyType; //分发：1仅一 2需确认 3要摘要

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getNotifyType() {
        return notifyType;
    }

    public void setNotifyType(int notifyType) {
        this.notifyType = notifyType;
    }

    public long getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }

    /**
     * Returns the stored list by reference, so adding ids to the returned list changes this
     * object.
     */
    public ArrayList<Long> getServerIdArray() {
        return serverIdArray;
    }

    public void setServerIdArray(ArrayList<Long> serverIdArray) {
        this.serverIdArray = serverIdArray;
    }

    public ArrayList<Long> getGroupIdArray() {
        return groupIdArray;
    }

    public void setGroupIdArray(ArrayList<Long> groupIdArray) {
        this.groupIdArray = groupIdArray;
    }

    public ArrayList<Long> getUserIdArray() {
        return userIdArray;
    }

    public void setUserIdArray(ArrayList<Long> userIdArray) {
        this.userIdArray = userIdArray;
    }

    public ArrayList<Long> getRoleIdArray() {
        return roleIdArray;
    }

    public void setRoleIdArray(ArrayList<Long> roleIdArray) {
        this.roleIdArray = roleIdArray;
    }
}
