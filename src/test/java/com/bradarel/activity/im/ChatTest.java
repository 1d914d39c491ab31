package com.bradarel.activity.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import stubserver.DocsCalls;
import stubserver.MessagesCalls;

/**
 * Chatting with a user and in a group (text, file, a cited document), with
 * the other side answering; forwarding a message; who has read a message.
 */
@RunWith(ImRunner.class)
public class ChatTest {

    private static Activity openChat(ImApp t, String row) throws Exception {
        t.openMessages();
        t.waitForText(row);
        t.tapRow(row);
        t.app.waitForScreen("ChatActivity");
        return t.app.current();
    }

    private static MessagesCalls.Message awaitSent(ImApp t, String text) {
        return t.awaitMessage(m -> m.from == t.me.id && text.equals(m.value()), "\"" + text + "\" on the server");
    }

    /** The id of the message the chat's row with this text holds. */
    private static String shownId(ImApp t, String text) {
        RecyclerView list = t.app.current().findViewById(R.id.list);
        return ((ChatAdapter) list.getAdapter()).getItem(list.getChildAdapterPosition(t.row(text))).message.id;
    }

    private static void send(ImApp t, String text) {
        t.type(R.id.txt_content, text);
        t.app.click(R.id.tv_send);
    }

    @Test
    public void chatsWithAUserWhoAnswersAndRefusesAnEmptyMessage() throws Exception {
        try (ImApp t = new ImApp()) {
            t.im.say(t.bob, t.me.id, "Lunch?");
            t.im.autoReply(t.bob, "Sure, at noon");
            openChat(t, "Bob Li");
            t.waitForText("Lunch?");

            send(t, "   ");
            assertEquals("Enter a message first", StartFixture.latestToast());

            send(t, "Shall we meet?");
            t.waitForText("Shall we meet?");
            MessagesCalls.Message sent = awaitSent(t, "Shall we meet?");
            assertNotNull(sent);
            assertEquals(t.bob.id, sent.to);
            t.waitForText("Sure, at noon");
            for (MessagesCalls.Message m : t.im.messages()) {
                assertTrue(m.value() != null && !m.value().trim().isEmpty());
            }
        }
    }

    @Test
    public void chatsInAGroupSendsAFileAndCitesADocument() throws Exception {
        try (ImApp t = new ImApp()) {
            long group = t.im.createGroup("Design review", t.carol, t.me, t.bob);
            t.im.sayInGroup(t.carol, group, "Slides are up");
            t.im.autoReply(t.carol, "Thanks!");
            DocsCalls.Item gps = DocsCalls.addFile(t.app.server, t.me, -1, "gps.csv", "lat,lon".getBytes(StandardCharsets.UTF_8));
            Activity chat = openChat(t, "Design review");
            t.waitForText("Slides are up");

            send(t, "Looks good");
            assertEquals(group, awaitSent(t, "Looks good").to);
            t.waitForText("Thanks!");
            // the group chat is on screen, so its messages raise no notification
            NotificationManager notifications = (NotificationManager) chat.getSystemService(Context.NOTIFICATION_SERVICE);
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                assertFalse(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT)).contains("Thanks!"));
            }

            // a file picked from the device goes up as a chat file, then as a message
            File file = new File(chat.getCacheDir(), "minutes.txt");
            Files.write(file.toPath(), "agenda".getBytes(StandardCharsets.UTF_8));
            t.app.click(R.id.iv_file);
            ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
            shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
            MessagesCalls.Message upload = t.awaitMessage(m -> "file".equals(m.type()), "the file message");
            assertEquals("minutes.txt", upload.value());
            assertTrue(upload.fileId() > 0);

            // a document of the cloud, picked in the documents picker, goes as a link
            t.app.click(R.id.iv_link);
            Activity cite = t.app.waitForScreen("DocBrowserActivity");
            t.waitForText("Company files");
            t.tapRow("Company files");
            t.waitForText("gps.csv");
            t.tapRow("gps.csv");
            t.app.click(R.id.tv_commit);
            t.app.waitForScreen("ChatActivity");
            shadowOf(chat).receiveResult(cite.getIntent(), shadowOf(cite).getResultCode(), shadowOf(cite).getResultIntent());
            MessagesCalls.Message link = t.awaitMessage(m -> "link".equals(m.type()), "the cited document");
            assertEquals("gps.csv", link.value());
            assertEquals(gps.id + "|1", link.data.getAsJsonObject("data").get("id").getAsString());

            // the picker cites files only, so the cited folder comes from Carol; each opens from its bubble
            DocsCalls.Item plans = DocsCalls.addFolder(t.app.server, t.carol, -1, "Plans");
            DocsCalls.addFile(t.app.server, t.carol, plans.id, "q3.txt", "q3".getBytes(StandardCharsets.UTF_8));
            t.im.cite(t.carol, group, true, plans);
            t.waitForText("Plans");
            t.app.tap(t.inRow("Plans", R.id.tv_open));
            t.app.waitForScreen("DocActivity");
            t.waitForText("q3.txt");
            t.app.click(R.id.iv_back);
            t.app.waitForScreen("ChatActivity");

            t.app.tap(t.inRow("gps.csv", R.id.tv_open));
            // csv has no preview on the stub: the document opener fetches it, and no app here takes it
            t.app.waitForScreen("OpenDocActivity");
            assertEquals(gps.id, t.app.current().getIntent().getLongExtra("data_fileId", 0));
            t.waitForText("You may not open this file");
            t.app.click(R.id.tv_back);
            t.app.click(R.id.iv_back);
            t.app.waitForScreen("ChatActivity");

            t.app.tap(t.inRow("gps.csv", R.id.tv_openParent));
            t.app.waitForScreen("DocActivity");
            t.waitFor(() -> t.shows("Plans") && t.shows("gps.csv"), "the rows of Company files");
            t.app.pressBack();
            t.app.waitForScreen("ChatActivity");
        }
    }

    @Test
    public void forwardsAMessageAndShowsWhoHasReadIt() throws Exception {
        try (ImApp t = new ImApp()) {
            long group = t.im.createGroup("Design review", t.carol, t.me, t.bob);
            t.im.sayInGroup(t.carol, group, "Slides are up");
            t.im.say(t.bob, t.me.id, "Lunch?");
            openChat(t, "Bob Li");
            send(t, "Budget is approved");
            MessagesCalls.Message sent = awaitSent(t, "Budget is approved");
            t.im.read(t.bob, sent.id);
            // the row asks for readers by the server's id, which the chat has once the ACK is in
            t.waitFor(() -> sent.id.equals(shownId(t, "Budget is approved")), "the ACK in the chat");

            // long press on my message: forward, recall, read by
            t.waitForText("Budget is approved");
            t.app.press(t.inRow("Budget is approved", R.id.layout_content));
            AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(3, menu.getListView().getAdapter().getCount());
            shadowOf(menu).clickOnItem(2);
            t.app.waitForScreen("MessageReadActivity");
            t.waitForText("Bob Li");
            t.app.current().finish();
            t.app.waitForScreen("ChatActivity");

            t.app.press(t.inRow("Budget is approved", R.id.layout_content));
            shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
            t.app.waitForScreen("ForwardActivity");
            t.waitForText("Design review");
            // a search no colleague matches still finds the group
            t.search("review");
            t.waitForText("Design review");
            t.tapRow("Design review");
            MessagesCalls.Message forwarded = t.awaitMessage(
                    m -> "GROUP".equals(m.push) && m.to == group && "Budget is approved".equals(m.value()), "the forwarded message");
            assertEquals(t.me.id, forwarded.from);
        }
    }
}
