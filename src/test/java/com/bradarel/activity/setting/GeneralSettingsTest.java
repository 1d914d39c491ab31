package com.bradarel.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.app.Preferences;
import com.bradarel.testing.StartFixture;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Language, screen orientation, notifications on/off and the default open mode. */
@RunWith(RobolectricTestRunner.class)
public class GeneralSettingsTest {

    private static final String GENERAL = "com.bradarel.activity.setting.GeneralActivity";

    private StartFixture app;

    @Before
    public void setUp() {
        app = StartFixture.start();
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
    }

    @After
    public void tearDown() {
        if (app != null) app.close();
    }

    @Test
    public void aNewLanguageIsToldToTheServerAndRestartsTheApp() {
        app.click(R.id.layout_general);
        app.waitForScreen(GENERAL);
        app.click(R.id.layout_language);
        app.waitForScreen("com.bradarel.activity.setting.LanguageActivity");
        String other = "en_US".equals(Preferences.Basic.getLanguage(app.context())) ? "zh_CN" : "en_US";
        app.click("en_US".equals(other) ? R.id.layout_language_en : R.id.layout_language_zh);
        app.click(R.id.iv_back);
        assertEquals(app.context().getString(R.string.setting_config_msg),
                StartFixture.visibleTexts(StartFixture.showingDialog().getWindow().getDecorView()).get(0));
        app.click(R.id.dialog_positive);

        app.waitFor(() -> other.equals(app.user.language), "the server to hear " + other);
        assertEquals(other, Preferences.Basic.getLanguage(app.context()));
        app.waitFor(() -> app.isAt(StartFixture.START) || app.isAt(StartFixture.LOGIN) || app.isAt(StartFixture.MAIN),
                "the app to start again");
    }

    @Test
    public void backingOutWithoutAChoiceChangesNothing() {
        String language = Preferences.Basic.getLanguage(app.context());
        // The sign-in tells the server the language once, and once more for each of the middle
        // generation's two sign-ins it runs: wait for those before counting.
        app.waitFor(() -> app.server.requests().stream().filter(r -> r.contains("setLanguage")).count() >= 3,
                "the sign-ins' language calls");
        long told = app.server.requests().stream().filter(r -> r.contains("setLanguage")).count();
        app.click(R.id.layout_general);
        app.waitForScreen(GENERAL);
        app.click(R.id.layout_language);
        app.waitForScreen("com.bradarel.activity.setting.LanguageActivity");
        app.click(R.id.iv_back);

        app.waitForScreen(GENERAL);
        assertEquals(language, Preferences.Basic.getLanguage(app.context()));
        assertEquals(told, app.server.requests().stream().filter(r -> r.contains("setLanguage")).count());
    }

    /** After choosing 简体中文 and the restart the main screen's tabs read in Chinese; English brings them back. */
    @Test
    public void theMainTabsReadInTheLanguageChosen() {
        chooseLanguageAndSignInAgain(R.id.layout_language_zh);
        assertTrue(StartFixture.visibleTexts(app.current()).containsAll(java.util.List.of("文件", "工作台", "设置")));
        assertFalse(StartFixture.visibleTexts(app.current()).contains("Files"));

        app.click(R.id.layout_main_bottom_tab_settings);
        chooseLanguageAndSignInAgain(R.id.layout_language_en);
        assertTrue(StartFixture.visibleTexts(app.current()).containsAll(java.util.List.of("Files", "Works", "Settings")));
    }

    private void chooseLanguageAndSignInAgain(int row) {
        app.click(R.id.layout_general);
        app.waitForScreen(GENERAL);
        app.click(R.id.layout_language);
        app.waitForScreen("com.bradarel.activity.setting.LanguageActivity");
        app.click(row);
        app.click(R.id.iv_back);
        app.click(R.id.dialog_positive);
        app.waitFor(() -> app.isAt(StartFixture.LOGIN) || app.isAt(StartFixture.MAIN), "the app to start again");
        if (app.isAt(StartFixture.LOGIN)) app.signIn(StartFixture.ACCOUNT, StartFixture.PASSWORD);
        app.waitForScreen(StartFixture.MAIN);
    }

    /** The orientation row shows on tablets only. */
    @Test
    @Config(qualifiers = "large")
    public void orientationIsStoredAfterConfirming() {
        app.click(R.id.layout_general);
        app.waitForScreen(GENERAL);
        app.click(R.id.layout_orientation);
        app.waitForScreen("com.bradarel.activity.setting.OrientationActivity");
        int now = Preferences.Basic.getOrientation(app.context());
        int id = now == 0 ? R.id.layout_orientation_portrait : R.id.layout_orientation_landscape;
        int expected = now == 0 ? 1 : 0;
        app.click(id);
        app.click(R.id.iv_back);
        app.click(R.id.dialog_positive);

        app.waitFor(() -> Preferences.Basic.getOrientation(app.context()) == expected, "the orientation stored");
    }

    @Test
    public void theFontSizeLastsIntoANewStart() {
        float before = ((TextView) app.find(R.id.tv_name)).getTextSize();
        app.click(R.id.layout_general);
        app.waitForScreen(GENERAL);
        app.click(R.id.layout_font_size);
        app.waitForScreen("com.bradarel.activity.setting.FontSizeActivity");
        View seek = app.find(R.id.seek);
        int track = seek.getWidth() - seek.getPaddingLeft() - seek.getPaddingRight();
        app.touch(seek, seek.getPaddingLeft() + track * 0.75f); // the fourth mark: 1.6
        app.click(R.id.iv_back);
        app.click(R.id.dialog_positive);
        app.waitFor(() -> Preferences.Basic.getFontSize(app.context()) == Constant.Font.SIZE[3], "the font size stored");
        app.waitFor(() -> app.isAt(StartFixture.LOGIN) || app.isAt(StartFixture.MAIN), "the app to start again");

        // the process ends; the next start comes with the device's own scale
        while (app.current() != null) {
            app.current().finish();
            app.settle();
        }
        RuntimeEnvironment.setFontScale(1.0f);
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_settings);
        float after = ((TextView) app.find(R.id.tv_name)).getTextSize();
        assertEquals(Constant.Font.SIZE[3], app.current().getResources().getConfiguration().fontScale, 0f);
        assertTrue(before + " -> " + after, after > before);
    }

    @Test
    public void notificationsSwitchOffAndOn() {
        SwitchCompat toggle = (SwitchCompat) app.find(R.id.switch_message);
        boolean before = Preferences.Basic.isNotificationEnabled(app.context());
        app.tap(toggle);
        assertEquals(!before, Preferences.Basic.isNotificationEnabled(app.context()));
        app.tap(toggle);
        assertEquals(before, Preferences.Basic.isNotificationEnabled(app.context()));
    }

    @Test
    public void theOpenModeChosenIsShownOnTheSettingsTab() {
        app.click(R.id.layout_open_model);
        app.waitForScreen("com.bradarel.activity.setting.OpenModelActivity");
        app.click(R.id.layout_open_model_wps);
        app.click(R.id.iv_back);

        app.waitForScreen(StartFixture.MAIN);
        assertEquals(1, Preferences.Basic.getFileOpenModel(app.context()));
        assertTrue(StartFixture.visibleTexts(app.current()).contains(app.context().getString(R.string.setting_open_wps)));
        assertFalse(app.isAt("com.bradarel.activity.setting.OpenModelActivity"));
    }
}
