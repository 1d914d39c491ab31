package com.bradarel.activity;

import static com.bradarel.testing.StartFixture.LOGIN;
import static com.bradarel.testing.StartFixture.START;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.zip.ZipInputStream;

/** The update check at start. */
@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {

    private static final String UPGRADE_DIALOG = "com.bradarel.widget.dialog.UpgradeDialog";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    private boolean upgradeShowing() {
        Dialog dialog = StartFixture.showingDialog();
        return dialog != null && dialog.getClass().getName().equals(UPGRADE_DIALOG);
    }

    private boolean signInAsked() {
        return app.server.requests().stream().anyMatch(r -> r.contains("/login/login3"));
    }

    @Test
    public void noUpdateGoesOnToSignIn() {
        app.launch();
        app.waitForScreen(LOGIN);

        assertTrue(app.server.requests().toString(), app.server.requests().stream()
                .anyMatch(r -> r.endsWith("/login/checkAndroidUpdate/4.5.4.0")));
    }

    @Test
    public void anOfferedUpdateShowsTheUpgradeDialogAndStops() {
        shadowOf(app.context().getPackageManager()).setCanRequestPackageInstalls(true);
        app.server.offerUpdate("9.0.0.0", "同步更快", "Faster sync");
        app.storeAutoLogin(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.launch();
        app.waitFor(this::upgradeShowing, "the upgrade dialog");

        List<String> texts = StartFixture.visibleTexts(app.current());
        assertTrue(texts.toString(), texts.contains(app.context().getString(R.string.dialog_version_message_2, "9.0.0.0")));
        assertTrue(texts.toString(), texts.contains("Faster sync"));
        assertTrue(app.isAt(START));
        assertTrue("no sign-in while the upgrade is offered", !signInAsked());
    }

    @Test
    public void updateDownloadsThePackageAndHandsItToTheInstaller() throws Exception {
        shadowOf(app.context().getPackageManager()).setCanRequestPackageInstalls(true);
        app.server.offerUpdate("9.0.0.0", "同步更快", "Faster sync");
        app.launch();
        app.waitFor(this::upgradeShowing, "the upgrade dialog");

        app.click(R.id.dialog_positive);
        app.waitFor(() -> !app.toOtherApps.isEmpty(), "the package handed to the installer");
        Intent install = app.toOtherApps.get(0);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        try (ZipInputStream apk = new ZipInputStream(app.app.getContentResolver().openInputStream(install.getData()))) {
            assertEquals("AndroidManifest.xml", apk.getNextEntry().getName());
            assertTrue(new String(apk.readAllBytes(), StandardCharsets.UTF_8).contains("\"9.0.0.0\""));
        }
        assertTrue(!upgradeShowing());
    }

    @Test
    public void aFailedDownloadStillOffersLater() {
        shadowOf(app.context().getPackageManager()).setCanRequestPackageInstalls(true);
        app.server.offerUpdate("9.0.0.0", "同步更快", "Faster sync");
        app.launch();
        app.waitFor(this::upgradeShowing, "the upgrade dialog");
        app.server.clearUpdate(); // withdrawn before the download: the server has no package to give

        app.click(R.id.dialog_positive);
        String error = app.context().getString(R.string.dialog_version_download_error);
        app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains(error), "the download error");
        app.click(R.id.dialog_negative);
        app.settle();
        assertTrue(!upgradeShowing());
        assertEquals(null, app.current());
    }

    @Test
    public void withoutInstallPermissionTheDialogAsksForIt() {
        shadowOf(app.context().getPackageManager()).setCanRequestPackageInstalls(false);
        app.server.offerUpdate("9.0.0.0", "同步更快", "Faster sync");
        app.launch();
        app.waitFor(this::upgradeShowing, "the upgrade dialog");

        java.util.List<String> texts = StartFixture.visibleTexts(app.current());
        // the install-permission notice and its settings button take the place of the news and "Update"
        assertTrue(texts.toString(), !texts.contains("Faster sync"));
        assertTrue(texts.toString(), !texts.contains(app.context().getString(R.string.dialog_version_update)));
        android.widget.TextView notice = (android.widget.TextView) app.find(R.id.tv_version_message);
        assertTrue(notice.isShown() && notice.getText().length() > 0);
    }

    @Test
    public void aServerWithoutTheJsonCheckIsAskedTheOlderWay() {
        app.server.legacyUpdateCheck(true);
        app.server.offerUpdate("9.0.0.0", "同步更快", "Faster sync");
        app.launch();
        app.waitFor(this::upgradeShowing, "the upgrade dialog");

        assertTrue(StartFixture.visibleTexts(app.current()).toString(), StartFixture.visibleTexts(app.current())
                .contains(app.context().getString(R.string.dialog_version_message_1)));
        assertTrue(app.server.requests().toString(), app.server.requests().stream()
                .anyMatch(r -> r.contains("/services/rest/login/checkAndroidUpdate/")));
    }

    @Test
    public void anOlderVersionOnTheServerIsNoUpdate() {
        app.server.offerUpdate("4.5.3.9", "旧版", "Old");
        app.launch();
        app.waitForScreen(LOGIN);

        assertEquals(null, StartFixture.showingDialog() == null ? null : StartFixture.showingDialog().getClass().getName());
    }
}
