package com.bradarel.activity.works;

import static com.bradarel.activity.works.ShareLinkScreens.MINE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.nio.charset.StandardCharsets;

import stubserver.DocsCalls;

/**
 * A document sent to another app, once as its .cld link file, once as the downloaded
 * file and once as a shared link; with downloads turned off by the server the file is not sent.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLinkToAppTest {

    /**
     * FileProvider keeps its paths per authority in a static cache: a test before this one left
     * the paths of its own (now gone) storage folders there.
     */
    @Before
    public void freshFileProvider() throws Exception {
        java.lang.reflect.Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Waits for the chooser the app starts for another app: one the fixture's steps kept for
     * other apps, else the next started; this idles the main looper itself.
     */
    private static Intent waitForChooser(StartFixture app) throws InterruptedException {
        long end = System.currentTimeMillis() + StartFixture.TIMEOUT_MS;
        while (System.currentTimeMillis() < end) {
            Intent kept = app.toOtherApps.stream().filter(i -> Intent.ACTION_CHOOSER.equals(i.getAction())).findFirst().orElse(null);
            if (kept != null && app.toOtherApps.remove(kept)) return kept;
            Intent next = shadowOf(app.app).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) return next;
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        throw new AssertionError("no chooser; at " + StartFixture.visibleTexts(app.current()));
    }

    private static String read(StartFixture app, Intent chooser) throws Exception {
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.bradarel.provider", uri.getAuthority());
        // the provider's file by its name under the app's storage (the host can't hand out descriptors)
        File file = find(app.app.getExternalCacheDir().getParentFile(), uri.getLastPathSegment());
        if (file == null) file = find(app.app.getFilesDir().getParentFile(), uri.getLastPathSegment());
        assertNotNull("no file behind " + uri, file);
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    private static File find(File dir, String name) {
        File[] files = dir == null ? null : dir.listFiles();
        if (files == null) return null;
        for (File f : files) {
            if (f.isFile() && f.getName().equals(name)) return f;
            File in = f.isDirectory() ? find(f, name) : null;
            if (in != null) return in;
        }
        return null;
    }

    @Test
    public void linkFileAndDownloadedFileSent() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            DocsCalls.Item plan = DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "plan text".getBytes(StandardCharsets.UTF_8));
            DocsCalls.addFile(app.server, app.user, MINE, "budget.txt", "budget text".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);

            ShareLinkScreens.menu(app, "plan.txt");
            app.click(R.id.layout_menu_share);
            app.click(R.id.tv_share_cld);
            Intent chooser = waitForChooser(app);
            assertEquals("application/cld", ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getType());
            String link = read(app, chooser);
            assertTrue(link, link.startsWith("ClouDoc ") && link.contains(" " + plan.id + " " + app.server.serverCode + " "));

            app.settle();
            ShareLinkScreens.menu(app, "budget.txt");
            app.click(R.id.layout_menu_share);
            app.click(R.id.tv_share_files);
            assertEquals("budget text", read(app, waitForChooser(app)));

            // a shared link: its text points at the server
            app.settle();
            ShareLinkScreens.menu(app, "plan.txt");
            app.click(R.id.layout_menu_share);
            app.click(R.id.tv_share_links);
            app.waitForScreen("ShareLinkSettingActivity");
            app.click(R.id.tv_share);
            String text = ((Intent) waitForChooser(app).getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            String url = app.context().getString(R.string.share_link_detail_share_to_url) + ":";
            assertTrue(text, text.substring(text.indexOf(url) + url.length()).startsWith(app.server.baseUrl() + "ext/"));
        }
    }

    @Test
    public void noFileSentWhenDownloadsAreOff() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            app.server.setting("setting", "download_disabled", "2");
            DocsCalls.addFile(app.server, app.user, MINE, "plan.txt", "plan text".getBytes(StandardCharsets.UTF_8));
            ShareLinkScreens.openMine(app);

            ShareLinkScreens.menu(app, "plan.txt");
            app.click(R.id.layout_menu_share);
            app.click(R.id.tv_share_files);
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull("the notice that downloads are off", StartFixture.showingDialog());
            assertNull(shadowOf(app.app).getNextStartedActivity());
            assertTrue(app.toOtherApps.isEmpty());
        }
    }
}
