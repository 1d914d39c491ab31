package com.bradarel.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import stubserver.AccountCalls;
import stubserver.StubServer;

/** Register a trial account by phone on a free server, then sign in with it. */
@RunWith(RobolectricTestRunner.class)
public class RegisterTest {

    private static final String PHONE_SCREEN = "com.bradarel.activity.security.RegisterPhoneActivity";
    private static final String CODE_SCREEN = "com.bradarel.activity.security.RegisterCodeActivity";
    private static final String RESULT_SCREEN = "com.bradarel.activity.security.RegisterResultActivity";
    private static final String PHONE = "13812345678";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.server.setting("setting", "demo_server", true);
        app.server.setting("setting", "phone_trail", true);
        app.launch();
        app.waitForScreen(StartFixture.LOGIN);
        app.click(R.id.btn_reg);
        app.waitForScreen(PHONE_SCREEN);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void aTrialAccountIsMadeAndSignsIn() {
        enterPhone(PHONE);
        app.waitForScreen(CODE_SCREEN);
        assertTrue(StartFixture.visibleTexts(app.current()).contains("138 1234 5678"));
        app.waitFor(() -> AccountCalls.trialCode(app.server, PHONE) != null, "the code sent to the phone");
        typeCode(AccountCalls.trialCode(app.server, PHONE));

        app.waitForScreen(RESULT_SCREEN);
        List<String> texts = StartFixture.visibleTexts(app.current());
        StubServer.User trial = app.server.user("trial" + PHONE);
        assertNotNull(trial);
        assertTrue(texts.toString(), texts.contains(trial.account));
        assertTrue(texts.toString(), texts.contains(app.context().getString(R.string.register_result_sms)));
        assertEquals(PHONE, trial.mobile);

        app.click(R.id.btn_login);
        app.waitForScreen(StartFixture.MAIN);
        assertTrue(StartFixture.visibleTexts(app.current()).size() > 0);
    }

    @Test
    public void aWrongCodeIsToldAndTheRightOneStillWorks() {
        enterPhone(PHONE);
        app.waitForScreen(CODE_SCREEN);
        app.waitFor(() -> AccountCalls.trialCode(app.server, PHONE) != null, "the code sent to the phone");
        String code = AccountCalls.trialCode(app.server, PHONE);
        String wrong = code.equals("0000") ? "1111" : "0000";
        typeCode(wrong);

        app.waitFor(() -> app.context().getString(R.string.register_code_error).equals(StartFixture.latestToast()),
                "the wrong-code toast");
        assertTrue(app.isAt(CODE_SCREEN));
        assertEquals(0, ((EditText) app.find(R.id.txt_code_1)).length());
        assertEquals(null, app.server.user("trial" + PHONE));

        typeCode(code);
        app.waitForScreen(RESULT_SCREEN);
    }

    @Test
    public void notAMobileNumberStaysOnThePhoneScreen() {
        enterPhone("12345");

        assertEquals(app.context().getString(R.string.register_phone_error), StartFixture.latestToast());
        assertTrue(app.isAt(PHONE_SCREEN));
    }

    private void enterPhone(String phone) {
        ((EditText) app.find(R.id.txt_input)).setText(phone);
        app.idle();
        app.click(R.id.btn_next);
    }

    private void typeCode(String code) {
        int[] boxes = {R.id.txt_code_1, R.id.txt_code_2, R.id.txt_code_3, R.id.txt_code_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) app.find(boxes[i])).setText(code.substring(i, i + 1));
        }
        app.idle();
    }
}
