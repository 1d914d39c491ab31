package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The oldest generation's REST sign-in with a wrong password: its error code, and no session. */
@RunWith(RobolectricTestRunner.class)
public class OldestSignInTest {

    @Test
    public void wrongPasswordIsReportedAsIllegal() {
        try (StartFixture app = StartFixture.start()) {
            app.signInToMain();
            AccountInfo reply = OldestSession.signIn(app, StartFixture.ACCOUNT, "not-the-password");
            // -6 is what LoginedUser.showMsg shows as R.string.user_password_illegal.
            assertEquals(-6, reply.getAccountID());
            assertEquals(0, LoginedUser.getId(app.app));
            assertNull(StateManager.getCookieStore(OldestSession.server(app).getServerCode(), app.app));
        }
    }
}
