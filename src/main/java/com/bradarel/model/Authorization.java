package com.bradarel.model;

import com.bradarel.model.biz.AuthorizationBizInfo;

/**
 * One access request's reply (getAuthorizationInfo): its result, and the request.
 */
public class Authorization {
    public Result result;
    public AuthorizationBizInfo info;

    public Result getResult() {
        return result;
    }

    public AuthorizationBizInfo getInfo() {
        return info;
    }
}
