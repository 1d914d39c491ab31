package com.bradarel;

import android.app.Activity;
import android.content.Context;

import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.utils.Cloudoc;
import com.bradarel.webservice.KeepAliveLogin;

/**
 * The middle generation's client operations: utils.Cloudoc's (clear, stop, exit, loginOffline,
 * the service starts and stops) plus opening the program's login and main screens (as
 * activity.utils.ActivityUtils opens them) and keeping the signed-in session alive.
 */
public class ClouDoc extends Cloudoc {

    /** Opens the login screen as the only screen of a new task. */
    public static void login(Context context) {
        ActivityUtils.startLoginActivity(context);
    }

    /** Opens the login screen for a result, delivered to the activity under requestCode. */
    public static void loginCallback(Activity activity, int requestCode) {
        ActivityUtils.startLoginActivity(activity, requestCode);
    }

    /**
     * Opens the main screen as the only screen of the task and closes the activity; the callers
     * pass isLogin true right after a sign-in, which the program's main screen does not need.
     */
    public static void main(Activity activity, boolean isLogin) {
        ActivityUtils.startMainActivity(activity);
    }

    /**
     * Signs in again with the stored login on every server when the user is signed in, and starts
     * the core service once the main server accepts it.
     */
    public static void keepAlive(final Context context) {
        if (context == null || !AuthorizationConfig.isLogin(context)) return;
        KeepAliveLogin.instance(context).setOnLoginListener(new KeepAliveLogin.OnLoginListener() {
            @Override
            public void onLogin(KeepAliveLogin.Result result) {
                if (result.result == -1) startCoreService(context);
            }
        }).login();
    }

    /** The server signed this client out: log out and show the login screen. */
    public static void forceLoginOut(Context context) {
        loginOut(context);
    }
}
