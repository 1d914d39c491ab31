package com.bradarel.model;

/**
 * A server reply with its result code (-1 = OK), a description and text data.
 */
public class ResultToString {
    public int result;
    public String resultDesc;
    public String data;

    public int getResult() {
        return result;
    }

    public String getResultDesc() {
        return resultDesc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
