/*
 * Carries login settings; one constructor sets the backup and auto flags, the other the external
 * flag, and flags a constructor does not set stay false.
 */
package com.bradarel.model;

// 登录配置
public class LoginConfig {
    public boolean backup;
    public boolean auto;
    public boolean external;
    public String  account;
    public String  password;

    public LoginConfig(boolean backup, boolean auto, String account, String password) {
        this.backup = backup;
        this.auto = auto;
        this.account = account;
        this.password = password;
    }

    public LoginConfig(String account, String password, boolean external) {
        this.account = account;
        this.password = password;
        this.external = external;
    }
}
