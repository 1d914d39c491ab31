package com.bradarel.model;

/**
 * The reply to an access request: its result, and the id of the request made.
 */
public class AuthorizationResult {
    public Result result;
    public Long authorizationId;

    public Result getResult() {
        return result;
    }

    public Long getAuthorizationId() {
        return authorizationId;
    }
}
