/*
 * Response with a status code and three int check results; no behavior, and unset ints read 0.
 */
package com.bradarel.model;

public class UserSetting {
    public int result;
    public Data data;

    public static class Data {
        /** 手机查重： */
        public int mobileRes;

        /** 邮箱查重： */
        public int mailRes;

        /** 注册用户身份认证： */
        public int userIdentityRes;
    }
}
