package com.bradarel.activity.works;


import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.ScreenTexts;
import com.bradarel.testing.StartFixture;

/**
 * Ways through the works screens for the tests: the main screen's works tab, signing in as
 * another user, its entries and rows of a list by their text.
 */
final class WorksScreens {

    private WorksScreens() {
    }

    /** Signs in and opens the main screen's works tab. */
    static void openWorks(StartFixture app) {
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_works);
        app.waitFor(() -> app.find(R.id.layout_main_authorize) != null, "the works tab");
        app.settle();
    }

    /** Logs out from the settings tab and signs in as another user, to the main screen. */
    static void signInAs(StartFixture app, String account, String password) {
        app.click(R.id.layout_main_bottom_tab_settings);
        app.click(R.id.tv_exit);
        app.click(R.id.tv_login_out);
        app.waitForScreen(StartFixture.LOGIN);
        app.signIn(account, password);
        app.waitFor(() -> app.isAt(StartFixture.MAIN), "the main screen of " + account);
        app.settle();
    }

    /** Signs in as another user and opens this entry of the works tab, to its screen. */
    static void openEntryAs(StartFixture app, String account, String password, int entry, String screen) {
        signInAs(app, account, password);
        app.click(R.id.layout_main_bottom_tab_works);
        app.waitFor(() -> shown(app, entry), "the works entry");
        app.click(entry);
        app.waitForScreen(screen);
    }

    static boolean shown(StartFixture app, int id) {
        View v = app.find(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** The row (item view of a shown list) holding this text, or null. */
    static View row(StartFixture app, String text) {
        return row(app.current().getWindow().getDecorView(), text);
    }

    private static View row(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        if (view.getParent() instanceof RecyclerView || view.getParent() instanceof android.widget.AbsListView) {
            if (StartFixture.visibleTexts(view).stream().anyMatch(t -> t.contains(text))) return view;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) view;
            for (int i = 0; i < g.getChildCount(); i++) {
                View r = row(g.getChildAt(i), text);
                if (r != null) return r;
            }
        }
        return null;
    }

    /**
     * Hands what a screen started for a result set (setResult, then finish) back to the screen
     * that started it, as the system does (the fixture follows starts only).
     */
    static void returnResult(StartFixture app, android.app.Activity picker, android.app.Activity caller) {
        app.waitFor(picker::isFinishing, picker.getClass().getSimpleName() + " to finish");
        org.robolectric.shadows.ShadowActivity shadow = org.robolectric.Shadows.shadowOf(picker);
        org.robolectric.Shadows.shadowOf(caller).receiveResult(picker.getIntent(), shadow.getResultCode(), shadow.getResultIntent());
        app.settle();
    }

    /**
     * Taps the opener; in the user picker opens the organization (the server's name), taps these
     * users and its send, and hands the picked users back to the caller.
     */
    static void pickUsers(StartFixture app, android.app.Activity caller, int opener, String... names) {
        app.click(opener);
        android.app.Activity picker = app.waitForScreen("UsersBrowserActivity");
        ScreenTexts.waitForText(app, app.server.serverName);
        ScreenTexts.tap(app, app.server.serverName);
        for (String name : names) {
            ScreenTexts.waitForText(app, name);
            ScreenTexts.tap(app, name);
        }
        app.click(R.id.tv_send);
        returnResult(app, picker, caller);
    }

    /** Waits for the row with this text and taps it. */
    static void tapRow(StartFixture app, String text) {
        app.waitFor(() -> row(app, text) != null, "a row \"" + text + "\"");
        app.tap(row(app, text));
    }
}
