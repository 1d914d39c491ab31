package com.bradarel.model;

import com.bradarel.model.biz.UserTreeGroupDetailBizInfo;

/**
 * A server reply with one group's details: the result (-1 on success) and the group.
 */
public class UserTreeGroupDetail {
    private int result;
    private UserTreeGroupDetailBizInfo data;

    public int getResult() {
        return result;
    }

    public UserTreeGroupDetailBizInfo getData() {
        return data;
    }
}
