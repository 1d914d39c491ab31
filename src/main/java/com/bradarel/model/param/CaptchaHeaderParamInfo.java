/*
 * Carries a user name with a captcha token and its entered text.
 */
package com.bradarel.model.param;

public class CaptchaHeaderParamInfo {
    public String userName; //加密后的用户名
    public String codeToken;
    public String codeText;
}
