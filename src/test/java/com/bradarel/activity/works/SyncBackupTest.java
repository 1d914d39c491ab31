package com.bradarel.activity.works;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.CompoundButton;

import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import stubserver.DocsCalls;
import stubserver.StubServer;

/**
 * A local folder chosen on the auto-backup screen is backed up to My files; a WeChat
 * backup pointed at another folder than WeChat's downloads is not turned on.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncBackupTest {

    static final String WECHAT = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";

    /**
     * WorkManager is a process-wide singleton: a test before this one left it bound to its own
     * (now gone) application, so the backup work would run there. The fixture sets it up again.
     */
    @Before
    public void freshWorkManager() throws Exception {
        for (String name : new String[]{"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field f = WorkManagerImpl.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, null);
        }
    }

    /** Settings tab, auto-backup. */
    private static Activity openSync(StartFixture app) {
        app.server.setting("setting", "show_my_root", true);
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_sync);
        return app.waitForScreen("SyncActivity");
    }

    /** Whether a file of this name lies anywhere under the folder on the server. */
    private static boolean onServer(StubServer s, StubServer.User user, long folderId, String name) {
        for (String n : DocsCalls.names(s, user, folderId)) {
            DocsCalls.Item item = DocsCalls.child(s, user, folderId, n);
            if (item == null) continue;
            if (!item.folder && n.equals(name)) return true;
            if (item.folder && onServer(s, user, item.id, name)) return true;
        }
        return false;
    }

    /** What the system does when the queued backup work is due (the host runs no job scheduler). */
    private static void fireSync(StartFixture app) throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app.app).getWorkInfosForUniqueWork("com.bradarel.worker.sync").get(5, TimeUnit.SECONDS)) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerImpl.getInstance(app.app).startWork(info.getId().toString());
                return;
            }
        }
        throw new AssertionError("no backup work queued");
    }

    @Test
    public void chosenFolderBackedUp() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            File dir = new File(Environment.getExternalStorageDirectory(), "Backup");
            assertTrue(dir.mkdirs() || dir.isDirectory());
            Files.write(new File(dir, "notes.txt").toPath(), "notes".getBytes(StandardCharsets.UTF_8));
            Files.write(new File(dir, "photo.jpg").toPath(), new byte[]{1, 2, 3});
            Activity sync = openSync(app);

            app.click(R.id.switch_sync_dir);
            app.click(R.id.layout_sync_dir);
            Activity browser = app.waitForScreen("FilesBrowserActivity");
            ShareLinkScreens.waitForText(app, "Backup");
            ShareLinkScreens.tap(app, "Backup");
            app.waitFor(() -> "Backup".equals(String.valueOf(((android.widget.TextView) app.find(R.id.tv_title)).getText())),
                    "the folder opened"); // folders only: its files are not listed
            app.click(R.id.tv_send);
            // the picker's answer to the backup screen, as the system hands it back
            shadowOf(sync).receiveResult(new Intent(app.app, browser.getClass()),
                    shadowOf(browser).getResultCode(), shadowOf(browser).getResultIntent());
            app.settle();
            ShareLinkScreens.waitForText(app, dir.getPath());

            app.click(R.id.btn_sync);
            fireSync(app);
            app.waitFor(() -> onServer(app.server, app.user, ShareLinkScreens.MINE, "notes.txt")
                    && onServer(app.server, app.user, ShareLinkScreens.MINE, "photo.jpg"), "both files backed up");
        }
    }

    @Test
    public void weChatBackupNeedsWeChatsFolder() {
        try (StartFixture app = StartFixture.start()) {
            Activity sync = openSync(app);
            CompoundButton wechat = sync.findViewById(R.id.switch_sync_wechat);

            app.click(R.id.switch_sync_wechat);
            app.click(R.id.dialog_positive); // to the system's folder picker
            shadowOf(sync).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ADownload")));
            app.settle();
            assertFalse(wechat.isChecked());
            assertFalse(Preferences.Sync.isSettingSync("sync_wechat", app.app));

            app.click(R.id.switch_sync_wechat);
            app.click(R.id.dialog_positive);
            shadowOf(sync).receiveResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), Activity.RESULT_OK,
                    new Intent().setData(Uri.parse(WECHAT)));
            app.settle();
            assertTrue(wechat.isChecked());
            assertTrue(Preferences.Sync.isSettingSync("sync_wechat", app.app));
        }
    }
}
