package com.bradarel.activity.works;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

/** Steps the works2 tests share: reaching a file's menu and the works tab, finding texts. */
final class ShareLinkScreens {

    static final long MINE = -2;

    private ShareLinkScreens() {
    }

    /** Skips the test while these screens are not in the build yet. */
    static void assumeBuilt(String... names) {
        StartFixture.assumeStartPathBuilt();
        for (String name : names) {
            boolean built;
            try {
                Class.forName(name, false, ShareLinkScreens.class.getClassLoader());
                built = true;
            } catch (ClassNotFoundException e) {
                built = false;
            }
            assumeTrue("not in the build yet: " + name, built);
        }
    }

    /** Signs in, opens "My files" from the files tab and waits for the file list. */
    static void openMine(StartFixture app) {
        app.signInToMain();
        String mine = app.context().getString(R.string.main_module_mine);
        app.waitFor(() -> find(app, mine) != null, "the space " + mine);
        tap(app, mine);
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
        row(find(app, name)).findViewById(R.id.iv_menu).performClick();
        app.step();
    }

    /** Closes the screen on top, as its back button does, and settles. */
    static void back(StartFixture app) {
        app.current().finish();
        app.settle();
    }

    static void waitForText(StartFixture app, String text) {
        app.waitFor(() -> find(app, text) != null, "\"" + text + "\"");
    }

    /** Taps the list row (or clickable view) showing this text. */
    static void tap(StartFixture app, String text) {
        View view = find(app, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartFixture.visibleTexts(app.current()));
        row(view).performClick();
        app.step();
    }

    /** Long-presses the list row showing this text. */
    static void press(StartFixture app, String text) {
        View view = find(app, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartFixture.visibleTexts(app.current()));
        row(view).performLongClick();
        app.step();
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

    /** The list row holding this view, else its nearest clickable parent. */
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
}
