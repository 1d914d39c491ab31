package com.bradarel.activity.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.android.dingtalk.share.ddsharemodule.DDShareApiFactory;
import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Sign in with a third-party identity: the DingTalk answer (SDK stand-in) handing back an
 * authorization code, an SSO login key from another app, and the web OAuth page's JS bridge.
 */
@RunWith(RobolectricTestRunner.class)
public class ThirdPartyLoginTest {

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void dingTalksCodeSignsInOnce() {
        app.launch();
        app.waitForScreen(StartFixture.LOGIN);
        String code = app.server.issueAuthorizedCode("dingtalk", app.user);
        dingTalkAnswers(code);
        app.waitForScreen(StartFixture.MAIN);
        assertTrue(Preferences.Auth.getAccessToken(Preferences.Connect.code(app.context()), app.context()) != null);
    }

    @Test
    public void aCodeUsedOnceOrCancelledSignsNobodyIn() {
        app.launch();
        app.waitForScreen(StartFixture.LOGIN);
        Intent cancelled = new Intent().setClassName(app.context(), "com.bradarel.ddshare.DDShareActivity");
        cancelled.putExtra(DDShareApiFactory.EXTRA_ERROR_CODE, -2);
        app.open(cancelled);
        app.settle();
        assertTrue(app.isAt(StartFixture.LOGIN));

        String code = app.server.issueAuthorizedCode("dingtalk", app.user);
        long before = calls("loginInAuthorizedCode");
        postAuthorizedCode("dingtalk", code); // someone else used it first
        dingTalkAnswers(code);
        app.waitFor(() -> calls("loginInAuthorizedCode") > before + 1, "the app's sign-in call");
        app.settle();
        assertTrue(app.isAt(StartFixture.LOGIN));
    }

    @Test
    public void anSsoKeyFromAnotherAppSignsIn() {
        String key = app.server.issueLoginKey(app.user);
        Intent intent = new Intent().setClassName(app.context(), StartFixture.START);
        intent.putExtra("userName", StartFixture.ACCOUNT);
        intent.putExtra("loginKey", key);
        app.open(intent);
        app.waitForScreen(StartFixture.MAIN);
        assertTrue(calls("login3ByLoginKeyForAndroid") > 0);
    }

    @Test
    public void theWebOAuthPageHandsTheSessionToTheApp() throws Exception {
        app.server.setting("setting", "use_oauth_in_client", true);
        app.server.setting("setting", "detect", app.server.baseUrl() + "oauth/authorize");
        app.launch();
        app.waitForScreen("com.bradarel.activity.LoginOAuthActivity");
        WebView web = (WebView) app.find(R.id.web);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(app.server.baseUrl() + "oauth/authorize?clientType=2"));

        // the page signs the user in on the server and hands the reply to the app's bridge
        String reply = postAuthorizedCode("oauth", app.server.issueAuthorizedCode("oauth", app.user));
        Object bridge = shadowOf(web).getJavascriptInterface("dm");
        Method dmLogin = bridge.getClass().getMethod("dmLogin", String.class);
        dmLogin.setAccessible(true);
        dmLogin.invoke(bridge, reply);

        // the page's sign-in goes on after a short delay on the main thread: let the clock run
        long end = System.currentTimeMillis() + StartFixture.TIMEOUT_MS;
        while (!app.isAt(StartFixture.MAIN) && System.currentTimeMillis() < end) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
            app.step();
            Thread.sleep(10);
        }
        app.waitForScreen(StartFixture.MAIN);
        assertEquals(StartFixture.NAME, Preferences.Auth.getAccessUserName(app.context()));
    }

    /** DingTalk starts the app's callback screen with its answer after the user agrees. */
    private void dingTalkAnswers(String code) {
        Intent intent = new Intent().setClassName(app.context(), "com.bradarel.ddshare.DDShareActivity");
        intent.putExtra(DDShareApiFactory.EXTRA_CODE, code);
        app.open(intent);
        app.settle();
    }

    private long calls(String name) {
        return app.server.requests().stream().filter(r -> r.contains(name)).count();
    }

    private String postAuthorizedCode(String type, String code) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(app.server.baseUrl() + "services2/login/loginInAuthorizedCode").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = c.getOutputStream()) {
                out.write(("{\"authorizedType\":\"" + type + "\",\"authorizedCode\":\"" + code + "\",\"clientType\":2}")
                        .getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                in.transferTo(body);
                return body.toString(StandardCharsets.UTF_8);
            }
        } catch (java.io.IOException e) {
            throw new AssertionError(e);
        }
    }
}
