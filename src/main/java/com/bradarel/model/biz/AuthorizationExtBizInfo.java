package com.bradarel.model.biz;

import java.util.ArrayList;

/**
 * The access requests of an extended list reply.
 */
public class AuthorizationExtBizInfo {
    public ArrayList<AuthorizationBizInfo> authorizationBizList;

    public ArrayList<AuthorizationBizInfo> getAuthorizationBizList() {
        return authorizationBizList;
    }
}
