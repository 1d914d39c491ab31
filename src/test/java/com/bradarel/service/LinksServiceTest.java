package com.bradarel.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;



import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;

import stubserver.InfraCalls;
import stubserver.StubServer;

/**
 * After signing in from the program's start, service.LinksService, started by its action
 * as the host starts it, mounts My Files and the knowledge base from the stub server as folders
 * and .cld links and records each folder in config.LinksConfig ("Links"). The program's sign-in
 * also signed the middle generation in (its server, connection and sign-in in its own stores); a
 * server gone down is reported and nothing is mounted below the roots.
 */
@RunWith(RobolectricTestRunner.class)
public class LinksServiceTest {
    static final String ACTION = "com.bradarel.service.links.action.init";

    private StartFixture app;
    private StubServer server;
    private StubServer.User user;
    private Context context;
    private Class<? extends Service> service;

    @Before
    @SuppressWarnings("unchecked")
    public void setUp() throws Exception {
        service = (Class<? extends Service>) Class.forName("com.bradarel.service.LinksService");
        app = StartFixture.start();
        MiddleSession.signIn(app);
        context = app.context();
        server = app.server;
        user = app.user;
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void mountsMyFilesAndTheKnowledgeBase() throws Exception {
        long plans = InfraCalls.addFolder(server, user, -2, "Plans");
        InfraCalls.addFile(server, user, plans, "budget.txt", "12".getBytes(StandardCharsets.UTF_8));
        InfraCalls.addFolder(server, user, -1, "Handbook");

        start();
        File links = new File(Environment.getExternalStorageDirectory(), "cloudoc/links");
        File mine = new File(links, "My Files");
        File cld = new File(new File(mine, "Plans"), "budget.txt.cld");
        waitFor(() -> cld.exists() && links().size() == 4);

        Map<String, ?> entries = links();
        assertEquals(server.serverCode + "_-2_2", entries.get(mine.getPath()));
        assertEquals(server.serverCode + "_-1_2", entries.get(new File(links, "Knowledge Base").getPath()));
        assertEquals(server.serverCode + "_" + plans + "_2", entries.get(new File(mine, "Plans").getPath()));
        assertTrue(entries.containsKey(new File(new File(links, "Knowledge Base"), "Handbook").getPath()));
        String link = new String(java.nio.file.Files.readAllBytes(cld.toPath()), StandardCharsets.UTF_8);
        assertTrue(link, link.startsWith("ClouDoc 127.0.0.1 " + user.id + " 1 " + server.serverId + " "));
        assertTrue(link, link.endsWith(" " + server.serverCode + " ClouDoc"));
    }

    @Test
    public void unreachableServerIsReportedAndMountsNothingBelowTheRoots() throws Exception {
        InfraCalls.addFolder(server, user, -2, "Plans");
        server.stop();

        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream old = System.err;
        System.setErr(new PrintStream(err, true));
        try {
            start();
            waitFor(() -> err.toString().contains("VolleyError"));
        } finally {
            System.setErr(old);
        }
        assertTrue(err.toString(), err.toString().contains("java.net.ConnectException"));
        assertEquals(2, links().size());
        File mine = new File(Environment.getExternalStorageDirectory(), "cloudoc/links/My Files");
        assertFalse(new File(mine, "Plans").exists());
    }

    private void start() {
        Intent intent = new Intent(ACTION);
        ServiceController<? extends Service> controller = Robolectric.buildService(service, intent);
        controller.create().startCommand(0, 1);
    }

    private Map<String, ?> links() {
        SharedPreferences links = context.getSharedPreferences("Links", Context.MODE_PRIVATE);
        return links.getAll();
    }

    private void waitFor(java.util.function.BooleanSupplier done) {
        app.waitFor(done, "the mount");
    }
}
