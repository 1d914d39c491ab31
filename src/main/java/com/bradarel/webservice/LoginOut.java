package com.bradarel.webservice;

import android.app.Activity;
import android.os.AsyncTask;

import com.bradarel.ClouDoc;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.WebViewUtils;

import java.lang.ref.WeakReference;

/**
 * 注销登录
 */
public final class LoginOut extends AsyncTask<Void, Void, Void> {

    private LoginOut(Activity activity) {
        mActivity = new WeakReference<>(activity);
    }

    private WeakReference<Activity> mActivity;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        ClouDoc.stop(mActivity.get());
        ClouDoc.clear(mActivity.get(), false);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        // OAuth logins also clear the CAS data and WebView cookies, so the next login cannot reuse
        // the old session.
        if (SettingsUtils.isOAuthLogin(mActivity.get())) {
            AuthorizationConfig.removeCAS(mActivity.get()); // 移除 CAS 信息
            WebViewUtils.removeCookie(); // 清除 WebView Cookie
            WebViewUtils.clear(mActivity.get());
        }
        ClouDoc.login(mActivity.get());
        // The login screen is opened before this page closes.
        mActivity.get().finish();
    }

    /**
     * 注销后跳转登录并关闭当前页面。
     *
     * @param activity 当前页面。
     */
    public static void execute(Activity activity) {
        LoginOut loginOut = new LoginOut(activity);
        loginOut.execute();
    }
}
