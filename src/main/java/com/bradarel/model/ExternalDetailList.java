package com.bradarel.model;

import com.bradarel.model.biz.ExternalDetailBizInfo;

import java.util.ArrayList;

/**
 * The share links of one document: the reply's result, and the links in detail.
 */
public class ExternalDetailList {
    public Result result;
    public ArrayList<ExternalDetailBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<ExternalDetailBizInfo> getList() {
        return list;
    }
}
