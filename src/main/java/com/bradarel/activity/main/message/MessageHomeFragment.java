/*
 * Shows the locally stored messages in a RecyclerView and opens a conversation screen when a row
 * is tapped. LoadTask reads the message table on a background thread, converts the rows through
 * the adapter, and then shows or hides the empty label based on what the adapter holds. A load
 * runs once when the activity is created and again on each "ACTION_BROADCAST_REFRESH_MESSAGE"
 * broadcast. onRefresh runs a keep-alive login that stops the core service, records the login
 * result for the current server code, restarts the service and reloads the list when the result is
 * -1.
 */
package com.bradarel.activity.main.message;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.adapter.MessageAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.message.ChatTransitionActivity;
import com.bradarel.cache.ServerConfig;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.biz.MessageInfo;
import com.bradarel.service.KeepAliveLogin;
import com.bradarel.utils.Cloudoc;
import com.bradarel.widget.PullToRefreshView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;

public class MessageHomeFragment extends ClouDocFragment implements RecyclerViewAdapter.OnItemListener, PullToRefreshView.OnRefreshListener {
    static final String TAG = MessageHomeFragment.class.getName();

    @ViewInject.id(R.id.list)
    RecyclerView mList;
    @ViewInject.id(R.id.refresh)
    PullToRefreshView mRefresh;
    @ViewInject.id(R.id.tv_empty)
    TextView tv_empty;

    MessageAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setOnRefreshListener(this);
        // The pull gesture is disabled here, although the refresh listener stays registered.
        mRefresh.setEnabled(false);
        adapter = new MessageAdapter(mActivity);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, getResources().getColor(R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);
        tv_empty.setVisibility(View.GONE);
        // The first load must come after the adapter is created, because LoadTask calls
        // adapter.make and then reads the adapter.
        new LoadTask().execute();
        Log.i(TAG, "onActivityCreated()");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_message_home, container, false);
        ViewInject.inject(this, view);
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        Log.v(TAG, "onDetach()");
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Both guards are needed because the broadcast can arrive before onActivityCreated creates
        // the adapter or after the fragment loses its context, and LoadTask needs both.
        if(action.equals("ACTION_BROADCAST_REFRESH_MESSAGE") && getContext() != null && adapter != null){
            new LoadTask().execute();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        MessageAdapter.ItemInfo item = adapter.getItem(position);
        adapter.onClick(position);
        String code = item.info.code;
        long talkId = item.info.talkId;
        String talkName = item.info.talkName;
        boolean isWorkshop = item.info.isWorkShop();
        int userId = item.info.userId;
        // The extras carry the conversation's code, talk id, name, workshop flag and user id under
        // the data_* keys.
        Intent intent = new Intent(mActivity, ChatTransitionActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_talkId", talkId);
        intent.putExtra("data_talkName", talkName);
        intent.putExtra("data_workshop", isWorkshop);
        intent.putExtra("data_userId", userId);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed without any action.
        return true;
    }

    private class LoadTask extends AsyncTask<Void, Void, ArrayList<MessageAdapter.ItemInfo>> {
        @Override
        protected ArrayList<MessageAdapter.ItemInfo> doInBackground(Void... params) {
            ArrayList<MessageInfo> list = SQLiteHelper.instance(getContext()).getMessageDao().get();
            // An empty table yields null rather than an empty list, so onPostExecute keeps
            // whatever rows the adapter already shows instead of clearing them.
            return ((list.isEmpty()) ? null : adapter.make(list));
        }

        @Override
        protected void onPostExecute(ArrayList<MessageAdapter.ItemInfo> result) {
            if (result != null) {
                adapter.set(result);
            }
            // The label depends on the adapter, not on this result: a first load with no rows
            // shows message_empty, but a later empty read leaves older rows on screen.
            if (adapter.isEmpty()) {
                tv_empty.setText(R.string.message_empty);
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onRefresh() {
        KeepAliveLogin.instance(getContext()).setOnLoginListener(new OnLoginListener()).login();
    }

    private final class OnLoginListener implements KeepAliveLogin.OnLoginListener {
        /**
         * The server code is captured when the listener is built, so onLogin ignores results
         * reported for any other code.
         */
        String mCode = ServerConfig.getCode(mActivity);
        /**
         * Starts at 0, so if no matching onLogin call arrives, onEnd treats the refresh as failed.
         */
        int mResult;

        @Override
        public void onStart() {
            // The core service is stopped for the duration of the login, and onEnd restarts it
            // whatever the outcome.
            Cloudoc.stopCoreService(mActivity);
        }

        @Override
        public void onLogin(String code, int result) {
            if (code.equals(mCode)) {
                mResult = result;
            }
        }

        @Override
        public void onEnd() {
            mRefresh.setRefreshing(false);
            Cloudoc.startCoreService(mActivity);
            // a result of -1 means the login succeeded
            if (mResult == -1) {
                new LoadTask().execute();
                // On success the files log is also told to refresh, in addition to reloading the
                // messages.
                mActivity.sendBroadcast(new Intent("ACTION_BROADCAST_REFRESH_FILES_LOG"));
                Toast.makeText(getContext(), R.string.toast_message_refresh_success, Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(getContext(), R.string.toast_message_refresh_fail, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
