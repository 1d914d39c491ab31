package com.bradarel.ui.main.message;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.db.InterestNotifyDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.InterestNotifyInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.InterestAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.HostUtils;

import java.util.List;

/**
 * Interest notices: what happened to the files and folders the user follows, newest first, as
 * pushed by the servers and kept in InterestNotifyDao. Showing the list marks every notice read;
 * a tap opens the file or folder, a long press removes the notice.
 */
public class Interest extends BaseFragment {
    static final String TAG = Interest.class.getName();
    ListView lv;
    TextView tv_list_empty;
    InterestAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_interest, container, false);
        lv = (ListView) view.findViewById(R.id.list_interest);
        tv_list_empty = (TextView) view.findViewById(R.id.list_empty);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new InterestAdapter(getApp());
        adapter.setOnItemClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                open(adapter.getItem((Integer) v.getTag()));
            }
        });
        adapter.setOnItemLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                InterestNotifyInfo info = adapter.getItem((Integer) v.getTag());
                dao(getContext()).remove(info.getRemindId());
                updateData();
                return true;
            }
        });
        lv.setAdapter(adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        updateData();
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        if (MessageHandler.INTEREST_REFRESH.equals(intent.getAction())) {
            updateData();
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        } else {
            super.onKeyDown(keyCode, event, activity, fragment);
        }
    }

    static InterestNotifyDao dao(Context context) {
        return InterestNotifyDao.getInstance(context, LoginedUser.getId(context), StateManager.getMainCode(context));
    }

    /** A file (fType 1) opens in its app, a folder (fType 2) in the document browser. */
    void open(InterestNotifyInfo info) {
        if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
            DocHandler.openFile(info.getFid(), info.getServerCode(), getMainActivity());
        } else if (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
            ServerInfo server = HostUtils.getServerInfo(getContext(), info.getServerCode());
            if (server != null) {
                DocHandler.openFolder(info.getFid(), server.getServerId(), getMainActivity(), false);
            }
        }
    }

    void updateData() {
        new LoadData().execute();
    }

    /** Loads the notices, then marks them all read. */
    final class LoadData extends AsyncTask<Void, Void, List<InterestNotifyInfo>> {
        final Context context = getContext();

        @Override
        protected List<InterestNotifyInfo> doInBackground(Void... params) {
            InterestNotifyDao dao = dao(context);
            List<InterestNotifyInfo> list = dao.getList();
            dao.updateReadStauts();
            return list;
        }

        @Override
        protected void onPostExecute(List<InterestNotifyInfo> result) {
            if (tv_list_empty == null) {
                return;
            }
            adapter.setData(result);
            tv_list_empty.setVisibility(result.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
