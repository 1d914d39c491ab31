package com.bradarel.activity.files;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupWindow;


import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

import stubserver.DocsCalls;

/**
 * Ways through the documents' screens for the tests: from the main screen's files tab into a
 * space, rows by their text, the row menu, the option popup and the input dialog.
 */
final class DocsScreens {

    static final String DOC = "com.bradarel.activity.files.DocActivity";
    static final long MINE = -2;

    private DocsScreens() {
    }

    /** Signs in, taps "My files" on the files tab and waits for its list to show. */
    static Activity openMine(StartFixture app) {
        app.signInToMain();
        String mine = app.context().getString(R.string.main_module_mine);
        app.waitFor(() -> find(app, mine) != null, "the space " + mine + " on the files tab");
        tap(app, mine);
        return app.waitForScreen(DOC);
    }

    static void waitForText(StartFixture app, String text) {
        ScreenTexts.waitForText(app, text);
    }

    static View find(StartFixture app, String text) {
        return ScreenTexts.find(app, text);
    }

    static void tap(StartFixture app, String text) {
        ScreenTexts.tap(app, text);
    }

    /** Opens the file menu of the row showing this text (its menu button). */
    static void menu(StartFixture app, String text) {
        app.tap(ScreenTexts.rowOf(app, text).findViewById(R.id.iv_menu));
    }

    /** Opens DocActivity's option popup and taps one of its entries. */
    static void option(StartFixture app, int id) {
        app.click(R.id.iv_menu);
        PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) throw new AssertionError("no option popup");
        app.tap(popup.getContentView().findViewById(id));
    }

    /** Types into the showing input dialog and taps its OK button. */
    static void input(StartFixture app, String text) {
        ((EditText) app.find(R.id.txt_input)).setText(text);
        app.click(R.id.dialog_positive);
    }

    /** Waits until the folder holds an item of this name on the server. */
    static void waitForServer(StartFixture app, long folderId, String name) {
        app.waitFor(() -> DocsCalls.names(app.server, app.user, folderId).contains(name), name + " on the server");
    }
}
