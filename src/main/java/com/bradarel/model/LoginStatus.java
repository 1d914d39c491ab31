/*
 * Describes how a sign-in should run; each constructor sets a different mix of the flags and
 * credentials.
 */
package com.bradarel.model;

/**
 * <p>文件描述：登录状态类。</p>
 */
public class LoginStatus {
    public boolean sso;//三方登录：QQ，微信，钉钉
    public boolean login;//是否需要执行登录，用于判断是密码手动登录还是静默登录
    public boolean auto;//本地已保存密码，自动登录
    public boolean backup;//本地已保存密码，静默登录
    public String account;
    public String password;

    /**
     * Sets only login; account and password stay null, and sso, auto and backup stay false.
     */
    public LoginStatus(boolean login) {
        this.login = login;
    }

    /**
     * Sign-in with given credentials: login is forced true, sso is taken as passed, and auto and
     * backup stay false.
     */
    public LoginStatus(String account, String password, boolean sso) {
        this.account = account;
        this.password = password;
        this.sso = sso;
        this.login = true;
    }

    /**
     * Sign-in from saved credentials: login is forced true, auto and backup are taken as passed,
     * and sso stays false.
     */
    public LoginStatus(boolean backup, boolean auto, String account, String password) {
        this.backup = backup;
        this.auto = auto;
        this.account = account;
        this.password = password;
        this.login = true;
    }

    /**
     * socket 验证信息。
     */
    public static final class SocketToken {
        public String socketId;
        public String code;
        public String token;
        public long createTime;

        public SocketToken() {
        }
    }
}
