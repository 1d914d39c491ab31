/*
 * Carries the target file and folder, a rights value, the auditor ids and a remark. The getters
 * and setters store and return values as given, without validation.
 */
package com.bradarel.model.param;

/**
 * 申请权限接口-提交参数
 */
public class ApplyAuthorizationParamInfo {
    private long fileId; // 审批文档
    private long folderId;  //根目录
    /**
     * The listed values other than 0 are distinct bits. For example, preview and download together
     * as a bit mask would be 1 | 2 = 3.
     */
    private int rights; //权限：0增加 1预览 2下载 4编辑 8删除 16上传 32审核
    private int[] auditorArray; //审批人数组
    private String comments; //备注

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

    public int getRights() {
        return rights;
    }

    public void setRights(int rights) {
        this.rights = rights;
    }

    /**
     * Returns the stored array itself, not a copy, so edits by the caller change this object.
     */
    public int[] getAuditorArray() {
        return auditorArray;
    }

    public void setAuditorArray(int[] auditorArray) {
        this.auditorArray = auditorArray;
    }

    public String getComments() {
        return comments;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }
}
