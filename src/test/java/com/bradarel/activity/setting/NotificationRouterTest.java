package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/**
 * Tapping a notification opens the screen its push type points at (the link
 * cloudoc://com.bradarel/push/notify?data= the notifications carry), and an extension message
 * opens its web app signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRouterTest {

    private static final String ROUTER = "com.bradarel.activity.assist.NotificationActivity";
    private static final String EXTENSION = "com.bradarel.activity.assist.ExtensionWebActivity";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.signInToMain();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void anExtensionMessageOpensItsPageSignedIn() throws Exception {
        String page = "http://127.0.0.1:" + app.server.port() + "/apps/leave?id=7";
        tap(33, "Leave request", extension("Leave request", page, true));

        app.waitForScreen(EXTENSION);
        assertTrue(StartFixture.visibleTexts(app.current()).contains("Leave request"));
        String loaded = shadowOf((WebView) app.find(R.id.web)).getLastLoadedUrl();
        String token = Preferences.Auth.getAccessToken(app.server.serverCode, app.context());
        assertTrue(loaded, loaded.contains("/login.action?access_token=" + token));
        HttpURLConnection c = (HttpURLConnection) new URL(loaded).openConnection();
        c.setInstanceFollowRedirects(false);
        assertEquals(302, c.getResponseCode());
        assertEquals(page, c.getHeaderField("Location"));
    }

    @Test
    public void aPlainExtensionPageOpensAsItIs() throws Exception {
        String page = "http://127.0.0.1:" + app.server.port() + "/apps/news";
        tap(33, "News", extension("News", page, false));

        app.waitForScreen(EXTENSION);
        assertEquals(page, shadowOf((WebView) app.find(R.id.web)).getLastLoadedUrl());
    }

    @Test
    public void anExtensionPageOpensOutsideLinksInTheBrowser() throws Exception {
        String page = "http://127.0.0.1:" + app.server.port() + "/apps/news";
        tap(33, "News", extension("News", page, false));
        app.waitForScreen(EXTENSION);

        // the links the page follows, as the web view hands them to the screen
        WebView web = (WebView) app.find(R.id.web);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, page + "?day=2");
        assertEquals(page + "?day=2", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://outside.example/offer");
        app.settle();
        assertEquals(page + "?day=2", shadowOf(web).getLastLoadedUrl());
        assertEquals(Uri.parse("http://outside.example/offer"), app.toOtherApps.get(0).getData());
    }

    @Test
    public void anExtensionPageHandsItsFileToTheEditorWithItsAddresses() throws Exception {
        String page = "http://127.0.0.1:" + app.server.port() + "/apps/docs";
        app.server.open("GET", "apps/docs/plan.docx", r -> StubServer.Reply.bytes("plan".getBytes(StandardCharsets.UTF_8), "application/octet-stream"));
        tap(33, "Docs", extension("Docs", page, false));
        app.waitForScreen(EXTENSION);

        // the page's script asks the screen to edit its file (Robolectric runs no script)
        String download = page + "/plan.docx?id=7&v=2";
        String upload = page + "/save?id=7";
        Object bridge = shadowOf((WebView) app.find(R.id.web)).getJavascriptInterface("cloudoc");
        Method edit = bridge.getClass().getMethod("edit", String.class, String.class, String.class, long.class);
        edit.setAccessible(true);
        edit.invoke(bridge, download, upload, "plan.docx", 4L);
        app.waitFor(() -> !app.toOtherApps.isEmpty(), "the file handed to the editor");

        String data = app.toOtherApps.get(0).getStringExtra("ThirdPackage");
        String payload = new String(Base64.decode(data.substring(data.indexOf(':') + 1), 0), StandardCharsets.UTF_8);
        JsonObject json = JsonParser.parseString(payload).getAsJsonObject();
        assertEquals(download, json.get("downUrl").getAsString());
        assertEquals(upload, json.get("upUrl").getAsString());
    }

    @Test
    public void aForcedLogoutNoticeOpensSignIn() throws Exception {
        tap(5, "Signed out", "{}");

        app.waitForScreen(StartFixture.LOGIN);
    }

    /** The extension push's content (SendInfoExtensionMsg) with its page (ExtensionInfo). */
    private static String extension(String title, String url, boolean redirect) {
        String page = "{\\\"url\\\":\\\"" + url + "\\\",\\\"redirect\\\":\\\"" + redirect + "\\\"}";
        return "{\"msgTitle\":\"" + title + "\",\"msgContent\":\"" + page + "\"}";
    }

    /** Taps a notification of the type, as the system opens its link. */
    private void tap(int type, String title, String content) throws Exception {
        String json = "{\"pushType\":" + type + ",\"identity\":1,\"title\":\"" + title + "\",\"content\":"
                + quote(content) + ",\"serverCode\":\"" + app.server.serverCode + "\"}";
        String data = URLEncoder.encode(Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT), "UTF-8");
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("cloudoc://com.bradarel/push/notify?data=" + data));
        intent.setClassName(app.context(), ROUTER);
        app.open(intent);
        app.settle();
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
