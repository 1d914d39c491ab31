/*
 * Stands for: the DingTalk SDK's response base class (ddsharemodule.message.BaseResp).
 */
package com.android.dingtalk.share.ddsharemodule.message;

public abstract class BaseResp {
    /** 0 = OK; anything else is an error or a cancel. */
    public int mErrCode;
    public String mErrStr;

    /** The kind of response (100 = sign-in). */
    public abstract int getType();
}
