/*
 * Stands for: the Lark (Feishu) SSO SDK (com.ss.android.larksso), served only from the vendor's
 * own repository. Plain stand-in: with no Lark app here, a verification ends in onError.
 */
package com.ss.android.larksso;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.List;

public class LarkSSO {

    private static final LarkSSO INSTANCE = new LarkSSO();

    public static LarkSSO inst() {
        return INSTANCE;
    }

    /** Reads a sign-in answer that Lark sent back in an intent; there is none without Lark. */
    public void parseIntent(Activity activity, Intent intent) {
    }

    public void startSSOVerify(Builder builder, IGetDataCallback callback) {
        CallBackData data = new CallBackData();
        data.code = null;
        callback.onError(data);
    }

    public static class Builder {
        String appId;
        String server;
        boolean challengeMode;
        String deviceId;
        List<String> scopeList;
        Context context;

        public Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        public Builder setServer(String server) {
            this.server = server;
            return this;
        }

        public Builder setChallengeMode(boolean challengeMode) {
            this.challengeMode = challengeMode;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public Builder setScopeList(List<String> scopeList) {
            this.scopeList = scopeList;
            return this;
        }

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }
    }
}
