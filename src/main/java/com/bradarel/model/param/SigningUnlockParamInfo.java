/*
 * Identifies a file and a signing activity by id.
 */
package com.bradarel.model.param;

public class SigningUnlockParamInfo {
    public long fileId;
    public long activityId;
}
