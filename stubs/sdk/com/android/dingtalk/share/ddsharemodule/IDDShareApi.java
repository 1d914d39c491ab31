/*
 * Stands for: the DingTalk share/sign-in SDK (com.android.dingtalk.share.ddsharemodule), which no
 * registry serves. Plain stand-in: there is no DingTalk app here, so requests are not delivered.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public interface IDDShareApi {
    boolean registerApp(String appId);

    /** The SDK API level the installed DingTalk supports; 0 when it is not installed. */
    int getDDSupportAPI();

    /** Sends a request to DingTalk; false when it can't be delivered. */
    boolean sendReq(BaseReq req);

    /**
     * Reads DingTalk's answer from the intent it started the callback screen with and hands it to
     * the handler; false when the intent holds none.
     */
    boolean handleIntent(Intent intent, IDDAPIEventHandler handler);
}
