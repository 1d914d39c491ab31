/*
 * Holds the detail of one user group: its account and subgroup counts, group name, parent group,
 * duty, two lists of manager names and a list of user entries. It is a plain bean with a
 * no-argument constructor and one getter and setter per field. It has no logic, so no field is
 * checked or derived from another.
 */
package com.bradarel.model.biz;

import java.util.ArrayList;

/**
 * 用户组详情模型
 */
public class UserTreeGroupDetailBizInfo {
    /**
     * Stored as given and not computed from userList or from any other field, so the count and the
     * list can disagree unless the caller keeps them in step.
     */
    private int accountCount;
    /**
     * Likewise set directly by the caller; this class does not count subgroups itself.
     */
    private int subGroupCount;
    private String groupName;
    private String parentGroup;
    private String duty;
    private ArrayList<String> accountGroupManagerNames;
    private ArrayList<String> documentGroupManagerNames;
    private ArrayList<UserTreeDetailBizInfo> userList;

    public UserTreeGroupDetailBizInfo() { }

    public int getAccountCount() {
        return accountCount;
    }

    public void setAccountCount(int accountCount) {
        this.accountCount = accountCount;
    }

    public int getSubGroupCount() {
        return subGroupCount;
    }

    public void setSubGroupCount(int subGroupCount) {
        this.subGroupCount = subGroupCount;
    }

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public String getParentGroup() {
        return parentGroup;
    }

    public void setParentGroup(String parentGroup) {
        this.parentGroup = parentGroup;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    /**
     * The list getters hand out the stored list itself and the setters keep the caller's list
     * reference, so edits made through either side show up in this model.
     */
    public ArrayList<String> getAccountGroupManagerNames() {
        return accountGroupManagerNames;
    }

    public void setAccountGroupManagerNames(ArrayList<String> accountGroupManagerNames) {
        this.accountGroupManagerNames = accountGroupManagerNames;
    }

    public ArrayList<String> getDocumentGroupManagerNames() {
        return documentGroupManagerNames;
    }

    public void setDocumentGroupManagerNames(ArrayList<String> documentGroupManagerNames) {
        this.documentGroupManagerNames = documentGroupManagerNames;
    }

    public ArrayList<UserTreeDetailBizInfo> getUserList() {
        return userList;
    }

    public void setUserList(ArrayList<UserTreeDetailBizInfo> userList) {
        this.userList = userList;
    }
}
