package com.bradarel.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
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
import com.bradarel.testing.StartFixture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.OldestCalls;
import stubserver.StubServer;

/** The talk reminders: a pushed talk message becomes a reminder, listed unread, read once opened. */
@RunWith(RobolectricTestRunner.class)
public class TalkRemindTest {

    @Test
    public void pushedMessageIsListedAndOpened() {
        try (StartFixture app = StartFixture.start()) {
            StubServer.User bob = app.server.addUser("bob", "Bob-secret-1", "Bob");
            long talkId = OldestCalls.addTalk(app.server, bob, "Plan", app.user);
            app.signInToMain();
            assertTrue(OldestSession.signIn(app, StartFixture.ACCOUNT, StartFixture.PASSWORD).getAccountID() > 0);
            String code = OldestSession.server(app).getServerCode();

            // A talk message as the push connection hands it on (PushService.sendPmMsgBroadcast).
            String text = "see the plan";
            SendInfoMsg msg = new SendInfoMsg(7001, 1, talkId, (int) bob.id, System.currentTimeMillis(), 1, 1,
                    text.getBytes().length, text, "Bob".getBytes().length, "Bob");
            Bundle bundle = new Bundle();
            bundle.putString("code", code);
            bundle.putSerializable("msgInfo", msg);
            MessageHandler.onHandler("com.bradarel.service.PushService.BROADCAST_TALK_MSG", bundle, app.app);
            Intent started = shadowOf(app.app).getNextStartedService();
            assertEquals(MsgDService.class.getName(), started.getComponent().getClassName());
            Robolectric.buildIntentService(MsgDService.class, started).create().startCommand(0, 1);

            TalkRemindDao dao = TalkRemindDao.getInStance(LoginedUser.getId(app.app), StateManager.getMainCode(app.app), app.app);
            app.waitFor(() -> dao.getRemindInfo(talkId, code) != null, "the reminder of the talk");
            TalkRemindInfo remind = dao.getRemindInfo(talkId, code);
            assertEquals("Plan", remind.getTalkName());
            assertEquals(1, remind.getCount());

            app.open(OldestSession.mainOn(app, 1));
            app.waitFor(() -> StartFixture.visibleTexts(app.current()).contains("Plan"), "the talk in the reminders");
            assertTrue(StartFixture.visibleTexts(app.current()).contains("Bob: " + text));
            assertTrue(StartFixture.visibleTexts(app.current()).contains("1"));

            app.click(R.id.layout_content);
            app.waitFor(() -> dao.getRemindInfo(talkId, code).getCount() == 0, "the reminder read");
            Intent chat = shadowOf(app.app).getNextStartedActivity();
            assertNotNull(chat);
        }
    }
}
