package com.bradarel.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bradarel.R;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.testing.IoServiceRunner;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;
import com.bradarel.utils.FileUtils;
import com.bradarel.wps.WpsService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.DocsCalls;
import stubserver.StubServer;
import stubserver.TransferCalls;

/**
 * Editing in the middle generation: a document downloaded through service.IoService (as
 * widget.DownloadDialog has it) and opened for editing is handed by
 * service.OpenDocService to WPS and locked on the server; when WPS reports it saved, the user
 * sends the changes from wps.WpsService's prompt and IoService stores them as the document's new
 * version on the server; when WPS reports the document closed
 * (its cn.wps.moffice.file.close broadcast, carrying back what it was handed),
 * wps.WpsBroadcastReceiver and wps.WpsService unlock it. A close WPS reports for another app's
 * document is not ours and unlocks nothing. The services are started by their intents, as
 * activity.h.UIHelper and the receiver start them.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenDocServiceTest {

    private StartFixture app;
    private StubServer server;
    private StubServer.User user;
    private Context context;
    private Activity main;
    private final IoServiceRunner io = new IoServiceRunner();

    @Before
    public void setUp() throws Exception {
        app = StartFixture.start();
        main = MiddleSession.signIn(app);
        context = app.context();
        server = app.server;
        user = app.user;
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void closingWpsUnlocksTheDocumentItEdited() throws Exception {
        DocsCalls.Item plan = DocsCalls.addFile(server, user, -2, "plan.docx", "plan".getBytes(StandardCharsets.UTF_8));
        DocsCalls.Item budget = DocsCalls.addFile(server, user, -2, "budget.xlsx", "budget".getBytes(StandardCharsets.UTF_8));
        ServiceController<OpenDocService> service = Robolectric.buildService(OpenDocService.class).create();

        String planHandedToWps = editInWps(plan, service, 1);
        String budgetHandedToWps = editInWps(budget, service, 2);
        assertEquals(user.id, DocsCalls.lockHolder(server, plan));
        assertEquals(user.id, DocsCalls.lockHolder(server, budget));
        assertTrue(budgetHandedToWps, budgetHandedToWps.startsWith(context.getPackageName() + "-1 = "));

        // WPS saves the plan edited; asked, the user sends the changes: the plan's new version.
        byte[] edited = "plan, edited".getBytes(StandardCharsets.UTF_8);
        Files.write(new File(FileUtils.DocOpen(), plan.name).toPath(), edited);
        context.sendBroadcast(new Intent("cn.wps.moffice.file.save").putExtra("ThirdPackage", planHandedToWps));
        app.idle();
        Intent save = startedService(WpsService.class);
        assertNotNull("the receiver starts WpsService", save);
        Robolectric.buildService(WpsService.class, save).create().startCommand(0, 1);
        app.click(R.id.tv_commit);
        io.waitFor(app, () -> DocsCalls.versions(plan).size() == 2, "the edit stored as the plan's new version");
        assertArrayEquals(edited, TransferCalls.stored(plan));

        // WPS closes a document another app handed it: not ours.
        String foreign = planHandedToWps.replace(context.getPackageName(), "com.example.reader");
        context.sendBroadcast(new Intent("cn.wps.moffice.file.close").putExtra("ThirdPackage", foreign));
        app.idle();
        assertEquals(null, startedService(WpsService.class));
        assertEquals(user.id, DocsCalls.lockHolder(server, plan));

        // WPS closes the plan.
        context.sendBroadcast(new Intent("cn.wps.moffice.file.close").putExtra("ThirdPackage", planHandedToWps));
        app.idle();
        Intent close = startedService(WpsService.class);
        assertNotNull("the receiver starts WpsService", close);
        Robolectric.buildService(WpsService.class, close).create().startCommand(0, 1);
        app.waitFor(() -> DocsCalls.lockHolder(server, plan) == 0, "the plan unlocked on the server");
        assertEquals(user.id, DocsCalls.lockHolder(server, budget));
    }

    /**
     * The file as downloaded, opened for editing (type 100, in WPS) as UIHelper.openFile starts
     * OpenDocService; waits until WPS is started with it and the server holds the lock. What WPS
     * was handed to send back (ThirdPackage).
     */
    private String editInWps(DocsCalls.Item file, ServiceController<OpenDocService> service, int startId) throws Exception {
        // downloaded first, as widget.DownloadDialog has IoService do it
        File doc = FileUtils.DocFile(file.id, "1.0", server.serverCode);
        long size = stubserver.TransferCalls.stored(file).length;
        IoService.download(2, file.id, file.parentId, size, file.name, "1.0", server.serverCode, 0, null, context, doc.getPath());
        io.waitFor(app, () -> doc.length() == size, file.name + " downloaded");
        UIHelper.openFile(server.serverCode, file.id, file.parentId, file.name, "1.0", 100, 2048, main, true);
        Intent start = startedService(OpenDocService.class);
        assertNotNull("UIHelper starts OpenDocService", start);
        service.get().onStartCommand(start, 0, startId);

        Intent[] wps = new Intent[1];
        long end = System.currentTimeMillis() + StartFixture.TIMEOUT_MS;
        while (wps[0] == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next;
            while ((next = shadowOf(app.app).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && next.getComponent().getPackageName().equals("cn.wps.moffice_eng")) wps[0] = next;
            }
            Thread.sleep(10);
        }
        assertNotNull("WPS started with " + file.name, wps[0]);
        assertEquals(new File(FileUtils.DocOpen(), file.name).getPath(), wps[0].getData().getPath());
        app.waitFor(() -> DocsCalls.lockHolder(server, file) == user.id, file.name + " locked on the server");
        return wps[0].getStringExtra("ThirdPackage");
    }

    /** The next started service of this class, skipping others; null when none. */
    private Intent startedService(Class<?> type) {
        Intent next;
        while ((next = shadowOf(app.app).getNextStartedService()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return next;
        }
        return null;
    }
}
