package com.bradarel.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.bradarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Colleagues in the organization, by search and among those online; a chat with one. */
@RunWith(ImRunner.class)
public class ColleaguesTest {

    @Test
    public void findsAColleagueInTheTreeAndBySearchThenChats() throws Exception {
        try (ImApp t = new ImApp()) {
            t.openMessages();
            t.app.click(R.id.layout_im_contact);
            t.app.waitForScreen("OrganizationActivity");
            t.waitForText("Stub server");
            t.tapRow("Stub server");
            t.waitForText("Design");
            assertTrue(t.shows("Sales"));
            t.tapRow("Design");
            t.waitForText("Carol Wu");
            assertFalse(t.shows("Bob Li"));

            t.search("bob");
            t.waitForText("Bob Li");
            assertFalse(t.shows("Carol Wu"));

            // a name nobody has: the empty view
            t.search("zed");
            t.waitFor(() -> t.app.current().findViewById(R.id.tv_empty).isShown(), "the empty view");

            t.search("car");
            t.waitForText("Carol Wu");
            // the empty view goes once a search finds someone
            assertFalse(t.app.current().findViewById(R.id.tv_empty).isShown());
            t.tapRow("Carol Wu");
            t.app.waitForScreen("ChatActivity");
            assertEquals("Carol Wu", ((TextView) t.app.current().findViewById(R.id.tv_title)).getText().toString());
        }
    }

    @Test
    public void listsColleaguesOnlineAndChatsWithOne() throws Exception {
        try (ImApp t = new ImApp()) {
            assertTrue(t.im.online(t.bob));
            t.openMessages();
            t.app.click(R.id.layout_im_online);
            t.app.waitForScreen("OnLineActivity");
            t.waitForText("Bob Li");
            assertFalse(t.shows("Carol Wu"));
            t.tapRow("Bob Li");
            t.app.waitForScreen("ChatActivity");
            assertEquals("Bob Li", ((TextView) t.app.current().findViewById(R.id.tv_title)).getText().toString());
        }
    }
}
