package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.bradarel.R;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.service.io.MsgDService;
import com.bradarel.service.push.PushService;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.OldestCalls;
import stubserver.PushCalls;
import stubserver.StubServer;

/**
 * The talk reminders: a talk message the server pushes becomes a reminder and a notice, listed
 * unread, read once opened.
 */
@RunWith(RobolectricTestRunner.class)
public class TalkRemindTest {

    /** The download service the push connection started for a talk message it read, run as the system runs it. */
    static void receive(StartFixture app) {
        Intent[] started = new Intent[1];
        app.waitFor(() -> {
            Intent next = shadowOf(app.app).getNextStartedService();
            if (next != null && next.getComponent().getClassName().equals(MsgDService.class.getName())) started[0] = next;
            return started[0] != null;
        }, "the talk message read from the push connection");
        Robolectric.buildIntentService(MsgDService.class, started[0]).create().startCommand(0, 1);
    }

    @Test
    public void pushedMessageIsListedAndOpened() throws Exception {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-secret-1", "Bob");
            long talkId = OldestCalls.addTalk(app.server, bob, "Plan", app.user);
            ServiceController<PushService> push = OldestSession.signInToMain(app);
            String code = app.server.serverCode;
            assertTrue(PushCalls.of(app.server).awaitLogin(app.user, 5000));

            OldestCalls.post(app.server, talkId, bob, "see the plan");
            receive(app);
            assertTrue(PushCalls.of(app.server).awaitAck(2, 5000));
            TalkRemindDao dao = TalkRemindDao.getInStance(LoginedUser.getId(app.app), StateManager.getMainCode(app.app), app.app);
            app.waitFor(() -> dao.getRemindInfo(talkId, code) != null, "the reminder of the talk");
            TalkRemindInfo remind = dao.getRemindInfo(talkId, code);
            assertEquals("Plan", remind.getTalkName());
            assertEquals(1, remind.getCount());

            // its notice, tapped, opens the oldest main screen on the talk reminders (OpenId 1)
            Notification[] notice = new Notification[1];
            app.waitFor(() -> {
                for (Notification n : shadowOf((NotificationManager) app.app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications()) {
                    if ("Plan".equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) notice[0] = n;
                }
                return notice[0] != null;
            }, "the talk's notice");
            Activity signedIn = app.current();
            notice[0].contentIntent.send();
            app.waitFor(() -> app.current() != signedIn && app.isAt(OldestSession.MAIN)
                    && StartFixture.visibleTexts(app.current()).contains("Plan"), "the talk in the reminders");
            assertTrue(StartFixture.visibleTexts(app.current()).contains("Bob: see the plan"));
            assertTrue(StartFixture.visibleTexts(app.current()).contains("1"));

            // ChatTransitActivity marks the talk read and hands it to the program's chat screen.
            app.click(R.id.layout_content);
            app.waitFor(() -> app.isAt("com.bradarel.activity.im.ChatActivity"), "the talk's chat");
            assertEquals(0, dao.getRemindInfo(talkId, code).getCount());
            Intent chat = app.current().getIntent();
            assertTrue(chat.getBooleanExtra("data_group", false));
            assertEquals(talkId, chat.getLongExtra("data_target", 0));
            push.destroy();
        }
    }

    @Test
    public void aRepeatedDeliveryCountsOnce() {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-secret-1", "Bob");
            long talkId = OldestCalls.addTalk(app.server, bob, "Plan", app.user);
            ServiceController<PushService> push = OldestSession.signInToMain(app);
            String code = app.server.serverCode;
            TalkRemindDao dao = TalkRemindDao.getInStance(LoginedUser.getId(app.app), StateManager.getMainCode(app.app), app.app);
            assertTrue(PushCalls.of(app.server).awaitLogin(app.user, 5000));

            long first = OldestCalls.post(app.server, talkId, bob, "first");
            receive(app);
            app.waitFor(() -> dao.getRemindInfo(talkId, code) != null, "the reminder of the talk");
            PushCalls.of(app.server).talkMessage(app.user, first, talkId, bob, "first"); // the server delivers it again
            receive(app);
            OldestCalls.post(app.server, talkId, bob, "second");
            receive(app);
            app.waitFor(() -> "second".equals(dao.getRemindInfo(talkId, code).getContent()), "the second message");
            assertEquals(2, dao.getRemindInfo(talkId, code).getCount());
            push.destroy();
        }
    }
}
