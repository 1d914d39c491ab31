/*
 * Shows the logged-in user's talk reminders in a pull-to-refresh list, with unread entries placed
 * ahead of read ones. Each resume, and each broadcast whose action equals
 * MessageHandler.TALK_REFRESH, starts a LoadData task. The task reads reminders from TalkRemindDao
 * off the main thread, reorders them and hands them to the shared RemindAdapter. That adapter is
 * created in onActivityCreated and used by every later load. onPostExecute shows either the list
 * or the empty label, depending on whether any reminder came back.
 */
package com.bradarel.ui.main.message;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.db.UserTreeBizDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.RemindAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class TalkRemind extends BaseFragment {
    static final String TAG = TalkRemind.class.getName();

    PullToRefreshListView pullListView;
    ListView lv;
    RemindAdapter adapter;
    TextView tv_list_empty;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_talkremind, container, false);
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        tv_list_empty = (TextView) view.findViewById(R.id.list_empty);
        // The list starts visible and the empty label hidden; LoadData.onPostExecute swaps them
        // once the loaded size is known.
        pullListView.setVisibility(View.VISIBLE);
        tv_list_empty.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");

        // 是否支持上拉/下拉刷新
        pullListView.setMode(PullToRefreshBase.Mode.BOTH);
        // 设置上拉、下拉文字显示
        pullListView.setLoadingVisibility(false, false);
        // The adapter goes on the inner ListView returned by getRefreshableView, not on the
        // pull-to-refresh wrapper itself.
        lv = pullListView.getRefreshableView();

        adapter = new RemindAdapter(getMainActivity());
        lv.setAdapter(adapter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logs.i(TAG, "onResume");
        // Every resume starts a fresh LoadData. Overlapping loads are not cancelled, so whichever
        // finishes last sets the adapter data.
        updateData();
    }


    @Override
    public void onReceiver(Activity activity, Intent intent) {

        // The null check keeps intents without an action from throwing; any other action is
        // ignored.
        if (intent.getAction() != null && intent.getAction().equals(MessageHandler.TALK_REFRESH)) {
            updateData();
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        // Back is consumed here and sends the main activity to its home screen; other keys go to
        // the base fragment.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        } else {
            super.onKeyDown(keyCode, event, activity, fragment);
        }
    }

    public void updateData() {
        new LoadData().execute();
    }

    /**
     * 异步加载数据
     */
    final class LoadData extends AsyncTask<Void, Void, List<TalkRemindInfo>> {

        @Override
        protected List<TalkRemindInfo> doInBackground(Void... params) {
            // The user id and main code are read on every run and passed to
            // TalkRemindDao.getInStance, so each load follows the current login and main server.
            int uId = LoginedUser.getId(getContext());
            String mainCode = StateManager.getMainCode(getContext());
            // TalkRemindBiz获取
            TalkRemindDao dao = TalkRemindDao.getInStance(uId, mainCode, getContext());
            List<TalkRemindInfo> list = dao.getRemindList();
            List<TalkRemindInfo> hasReadList = new ArrayList<TalkRemindInfo>();
            List<TalkRemindInfo> noReadList = new ArrayList<TalkRemindInfo>();
            // Splits the list with order kept inside each part: count 0 counts as read, any other
            // count as unread. Example: counts [0, 3, 0, 1] come out as [3, 1, 0, 0].
            int len = list.size();
            for (int i = 0; i < len; i++) {
                if (list.get(i).getCount() == 0) {
                    hasReadList.add(list.get(i));
                } else {
                    noReadList.add(list.get(i));
                }
            }
            // The DAO's own list is cleared and refilled, unread part first, and is the object
            // returned.
            list.clear();
            list.addAll(noReadList);
            list.addAll(hasReadList);

            // Gender is looked up only when there is something to show. It is set on the adapter
            // from this background thread, before setData runs on the UI thread.
            if (list.size() > 0) {
                UserTreeBizDao userDao = UserTreeBizDao.getInstance(getContext(), mainCode);
                adapter.setGender(userDao.getUserGender());
            }

            return list;
        }

        @Override
        protected void onPostExecute(List<TalkRemindInfo> result) {
            // result is never null here, because doInBackground already called size() on the same
            // list.
            if (result.size() > 0) {
                pullListView.setVisibility(View.VISIBLE);
                tv_list_empty.setVisibility(View.GONE);
                adapter.setData(result);
            } else {
                pullListView.setVisibility(View.GONE);
                tv_list_empty.setVisibility(View.VISIBLE);
            }
        }
    }
}
