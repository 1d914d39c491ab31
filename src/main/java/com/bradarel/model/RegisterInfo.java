package com.bradarel.model;

/**
 * Reply of services2/login/getTrailUserByPhone: the result and the trial account made for the phone.
 */
public class RegisterInfo {
    private int result;
    private Register data;

    public int getResult() {
        return result;
    }

    public Register getData() {
        return data;
    }

    public static class Register {
        private String account;
        private String password;
        private String expireTime;
        private int state;

        public String getAccount() {
            return account;
        }

        public String getPassword() {
            return password;
        }

        public String getExpireTime() {
            return expireTime;
        }

        public int getState() {
            return state;
        }
    }
}
