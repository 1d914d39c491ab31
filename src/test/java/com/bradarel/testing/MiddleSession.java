package com.bradarel.testing;

import android.app.Activity;
import android.content.Context;

import com.bradarel.preferences.AuthorizationConfig;

/**
 * The program from its start, signed in on its sign-in screen, which also signs the middle
 * generation in (ClouDoc.signIn: its server stores, its account, its two sign-ins); returns the
 * program's main screen once that generation's sign-ins have kept their tokens, as a user waits
 * before opening one of its screens.
 */
public final class MiddleSession {
    private MiddleSession() {
    }

    public static Activity signIn(StartFixture app) {
        Activity main = app.signInToMain();
        signedIn(app);
        return main;
    }

    /** After the program's sign-in: waits until the middle generation's sign-ins are done. */
    public static void signedIn(StartFixture app) {
        Context context = app.context();
        String code = app.server.serverCode;
        app.waitFor(() -> AuthorizationConfig.isLogin(context)
                && com.bradarel.config.AuthorizationConfig.accessToken(code, context) != null,
                "the middle generation's sign-in");
    }
}
