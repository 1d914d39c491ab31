package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;

import com.bradarel.R;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.service.io.MsgDService;
import com.bradarel.service.push.PushService;
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import stubserver.OldestCalls;
import stubserver.StubServer;

/** The talk reminders: a pushed talk message becomes a reminder, listed unread, read once opened. */
@RunWith(RobolectricTestRunner.class)
public class TalkRemindTest {

    /** A talk message as the push connection hands it on (PushService.sendPmMsgBroadcast), then its download service. */
    static void deliver(StartFixture app, String code, long msgId, long talkId, StubServer.User from, String text) {
        SendInfoMsg msg = new SendInfoMsg(msgId, 1, talkId, (int) from.id, System.currentTimeMillis(), 1, 1,
                text.getBytes().length, text, from.name.getBytes().length, from.name);
        Bundle bundle = new Bundle();
        bundle.putString("code", code);
        bundle.putSerializable("msgInfo", msg);
        while (shadowOf(app.app).getNextStartedService() != null) {
            // the services the program started on sign-in (its push connection) come first
        }
        MessageHandler.onHandler("com.bradarel.service.PushService.BROADCAST_TALK_MSG", bundle, app.app);
        Intent started = shadowOf(app.app).getNextStartedService();
        assertEquals(MsgDService.class.getName(), started.getComponent().getClassName());
        Robolectric.buildIntentService(MsgDService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void pushedMessageIsListedAndOpened() {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-secret-1", "Bob");
            long talkId = OldestCalls.addTalk(app.server, bob, "Plan", app.user);
            ServiceController<PushService> push = OldestSession.signInToMain(app);
            String code = app.server.serverCode;

            deliver(app, code, 7001, talkId, bob, "see the plan");
            TalkRemindDao dao = TalkRemindDao.getInStance(LoginedUser.getId(app.app), StateManager.getMainCode(app.app), app.app);
            app.waitFor(() -> dao.getRemindInfo(talkId, code) != null, "the reminder of the talk");
            TalkRemindInfo remind = dao.getRemindInfo(talkId, code);
            assertEquals("Plan", remind.getTalkName());
            assertEquals(1, remind.getCount());

            app.open(OldestSession.mainOn(app, 1));
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("Plan"), "the talk in the reminders");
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

            deliver(app, code, 7101, talkId, bob, "first");
            app.waitFor(() -> dao.getRemindInfo(talkId, code) != null, "the reminder of the talk");
            deliver(app, code, 7101, talkId, bob, "first");
            deliver(app, code, 7102, talkId, bob, "second");
            app.waitFor(() -> "second".equals(dao.getRemindInfo(talkId, code).getContent()), "the second message");
            assertEquals(2, dao.getRemindInfo(talkId, code).getCount());
            push.destroy();
        }
    }
}
