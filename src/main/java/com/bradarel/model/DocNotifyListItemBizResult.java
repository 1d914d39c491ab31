package com.bradarel.model;

import com.bradarel.model.biz.notify.DocNotifyListItemBizInfo;

/**
 * A server reply: result code (-1 = OK), description and the DocNotifyListItemBizInfo.
 */
public class DocNotifyListItemBizResult {
    public int result;
    public String resultDesc;
    public DocNotifyListItemBizInfo data;

    public int getResult() {
        return result;
    }

    public DocNotifyListItemBizInfo getData() {
        return data;
    }
}
