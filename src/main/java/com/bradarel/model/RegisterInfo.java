package com.bradarel.model;

/**
 * The reply of a trial registration by phone (getTrailUserByPhone): the result code (-1 = OK,
 * -3 = wrong verification code) and the account the server made.
 */
public class RegisterInfo {
    public int result;
    public String resultDesc;
    public Register data;

    public int getResult() {
        return result;
    }

    public Register getData() {
        return data;
    }

    /** The trial account: its name, password, expiry time and state (1 = waiting for approval). */
    public static class Register {
        public String account;
        public String password;
        public String expireTime;
        public int state;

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
