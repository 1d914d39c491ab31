/*
 * Logs the user out in the background and then returns to the login screen. doInBackground stops
 * the service and clears local data through ClouDoc. onPostExecute runs on the main thread and
 * works only if the activity still exists. For OAuth logins it removes the CAS data and clears
 * WebView cookies and data, then opens login and finishes the activity. Instances are made only by
 * the static execute.
 */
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

    /**
     * A weak reference, so the pending task does not keep a finished activity in memory.
     */
    private WeakReference<Activity> mActivity;

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // Both calls get the activity from the weak reference at the moment they run.
        ClouDoc.stop(mActivity.get());
        ClouDoc.clear(mActivity.get(), false);
        return null;
    }

    @Override
    protected void onPostExecute(Void unused) {
        Activity activity = mActivity.get();
        // If the activity has been collected, no CAS cleanup and no navigation happen.
        if (activity == null) {
            return;
        }
        if (SettingsUtils.isOAuthLogin(activity)) {
            AuthorizationConfig.removeCAS(activity); // 移除 CAS 信息
            WebViewUtils.removeCookie(); // 清除 WebView Cookie
            WebViewUtils.clear(activity);
        }
        // The login screen is opened before the current activity finishes.
        ClouDoc.login(activity);
        activity.finish();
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
