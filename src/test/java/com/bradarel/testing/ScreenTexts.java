package com.bradarel.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

/** Finding shown texts and the list rows that hold them, for the tests' screen steps. */
public final class ScreenTexts {

    private ScreenTexts() {
    }

    /** Waits until the screen (or a dialog) shows this text. */
    public static void waitForText(StartFixture app, String text) {
        app.waitFor(() -> find(app, text) != null, "\"" + text + "\"");
    }

    /** The first shown TextView with exactly this text, in a showing dialog or on the screen. */
    public static View find(StartFixture app, String text) {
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
    public static View row(View view) {
        View at = view;
        while (at.getParent() instanceof View) {
            if (at.getParent() instanceof RecyclerView) return at;
            at = (View) at.getParent();
        }
        at = view;
        while (!at.isClickable() && at.getParent() instanceof View) at = (View) at.getParent();
        return at;
    }

    /** The list row showing this text; fails when the screen shows none. */
    public static View rowOf(StartFixture app, String text) {
        View view = find(app, text);
        if (view == null) throw new AssertionError("no \"" + text + "\" on " + StartFixture.visibleTexts(app.current()));
        return row(view);
    }

    /** Taps the list row (or clickable view) showing this text and steps. */
    public static void tap(StartFixture app, String text) {
        app.tap(rowOf(app, text));
    }
}
