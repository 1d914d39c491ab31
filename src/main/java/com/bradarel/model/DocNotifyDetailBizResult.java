package com.bradarel.model;

import com.bradarel.model.biz.notify.DocNotifyDetailInfo;

/**
 * A server reply: result code (-1 = OK), description and the DocNotifyDetailInfo.
 */
public class DocNotifyDetailBizResult {
    public int result;
    public String resultDesc;
    public DocNotifyDetailInfo data;

    public int getResult() {
        return result;
    }

    public DocNotifyDetailInfo getData() {
        return data;
    }
}
