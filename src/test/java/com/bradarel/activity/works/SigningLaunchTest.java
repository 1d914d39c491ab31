package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * Job 37: a signing activity is launched on a file for two signers; without a title or without
 * signers it is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningLaunchTest {

    @Test
    public void launchSigning() throws Exception {
        WorksScreens.assumeWorksBuilt("SigningLaunchActivity", "SigningUserActivity");
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            StubServer.User carol = app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item contract = DocsCalls.addFile(app.server, app.user, -1, "contract.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
            app.signInToMain();

            // what the file menu's "signing" (MenuViewListenerImpl, id 24) starts
            Intent intent = new Intent().setClassName(app.context(), "com.bradarel.activity.works.SigningLaunchActivity");
            intent.putExtra("data_code", app.server.serverCode);
            intent.putExtra("data_fileId", contract.id);
            intent.putExtra("data_fileName", contract.name);
            intent.putExtra("data_folderId", contract.parentId);
            intent.putExtra("data_folderName", "Company");
            Activity launch = app.open(intent);
            app.settle();

            EditText title = (EditText) app.find(R.id.txt_title);
            title.setText("");
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.signing_message_9), StartFixture.latestToast());
            title.setText("Sign the contract");
            app.click(R.id.btn_commit);
            assertEquals(app.context().getString(R.string.signing_message_2), StartFixture.latestToast());
            assertTrue(WorksCalls.signingsBy(app.server, app.user).isEmpty());

            // the signers, as the signer picker hands them back
            app.click(R.id.layout_signing_users);
            Activity picker = app.waitForScreen("SigningUserActivity");
            picker.setResult(Activity.RESULT_OK, new Intent().putExtra("data_user",
                    "[{\"userId\":" + bob.id + ",\"username\":\"Bob\"},{\"userId\":" + carol.id + ",\"username\":\"Carol\"}]"));
            picker.finish();
            WorksScreens.returnResult(app, picker, launch);
            app.click(R.id.btn_commit);
            app.waitFor(() -> !WorksCalls.signingsBy(app.server, app.user).isEmpty(), "the signing activity on the server");
            WorksCalls.Signing signing = WorksCalls.signingsBy(app.server, app.user).get(0);
            assertEquals("Sign the contract", signing.title);
            app.waitFor(() -> app.context().getString(R.string.signing_launch_success).equals(StartFixture.latestToast()), "the success note");
        }
    }
}
