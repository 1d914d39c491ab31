/*
 * Carries a single user name field.
 */
package com.bradarel.model.param;

public class CaptchaSmsParamInfo {
    public String userName;  //加密后的用户名
}
