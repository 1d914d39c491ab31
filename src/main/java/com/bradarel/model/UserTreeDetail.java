package com.bradarel.model;

import com.bradarel.model.biz.UserTreeDetailBizInfo;

/**
 * A server reply with one user's details: the result (-1 on success) and the user.
 */
public class UserTreeDetail {
    private int result;
    private UserTreeDetailBizInfo data;

    public int getResult() {
        return result;
    }

    public UserTreeDetailBizInfo getData() {
        return data;
    }
}
