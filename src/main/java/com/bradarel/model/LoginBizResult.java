/*
 * Login reply: an integer result code and the login info in data.
 */
package com.bradarel.model;

// 系统登录
public class LoginBizResult {
    public LoginBiz.LoginInfo data;
    public int                result;
}
