package com.bradarel.model;

/**
 * A server reply with its result code (-1 = OK), a description and number data.
 */
public class ResultToInt {
    public int result;
    public String resultDesc;
    public int data;

    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public int getData() {
        return data;
    }
}
