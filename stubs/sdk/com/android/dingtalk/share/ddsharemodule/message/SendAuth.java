/*
 * Stands for: the DingTalk SDK's sign-in request (ddsharemodule.message.SendAuth).
 */
package com.android.dingtalk.share.ddsharemodule.message;

public final class SendAuth {

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getSupportVersion() {
            return 20160101;
        }
    }
}
