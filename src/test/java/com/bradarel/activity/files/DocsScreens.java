package com.bradarel.activity.files;

import static org.junit.Assume.assumeTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import stubserver.DocsCalls;

/**
 * Ways through the documents' screens for the job tests: from the main screen's files tab into a
 * space, rows by their text, the row menu, the option popup and the input dialog.
 */
final class DocsScreens {

    static final String DOC = "com.bradarel.activity.files.DocActivity";
    static final long MINE = -2;

    private DocsScreens() {
    }

    /** Skips the test while the documents' screens are not in the build yet. */
    static void assumeDocsBuilt() {
        StartFixture.assumeStartPathBuilt();
        for (String name : new String[]{DOC, "com.bradarel.activity.main.FilesHomeFragment",
                "com.bradarel.activity.MenuViewListenerImpl", "com.bradarel.activity.browser.DocBrowserActivity"}) {
            boolean built;
            try {
                Class.forName(name, false, DocsScreens.class.getClassLoader());
                built = true;
            } catch (ClassNotFoundException e) {
                built = false;
            }
            assumeTrue("the documents' screens are not in the build yet: " + name, built);
        }
    }

    /** Signs in, taps "My files" on the files tab and waits for its list to show. */
    static Activity openMine(StartFixture app) {
        app.signInToMain();
        String mine = app.context().getString(R.string.main_module_mine);
        app.waitFor(() -> find(app, mine) != null, "the space " + mine + " on the files tab");
        tap(app, mine);
        return app.waitForScreen(DOC);
    }

    /** Waits until the screen (or a dialog) shows this text. */
    static void waitForText(StartFixture app, String text) {
        app.waitFor(() -> find(app, text) != null, "\"" + text + "\"");
    }

    /** The first shown TextView with exactly this text, in a showing dialog or on the screen. */
    static View find(StartFixture app, String text) {
        Dialog dialog = StartFixture.showingDialog();
        if (dialog != null && dialog.getWindow() != null) {
            View v = find(dialog.getWindow().getDecorView(), text);
            if (v != null) return v;
        }
        Activity a = app.current();
        return a == null ? null : find(a.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view instanceof TextView && text.equals(String.valueOf(((TextView) view).getText()).trim())) return view;
        if (view instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View v = find(g.getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** The list row (or the clickable view) holding this text. */
    static View row(View view) {
        View at = view;
        while (at.getParent() instanceof View) {
            if (at.getParent() instanceof RecyclerView) return at;
            at = (View) at.getParent();
        }
        at = view;
        while (!at.isClickable() && at.getParent() instanceof View) at = (View) at.getParent();
        return at;
    }

    /** Taps the row or button showing this text and steps. */
    static void tap(StartFixture app, String text) {
        View view = find(app, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartFixture.visibleTexts(app.current()));
        row(view).performClick();
        app.step();
    }

    /** Opens the file menu of the row showing this text (its menu button). */
    static void menu(StartFixture app, String text) {
        View view = find(app, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartFixture.visibleTexts(app.current()));
        row(view).findViewById(R.id.iv_menu).performClick();
        app.step();
    }

    /** Opens DocActivity's option popup and taps one of its entries. */
    static void option(StartFixture app, int id) {
        app.click(R.id.iv_menu);
        PopupWindow popup = shadowOf(app.app).getLatestPopupWindow();
        if (popup == null || !popup.isShowing()) throw new AssertionError("no option popup");
        popup.getContentView().findViewById(id).performClick();
        app.step();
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
