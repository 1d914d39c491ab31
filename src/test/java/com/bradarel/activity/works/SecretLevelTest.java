package com.bradarel.activity.works;

import static com.bradarel.activity.works.ShareLinkScreens.MINE;
import static org.junit.Assert.assertEquals;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.SharingCalls;

/**
 * Secret levels set on a file and a folder from their menus (the menu offers it on the
 * items the server marks secret, those above public); a level above the account's own is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretLevelTest {

    /** The item's menu, secret level; waits for the levels the account may give. */
    private static void openSecret(StartFixture app, String name) {
        ShareLinkScreens.menu(app, name);
        app.click(R.id.layout_menu_secret);
        app.waitForScreen("SecretActivity");
        ShareLinkScreens.waitForText(app, "Public");
    }

    @Test
    public void levelsOfAFileAndAFolder() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.user.secretLevel = 3;
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "p".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item specs = DocsCalls.addFolder(app.server, app.user, MINE, "Specs");
            SharingCalls.setSecretLevel(app.server, plan, 2);
            SharingCalls.setSecretLevel(app.server, specs, 3);
            ShareLinkScreens.openMine(app);

            openSecret(app, "plan.txt");
            ShareLinkScreens.tap(app, "Secret");
            app.click(R.id.tv_commit);
            app.waitFor(() -> SharingCalls.secretLevel(app.server, plan) == 3, "the file's level on the server");
            app.waitForScreen("DocActivity");

            openSecret(app, "Specs");
            ShareLinkScreens.tap(app, "Internal");
            app.click(R.id.tv_commit);
            app.waitFor(() -> SharingCalls.secretLevel(app.server, specs) == 2, "the folder's level on the server");
            app.waitFor(() -> app.context().getString(R.string.toast_modify_success).equals(StartFixture.latestToast()), "the saved toast");
        }
    }

    @Test
    public void levelAboveTheAccountsIsRefused() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.user.secretLevel = 3;
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "p".getBytes(StandardCharsets.UTF_8));
            SharingCalls.setSecretLevel(app.server, plan, 2);
            ShareLinkScreens.openMine(app);
            openSecret(app, "plan.txt");

            app.user.secretLevel = 1; // lowered while the screen is open
            ShareLinkScreens.tap(app, "Secret");
            app.click(R.id.tv_commit);
            String failed = app.context().getString(R.string.toast_modify_fail);
            app.waitFor(() -> failed.equals(StartFixture.latestToast()), "the level refused");
            assertEquals(2, SharingCalls.secretLevel(app.server, plan));
        }
    }
}
