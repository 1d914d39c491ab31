package com.bradarel.model;

import com.bradarel.model.biz.ExternalDetailBizInfo;

/**
 * The reply to creating or changing a share link: result code (-1 = OK) and the link as stored.
 */
public class ExternalEditDetail {
    public int result;
    public String resultDesc;
    public ExternalDetailBizInfo data;

    public int getResult() {
        return result;
    }

    public ExternalDetailBizInfo getData() {
        return data;
    }
}
