package com.bradarel.model.param;

public class SigningCommitParamInfo {
    public long activityId;
    public String comment;
}
