package com.bradarel.model;

import com.bradarel.model.biz.ExternalBizInfo;

import java.util.ArrayList;

/**
 * My share links: the reply's result, and the links.
 */
public class BaseExternal {
    public Result result;
    public ArrayList<ExternalBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<ExternalBizInfo> getList() {
        return list;
    }
}
