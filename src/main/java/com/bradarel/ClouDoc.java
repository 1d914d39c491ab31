package com.bradarel;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.main.MainActivity;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.utils.Cloudoc;
import com.bradarel.webservice.KeepAliveLogin;

/**
 * The middle generation's client operations: utils.Cloudoc's (clear, stop, exit, loginOffline,
 * the service starts and stops) plus opening the login and main screens and keeping the signed-in
 * session alive.
 */
public class ClouDoc extends Cloudoc {

    /** Opens the login screen as the only screen of a new task. */
    public static void login(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens the login screen for a result, delivered to the activity under requestCode. */
    public static void loginCallback(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(activity, LoginActivity.class), requestCode);
    }

    /** Opens the main screen; isLogin tells it the user has just signed in. */
    public static void main(Activity activity, boolean isLogin) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("isLogin", isLogin);
        activity.startActivity(intent);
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
