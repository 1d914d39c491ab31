package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.android.CaptureActivity;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubserver.AccountCalls;

/** Approve or refuse a desktop sign-in by scanning its QR code from the settings tab. */
@RunWith(RobolectricTestRunner.class)
public class LoginScanTest {

    private static final String SCAN = "com.bradarel.activity.LoginScanActivity";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.server.setting("setting", "qr_code_login", true);
        shadowOf(app.app).grantPermissions(Manifest.permission.CAMERA);
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
    }

    @After
    public void tearDown() {
        CaptureActivity.showToCamera(null, 0, 0);
        if (app != null) app.close();
    }

    @Test
    public void approvingSignsTheDesktopIn() throws Exception {
        String code = scan(AccountCalls.issueQrCode(app.server, 60_000));
        app.waitFor(() -> app.find(R.id.layout_content_success).getVisibility() == View.VISIBLE, "the sign-in to confirm");
        assertEquals("occupied", AccountCalls.qrStatus(app.server, code));

        app.click(R.id.btn_login);
        app.waitFor(() -> "approved".equals(AccountCalls.qrStatus(app.server, code)), "the approval");
        app.waitForScreen(StartFixture.MAIN);
        assertEquals(app.context().getString(R.string.toast_login_msg_success), StartFixture.latestToast());
    }

    @Test
    public void cancellingRefusesIt() throws Exception {
        String code = scan(AccountCalls.issueQrCode(app.server, 60_000));
        app.waitFor(() -> app.find(R.id.layout_content_success).getVisibility() == View.VISIBLE, "the sign-in to confirm");

        app.click(R.id.btn_cancel);
        app.waitFor(() -> "rejected".equals(AccountCalls.qrStatus(app.server, code)), "the refusal");
        app.waitForScreen(StartFixture.MAIN);
    }

    @Test
    public void anExpiredCodeIsTold() throws Exception {
        String code = scan(AccountCalls.issueQrCode(app.server, -1));
        app.waitFor(() -> app.find(R.id.layout_content_fail).getVisibility() == View.VISIBLE, "the failure");

        assertTrue(StartFixture.visibleTexts(app.current()).contains(app.context().getString(R.string.login_qr_code_expired)));
        assertEquals("pending", AccountCalls.qrStatus(app.server, code));
    }

    /** Holds the QR code of the URL before the camera and taps the scan icon; returns the code. */
    private String scan(String url) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, 300, 300);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        CaptureActivity.showToCamera(pixels, matrix.getWidth(), matrix.getHeight());
        app.click(R.id.iv_scanning);
        app.waitForScreen(SCAN);
        String last = url.substring(url.lastIndexOf('/') + 1);
        return last.substring(0, last.indexOf('?'));
    }
}
