/*
 * Pairs an account and a login token with the client type.
 */
package com.bradarel.model.param;

public class OnLineTokenParamInfo {
    public String account; //提交加密后的用户名
    public String token; //登录成功之后获取用户的token信息
    public int clientType; //登录时的设备类型

}
