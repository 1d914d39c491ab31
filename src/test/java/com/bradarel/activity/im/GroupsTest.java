package com.bradarel.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.bradarel.R;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.Arrays;
import java.util.HashSet;

import stubserver.MessagesCalls;

/** Group chats: create one from colleagues, its members, mute, pin, remove the chat. */
@RunWith(ImRunner.class)
public class GroupsTest {

    @Test
    public void createsAGroupFromPickedColleaguesButNotAlone() throws Exception {
        try (ImApp t = new ImApp()) {
            t.im.createGroup("Design review", t.carol, t.me, t.bob);
            t.openMessages();
            t.app.click(R.id.layout_im_group);
            Activity groups = t.app.waitForScreen("GroupActivity");
            t.waitForText("Design review");

            t.app.click(R.id.tv_send);
            Activity pick = t.app.waitForScreen("OrganizationActivity");
            t.waitForText("Stub server");
            // the owner alone is no group
            assertFalse(pick.findViewById(R.id.tv_send).isEnabled());
            t.tapRow("Stub server");
            t.waitForText("Sales");
            t.tapRow("Sales");
            t.waitForText("Bob Li");
            t.tapRow("Bob Li");
            assertTrue(pick.findViewById(R.id.tv_send).isEnabled());
            t.app.click(R.id.tv_send);
            assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
            t.app.waitForScreen("GroupActivity");
            shadowOf(groups).receiveResult(pick.getIntent(), Activity.RESULT_OK, shadowOf(pick).getResultIntent());

            t.waitForText("Alice Chen、Bob Li");
            MessagesCalls.Group made = null;
            for (MessagesCalls.Group g : t.im.groups()) {
                if (g.name.equals("Alice Chen、Bob Li")) made = g;
            }
            assertEquals(new HashSet<>(Arrays.asList(t.me.id, t.bob.id)), new HashSet<>(made.members));
            assertEquals(t.me.id, made.founderId);
        }
    }

    @Test
    public void mutesPinsAndRemovesAGroupChat() throws Exception {
        try (ImApp t = new ImApp()) {
            long group = t.im.createGroup("Design review", t.carol, t.me, t.bob);
            t.im.sayInGroup(t.carol, group, "Slides are up");
            assertTrue(t.im.online(t.bob));
            t.openMessages();
            t.waitForText("Design review");
            t.tapRow("Design review");
            t.app.waitForScreen("ChatActivity");
            t.app.click(R.id.iv_menu);
            Activity property = t.app.waitForScreen("GroupActivity");
            t.waitForText("Carol Wu");
            t.waitFor(() -> ((TextView) property.findViewById(R.id.tv_members)).getText().toString()
                    .endsWith("online of 3"), "the member counts");

            t.app.click(R.id.cb_mute);
            t.waitFor(() -> t.im.isMuted(t.me, "GROUP", group), "the group muted");
            t.app.click(R.id.cb_top);
            t.waitFor(() -> t.im.isTop(t.me, group), "the chat pinned");
            t.app.click(R.id.cb_mute);
            t.waitFor(() -> !t.im.isMuted(t.me, "GROUP", group), "the group unmuted");
            assertFalse(t.im.isMuted(t.carol, "GROUP", group));

            t.app.click(R.id.tv_remove);
            t.app.waitForScreen("ChatActivity").finish();
            t.app.waitForScreen("MainActivity");
            t.waitFor(() -> !t.shows("Design review"), "the chat gone from the list");
        }
    }
}
