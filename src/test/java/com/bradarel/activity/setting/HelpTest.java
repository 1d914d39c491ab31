package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.util.List;

import stubserver.AccountCalls;

/**
 * The administrators' contact list (a row of About) and the network help page (a row of
 * the connection monitor), both reached from the settings tab.
 */
@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.signInToMain();
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void theAdministratorsAreListedWithTheirWayOfContact() {
        AccountCalls.addContact(app.server, "Li", 1, "010-12345678", null);
        AccountCalls.addContact(app.server, "Wang", 2, "13700001111", "wang@example.com");
        openManagers();

        String phone = app.context().getString(R.string.about_support_type_1);
        app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("Li(" + phone + ")"), "the contacts");
        List<String> texts = StartFixture.visibleTexts(app.current());
        assertTrue(texts.toString(), texts.contains("Wang(" + app.context().getString(R.string.about_support_type_2) + ")"));
        assertTrue(texts.toString(), texts.contains("010-12345678"));
        assertEquals(2, ((RecyclerView) app.find(R.id.list)).getAdapter().getItemCount());
    }

    @Test
    public void noContactsShowsTheEmptyNote() {
        openManagers();

        app.waitFor(() -> app.find(R.id.tv_empty).getVisibility() == View.VISIBLE, "the empty note");
    }

    @Test
    public void theNetworkHelpPageIsTheBundledOne() throws Exception {
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_monitor);
        app.waitForScreen("com.bradarel.activity.MonitorActivity");
        app.click(R.id.tv_network_help);
        app.waitForScreen("com.bradarel.activity.NetWorkActivity");

        String url = shadowOf((WebView) app.find(R.id.web)).getLastLoadedUrl();
        assertTrue(url, url.startsWith("file:///android_asset/network-"));
        try (InputStream in = app.context().getAssets().open(url.substring("file:///android_asset/".length()))) {
            assertTrue(in.read() > 0);
        }
    }

    /** Settings tab, About, then its row of the administrators' contacts. */
    private void openManagers() {
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.layout_about);
        app.waitForScreen("com.bradarel.activity.setting.AboutActivity");
        ScreenTexts.tap(app, app.context().getString(R.string.manager_title));
        app.waitForScreen("com.bradarel.activity.setting.ManagerListActivity");
    }
}
