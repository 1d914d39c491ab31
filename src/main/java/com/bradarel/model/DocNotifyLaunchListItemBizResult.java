package com.bradarel.model;

import com.bradarel.model.biz.notify.DocNotifyLaunchListItemBizInfo;

/**
 * A server reply: result code (-1 = OK), description and the DocNotifyLaunchListItemBizInfo.
 */
public class DocNotifyLaunchListItemBizResult {
    public int result;
    public String resultDesc;
    public DocNotifyLaunchListItemBizInfo data;

    public int getResult() {
        return result;
    }

    public DocNotifyLaunchListItemBizInfo getData() {
        return data;
    }
}
