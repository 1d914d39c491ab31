package com.bradarel.utils;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bradarel.R;

import java.io.File;

/**
 * Hands a file to a chat app (WeChat, its Moments, QQ, DingTalk) through the system share intent
 * aimed at that app; when the app is not installed the user is told so.
 */
public class ShareUtils {
    private static final String WECHAT = "com.tencent.mm";
    private static final String WECHAT_CHAT = "com.tencent.mm.ui.tools.ShareImgUI";
    private static final String WECHAT_MOMENTS = "com.tencent.mm.ui.tools.ShareToTimeLineUI";
    private static final String QQ = "com.tencent.mobileqq";
    private static final String DING_TALK = "com.alibaba.android.rimet";

    private final Context mContext;

    private ShareUtils(Context context) {
        this.mContext = context;
    }

    public static ShareUtils instance(Context context) {
        return new ShareUtils(context);
    }

    public void shareFileToWechat(File file) {
        this.share(file, null, WECHAT, WECHAT_CHAT);
    }

    public void shareFileToQQ(File file) {
        this.share(file, null, QQ, null);
    }

    public void shareFileToDingTalk(File file) {
        this.share(file, null, DING_TALK, null);
    }

    public void shareToWechat(String path) {
        this.share(new File(path), null, WECHAT, WECHAT_CHAT);
    }

    public void shareToMoments(String path) {
        this.share(new File(path), null, WECHAT, WECHAT_MOMENTS);
    }

    public void shareToQQ(File file, String name) {
        this.share(file, name, QQ, null);
    }

    public void shareToDingTalk(File file, String name) {
        this.share(file, name, DING_TALK, null);
    }

    private void share(File file, String name, String packageName, String className) {
        Uri uri = FileProvider.getUriForFile(this.mContext, "com.bradarel.provider", file);
        String type = this.mContext.getContentResolver().getType(uri);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(type == null ? "*/*" : type);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        if (name != null) intent.putExtra(Intent.EXTRA_TITLE, name);
        if (className != null) {
            intent.setComponent(new ComponentName(packageName, className));
        } else {
            intent.setPackage(packageName);
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            this.mContext.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            int message = packageName.equals(WECHAT) ? R.string.login_sdk_message_uninstall_wechat
                    : packageName.equals(QQ) ? R.string.login_sdk_message_uninstall_qq
                    : R.string.login_sdk_message_uninstall_ding_talk;
            Toast.makeText(this.mContext, message, Toast.LENGTH_SHORT).show();
        }
    }
}
