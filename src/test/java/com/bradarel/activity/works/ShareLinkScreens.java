package com.bradarel.activity.works;

import android.view.View;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

/** Steps the works tests share: reaching a file's menu and the works tab, finding texts. */
final class ShareLinkScreens {

    static final long MINE = -2;

    private ShareLinkScreens() {
    }

    /** Signs in, opens "My files" from the files tab and waits for the file list. */
    static void openMine(StartFixture app) {
        app.signInToMain();
        openSpace(app, R.string.main_module_mine);
    }

    /** From the files tab, opens the space with this name and waits for its file list. */
    static void openSpace(StartFixture app, int name) {
        String space = app.context().getString(name);
        waitForText(app, space);
        tap(app, space);
        app.waitForScreen("com.bradarel.activity.files.DocActivity");
    }

    /** Signs in and opens the works tab. */
    static void openWorks(StartFixture app) {
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_works);
        app.settle();
    }

    /** Opens the file menu of the list row showing this name. */
    static void menu(StartFixture app, String name) {
        waitForText(app, name);
        app.tap(row(find(app, name)).findViewById(R.id.iv_menu));
    }

    /** Closes the screen on top, as its back button does, and settles. */
    static void back(StartFixture app) {
        app.current().finish();
        app.settle();
    }

    static void waitForText(StartFixture app, String text) {
        ScreenTexts.waitForText(app, text);
    }

    static void tap(StartFixture app, String text) {
        ScreenTexts.tap(app, text);
    }

    /** Long-presses the list row showing this text. */
    static void press(StartFixture app, String text) {
        app.press(ScreenTexts.rowOf(app, text));
    }

    static View find(StartFixture app, String text) {
        return ScreenTexts.find(app, text);
    }

    static View row(View view) {
        return ScreenTexts.row(view);
    }
}
