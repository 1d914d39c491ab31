/*
 * Receives callbacks from the DingTalk share SDK and turns a successful sign-in reply into a
 * broadcast inside the app. onCreate builds the SDK handle from the app id in settings and passes
 * it the launching intent. onNewIntent reuses that handle, so it depends on onCreate having
 * succeeded. The SDK then calls onResp, which closes the activity on every path.
 */
package com.bradarel.ddshare;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.android.dingtalk.share.ddsharemodule.IDDAPIEventHandler;
import com.android.dingtalk.share.ddsharemodule.IDDShareApi;
import com.android.dingtalk.share.ddsharemodule.message.BaseReq;
import com.android.dingtalk.share.ddsharemodule.message.BaseResp;
import com.android.dingtalk.share.ddsharemodule.message.SendAuth;
import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.utils.SettingsUtils;

/**
 * <p>文件描述：钉钉分享接收类。</p>
 */
public class DDShareActivity extends Activity implements IDDAPIEventHandler {
    /**
     * Null if creation in onCreate threw; onNewIntent then throws, and its catch logs the error.
     */
    private IDDShareApi iddShareApi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            iddShareApi = DDShareApiFactory.createDDShareApi(getApplicationContext(), SettingsUtils.getDingTalkAppId(getApplicationContext()), false);
            iddShareApi.handleIntent(getIntent(), this);
        } catch (Exception e) {
            Logger.e(DDShareActivity.class.getName(), e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        try {
            iddShareApi.handleIntent(intent, this);
        } catch (Exception e) {
            Logger.e(DDShareActivity.class.getName(), e);
        }
    }

    @Override
    public void onReq(BaseReq baseReq) {

    }

    @Override
    public void onResp(BaseResp baseResp) {
        // Only a reply with a zero error code and a type of 100 goes on; any other reply closes
        // the activity without a broadcast.
        if (baseResp.mErrCode != 0) {
            finish();
            return;
        }

        if (baseResp.getType() != 100) {
            finish();
            return;
        }

        //钉钉登录
        if (baseResp instanceof SendAuth.Resp) {
            SendAuth.Resp resp = (SendAuth.Resp) baseResp;
            Logger.i(Json.toJson(resp));
            String code = resp.code;

            // setPackage limits the broadcast to receivers in this app's own package.
            Intent loginIntent = new Intent();
            loginIntent.setAction("com.bradarel.broadcast.authorize.login");
            loginIntent.setPackage(getPackageName());
            loginIntent.putExtra("data_type", "dingtalk");
            loginIntent.putExtra("data_code", code);
            sendBroadcast(loginIntent);
        }
        finish();
    }
}
