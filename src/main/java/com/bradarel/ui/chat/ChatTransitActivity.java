package com.bradarel.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.utils.TokenUtils;

/**
 * Opens a talk from the message screens: its reminders are marked read here, then the talk is
 * handed to the chat screen the program builds (activity.im.ChatActivity): a workshop as the
 * group chat of that talk, a one-to-one talk as the chat with the other member. Takes talkType
 * (1 one-to-one, 2 workshop), talkId, serverCode and talkTitle.
 */
public class ChatTransitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        long talkId = b.getLong("talkId");
        String code = b.getString("serverCode");
        boolean workshop = b.getInt("talkType") == 2;
        int me = LoginedUser.getId(this);
        TalkRemindDao dao = TalkRemindDao.getInStance(me, StateManager.getMainCode(this), this);
        TalkRemindInfo remind = dao.getRemindInfo(talkId, code);
        dao.clearCount(talkId, code);

        long target = talkId;
        if (!workshop && remind != null) {
            // A one-to-one talk's members are "|a|b|"; the chat is with the one who is not me.
            for (String id : TokenUtils.getStringArray(remind.getUsers(), "|")) {
                if (Integer.parseInt(id) != me) {
                    target = Integer.parseInt(id);
                }
            }
        }
        // By name, with activity.im.ChatActivity's DATA_NAME, DATA_TARGET and DATA_GROUP extras.
        Intent chat = new Intent().setClassName(this, "com.bradarel.activity.im.ChatActivity");
        chat.putExtra("data_name", b.getString("talkTitle"));
        chat.putExtra("data_target", target);
        chat.putExtra("data_group", workshop);
        startActivity(chat);
        finish();
    }
}
