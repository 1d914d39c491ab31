package com.bradarel.model;

import com.bradarel.model.biz.BaseBizExInfo;

/**
 * A server reply that carries one file or folder item: the result and the item.
 */
public class BaseBizEx {
    private Result result;
    private BaseBizExInfo info;

    public Result getResult() {
        return result;
    }

    public BaseBizExInfo getInfo() {
        return info;
    }
}
