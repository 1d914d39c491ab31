package com.bradarel.model;

/**
 * An outcome the server reports: its result code (-1 = OK) and, on failure, a description.
 */
public class Result {
    public int result;
    public String resultDesc;

    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
