/*
 * Stands for: the DingTalk SDK's request base class (ddsharemodule.message.BaseReq).
 */
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseReq {
    /** Lowest DingTalk SDK API level that understands this request. */
    public abstract int getSupportVersion();
}
