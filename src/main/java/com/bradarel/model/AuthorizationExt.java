package com.bradarel.model;

import com.bradarel.model.biz.AuthorizationExtBizInfo;

/**
 * An access-request list reply in its extended form: its result, and the requests.
 */
public class AuthorizationExt {
    public Result result;
    public AuthorizationExtBizInfo info;

    public Result getResult() {
        return result;
    }

    public AuthorizationExtBizInfo getInfo() {
        return info;
    }
}
