package com.bradarel.activity.works;

import static com.bradarel.activity.works.ShareLinkScreens.MINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.List;

import stubserver.DocsCalls;
import stubserver.SharingCalls;

/** Create share links for a file and a folder, list mine, revoke one (a failed revoke is told); a weak password is refused. */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkTest {

    private static StartFixture start() {
        StartFixture app = StartFixture.start();
        app.server.setting("feature", "external", 1);
        app.server.setting("setting", "cooperation_android_ios", true);
        return app;
    }

    /** From a row's menu: share, links; with no link yet the link settings open by themselves. */
    private static void openLinkSettings(StartFixture app, String name) {
        ShareLinkScreens.menu(app, name);
        app.click(R.id.layout_menu_share);
        app.click(R.id.tv_share_links);
        app.waitForScreen("ShareLinkSettingActivity");
    }

    @Test
    public void linksForFileAndFolderListedAndOneRevoked() throws Exception {
        try (StartFixture app = start()) {
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "p".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item specs = DocsCalls.addFolder(app.server, app.user, MINE, "Specs");
            ShareLinkScreens.openMine(app);

            openLinkSettings(app, "plan.txt");
            app.click(R.id.tv_share);
            app.waitFor(() -> SharingCalls.links(app.server, plan).size() == 1, "the file's link on the server");
            ShareLinkScreens.back(app); // the settings
            ShareLinkScreens.back(app); // the file's links

            openLinkSettings(app, "Specs");
            app.click(R.id.tv_share);
            app.waitFor(() -> SharingCalls.links(app.server, specs).size() == 1, "the folder's link on the server");
            ShareLinkScreens.back(app);
            ShareLinkScreens.back(app);
            ShareLinkScreens.back(app); // the file list

            app.click(R.id.layout_main_bottom_tab_works);
            app.click(R.id.layout_main_link);
            app.waitForScreen("ShareLinkMineActivity");
            ShareLinkScreens.waitForText(app, "plan.txt");
            ShareLinkScreens.waitForText(app, "Specs");

            ShareLinkScreens.press(app, "plan.txt");
            ShareLinkScreens.tap(app, "plan.txt");
            app.click(R.id.tv_delete);
            app.click(R.id.dialog_positive);
            app.waitFor(() -> SharingCalls.links(app.server, plan).isEmpty(), "the file's link revoked");
            assertEquals(1, SharingCalls.links(app.server, specs).size());

            // the server can't be reached for the next revoke: the row comes back and the user is told
            revokeFails(app, "Specs");
            assertEquals(1, SharingCalls.links(app.server, specs).size());
        }
    }

    @Test
    public void failedRevokeOnTheFilesLinksIsTold() throws Exception {
        try (StartFixture app = start()) {
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "p".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);
            openLinkSettings(app, "plan.txt");
            app.click(R.id.tv_share);
            app.waitFor(() -> SharingCalls.links(app.server, plan).size() == 1, "the file's link on the server");
            ShareLinkScreens.back(app); // the settings: the file's links

            revokeFails(app, "plan.txt");
            assertEquals(1, SharingCalls.links(app.server, plan).size());
        }
    }

    /** With the server's cancel call gone, revokes the named link: the user is told and its row comes back. */
    private static void revokeFails(StartFixture app, String name) {
        app.server.remove("GET", "services/json/external/cancelExternal/{externalId}");
        ShareLinkScreens.waitForText(app, name);
        ShareLinkScreens.press(app, name);
        ShareLinkScreens.tap(app, name);
        app.click(R.id.tv_delete);
        app.click(R.id.dialog_positive);
        String failed = app.context().getString(R.string.toast_delete_fail);
        app.waitFor(() -> failed.equals(StartFixture.latestToast()), "the failed revoke told");
        ShareLinkScreens.waitForText(app, name);
    }

    @Test
    public void shortPasswordIsRefusedThenAGoodOneKept() throws Exception {
        try (StartFixture app = start()) {
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "p".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);
            openLinkSettings(app, "plan.txt");

            app.click(R.id.switch_password);
            ((EditText) app.find(R.id.txt_password)).setText("ab");
            app.click(R.id.tv_share);
            String refused = app.context().getString(R.string.toast_login_msg_password_illegal_default);
            app.waitFor(() -> refused.equals(StartFixture.latestToast()), "the weak password refused");
            assertTrue(SharingCalls.links(app.server, plan).isEmpty());

            ((EditText) app.find(R.id.txt_password)).setText("Plan2027");
            app.click(R.id.tv_share);
            app.waitFor(() -> SharingCalls.links(app.server, plan).size() == 1, "the link with its password");
            List<SharingCalls.External> links = SharingCalls.links(app.server, plan);
            assertEquals("Plan2027", links.get(0).password);
        }
    }
}
