package com.bradarel.activity.setting;

import static com.bradarel.testing.StartFixture.LOGIN;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.ServerSocket;

import stubserver.StubServer;

/** Set up and switch the server by address (IP / port / web context); and by server code through the control URL. */
@RunWith(RobolectricTestRunner.class)
public class ServerSettingTest {

    private static final String IP_SCREEN = "com.bradarel.activity.setting.ServerSettingIpActivity";
    private static final String CODE_SCREEN = "com.bradarel.activity.setting.ServerSettingCodeActivity";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_server);
        app.waitForScreen("com.bradarel.activity.setting.ServerSettingActivity");
        assertTrue(StartFixture.visibleTexts(app.current()).contains(app.server.serverName));
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    /**
     * Setup by server code: the bundled control URL (res/raw/server) is searched for the code; an
     * unknown code is refused, a known one switches the app to that server for the next sign-in.
     */
    @Test
    public void aServerFoundByItsCodeIsUsedForTheNextSignIn() {
        StubServer other = StubServer.start(new File(app.server.dataDir().getParentFile(), "other"));
        try {
            other.serverCode = "000002";
            other.serverName = "Other server";
            other.addUser(StartFixture.ACCOUNT, StartFixture.PASSWORD, "Alice");
            app.server.addServer(other.serverInfo());
            app.click(R.id.btn_setting_code);
            app.waitForScreen(CODE_SCREEN);

            type(R.id.txt_code, "999999");
            app.click(R.id.btn_setting_search);
            app.waitFor(() -> text(R.string.toast_setting_server_connect_fail).equals(StartFixture.latestToast()),
                    "the failure toast");
            assertTrue(app.isAt(CODE_SCREEN));

            type(R.id.txt_code, "000002");
            app.click(R.id.btn_setting_search);
            app.waitForScreen(LOGIN);
            ConnectInfo connect = Preferences.Connect.getConnect(Preferences.Connect.code(app.context()), app.context());
            assertEquals(other.port(), connect.webPort);
            app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
            app.waitForScreen(StartFixture.MAIN);
            assertTrue(other.requests().stream().anyMatch(r -> r.contains("login")));
        } finally {
            other.stop();
        }
    }

    @Test
    public void aServerSetUpByAddressIsUsedForTheNextSignIn() {
        app.click(R.id.btn_setting_ip);
        app.waitForScreen(IP_SCREEN);
        type(R.id.txt_ip, "127.0.0.1");
        type(R.id.txt_port, String.valueOf(app.server.port()));
        type(R.id.txt_app, app.server.webContext);
        app.click(R.id.btn_setting_connect);

        app.waitForScreen(LOGIN);
        assertEquals(text(R.string.toast_setting_server_connect_finish), StartFixture.latestToast());
        ConnectInfo connect = Preferences.Connect.getConnect(Preferences.Connect.code(app.context()), app.context());
        assertNotNull(connect);
        assertEquals("127.0.0.1", connect.host);
        assertEquals(app.server.port(), connect.webPort);
        app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(StartFixture.MAIN);
    }

    @Test
    public void anAddressNobodyAnswersOnIsRefused() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        app.click(R.id.btn_setting_ip);
        app.waitForScreen(IP_SCREEN);
        type(R.id.txt_ip, "127.0.0.1");
        type(R.id.txt_port, String.valueOf(closed));
        type(R.id.txt_app, app.server.webContext);
        app.click(R.id.btn_setting_connect);

        app.waitFor(() -> text(R.string.toast_setting_server_connect_fail).equals(StartFixture.latestToast()),
                "the failure toast");
        assertTrue(app.isAt(IP_SCREEN));
        assertFalse(app.isAt(LOGIN));
    }

    private void type(int id, String text) {
        ((EditText) app.find(id)).setText(text);
        app.idle();
    }

    private String text(int id) {
        return app.context().getString(id);
    }
}
