package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import stubserver.DocsCalls;
import stubserver.SharingCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * A signing activity is launched on a file for the signers picked from the organization,
 * but for one whose secret level is below the file's, archived in a top-level folder picked; without
 * a title or without signers it is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningLaunchTest {

    @Test
    public void launchSigning() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            StubServer.User carol = app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item contract = DocsCalls.addFile(app.server, app.user, -2, "contract.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
            app.server.setting("setting", "signing", true);
            app.signInToMain();

            // the file menu's "signing" (on when the server's settings turn signing on) in My files
            String mine = app.context().getString(R.string.main_module_mine);
            ScreenTexts.waitForText(app, mine);
            ScreenTexts.tap(app, mine);
            ScreenTexts.waitForText(app, contract.name);
            app.tap(ScreenTexts.rowOf(app, contract.name).findViewById(R.id.iv_menu));
            app.click(R.id.layout_menu_signing_apply);
            Activity launch = app.waitForScreen("SigningLaunchActivity");

            // the archive folder: the file's own folder, until a top-level folder is picked
            TextView archive = (TextView) app.find(R.id.tv_signing_archive_folder);
            assertEquals("/My files", archive.getText().toString());
            app.click(R.id.layout_signing_archive_folder);
            Activity browser = app.waitForScreen("DocBrowserActivity");
            WorksScreens.tapRow(app, "Company files");
            app.click(R.id.tv_commit);
            WorksScreens.returnResult(app, browser, launch);
            assertEquals("/Company files", archive.getText().toString());

            EditText title = (EditText) app.find(R.id.txt_title);
            title.setText("");
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.signing_message_9), StartFixture.latestToast());
            title.setText("Sign the contract");
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.signing_message_2), StartFixture.latestToast());
            assertTrue(WorksCalls.signingsBy(app.server, app.user).isEmpty());

            // the signers, picked from the organization; Carol's secret level is below the file's
            SharingCalls.setSecretLevel(app.server, contract, 2);
            bob.secretLevel = 2;
            app.click(R.id.layout_signing_users);
            Activity signers = app.waitForScreen("SigningUserActivity");
            WorksScreens.pickUsers(app, signers, R.id.tv_add_user, "Bob", "Carol");
            app.waitFor(() -> WorksScreens.row(app, "Bob") != null, "Bob among the signers");
            assertEquals(" Carol" + app.context().getString(R.string.signing_user_level_low), StartFixture.latestToast());
            assertNull(WorksScreens.row(app, "Carol"));
            app.click(R.id.iv_back);
            WorksScreens.returnResult(app, signers, launch);
            app.click(R.id.btn_commit);
            app.waitFor(() -> !WorksCalls.signingsBy(app.server, app.user).isEmpty(), "the signing activity on the server");
            WorksCalls.Signing signing = WorksCalls.signingsBy(app.server, app.user).get(0);
            assertEquals("Sign the contract", signing.title);
            assertEquals(Arrays.asList(bob.id), signing.signers);
            app.waitFor(() -> app.context().getString(R.string.signing_launch_success).equals(StartFixture.latestToast()), "the success note");
        }
    }
}
