/*
 * Stands for: the DingTalk SDK's sign-in request and response (ddsharemodule.message.SendAuth).
 */
package com.android.dingtalk.share.ddsharemodule.message;

public final class SendAuth {

    /** Response type of a sign-in. */
    public static final int TYPE = 100;

    public static class Req extends BaseReq {
        public String scope;
        public String state;

        @Override
        public int getSupportVersion() {
            return 20160101;
        }
    }

    /** The sign-in answer DingTalk sends back: the one-time authorization code. */
    public static class Resp extends BaseResp {
        public String code;
        public String state;

        @Override
        public int getType() {
            return TYPE;
        }
    }
}
