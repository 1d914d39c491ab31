package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The server asks for a missing e-mail and mobile number at sign-in; the user completes them. */
@RunWith(RobolectricTestRunner.class)
public class UserSettingTest {

    private static final String PROFILE = "com.bradarel.activity.setting.UserSettingActivity";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.user.userInfoDeficient = 0x02 | 0x04; // mail and mobile
        app.launch();
        app.waitForScreen(StartFixture.LOGIN);
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(PROFILE);
        assertEquals(View.VISIBLE, app.find(R.id.layout_mail).getVisibility());
        assertEquals(View.VISIBLE, app.find(R.id.layout_mobile).getVisibility());
        assertEquals(View.GONE, app.find(R.id.layout_id_cart).getVisibility());
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void theCompletedProfileIsSavedAndTheMainScreenOpens() {
        fill("alice@example.com", "13900001111");

        app.waitForScreen(StartFixture.MAIN);
        assertEquals("alice@example.com", app.user.mail);
        assertEquals("13900001111", app.user.mobile);
        assertEquals(0, app.user.userInfoDeficient);
    }

    @Test
    public void anInvalidMailIsClearedAndTold() {
        fill("not-a-mail", "13900001111");

        app.waitFor(() -> app.context().getString(R.string.login_user_error_mail).equals(StartFixture.latestToast()),
                "the invalid-mail toast");
        assertTrue(app.isAt(PROFILE));
        assertEquals(0, ((EditText) app.find(R.id.txt_mail)).length());
        assertEquals("", app.user.mail);
    }

    private void fill(String mail, String mobile) {
        ((EditText) app.find(R.id.txt_mail)).setText(mail);
        ((EditText) app.find(R.id.txt_mobile)).setText(mobile);
        app.idle();
        app.click(R.id.btn_save);
    }
}
