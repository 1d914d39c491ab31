package com.bradarel.model.biz;

import java.util.ArrayList;

/**
 * One user's details as the server gives them: name, contacts, groups, positions, job and duty.
 */
public class UserTreeDetailBizInfo {
    private int userId;
    private String userName;
    private int gender;
    private String mobilePhone;
    private String mailAddress;
    private ArrayList<String> groupNames;
    private ArrayList<String> positions;
    private String job;
    private String duty;

    public int getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public int getGender() {
        return gender;
    }

    public String getMobilePhone() {
        return mobilePhone;
    }

    public String getMailAddress() {
        return mailAddress;
    }

    public ArrayList<String> getGroupNames() {
        return groupNames;
    }

    public ArrayList<String> getPositions() {
        return positions;
    }

    public String getJob() {
        return job;
    }

    public String getDuty() {
        return duty;
    }
}
