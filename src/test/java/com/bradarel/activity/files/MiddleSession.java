package com.bradarel.activity.files;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.bradarel.preferences.Servers;
import com.bradarel.testing.StartFixture;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Initializer;
import com.bradarel.webservice.KeepAliveLogin;
import com.bradarel.webservice.ServerInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The middle generation's own sign-in on the fixture's server, after the program's: its server
 * store (preferences.Servers: code, server and the connection its initializer checks) and the
 * sign-in through webservice.KeepAliveLogin, which keeps the tokens its Retrofit calls send.
 */
public final class MiddleSession {
    private MiddleSession() {
    }

    public static void signIn(StartFixture app) {
        Context context = app.context();
        ServerInfo server = new ServerInfo();
        server.setServerId(((Number) app.server.serverInfo().get("serverId")).intValue());
        server.setServerCode(app.server.serverCode);
        server.setServerName(app.server.serverName);
        server.setWebContext(app.server.webContext);
        server.setLocal(new ServerInfo.Address("127.0.0.1", app.server.port(), app.server.port(), app.server.port()));
        server.setUseSSL(false);
        ConnectInfo connect = Initializer.make(server, context);
        Servers.setCode(server.getServerCode(), context);
        Servers.setServer(new ArrayList<>(List.of(server)), context);
        Servers.setConnect(new ArrayList<>(List.of(connect)), context);

        AtomicReference<KeepAliveLogin.Result> login = new AtomicReference<>();
        KeepAliveLogin.instance(context).setOnLoginListener(login::set)
                .login(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitFor(() -> login.get() != null, "the middle generation's sign-in");
        assertEquals(-1, login.get().result);
    }
}
