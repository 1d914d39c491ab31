package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;
import com.bradarel.app.Cache;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** Clear the local cache from account security. */
@RunWith(RobolectricTestRunner.class)
public class ClearCacheTest {

    private static final String CLEAR = "com.bradarel.activity.setting.ClearActivity";

    private StartFixture app;
    private File cached;

    @Before
    public void setUp() throws Exception {
        app = StartFixture.start();
        app.signInToMain();
        File dir = Cache.getStorageDirectory();
        dir.mkdirs();
        cached = new File(dir, "downloaded.docx");
        Files.write(cached.toPath(), new byte[4096]);
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_security);
        app.waitForScreen("com.bradarel.activity.setting.AccountSecurityActivity");
        app.click(R.id.layout_clear);
        app.waitForScreen(CLEAR);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void confirmingDeletesTheDownloadedFiles() {
        assertTrue(Cache.length() >= 4096);
        app.click(R.id.layout_clear_file);
        app.click(R.id.dialog_positive);

        assertEquals(app.context().getString(R.string.toast_clear_complete), StartFixture.latestToast());
        app.waitFor(() -> !cached.exists(), "the cached file to go", 10_000);
    }

    @Test
    public void cancellingKeepsThem() {
        app.click(R.id.layout_clear_file);
        app.click(R.id.dialog_negative);

        assertFalse(app.context().getString(R.string.toast_clear_complete).equals(StartFixture.latestToast()));
        assertTrue(cached.exists());
        assertTrue(app.isAt(CLEAR));
    }
}
