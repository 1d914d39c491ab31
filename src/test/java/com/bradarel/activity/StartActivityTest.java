package com.bradarel.activity;

import static com.bradarel.testing.StartFixture.LOGIN;
import static com.bradarel.testing.StartFixture.MAIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** Start, and sign in automatically from a stored sign-in. */
@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void storedAutoLoginReachesTheMainScreen() {
        app.storeAutoLogin(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.launch();
        app.waitForScreen(MAIN);

        List<String> texts = StartFixture.visibleTexts(app.current());
        assertTrue(texts.toString(), texts.contains(app.context().getString(R.string.main_tab_files)));
        assertTrue(texts.toString(), texts.contains(app.context().getString(R.string.main_tab_settings)));
        String code = Preferences.Connect.code(app.context());
        assertNotNull("the token the server issued is stored", Preferences.Auth.getAccessToken(code, app.context()));
        assertNotNull(app.server.session(Preferences.Auth.getAccessToken(code, app.context())));
    }

    @Test
    public void withoutStoredSignInTheSignInScreenShows() {
        app.launch();
        app.waitForScreen(LOGIN);

        assertTrue(app.server.requests().toString(),
                app.server.requests().stream().noneMatch(r -> r.contains("/login/login3")));
        assertNull(Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()));
    }

    @Test
    public void storedSignInTheServerRefusesFallsBackToTheSignInScreen() {
        app.storeAutoLogin(StartFixture.ACCOUNT, "an old password");
        app.launch();
        app.waitForScreen(LOGIN);

        assertTrue(app.server.requests().toString(),
                app.server.requests().stream().anyMatch(r -> r.contains("/login/login3ForAndroid")));
        assertEquals(StartFixture.ACCOUNT,
                ((android.widget.EditText) app.current().findViewById(R.id.eTxt_account)).getText().toString());
    }

    /**
     * Android 14 (targetSdk 34) refuses a receiver registered without saying whether other apps may
     * send to it; Robolectric applies that rule when asked to.
     */
    @Test
    public void signingInWorksUnderAndroid14sReceiverRule() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try {
            app.launch();
            app.waitForScreen(LOGIN);
            app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
            app.waitForScreen(MAIN);
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void aLoginKeyHandedOverSignsIn() {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("userName", StartFixture.ACCOUNT);
        extras.putString("loginKey", app.server.issueLoginKey(app.user));
        app.launch(extras);
        app.waitForScreen(MAIN);

        com.bradarel.model.LoginStatus status = Preferences.Auth.getLoginStatus(app.context());
        assertEquals(StartFixture.ACCOUNT, status.account);
        assertTrue("stored as a hand-over (SSO) sign-in", status.sso);
        assertTrue(app.server.requests().stream().anyMatch(r -> r.contains("/login/login3ByLoginKeyForAndroid")));
    }

    @Test
    public void aLoginKeyTheServerRefusesClosesTheApp() {
        android.os.Bundle extras = new android.os.Bundle();
        extras.putString("userName", StartFixture.ACCOUNT);
        extras.putString("loginKey", "no-such-key");
        app.launch(extras);
        app.waitFor(() -> app.current() == null, "the start screen to close");

        assertEquals(app.context().getString(R.string.toast_login_msg_fail), StartFixture.latestToast());
        assertNull(Preferences.Auth.getLoginStatus(app.context()));
    }
}
