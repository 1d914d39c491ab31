package com.bradarel.ui.main.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.db.InterestNotifyDao;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.ui.BaseFragment;

/**
 * Message tab home: four entries (talk reminders, interest notices, colleagues, workshops), each
 * opening a module in MainActivity; the first two show how many entries are unread, updated on
 * resume and whenever a reminder or notice arrives.
 */
public class MessageFragment extends BaseFragment implements View.OnClickListener {
    static final String TAG = MessageFragment.class.getName();
    LinearLayout layout_remind;
    LinearLayout layout_interest;
    LinearLayout layout_users;
    LinearLayout layout_workshop;
    TextView txt_remind_count;
    TextView txt_interest_count;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_message_home, container, false);
        layout_remind = (LinearLayout) v.findViewById(R.id.main_remind_layout);
        layout_interest = (LinearLayout) v.findViewById(R.id.main_interest_layout);
        layout_users = (LinearLayout) v.findViewById(R.id.main_users_layout);
        layout_workshop = (LinearLayout) v.findViewById(R.id.main_workshop_layout);
        txt_remind_count = (TextView) v.findViewById(R.id.tv_remind_count);
        txt_interest_count = (TextView) v.findViewById(R.id.tv_interest_count);
        layout_remind.setOnClickListener(this);
        layout_interest.setOnClickListener(this);
        layout_users.setOnClickListener(this);
        layout_workshop.setOnClickListener(this);
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        new CountTask().execute();
    }

    @Override
    public void onRefresh(boolean refresh) {
        new CountTask().execute();
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        String action = intent.getAction();
        if (MessageHandler.TALK_REFRESH.equals(action) || MessageHandler.INTEREST_REFRESH.equals(action)) {
            new CountTask().execute();
        }
    }

    @Override
    public void onClick(View v) {
        // Module ids 1 to 4 must match MainActivity.openModule.
        int id = v.getId();
        if (id == R.id.main_remind_layout) {
            getMainActivity().openModule(1, false, null);
        } else if (id == R.id.main_interest_layout) {
            getMainActivity().openModule(2, false, null);
        } else if (id == R.id.main_users_layout) {
            getMainActivity().openModule(3, false, null);
        } else if (id == R.id.main_workshop_layout) {
            getMainActivity().openModule(4, false, null);
        }
    }

    static void showCount(TextView view, int count) {
        view.setText(String.valueOf(count));
        view.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    /** Reads the unread counts of reminders and interest notices. */
    final class CountTask extends AsyncTask<Void, Void, int[]> {
        final Context context = getContext();

        @Override
        protected int[] doInBackground(Void... voids) {
            if (context == null) {
                return null;
            }
            int uId = LoginedUser.getId(context);
            String mainCode = StateManager.getMainCode(context);
            int remind = TalkRemindDao.getInStance(uId, mainCode, context).findNoReadCount();
            int interest = InterestNotifyDao.getInstance(context, uId, mainCode).findNoReadCount();
            return new int[] { remind, interest };
        }

        @Override
        protected void onPostExecute(int[] counts) {
            if (counts != null && txt_remind_count != null) {
                showCount(txt_remind_count, counts[0]);
                showCount(txt_interest_count, counts[1]);
            }
        }
    }
}
