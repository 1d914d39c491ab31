package com.bradarel.model;

/**
 * A reply of the older json calls: its outcome nested as {"result":{"result":-1}} (-1 = OK).
 */
public class JResult {
    public Result result;

    public Result getResult() {
        return result;
    }
}
