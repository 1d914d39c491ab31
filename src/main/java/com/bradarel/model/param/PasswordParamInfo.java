package com.bradarel.model.param;

/**
 * Body of services2/user/modifyPwd: the account, its current password and the new one.
 */
public class PasswordParamInfo {
    private String account;
    private String oldPassword;
    private String newPassword;

    public void setAccount(String account) {
        this.account = account;
    }

    public void setOldPassword(String oldPassword) {
        this.oldPassword = oldPassword;
    }

    public void setNewPassword(String newPassword) {
        this.newPassword = newPassword;
    }
}
