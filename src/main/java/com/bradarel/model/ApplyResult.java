package com.bradarel.model;

/**
 * Holds only the Result of an apply request, null until set.
 */
public class ApplyResult {

    Result result;

    public Result getResult() {
        return result;
    }

    public void setResult(Result result) {
        this.result = result;
    }
}
