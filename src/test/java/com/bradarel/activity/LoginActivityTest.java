package com.bradarel.activity;

import static com.bradarel.testing.StartFixture.LOGIN;
import static com.bradarel.testing.StartFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.model.LoginStatus;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Sign in with account and password on the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.launch();
        app.waitForScreen(LOGIN);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /** The captcha the sign-in screen holds (the token of the image it shows). */
    private String captchaToken() {
        try {
            java.lang.reflect.Field field = app.current().getClass().getDeclaredField("mCaptchaToken");
            field.setAccessible(true);
            return (String) field.get(app.current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private boolean askedToSignIn() {
        return app.server.requests().stream().anyMatch(r -> r.contains("/login/login3ForAndroid"));
    }

    @Test
    public void accountAndPasswordSignInOpensTheMainScreen() {
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(MAIN);

        String code = Preferences.Connect.code(app.context());
        assertNotNull(app.server.session(Preferences.Auth.getAccessToken(code, app.context())));
        assertEquals(app.user.id, Preferences.Auth.getAccessUserId(app.context()));
        LoginStatus status = Preferences.Auth.getLoginStatus(app.context());
        assertEquals(StartFixture.ACCOUNT, status.account);
    }

    @Test
    public void wrongPasswordShowsTheServersErrorAndStays() {
        app.signIn(StartFixture.ACCOUNT, "not-the-password");
        app.waitFor(() -> StartFixture.latestToast() != null, "the sign-in answer");

        assertEquals(app.context().getString(R.string.toast_login_msg_fail_error), StartFixture.latestToast());
        assertTrue(app.isAt(LOGIN));
        assertTrue(askedToSignIn());
        assertNull(Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()));
    }

    @Test
    public void emptyAccountIsRefusedBeforeAskingTheServer() {
        app.signIn("   ", StartFixture.PASSWORD);

        assertEquals(app.context().getString(R.string.toast_login_account_null), StartFixture.latestToast());
        assertTrue(app.isAt(LOGIN));
        assertTrue(app.server.requests().toString(), !askedToSignIn());
    }

    @Test
    public void withTheImageCaptchaOnOnlyTheRightCaptchaSignsIn() {
        app.close();
        app = StartFixture.start();
        app.server.setting("setting", "login_verify_img", true);
        app.launch();
        app.waitForScreen(LOGIN);
        app.waitFor(() -> captchaToken() != null, "the captcha image");
        assertTrue(app.find(R.id.layout_login_captcha).isShown());
        String first = captchaToken();

        ((android.widget.EditText) app.find(R.id.eTxt_captcha)).setText("wrong");
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitFor(() -> StartFixture.latestToast() != null, "the sign-in answer");
        assertEquals(app.context().getString(R.string.toast_login_msg_fail_code), StartFixture.latestToast());
        assertTrue(app.isAt(LOGIN));

        // a wrong captcha brings a new one
        app.waitFor(() -> captchaToken() != null && !captchaToken().equals(first), "a new captcha");
        ((android.widget.EditText) app.find(R.id.eTxt_captcha)).setText(app.server.lastCaptchaText());
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(MAIN);
    }
}
