package com.bradarel.testing;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.gson.JsonObject;

import com.bradarel.preferences.Servers;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Initializer;
import com.bradarel.webservice.KeepAliveLogin;
import com.bradarel.webservice.ServerInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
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

    /**
     * The middle generation's connection to the fixture's server on 127.0.0.1 as its initializer
     * stores it ("ServerConfig": the code and the connection), on this port.
     */
    public static void storeConnection(StartFixture app, int port) {
        JsonObject connect = new JsonObject();
        connect.addProperty("serverId", app.server.serverId);
        connect.addProperty("code", app.server.serverCode);
        connect.addProperty("mode", 1);
        connect.addProperty("protocol", "http");
        connect.addProperty("webContext", app.server.webContext);
        connect.addProperty("host", "127.0.0.1");
        connect.addProperty("webPort", port);
        connect.addProperty("pushPort", port);
        connect.addProperty("filePort", port);
        connect.addProperty("main", true);
        connect.addProperty("connect", true);
        app.context().getSharedPreferences("ServerConfig", Context.MODE_PRIVATE).edit()
                .putString("code", app.server.serverCode)
                .putString("connect", "[" + connect + "]")
                .commit();
    }

    /** The stub server's answer to the user's sign-in (login3ForAndroid), as the sign-in keeps it. */
    public static String login(StartFixture app) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(app.server.url() + app.server.webContext
                + "/services/json/login/login3ForAndroid").openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "serverId=0&userName=" + URLEncoder.encode(StartFixture.ACCOUNT, "UTF-8")
                + "&password=" + URLEncoder.encode(StartFixture.PASSWORD, "UTF-8")
                + "&deviceName=test&deviceSerialNumber=test";
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toString("UTF-8");
        }
    }
}
