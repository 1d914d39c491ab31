/*
 * Paged query for the signing list, filtered by state and keyword.
 */
package com.bradarel.model.param;

public class SigningListParamInfo {
    public int from;
    public int rows;
    public int signingState;
    public String keyword;
}
