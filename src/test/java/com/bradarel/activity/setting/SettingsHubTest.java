package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;
import com.bradarel.utils.FileUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The settings tab shows the user, the departments, the server and the used space. */
@RunWith(RobolectricTestRunner.class)
public class SettingsHubTest {

    private StartFixture app;

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void profileDepartmentsServerAndQuota() throws Exception {
        app = StartFixture.start();
        app.user.groups.add("Sales");
        app.user.groups.add("North");
        app.user.limitPersonalSpace = 10L * 1024 * 1024;
        Files.write(new File(app.server.userDir(app.user), "a.txt").toPath(), new byte[2048]);
        Files.write(new File(app.server.userDir(app.user), "b.txt").toPath(), new byte[1024]);
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);

        String expected = FileUtils.formatSize(3072) + "/" + FileUtils.formatSize(10L * 1024 * 1024);
        app.waitFor(() -> expected.equals(space()), "the used space " + expected);
        List<String> texts = StartFixture.visibleTexts(app.current());
        assertTrue(texts.toString(), texts.contains(StartFixture.NAME));
        assertTrue(texts.toString(), texts.contains("Sales/North"));
        assertTrue(texts.toString(), texts.contains(app.server.serverName));
    }

    @Test
    public void noLimitShowsUnlimited() {
        app = StartFixture.start();
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);

        String expected = FileUtils.formatSize(0) + "/" + app.context().getString(R.string.setting_space_unlimited);
        app.waitFor(() -> expected.equals(space()), "the used space " + expected);
    }

    private String space() {
        Activity main = app.current();
        TextView tv = main == null ? null : main.findViewById(R.id.tv_space);
        return tv == null ? null : String.valueOf(tv.getText());
    }
}
