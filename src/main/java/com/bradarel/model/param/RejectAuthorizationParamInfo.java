/*
 * Carries the id of the authorization being rejected and the comments, through plain getters and
 * setters.
 */
package com.bradarel.model.param;

/**
 * 拒绝申请权限接口-提交参数
 */
public class RejectAuthorizationParamInfo {
    /**
     * Stored as a String, the same type used in ShareRightsParamInfo.authorizationIds.
     */
    private String authorizationId; //applicationListGroup数据中的authorizationId
    private String comments; //拒绝申请权限的信息

    public String getAuthorizationId() {
        return authorizationId;
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
