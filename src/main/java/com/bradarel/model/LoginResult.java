/*
 * Holds the raw sign-in reply: an int result and LoginInfo data.
 */
package com.bradarel.model;

/**
 * <p>文件描述：登录返回值类。</p>
 */
public class LoginResult {
    public int result;
    public LoginBiz.LoginInfo data;
}
