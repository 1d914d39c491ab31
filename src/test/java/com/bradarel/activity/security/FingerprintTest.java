package com.bradarel.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Looper;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.time.Duration;

/**
 * Lock the app with a fingerprint. The device's fingerprint sensor is Robolectric's
 * stand-in (ShadowFingerprintManager): the test lays a finger that matches or one that doesn't.
 */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {

    private static final String GATE = "com.bradarel.activity.security.FingerprintActivity";

    private StartFixture app;
    private ShadowFingerprintManager sensor;

    @Before
    public void setUp() {
        app = StartFixture.start();
        shadowOf(app.app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_FINGERPRINT, true);
        sensor = Shadow.extract(app.app.getSystemService(FingerprintManager.class));
        sensor.setIsHardwareDetected(true);
        sensor.setHasEnrolledFingerprints(true);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void theLockIsTurnedOnWithAMatchingFinger() {
        turnOn();
    }

    private void turnOn() {
        tapTheFingerprintSwitch();
        assertTrue(StartFixture.showingDialog() != null);

        sensor.authenticationSucceeds();
        app.settle();
        assertTrue(Preferences.Basic.isFingerprint(app.context()));
    }

    /** A finger that doesn't match, then the dialog closed at once: the sensor stops listening. */
    @Test
    public void theSensorStopsWhenTheDialogIsClosedAfterAMismatch() {
        tapTheFingerprintSwitch();
        sensor.authenticationFails();
        app.click(R.id.dialog_positive);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertThrows(IllegalStateException.class, () -> sensor.authenticationSucceeds());
    }

    private void tapTheFingerprintSwitch() {
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_security);
        app.waitForScreen("com.bradarel.activity.setting.AccountSecurityActivity");
        app.click(R.id.switch_security_fingerprint);
    }

    @Test
    public void theAppOpensOnlyForAMatchingFinger() {
        turnOn();
        app.launch();
        app.waitForScreen(GATE);

        sensor.authenticationFails();
        app.settle();
        assertEquals(app.context().getString(R.string.security_fingerprint_message_dialog_fail),
                StartFixture.visibleTexts(StartFixture.showingDialog().getWindow().getDecorView()).get(0));
        assertTrue(app.isAt(GATE));

        sensor.authenticationSucceeds();
        app.waitForScreen(StartFixture.MAIN);
        assertFalse(app.isAt(GATE));
    }
}
