package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.OldestCalls;
import stubserver.StubServer;

/** The oldest generation's own sign-in on ui.LoginActivity, after its server is set by code. */
@RunWith(RobolectricTestRunner.class)
public class OldestSignInTest {

    static long logins(StartFixture app) {
        return app.server.requests().stream().filter(r -> r.contains("loginForAndroid2")).count();
    }

    @Test
    public void signInThenAutomaticallyOnTheNextStart() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            assertTrue(StartFixture.visibleTexts(app.current()).contains(app.server.serverName));
            OldestSession.signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, true);
            app.waitForScreen(OldestSession.MAIN);
            assertEquals(app.user.id, LoginedUser.getId(app.app));
            assertEquals(1, logins(app));

            app.current().finish();
            app.settle();
            app.open(OldestSession.screen(app, OldestSession.LOGIN));
            assertEquals(View.VISIBLE, app.current().findViewById(R.id.layout_start).getVisibility());
            app.waitForScreen(OldestSession.MAIN);
            assertEquals(2, logins(app));
            assertEquals(app.user.id, LoginedUser.getId(app.app));
        }
    }

    /**
     * Android 14 (targetSdk 34) refuses a receiver registered without saying whether other apps may
     * send to it; Robolectric applies that rule when asked to.
     */
    @Test
    public void signInWorksUnderAndroid14sReceiverRule() {
        System.setProperty("robolectric.validateReceiverExportFlags", "true");
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            OldestSession.signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, false);
            app.waitForScreen(OldestSession.MAIN);
            assertEquals(app.user.id, LoginedUser.getId(app.app));
        } finally {
            System.clearProperty("robolectric.validateReceiverExportFlags");
        }
    }

    @Test
    public void aTrialAccountIsMadeAndSignsIn() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            app.click(R.id.btn_setting);
            app.waitFor(() -> StartFixture.showingDialog() != null && app.find(R.id.dialog_positive) != null, "the trial account told");
            String told = ((TextView) app.find(R.id.dialog_message)).getText().toString();
            StubServer.User trial = app.server.user(told.split("\n")[0].substring(app.app.getString(R.string.login_accout).length()));
            assertTrue(told.contains(app.app.getString(R.string.login_password) + trial.password));
            assertEquals(OldestCalls.endTime(trial), ((LoginActivity) app.current()).accountEndTime);

            app.click(R.id.dialog_positive);
            app.click(R.id.btn_login);
            app.waitForScreen(OldestSession.MAIN);
            assertEquals(trial.id, LoginedUser.getId(app.app));
        }
    }

    @Test
    public void anExpiredTrialAccountIsRefused() {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User trial = app.server.addUser("trial1", "Trial-123", "trial1");
            OldestCalls.setEndTime(trial, System.currentTimeMillis() - 86_400_000L);
            OldestSession.setServer(app);
            OldestSession.signIn(app, "trial1", "Trial-123", false);
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(app.current().getString(R.string.dialog_expired)),
                    "the expiry told");
            assertEquals(1, logins(app));
            assertEquals(0, LoginedUser.getId(app.app));

            app.click(R.id.dialog_positive);
            app.settle();
            assertTrue(!app.isAt(OldestSession.MAIN));
            assertEquals(0, LoginedUser.getId(app.app));
        }
    }

    /** The remembered password, changed on the server since, is refused there: no offline sign-in. */
    @Test
    public void aPasswordChangedOnTheServerIsRefused() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            OldestSession.signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, false);
            app.waitForScreen(OldestSession.MAIN);
            app.user.password = "Changed-456";

            app.current().finish();
            app.settle();
            app.open(OldestSession.screen(app, OldestSession.LOGIN));
            app.click(R.id.btn_login);
            app.waitFor(() -> "The account or password is wrong".equals(StartFixture.latestToast()),
                    "the wrong password told");
            assertEquals(2, logins(app));
            assertTrue(app.isAt(OldestSession.LOGIN));
        }
    }

    /** With the server out of reach, a password other than the remembered one is told so: no offline sign-in. */
    @Test
    public void anUnreachableServerIsToldForOtherCredentials() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            OldestSession.signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD, false);
            app.waitForScreen(OldestSession.MAIN);

            app.current().finish();
            app.settle();
            app.server.stop();
            app.open(OldestSession.screen(app, OldestSession.LOGIN));
            OldestSession.signIn(app, StartFixture.ACCOUNT, "not-the-password", false);
            String told = app.current().getString(R.string.user_server_unusual);
            app.waitFor(() -> told.equals(StartFixture.latestToast()), "the unreachable server told");
            assertTrue(app.isAt(OldestSession.LOGIN));
            assertEquals(0, LoginedUser.getId(app.app));
        }
    }

    /** The sign-in form, a little taller than the screen, moves up when the user drags it up. */
    @Test
    public void theFormScrollsWhenDragged() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            View form = app.find(R.id.scroll_login);
            int[] before = new int[2], after = new int[2];
            app.find(R.id.btn_setting).getLocationOnScreen(before);
            long now = android.os.SystemClock.uptimeMillis();
            float x = form.getWidth() / 2f, y = form.getHeight() - 10;
            form.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            for (int i = 1; i <= 10; i++) {
                form.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, x, y - 30 * i, 0));
            }
            form.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, x, y - 300, 0));
            app.settle();
            app.find(R.id.btn_setting).getLocationOnScreen(after);
            assertTrue(after[1] < before[1]);
        }
    }

    @Test
    public void wrongPasswordIsRefused() {
        try (StartFixture app = StartFixture.start()) {
            OldestSession.setServer(app);
            OldestSession.signIn(app, StartFixture.ACCOUNT, "not-the-password", false);
            app.waitFor(() -> "The account or password is wrong".equals(StartFixture.latestToast()),
                    "the wrong password told");
            assertTrue(app.isAt(OldestSession.LOGIN));
            assertEquals(0, LoginedUser.getId(app.app));
            assertNull(StateManager.getCookieStore(app.server.serverCode, app.app));
        }
    }
}
