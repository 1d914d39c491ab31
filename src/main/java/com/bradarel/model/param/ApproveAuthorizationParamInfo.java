package com.bradarel.model.param;

/**
 * 批准申请权限接口-提交参数
 */
public class ApproveAuthorizationParamInfo {
    private String authorizationId; //申请编号
    private int rights; //批准的权限
    private long deadline; //截止时间, 0 为不限
    private String comments; //备注

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    public void setDeadline(long deadline) {
        this.deadline = deadline;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
