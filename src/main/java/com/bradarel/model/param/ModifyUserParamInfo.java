/*
 * Carries identity number, email and mobile, which are all set together by the only constructor.
 */
package com.bradarel.model.param;

public class ModifyUserParamInfo {
    public String userIdentity; //身份证信息
    public String email; //电子邮箱
    public String mobile; //手机号码

    public ModifyUserParamInfo(String userIdentity, String email, String mobile) {
        this.userIdentity = userIdentity;
        this.email = email;
        this.mobile = mobile;
    }
}
