package com.bradarel;

import android.app.Activity;
import android.content.Context;

import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.config.ServerConfig;
import com.bradarel.model.LoginConfig;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.Cloudoc;
import com.bradarel.webservice.Initializer;
import com.bradarel.webservice.Json;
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

    /**
     * The program signed in: its current server and the account go to this generation's own
     * stores (preferences.Servers through webservice.Initializer; config.ServerConfig through
     * service.Initializer, which loads the server group from it), then both its sign-ins run and
     * keep their tokens (service.KeepAliveLogin also the older requests' session cookie).
     */
    public static void signIn(final Context context, String account, String password, boolean backup, boolean auto) {
        String code = Preferences.Connect.code(context);
        Servers.setCode(code, context);
        Servers.setServer(Initializer.make(Json.toJson(Preferences.Connect.getServerList(context))), context);
        ServerConfig.setCode(code, context);
        AuthorizationConfig.login(new LoginConfig(backup, auto, account, password), context);
        com.bradarel.config.AuthorizationConfig.login(account, password, backup, auto, context);
        Initializer.instance(context).OnInitializeListener(result -> {
            KeepAliveLogin.instance(context).login();
            com.bradarel.service.Initializer.instance(context).OnInitializeListener(
                    connect -> com.bradarel.service.KeepAliveLogin.instance(context).login()).initialize();
        }).initialize();
    }

    /** The server signed this client out: log out and show the login screen. */
    public static void forceLoginOut(Context context) {
        loginOut(context);
    }
}
