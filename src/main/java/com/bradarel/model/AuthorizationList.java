package com.bradarel.model;

import com.bradarel.model.biz.AuthorizationBizInfo;

import java.util.ArrayList;

/**
 * An access-request list reply: its result, and the requests.
 */
public class AuthorizationList {
    public Result result;
    public ArrayList<AuthorizationBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<AuthorizationBizInfo> getList() {
        return list;
    }
}
