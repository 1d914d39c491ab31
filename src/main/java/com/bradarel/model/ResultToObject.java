package com.bradarel.model;

/**
 * A server reply with its result code (-1 = OK), a description and object data.
 */
public class ResultToObject {
    public int result;
    public String resultDesc;
    public Object data;

    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public Object getData() {
        return data;
    }
}
