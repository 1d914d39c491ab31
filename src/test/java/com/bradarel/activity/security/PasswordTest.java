package com.bradarel.activity.security;

import static com.bradarel.testing.StartFixture.LOGIN;
import static com.bradarel.testing.StartFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountCalls;

/** Change the password, from the settings and when the server says it has expired. */
@RunWith(RobolectricTestRunner.class)
public class PasswordTest {

    private static final String PASSWORD_SCREEN = "com.bradarel.activity.security.PasswordActivity";
    private static final String NEW_PASSWORD = "Fresh-456";

    private StartFixture app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    private void openFromSettings() {
        app = StartFixture.start();
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_security);
        app.waitForScreen("com.bradarel.activity.setting.AccountSecurityActivity");
        app.click(R.id.layout_password);
        app.waitForScreen(PASSWORD_SCREEN);
        assertTrue(StartFixture.visibleTexts(app.current()).contains(StartFixture.ACCOUNT));
    }

    @Test
    public void theNewPasswordSignsInAndTheOldOneNoLonger() {
        openFromSettings();
        fill(StartFixture.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);

        app.waitForScreen(LOGIN);
        assertEquals(text(R.string.toast_modify_success), StartFixture.latestToast());
        long tries = logins();
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitFor(() -> logins() > tries, "the refused sign-in");
        app.settle();
        assertTrue(app.isAt(LOGIN));
        app.signIn(StartFixture.ACCOUNT, NEW_PASSWORD);
        app.waitForScreen(MAIN);
    }

    @Test
    public void aWrongOldPasswordIsToldAndChangesNothing() {
        openFromSettings();
        fill("not-my-password", NEW_PASSWORD, NEW_PASSWORD);

        app.waitFor(() -> text(R.string.toast_login_msg_password_old_error).equals(StartFixture.latestToast()),
                "the wrong-old-password toast");
        assertTrue(app.isAt(PASSWORD_SCREEN));
        assertEquals(0, ((EditText) app.find(R.id.txt_password_old)).length());
        assertTrue(AccountCalls.passwordMatches(app.user, StartFixture.PASSWORD));
    }

    @Test
    public void twoDifferentNewPasswordsAreNotSent() {
        openFromSettings();
        fill(StartFixture.PASSWORD, NEW_PASSWORD, NEW_PASSWORD + "x");

        assertEquals(text(R.string.toast_login_msg_password_equal_reset), StartFixture.latestToast());
        assertTrue(app.server.requests().stream().noneMatch(r -> r.contains("modifyPwd")));
    }

    @Test
    public void anExpiredPasswordIsChangedBeforeSigningIn() {
        app = StartFixture.start();
        AccountCalls.expirePassword(app.user);
        app.launch();
        app.waitForScreen(LOGIN);
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(PASSWORD_SCREEN);
        assertTrue(StartFixture.visibleTexts(app.current()).contains(text(R.string.login_password_message)));

        fill(StartFixture.PASSWORD, NEW_PASSWORD, NEW_PASSWORD);
        app.waitForScreen(LOGIN);
        app.signIn(StartFixture.ACCOUNT, NEW_PASSWORD);
        app.waitForScreen(MAIN);
    }

    private void fill(String old, String first, String second) {
        ((EditText) app.find(R.id.txt_password_old)).setText(old);
        ((EditText) app.find(R.id.txt_password_1)).setText(first);
        ((EditText) app.find(R.id.txt_password_2)).setText(second);
        app.click(R.id.btn_password_reset);
    }

    private String text(int id) {
        return app.context().getString(id);
    }

    private long logins() {
        return app.server.requests().stream().filter(r -> r.contains("login3ForAndroid")).count();
    }
}
