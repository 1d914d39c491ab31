package com.bradarel.ui.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;

/**
 * Opens a talk from the message screens: its reminders are marked read here, then the talk is
 * handed to the chat screen the program builds (through ChatTransitionActivity, which marks it
 * read on the server). Takes talkType (1 one-to-one, 2 workshop), talkId, serverCode and
 * talkTitle.
 */
public class ChatTransitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getIntent().getExtras() == null ? new Bundle() : getIntent().getExtras();
        long talkId = b.getLong("talkId");
        String code = b.getString("serverCode");
        TalkRemindDao.getInStance(LoginedUser.getId(this), StateManager.getMainCode(this), this).clearCount(talkId, code);

        Intent chat = new Intent(this, ChatTransitionActivity.class);
        chat.putExtra(ChatTransitionActivity.DATA_CODE, code);
        chat.putExtra(ChatTransitionActivity.DATA_TALK_ID, talkId);
        chat.putExtra(ChatTransitionActivity.DATA_TALK_NAME, b.getString("talkTitle"));
        chat.putExtra(ChatTransitionActivity.DATA_WORKSHOP, b.getInt("talkType") == 2);
        startActivity(chat);
        finish();
    }
}
