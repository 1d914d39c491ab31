package com.bradarel.model;

/**
 * Holds only the JsonResult of an apply request, null until set.
 */
public class ApplyResult {

    JsonResult result;

    public JsonResult getResult() {
        return result;
    }

    public void setResult(JsonResult result) {
        this.result = result;
    }
}
