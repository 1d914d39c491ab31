package com.bradarel.model;

/**
 * One server's signed-in account as cache.AuthManager keeps it (a list of these, one per server
 * code): the result and the account.
 */
public class Account {
    public Result result;
    public AccountInfo accountInfo;
    /** The server code the account is kept for. */
    public String code;

    public String getCode() {
        return code;
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    /** model.AccountInfo under the name AuthManager uses. */
    public static class AccountInfo extends com.bradarel.model.AccountInfo {
    }
}
