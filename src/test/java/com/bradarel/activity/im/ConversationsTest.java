package com.bradarel.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bradarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import stubserver.MessagesCalls;

/** The conversation list of the message tab, with unread counts. */
@RunWith(ImRunner.class)
public class ConversationsTest {

    @Test
    public void listsConversationsAndCountsUnreadUntilRecalled() throws Exception {
        try (ImApp t = new ImApp()) {
            t.im.say(t.bob, t.me.id, "Lunch?");
            long group = t.im.createGroup("Design review", t.carol, t.me, t.bob);
            t.im.sayInGroup(t.carol, group, "Slides are up");

            t.openMessages();
            t.waitForText("Bob Li");
            t.waitForText("Design review");
            assertTrue(t.shows("Lunch?"));
            assertTrue(t.shows("Slides are up"));

            // two new messages while the tab is open: Bob's row counts them
            t.im.say(t.bob, t.me.id, "Are you there?");
            MessagesCalls.Message last = t.im.say(t.bob, t.me.id, "Call me");
            t.waitFor(() -> t.rowShows("Bob Li", "2"), "2 unread on Bob's row");
            assertTrue(t.shows("Call me"));

            // a recalled message is no longer unread and shows as recalled
            t.im.recall(last);
            t.waitFor(() -> t.rowShows("Bob Li", "[Recalled]"), "the recall on Bob's row");
            assertEquals("1", ((android.widget.TextView) t.inRow("Bob Li", R.id.tv_unread)).getText().toString());
        }
    }

    @Test
    public void withoutAnImTokenTheListStaysEmpty() throws Exception {
        try (ImApp t = new ImApp()) {
            t.im.say(t.bob, t.me.id, "Lunch?");
            t.app.server.remove("GET", "services2/user/getUserJwt");

            t.app.signInToMain();
            t.app.click(R.id.layout_main_bottom_tab_message);
            t.waitForText("No messages");
            assertTrue(!t.shows("Lunch?"));
            assertTrue(t.im.online().isEmpty());
        }
    }
}
