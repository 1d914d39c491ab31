package com.bradarel.activity.works;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.bradarel.R;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.WorksCalls;

/**
 * The signing half: a sheet Bob launched for the user and Carol shows in the works hub's
 * signing list; its row opens the signing page (SigningSignActivity, the middle generation's, on
 * its own sign-in) and the user signs there. The sheet is done only once Carol signs too; the
 * page's second signature of the same signer is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class SigningSignTest {

    @Test
    public void signTheSheet() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "signing", true);
            StubServer.User bob = app.server.addUser("bob", "Bob-pass-1", "Bob");
            StubServer.User carol = app.server.addUser("carol", "Carol-pass-1", "Carol");
            DocsCalls.Item contract = DocsCalls.addFile(app.server, bob, -1, "contract.pdf", "%PDF".getBytes(StandardCharsets.UTF_8));
            WorksCalls.Signing sheet = WorksCalls.launchSigning(app.server, bob, contract, "Sign the contract", app.user, carol);

            WorksScreens.openWorks(app);
            MiddleSession.signedIn(app);
            app.click(R.id.layout_main_signing);
            FragmentActivity list = (FragmentActivity) app.waitForScreen("SigningListActivity");
            SigningTab1 waiting = (SigningTab1) list.getSupportFragmentManager().getFragments().stream()
                    .filter(f -> f instanceof SigningTab1).findFirst().get();
            app.waitFor(() -> waiting.mAdapter.getCount() == 1, "the sheet in the list");
            assertEquals("Sign the contract", waiting.mAdapter.getItem(0).title);
            ScreenTexts.waitForText(app, "Sign the contract");
            ScreenTexts.tap(app, "Sign the contract");
            app.waitForScreen("SigningSignActivity");

            // the server's signing page in the WebView (Robolectric runs no script): it reads the
            // sheet with the token the screen handed it, signs, then calls the screen's dm.onBack()
            WebView web = (WebView) app.find(R.id.web);
            Uri page = Uri.parse(shadowOf(web).getLastLoadedUrl().replace("#/", ""));
            assertEquals(String.valueOf(sheet.id), page.getQueryParameter("activityId"));
            String token = page.getQueryParameter("accessToken");
            assertTrue(call(app, token, "GET", "services2/signing/getActivityDetail/" + sheet.id, null).contains("\"currentSigner\":true"));
            assertTrue(sheet.editing.contains(app.user.id));
            String approve = "{\"activityId\":" + sheet.id + ",\"comment\":\"Agreed\"}";
            assertTrue(call(app, token, "POST", "services2/signing/approveActivity", approve).contains("\"result\":-1"));
            assertTrue(call(app, token, "POST", "services2/signing/approveActivity", approve).contains("\"result\":-67"));
            assertEquals("Carol has not signed yet", 1, sheet.state);

            Object bridge = shadowOf(web).getJavascriptInterface("dm");
            Method onBack = bridge.getClass().getMethod("onBack");
            onBack.setAccessible(true);
            onBack.invoke(bridge);
            app.waitForScreen("SigningListActivity");
            app.waitFor(() -> !sheet.editing.contains(app.user.id), "the screen leaving signing edit");

            assertTrue(WorksCalls.hasSigned(sheet, app.user));
            assertFalse(WorksCalls.hasSigned(sheet, carol));
            assertEquals(-1, WorksCalls.signSigning(app.server, carol, sheet));
            assertEquals(4, sheet.state);
        }
    }

    /** A call of the signing page, with the token from its address. */
    private static String call(StartFixture app, String token, String method, String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty("Authorization", "Bearer " + token);
        if (json != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(json.getBytes(StandardCharsets.UTF_8));
            }
        }
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
