package com.bradarel.model;

/**
 * Reply of the trial-user registration: the result and the account made for the user.
 */
public class RegisterBiz {
    private Result result;
    private Register info;

    public Result getResult() {
        return result;
    }

    public Register getInfo() {
        return info;
    }

    public static class Register {
        private String account;
        private String password;
        private long endTime;

        public String getAccount() {
            return account;
        }

        public String getPassword() {
            return password;
        }

        /** End of the trial, in milliseconds since the epoch. */
        public long getEndTime() {
            return endTime;
        }
    }
}
