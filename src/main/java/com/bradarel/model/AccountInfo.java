package com.bradarel.model;

/**
 * The signed-in account as the oldest generation reads it (logic.manage, utils.PreferencesUtils):
 * model.LoginBiz.LoginAccountInfo's fields behind getters, plus the account's visibility.
 */
public class AccountInfo extends LoginBiz.LoginAccountInfo {
    public int visibility;

    public void setAccountID(Integer accountID) {
        this.accountID = accountID;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public int getGender() {
        return gender;
    }

    public void setGender(Integer gender) {
        this.gender = gender;
    }

    public void setRights(Integer rights) {
        this.rights = rights;
    }

    public int getVisibility() {
        return visibility;
    }

    public void setVisibility(Integer visibility) {
        this.visibility = visibility;
    }
}
