package com.bradarel.activity.files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.ShortCutActivity;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.log.Cache;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.DocsCalls;
import stubserver.TransferCalls;

/**
 * In the middle generation: a home-screen shortcut (activity.ShortCutActivity with the
 * "data" bundle MenuImpl.createShortcut puts in it) to one of the user's folders opens it in My
 * files after the middle generation's sign-in; a shortcut for a server without a sign-in asks for
 * one instead. The shortcut checks the sign-in in config.AuthorizationConfig and config.ServerConfig,
 * kept as service.KeepAliveLogin keeps them. A shortcut to a document opens it
 * (files.DocOpenActivity): service.IoService downloads it, the open button hands the download
 * (service.ObserverService's copy) to the app that views it; with two such apps it comes with the
 * app chooser (widget.AppsDialog), whose Preview shows the document's preview.
 */
@RunWith(RobolectricTestRunner.class)
public class ShortCutTest {

    private static Intent shortcut(StartFixture app, String code, DocsCalls.Item item) {
        Bundle data = new Bundle();
        data.putString("code", code);
        data.putLong("fId", item.id);
        data.putLong("folderId", DocsScreens.MINE);
        data.putInt("fType", item.folder ? 2 : 1);
        data.putInt("ownerId", (int) app.user.id);
        data.putString("fName", item.name);
        Intent intent = new Intent(app.context(), ShortCutActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.putExtra("data", data);
        return intent;
    }

    @Test
    public void shortcutOpensFolder() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item plans = DocsCalls.addFolder(app.server, app.user, DocsScreens.MINE, "Plans");
            DocsCalls.addFile(app.server, app.user, plans.id, "budget.txt", "12".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, plans.id, "rota.txt", "rota".getBytes(StandardCharsets.UTF_8));
            MiddleSession.signIn(app);

            app.open(shortcut(app, "nowhere", plans));
            app.waitForScreen("com.bradarel.activity.LoginActivity");
            assertEquals(app.context().getString(R.string.toast_login_cookie_invalid), StartFixture.latestToast());
            app.current().finish();
            app.settle();

            app.open(shortcut(app, app.server.serverCode, plans));
            MineDocActivity doc = (MineDocActivity) app.waitForScreen("MineDocActivity");
            app.waitFor(() -> {
                List<String> names = new ArrayList<>();
                for (BaseBizExInfo info : ((DocAdapter) ((RecyclerView) doc.findViewById(R.id.list)).getAdapter()).list()) {
                    names.add(info.getfName());
                }
                names.sort(null);
                return names.equals(List.of("budget.txt", "rota.txt"));
            }, "the folder's documents");
        }
    }

    @Test
    public void shortcutsOpenDocuments() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            ComponentName viewer = new ComponentName("com.example.viewer", "com.example.viewer.View");
            shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(viewer);
            IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
            views.addDataType("*/*");
            shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(viewer, views);
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, DocsScreens.MINE, "plan.txt",
                    "the plan".getBytes(StandardCharsets.UTF_8));
            DocsCalls.Item notes = DocsCalls.addFile(app.server, app.user, DocsScreens.MINE, "notes.txt",
                    "some notes".getBytes(StandardCharsets.UTF_8));
            MiddleSession.signIn(app);

            Map<String, Service> services = new HashMap<>();
            for (DocsCalls.Item doc : List.of(plan, notes)) {
                app.open(shortcut(app, app.server.serverCode, doc));
                Activity open = app.waitForScreen("DocOpenActivity");
                // no drawing over other apps: open it without
                app.click(R.id.dialog_negative);
                File download = Cache.download(app.app, doc.id, "1.0", app.server.serverCode);
                long size = TransferCalls.stored(doc).length;
                app.waitFor(() -> run(app, services) && download.length() == size
                        && open.findViewById(R.id.btn_open).isEnabled(), doc.name + " downloaded");
                app.click(R.id.btn_open);
                Intent view = null;
                long end = System.currentTimeMillis() + StartFixture.TIMEOUT_MS;
                while (view == null && System.currentTimeMillis() < end) {
                    run(app, services);
                    shadowOf(Looper.getMainLooper()).idle();
                    Intent next;
                    while ((next = shadowOf(app.app).getNextStartedActivity()) != null) {
                        if (viewer.equals(next.getComponent())) view = next;
                    }
                    Thread.sleep(10);
                }
                assertTrue(doc.name + " handed to the viewer", view != null);
                // the copy it views: ObserverService's of the download, named with the version
                File copy = new File(Cache.decrypt(app.app), doc.name.replace(".txt", "-1.0.txt"));
                assertEquals(copy.getName(), view.getData().getLastPathSegment());
                assertArrayEquals(TransferCalls.stored(doc), Files.readAllBytes(copy.toPath()));
                open.finish();
                app.settle();
            }
        }
    }

    /**
     * With two apps that view it, the document comes with the app chooser; its Preview shows the
     * document's preview instead.
     */
    @Test
    public void previewFromTheAppChooser() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            IntentFilter views = new IntentFilter(Intent.ACTION_VIEW);
            views.addDataType("*/*");
            for (String name : new String[]{"viewer", "reader"}) {
                ComponentName viewer = new ComponentName("com.example." + name, "com.example." + name + ".View");
                shadowOf(app.app.getPackageManager()).addActivityIfNotPresent(viewer);
                shadowOf(app.app.getPackageManager()).addIntentFilterForActivity(viewer, views);
            }
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, DocsScreens.MINE, "plan.txt",
                    "the plan".getBytes(StandardCharsets.UTF_8));
            MiddleSession.signIn(app);

            Map<String, Service> services = new HashMap<>();
            app.open(shortcut(app, app.server.serverCode, plan));
            Activity open = app.waitForScreen("DocOpenActivity");
            app.click(R.id.dialog_negative);
            File download = Cache.download(app.app, plan.id, "1.0", app.server.serverCode);
            long size = TransferCalls.stored(plan).length;
            app.waitFor(() -> run(app, services) && download.length() == size
                    && open.findViewById(R.id.btn_open).isEnabled(), "plan.txt downloaded");
            app.click(R.id.btn_open);
            app.waitFor(() -> run(app, services) && app.find(R.id.tv_preview) != null
                    && app.find(R.id.tv_preview).isShown(), "the app chooser");
            app.click(R.id.tv_preview);
            app.waitForScreen("PreviewDocActivity");
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("plan.txt"), "the preview of plan.txt");
        }
    }

    /** Runs the services the app started (IoService, ObserverService), as the system does; true. */
    private static boolean run(StartFixture app, Map<String, Service> services) {
        Intent next;
        while ((next = shadowOf(app.app).getNextStartedService()) != null) {
            if (next.getComponent() == null) continue;
            String name = next.getComponent().getClassName();
            try {
                if (!services.containsKey(name)) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
                    services.put(name, Robolectric.buildService(type, next).create().get());
                }
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.get(name).onStartCommand(next, 0, services.size());
        }
        return true;
    }
}
