/*
 * Pairs a file id with an array of user ids.
 */
package com.bradarel.model.param;

public class SigningLowSecretLevelUserParamInfo {
    public long fileId;
    public int[] userIdArray;
}
