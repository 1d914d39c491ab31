package com.bradarel.ui;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.db.ServerDB;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.service.push.PushService;
import com.bradarel.testing.StartFixture;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * The oldest generation's sign-in as a user makes it on its own screens: the server code on
 * ui.ServerSettingActivity (look it up, then set it), which opens ui.LoginActivity's form; there
 * the account and password typed and "sign in" tapped.
 */
final class OldestSession {
    static final String LOGIN = "com.bradarel.ui.LoginActivity";
    static final String MAIN = "com.bradarel.ui.main.MainActivity";

    private OldestSession() {
    }

    /** Drops the singletons an earlier test's application made (they would keep its databases). */
    static void fresh(Class<?>... types) {
        for (Class<?> type : types) {
            for (java.lang.reflect.Field f : type.getDeclaredFields()) {
                int m = f.getModifiers();
                if (java.lang.reflect.Modifier.isStatic(m) && !java.lang.reflect.Modifier.isFinal(m) && f.getType() == type) {
                    try {
                        f.setAccessible(true);
                        f.set(null, null);
                    } catch (IllegalAccessException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
    }

    /** An oldest screen started by intent, as its host starts it. */
    static Intent screen(StartFixture app, String name) {
        Intent intent = new Intent();
        intent.setClassName(app.app, name);
        return intent;
    }

    /** Sets the fixture's server by its code on ui.ServerSettingActivity; ends on ui.LoginActivity. */
    static void setServer(StartFixture app) {
        fresh(WebServiceManager.class, ServerDB.class, com.bradarel.db.TalkRemindDao.class, com.bradarel.db.TalkMsgDao.class,
                com.bradarel.db.TalkBizDao.class, com.bradarel.db.UserTreeBizDao.class, com.bradarel.db.InterestNotifyDao.class);
        app.open(screen(app, "com.bradarel.ui.ServerSettingActivity"));
        ((EditText) app.find(R.id.eTxt_input)).setText(app.server.serverCode);
        app.click(R.id.btn_search);
        app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(app.server.serverName), "the server found by its code");
        app.click(R.id.btn_search);
        app.waitForScreen(LOGIN);
    }

    /** On ui.LoginActivity's form: types the account and password, ticks automatic sign-in if asked, taps sign in. */
    static void signIn(StartFixture app, String account, String password, boolean auto) {
        ((EditText) app.find(R.id.eTxt_name)).setText(account);
        ((EditText) app.find(R.id.eTxt_password)).setText(password);
        if (auto) app.click(R.id.cb_autoLogin);
        app.click(R.id.btn_login);
    }

    /**
     * The server set and the fixture's user signed in, on ui.main.MainActivity; then the push
     * connection the sign-in asked for, run as the system runs a started service, until it has
     * told the server is online. Destroy the returned service at the end.
     */
    static ServiceController<PushService> signInToMain(StartFixture app) {
        setServer(app);
        signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, false);
        app.waitForScreen(MAIN);
        Intent push;
        do {
            push = shadowOf(app.app).getNextStartedService();
        } while (push != null && !push.getComponent().getClassName().equals(PushService.class.getName()));
        if (push == null) throw new AssertionError("the sign-in started no push connection");
        ServiceController<PushService> service = Robolectric.buildService(PushService.class, push).create().startCommand(0, 1);
        app.waitFor(() -> StateManager.getVisibleUserId(app.server.serverCode, app.app) > 0, "the server online");
        return service;
    }

    /** The oldest generation's main screen on one module, by the intent its notices build. */
    static Intent mainOn(StartFixture app, int module) {
        Bundle data = new Bundle();
        data.putInt("OpenId", module);
        Intent intent = screen(app, MAIN);
        intent.putExtra("data", data);
        return intent;
    }
}
