package com.bradarel.activity;

import static com.bradarel.testing.StartFixture.LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.model.LoginStatus;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Log out or exit from the settings tab (widget.dialog.ExitDialog, KeepAliveLogin.Out). */
@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    private static final String EXIT_DIALOG = "com.bradarel.widget.dialog.ExitDialog";

    private StartFixture app;
    private String token;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.signInToMain();
        token = Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context());
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.tv_exit);
        Dialog dialog = StartFixture.showingDialog();
        assertEquals(EXIT_DIALOG, dialog == null ? null : dialog.getClass().getName());
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void logOutGoesBackToSignInWithTheSignInCleared() {
        app.click(R.id.tv_login_out);
        app.waitForScreen(LOGIN);

        assertNull(Preferences.Auth.getLoginStatus(app.context()));
        assertNull(Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()));
        assertTrue(((android.widget.EditText) app.current().findViewById(R.id.eTxt_account)).getText().length() == 0);
        assertFalse("the old token was " + token, token == null);
    }

    @Test
    public void exitClosesTheAppButKeepsTheAccount() {
        app.click(R.id.tv_exit);
        app.waitFor(() -> app.current() == null, "every screen to close");

        LoginStatus status = Preferences.Auth.getLoginStatus(app.context());
        assertEquals(StartFixture.ACCOUNT, status.account);
        assertFalse("signed out on exit", status.login);
    }

    /** A failure on a background thread goes through the app's crash handler, which closes the app as exit does. */
    @Test
    public void aFailureOnABackgroundThreadClosesTheAppLikeExit() throws InterruptedException {
        app.click(R.id.tv_cancel);
        Thread failing = new Thread(() -> {
            throw new IllegalStateException("a background failure");
        });
        failing.start();
        failing.join();
        app.waitFor(() -> app.current() == null, "every screen to close");

        assertFalse("signed out on the crash", Preferences.Auth.getLoginStatus(app.context()).login);
    }

    @Test
    public void cancelKeepsTheUserSignedIn() {
        app.click(R.id.tv_cancel);

        assertNull(StartFixture.showingDialog());
        assertTrue(app.isAt(StartFixture.MAIN));
        assertEquals(token, Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()));
    }
}
