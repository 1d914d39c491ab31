/*
 * Reply to a session refresh: a result plus the refreshed token info.
 */
package com.bradarel.model;

// [会话]刷新登录会话信息返回
public class LoginBizRefresh {
    public Result               result;
    public LoginBiz.LoginTokenAstInfo tokenAstInfo;
}
