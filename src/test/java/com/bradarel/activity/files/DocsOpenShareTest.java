package com.bradarel.activity.files;

import static com.bradarel.activity.files.DocsScreens.MINE;
import static com.bradarel.activity.files.DocsScreens.menu;
import static com.bradarel.activity.files.DocsScreens.tap;
import static com.bradarel.activity.files.DocsScreens.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.bradarel.R;
import com.bradarel.testing.MiddleSession;
import com.bradarel.testing.StartFixture;
import com.google.gson.JsonElement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubserver.DocsCalls;
import stubserver.StubServer;

/**
 * Save a file shared from another app, open a document from outside the app,
 * open a document, and follow documents (the followed list).
 */
@RunWith(RobolectricTestRunner.class)
public class DocsOpenShareTest {

    private static Intent share(StartFixture app, File file) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setClassName(app.app, "com.bradarel.activity.assist.AssistToFileActivity");
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        return intent;
    }

    /**
     * Files shared from another app go into the mobile-uploads folder of My files, made
     * on the first share and used again on the second.
     */
    @Test
    public void saveSharedFiles() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            File sd = Environment.getExternalStorageDirectory();
            sd.mkdirs();
            File photo = new File(sd, "whiteboard.txt");
            Files.write(photo.toPath(), "whiteboard".getBytes(StandardCharsets.UTF_8));
            File list = new File(sd, "todo.txt");
            Files.write(list.toPath(), "todo".getBytes(StandardCharsets.UTF_8));
            app.signInToMain();
            String folder = app.context().getString(R.string.doc_dir_mine_m);

            for (File file : new File[]{photo, list}) {
                app.open(share(app, file));
                app.waitForScreen("AssistToFileActivity");
                waitForText(app, file.getName());
                app.click(R.id.btn_upload);
                app.waitFor(() -> {
                    DocsCalls.Item dir = DocsCalls.child(app.server, app.user, MINE, folder);
                    return dir != null && DocsCalls.names(app.server, app.user, dir.id).contains(file.getName());
                }, file.getName() + " in " + folder);
                app.current().finish();
                app.settle();
            }
            assertEquals(1, Collections.frequency(DocsCalls.names(app.server, app.user, MINE), folder));
        }
    }

    /**
     * A file shared from the downloads app of a newer system, whose document id is not a number
     * ("msf:12"), is turned away with a notice instead of stopping the app.
     */
    @Test
    public void shareFromDownloads() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            ComponentName downloads = new ComponentName("com.android.providers.downloads", "com.android.providers.downloads.DownloadStorageProvider");
            ProviderInfo provider = shadowOf(app.app.getPackageManager()).addProviderIfNotPresent(downloads);
            provider.authority = "com.android.providers.downloads.documents";
            shadowOf(app.app.getPackageManager()).addOrUpdateProvider(provider);
            shadowOf(app.app.getPackageManager()).addIntentFilterForProvider(downloads, new IntentFilter(DocumentsContract.PROVIDER_INTERFACE));
            app.signInToMain();

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setClassName(app.app, "com.bradarel.activity.assist.AssistToFileActivity");
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_STREAM, DocumentsContract.buildDocumentUri(provider.authority, "msf:12"));
            app.open(intent);
            app.settle();
            assertEquals(app.context().getString(R.string.view_activity_uri_error), StartFixture.latestToast());
        }
    }

    /** A PDF, a text file and a picture tapped in the list each show their preview page. */
    @Test
    public void previewDocuments() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            String[] names = {"guide.pdf", "readme.txt", "logo.png"};
            for (String name : names) {
                DocsCalls.addFile(app.server, app.user, MINE, name, name.getBytes(StandardCharsets.UTF_8));
            }
            DocsScreens.openMine(app);
            for (String name : names) {
                waitForText(app, name);
                tap(app, name);
                app.waitForScreen("PreviewListActivity");
                app.waitFor(() -> !app.find(R.id.layout_preview_loading).isShown(), "the preview page of " + name);
                assertTrue(app.find(R.id.layout_preview_web).isShown());
                String url = shadowOf((WebView) app.find(R.id.webView)).getLastLoadedUrl();
                assertTrue(url, url.contains("preview/view?key="));
                app.click(R.id.iv_back);
                app.waitForScreen(DocsScreens.DOC);
            }
        }
    }

    /**
     * Opening from the team feed (middle generation): a picture tapped shows in the gallery of the
     * feed's pictures, a spreadsheet previewed from its menu shows its page. Both screens ask the
     * preview service for the conversion status without a token.
     */
    @Test
    public void previewFromTheTeamFeed() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("preview_format", "officeServer", Collections.singletonList("xlsx"));
            StubServer.User bob = app.server.addUser("bob", "Secret-456", "Bob Li");
            byte[] png = Files.readAllBytes(new File("src/main/res/mipmap/icon.png").toPath());
            DocsCalls.addFile(app.server, bob, -1, "logo.png", png);
            DocsCalls.addFile(app.server, bob, -1, "map.png", png);
            DocsCalls.addFile(app.server, bob, -1, "budget.xlsx", "b".getBytes(StandardCharsets.UTF_8));
            openTeamFeed(app);

            waitForText(app, "map.png");
            tap(app, "map.png");
            app.waitForScreen("PreviewImageListActivity");
            ViewPager pager = (ViewPager) app.find(R.id.viewPager);
            app.waitFor(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 2, "the feed's two pictures");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it asks for the status a second later
            app.waitFor(() -> pager.findViewById(R.id.image).isShown(), "the picture shown");
            app.click(R.id.iv_back);
            app.waitForScreen("MainActivity");

            waitForText(app, "budget.xlsx");
            menu(app, "budget.xlsx");
            app.click(R.id.layout_menu_preview);
            app.waitForScreen("PreviewDocActivity");
            app.waitFor(() -> app.find(R.id.layout_preview_web).isShown(), "the spreadsheet's page");
            String url = shadowOf((WebView) app.find(R.id.webView)).getLastLoadedUrl();
            assertTrue(url, url.contains("preview/view?key="));
        }
    }

    /** A spreadsheet still converting is asked about no more once the user has left its preview. */
    @Test
    public void previewStopsAskingOnceLeft() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("preview_format", "officeServer", Collections.singletonList("xlsx"));
            app.server.open("POST", "preview/getConvertStatusList", DocsOpenShareTest::stillConverting);
            DocsCalls.addFile(app.server, app.user, -1, "budget.xlsx", "b".getBytes(StandardCharsets.UTF_8));
            openTeamFeed(app);

            waitForText(app, "budget.xlsx");
            menu(app, "budget.xlsx");
            app.click(R.id.layout_menu_preview);
            app.waitForScreen("PreviewDocActivity");
            waitForText(app, app.context().getString(R.string.dialog_msg_preview_200));
            app.click(R.id.layout_back);
            app.waitForScreen("MainActivity");
            assertNoMoreCalls(app, "getConvertStatusList");
        }
    }

    /** A picture still converting is asked about no more once the user has closed the gallery. */
    @Test
    public void galleryStopsAskingOnceClosed() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.open("POST", "preview/getConvertStatusList", DocsOpenShareTest::stillConverting);
            DocsCalls.addFile(app.server, app.user, -1, "map.png", "m".getBytes(StandardCharsets.UTF_8));
            openTeamFeed(app);

            waitForText(app, "map.png");
            tap(app, "map.png");
            app.waitForScreen("PreviewImageListActivity");
            ViewPager pager = (ViewPager) app.find(R.id.viewPager);
            app.waitFor(() -> pager.getAdapter() != null, "the gallery");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // it asks for the status a second later
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("getConvertStatusList")), "the status asked");
            app.click(R.id.iv_back);
            app.waitForScreen("MainActivity");
            assertNoMoreCalls(app, "getConvertStatusList");
        }
    }

    /** A file tapped in the list whose preview is still converting is asked about no more once left. */
    @Test
    public void listPreviewStopsAskingOnceLeft() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.open("GET", "preview/getConvertStatus/{key}", r -> StubServer.result(-200));
            DocsCalls.addFile(app.server, app.user, MINE, "guide.pdf", "g".getBytes(StandardCharsets.UTF_8));
            DocsScreens.openMine(app);

            waitForText(app, "guide.pdf");
            tap(app, "guide.pdf");
            app.waitForScreen("PreviewListActivity");
            waitForText(app, app.context().getString(R.string.dialog_msg_preview_200));
            app.click(R.id.iv_back);
            app.waitForScreen(DocsScreens.DOC);
            assertNoMoreCalls(app, "getConvertStatus/");
        }
    }

    /** The team feed of the middle generation, signed in there. */
    private static void openTeamFeed(StartFixture app) {
        MiddleSession.signIn(app);
        Intent main = new Intent();
        main.setClassName(app.context(), "com.bradarel.activity.main.MainActivity");
        main.putExtra("isLogin", true);
        app.open(main);
        app.settle();
        app.click(R.id.tv_main_work);
    }

    /** The preview service's status answer while every asked file is still converting (-200). */
    private static Object stillConverting(StubServer.Request r) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (JsonElement key : r.json().getAsJsonArray()) {
            Map<String, Object> status = new LinkedHashMap<>();
            status.put("result", -200);
            status.put("previewKey", key.getAsString());
            list.add(status);
        }
        return StubServer.ok(list);
    }

    /** Lets some seconds of the clock run and checks that the server is asked nothing more on the path. */
    private static void assertNoMoreCalls(StartFixture app, String path) throws Exception {
        Thread.sleep(500);
        app.settle();
        long before = app.server.requests().stream().filter(r -> r.contains(path)).count();
        for (int i = 0; i < 4; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(300);
            app.settle();
        }
        assertEquals(before, app.server.requests().stream().filter(r -> r.contains(path)).count());
    }

    /**
     * A document opened from outside the app (a shortcut's files.open intent) is looked
     * up and opened; an intent naming no document is turned away.
     */
    @Test
    public void openFromShortcut() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item sheet = DocsCalls.addFile(app.server, app.user, MINE, "rota.txt", "rota".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, MINE, "other.txt", "other".getBytes(StandardCharsets.UTF_8));
            app.signInToMain();

            Intent none = new Intent("com.bradarel.action.files.open");
            none.setClassName(app.app, "com.bradarel.activity.assist.AssistToFileActivity");
            app.open(none);
            app.settle();
            assertEquals(app.context().getString(R.string.toast_open_file_error), StartFixture.latestToast());

            Intent open = new Intent("com.bradarel.action.files.open");
            open.setClassName(app.app, "com.bradarel.activity.assist.AssistToFileActivity");
            open.putExtra("data_id", sheet.id);
            open.putExtra("data_name", "rota.txt");
            app.open(open);
            app.waitFor(() -> app.server.requests().stream().anyMatch(r -> r.contains("getItemInfo/d" + sheet.id)),
                    "the document looked up");
            app.waitFor(() -> app.isAt("OpenDocActivity") || app.isAt("PreviewListActivity")
                    || app.isAt("PreviewDocActivity"), "a screen that opens the document");
        }
    }

    /**
     * Documents followed from their menu are listed on the followed screen (a favourite's menu
     * there as its rights allow), and open from it.
     */
    @Test
    public void followDocuments() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item policy = DocsCalls.addFile(app.server, app.user, MINE, "policy.txt", "p".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFolder(app.server, app.user, MINE, "Contracts");
            DocsCalls.favorite(app.server, app.user, policy);
            DocsScreens.openMine(app);
            waitForText(app, "policy.txt");

            menu(app, "policy.txt");
            app.click(R.id.layout_menu_interest);
            menu(app, "Contracts");
            app.click(R.id.layout_menu_interest);
            app.waitFor(() -> app.server.requests().stream().filter(r -> r.contains("Interest2")).count() >= 2,
                    "both follows sent");
            waitForFolderLoads(app);

            app.current().finish();
            app.waitForScreen(StartFixture.MAIN);
            app.click(R.id.layout_main_bottom_tab_works);
            app.click(R.id.layout_main_interest);
            app.waitForScreen("InterestActivity");
            waitForText(app, "policy.txt");
            waitForText(app, "Contracts");

            // the followed favourite's menu offers a process and no secret level
            menu(app, "policy.txt");
            assertTrue(app.find(R.id.layout_menu_send_process).isShown());
            assertFalse(app.find(R.id.layout_menu_secret).isShown());
            StartFixture.showingDialog().cancel();

            // a followed folder opens on tapping it
            tap(app, "Contracts");
            app.waitForScreen(DocsScreens.DOC);
            waitForText(app, "Contracts");
        }
    }

    /**
     * Waits until the server has had no call for half a second and the folder's reloads (each
     * DocFragment loads on its own single thread) are done and shown, as a user sees the list again
     * before leaving; a load still running when its fragment is gone reads the fragment's strings
     * and fails.
     */
    private static void waitForFolderLoads(StartFixture app) throws Exception {
        for (int seen = -1, i = 0; i < 20 && seen != app.server.requests().size(); i++) {
            seen = app.server.requests().size();
            long until = System.currentTimeMillis() + 500;
            while (System.currentTimeMillis() < until) app.step();
        }
        for (androidx.fragment.app.Fragment f : ((androidx.fragment.app.FragmentActivity) app.current())
                .getSupportFragmentManager().getFragments()) {
            if (!(f instanceof DocFragment)) continue;
            java.lang.reflect.Field executor = DocFragment.class.getDeclaredField("mExecutor");
            executor.setAccessible(true);
            ((java.util.concurrent.ExecutorService) executor.get(f)).submit(() -> { }).get();
        }
        app.settle();
    }
}
