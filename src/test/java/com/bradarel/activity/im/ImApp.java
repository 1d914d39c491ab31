package com.bradarel.activity.im;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.io.Closeable;
import java.util.function.BooleanSupplier;

import stubserver.MessagesCalls;
import stubserver.StubServer;

/**
 * The IM tests' fixture: the program from its start against a server that offers IM, with
 * two colleagues (Bob in Sales like the signed-in Alice, Carol in Design). The IM service the app
 * starts is run here (Robolectric only records started services), so its WebSocket talks to the
 * server's IM socket for real.
 */
final class ImApp implements Closeable {
    static final String IM_SERVICE = "com.bradarel.core.services.service.IMService";

    final StartFixture app;
    final MessagesCalls.Im im;
    final StubServer.User me, bob, carol;
    private ServiceController<? extends Service> service;
    private int startId;

    ImApp() {
        app = StartFixture.start();
        im = MessagesCalls.of(app.server);
        im.enable();
        me = app.user;
        me.groups.add("Sales");
        bob = app.server.addUser("bob", "Secret-123", "Bob Li");
        bob.groups.add("Sales");
        carol = app.server.addUser("carol", "Secret-123", "Carol Wu");
        carol.gender = 0;
        carol.groups.add("Design");
    }

    /** Signs in and opens the message tab; waits until the IM socket is open. */
    Activity openMessages() throws InterruptedException {
        app.signInToMain();
        app.click(R.id.layout_main_bottom_tab_message);
        waitFor(() -> im.online().contains(me.id), "the IM connection");
        return app.current();
    }

    /** Runs the IM service intents the app started. */
    void pump() {
        Intent next;
        while ((next = shadowOf(app.app).getNextStartedService()) != null) {
            if (next.getComponent() == null || !IM_SERVICE.equals(next.getComponent().getClassName())) continue;
            if (service == null) {
                try {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> type = (Class<? extends Service>) Class.forName(IM_SERVICE);
                    service = Robolectric.buildService(type, next).create();
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
            service.withIntent(next).startCommand(0, ++startId);
        }
    }

    void waitFor(BooleanSupplier condition, String what) {
        app.waitFor(() -> {
            pump();
            return condition.getAsBoolean();
        }, what);
    }

    /** Waits (running the app and its IM service) for a stored message that matches. */
    MessagesCalls.Message awaitMessage(java.util.function.Predicate<MessagesCalls.Message> test, String what) {
        MessagesCalls.Message[] found = new MessagesCalls.Message[1];
        waitFor(() -> {
            for (MessagesCalls.Message m : im.messages()) {
                if (test.test(m)) found[0] = m;
            }
            return found[0] != null;
        }, what);
        return found[0];
    }

    /** Whether the top screen shows this text. */
    boolean shows(String text) {
        return StartFixture.visibleTexts(app.current()).contains(text);
    }

    void waitForText(String text) {
        waitFor(() -> shows(text), "\"" + text + "\" on screen");
    }

    /** The row of the list (R.id.list) that shows this text. */
    View row(String text) {
        RecyclerView list = app.current().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (StartFixture.visibleTexts(child).contains(text)) return child;
        }
        throw new AssertionError("no row " + text + " in " + StartFixture.visibleTexts(list));
    }

    /** Whether a row of the list shows both texts. */
    boolean rowShows(String text, String other) {
        RecyclerView list = app.current().findViewById(R.id.list);
        if (list == null) return false;
        for (int i = 0; i < list.getChildCount(); i++) {
            java.util.List<String> texts = StartFixture.visibleTexts(list.getChildAt(i));
            if (texts.contains(text) && texts.contains(other)) return true;
        }
        return false;
    }

    /** Taps the row showing this text and follows what it opens. */
    void tapRow(String text) {
        app.tap(row(text));
        app.settle();
    }

    /** Types into an edit box of the top screen. */
    void type(int id, String text) {
        ((EditText) app.current().findViewById(id)).setText(text);
    }

    /** Types into the top screen's search box and presses the keyboard's search key. */
    void search(String text) {
        EditText box = app.current().findViewById(R.id.txt_search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        app.step();
    }

    /** The view with this id inside the row showing this text. */
    View inRow(String text, int id) {
        View view = row(text).findViewById(id);
        if (view == null) throw new AssertionError("no view " + id + " in row " + text);
        return view;
    }

    @Override
    public void close() {
        if (service != null) {
            try {
                service.destroy();
            } catch (RuntimeException ignored) {
                // a service that can't stop cleanly does not fail the test
            }
        }
        app.close();
    }
}
