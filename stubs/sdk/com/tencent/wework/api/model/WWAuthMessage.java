/*
 * Stands for: the WeCom SDK's sign-in request and answer (com.tencent.wework.api.model).
 */
package com.tencent.wework.api.model;

public final class WWAuthMessage {
    public static final int ERR_OK = 0;
    public static final int ERR_CANCEL = 1;
    public static final int ERR_FAIL = 2;

    public static class Req extends BaseMessage {
        public String sch;
        public String appId;
        public String agentId;
        public String state;
    }

    public static class Resp extends BaseMessage {
        public int errCode;
        public String code;
        public String state;
    }
}
