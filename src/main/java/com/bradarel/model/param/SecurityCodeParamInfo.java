/*
 * Submits a verification code for an account from a given device.
 */
package com.bradarel.model.param;

public class SecurityCodeParamInfo {
    public String account; //账号,绑定过邮箱或手机号的才可用,有时后台会用多个邮箱或手机号来开启，视后台配置而定
    public int clientType; //1.安卓
    public String code; //验证码
    public String deviceSerialNumber;
}
