/*
 * A signing participant: either an existing user given by id, or an external email address with a
 * remark.
 */
package com.bradarel.model.param;

import java.util.Locale;

public class SigningUserInfo {
    public int gender;
    public int userId;
    public String username;
    public String comment; //用户自定义备注名称，仅启动签署页参与者邮箱使用
    public String mail;//用户自定义邮箱地址，仅启动签署页参与者邮箱使用

    public SigningUserInfo(int gender, int userId, String username) {
        this.gender = gender;
        this.userId = userId;
        this.username = username;
        this.mail = "";
        this.comment = "";
    }

    public SigningUserInfo(String email, String remark) {
        this.gender = 0;
        this.userId = 0;
        this.username = remark.isEmpty() ? email : remark + "(" + email.toLowerCase(Locale.getDefault()) + ")";
        this.mail = email.toLowerCase(Locale.getDefault());
        this.comment = remark;
    }
}
