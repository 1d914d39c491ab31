package com.bradarel.model.biz;

import java.io.Serializable;

/**
 * A user reported online by a server (WebServiceManager.getOnlineList), one per XML row.
 */
public class OnlineBizInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private int userId;
    private String userName;

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }
}
