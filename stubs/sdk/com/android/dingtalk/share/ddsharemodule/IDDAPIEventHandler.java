/*
 * Stands for: the DingTalk SDK's callback interface (ddsharemodule.IDDAPIEventHandler): the
 * SDK hands the requests and responses it reads from an intent to it.
 */
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;

public interface IDDAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
