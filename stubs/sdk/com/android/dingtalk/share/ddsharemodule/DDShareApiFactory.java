/*
 * Stands for: the DingTalk SDK's api factory (com.android.dingtalk.share.ddsharemodule). Plain
 * stand-in: the api it makes finds no DingTalk app, so nothing is sent. An answer comes back as
 * the extras EXTRA_CODE (and EXTRA_ERROR_CODE, EXTRA_STATE) of the intent that starts the
 * app's callback screen, as DingTalk would start it after the user agrees.
 */
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;

public class DDShareApiFactory {

    public static final String EXTRA_CODE = "_ddshare_resp_code";
    public static final String EXTRA_STATE = "_ddshare_resp_state";
    public static final String EXTRA_ERROR_CODE = "_ddshare_resp_err_code";

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new IDDShareApi() {
            @Override
            public boolean registerApp(String id) {
                return true;
            }

            @Override
            public int getDDSupportAPI() {
                return 0;
            }

            @Override
            public boolean sendReq(BaseReq req) {
                return false;
            }

            @Override
            public boolean handleIntent(Intent intent, IDDAPIEventHandler handler) {
                if (intent == null || handler == null
                        || !(intent.hasExtra(EXTRA_CODE) || intent.hasExtra(EXTRA_ERROR_CODE))) {
                    return false;
                }
                SendAuth.Resp resp = new SendAuth.Resp();
                resp.code = intent.getStringExtra(EXTRA_CODE);
                resp.state = intent.getStringExtra(EXTRA_STATE);
                resp.mErrCode = intent.getIntExtra(EXTRA_ERROR_CODE, 0);
                handler.onResp(resp);
                return true;
            }
        };
    }
}
