package com.bradarel.model;

/**
 * A server reply that carries only its result code (-1 = OK) and, on failure, a description.
 */
public class JResult {
    public int result;
    public String resultDesc;

    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }
}
