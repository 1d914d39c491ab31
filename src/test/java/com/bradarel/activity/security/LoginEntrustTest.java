package com.bradarel.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountCalls;

/** A user with a dynamic token signs in with the password and then the token's code. */
@RunWith(RobolectricTestRunner.class)
public class LoginEntrustTest {

    private static final String ENTRUST = "com.bradarel.activity.security.LoginEntrustActivity";

    private StartFixture app;
    private String token;

    @Before
    public void setUp() {
        app = StartFixture.start();
        token = AccountCalls.requireSecondFactor(app.user);
        app.launch();
        app.waitForScreen(StartFixture.LOGIN);
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(ENTRUST);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void theTokensCodeSignsIn() {
        typeCode(token);

        app.waitForScreen(StartFixture.MAIN);
        assertTrue(Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()) != null);
        assertEquals(StartFixture.ACCOUNT, Preferences.Auth.getLoginStatus(app.context()).account);
    }

    @Test
    public void aWrongCodeIsToldAndClearsTheBoxes() {
        typeCode(token.equals("000000") ? "111111" : "000000");

        app.waitFor(() -> app.context().getString(R.string.login_entrust_fail).equals(StartFixture.latestToast()),
                "the failure toast");
        assertTrue(app.isAt(ENTRUST));
        assertEquals(0, ((EditText) app.find(R.id.txt_code_1)).length());
        typeCode(token);
        app.waitForScreen(StartFixture.MAIN);
    }

    private void typeCode(String code) {
        int[] boxes = {R.id.txt_code_1, R.id.txt_code_2, R.id.txt_code_3, R.id.txt_code_4, R.id.txt_code_5, R.id.txt_code_6};
        for (int i = 0; i < boxes.length; i++) {
            ((EditText) app.find(boxes[i])).setText(code.substring(i, i + 1));
        }
        app.idle();
    }
}
