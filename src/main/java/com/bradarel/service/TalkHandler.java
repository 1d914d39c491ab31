package com.bradarel.service;

import android.content.Context;

import com.bradarel.model.biz.TalkMessageBizInfo;

/**
 * Takes a talk message the push connection delivered and hands it to MsgService, which saves it,
 * raises its notification and tells the screens.
 */
public final class TalkHandler {
    private final Context mContext;

    private TalkHandler(Context context) {
        mContext = context;
    }

    public static TalkHandler instance(Context context) {
        return new TalkHandler(context.getApplicationContext());
    }

    public void onReceiver(TalkMessageBizInfo message) {
        MsgService.push(mContext, message);
    }
}
