/*
 * Shows one colleague's header (avatar, name, joined group names) and that colleague's log
 * entries, first from the local LogBizDao and then refreshed from the server. The colleague
 * arrives as the serializable "info" argument; without it nothing is loaded. onCreateView binds
 * the views that onActivityCreated then fills, so that order is required. GetLogTask shows the
 * cached rows, then calls WebServiceManager.getLogListUser. A usable answer replaces the rows,
 * gets a server id and path prefix on each entry, and is saved back to the database on a separate
 * thread. Tapping a row opens its file through DocHandler.
 */
package com.bradarel.ui.main.message;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.LogBizDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.UserBizInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.LogBizAdapter;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.List;

public class UserLog extends BaseFragment implements AdapterView.OnItemClickListener {
    static final String TAG = UserLog.class.getName();

    ImageView iv_icon;
    TextView txt_username;
    TextView txt_department;
    PullToRefreshListView pullListView;
    LogBizAdapter adapter;
    ListView mListView;
    ProgressBar bar_loading;
    TextView tv_list_empty;

    /**
     * Set only from the "info" argument; GetLogTask and the server callback both read it.
     */
    UserBizInfo userInfo;
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");

        // The adapter is built with the application object rather than the activity.
        adapter = new LogBizAdapter(getApp());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);

        // With no arguments or no "info" user, the header stays blank and no task starts.
        if (getArguments() != null) {
            userInfo = (UserBizInfo) getArguments().getSerializable("info");

            if (userInfo != null) {
                // The avatar is chosen from the user's current online state and gender.
                TalkUtils.setUserHeader(
                        StateManager.getOnLineState(userInfo.getUserId(), getContext()),
                        userInfo.getGender(), iv_icon);
                txt_username.setText(userInfo.getUserName());

                // Group names are comma-joined and wrapped in brackets: ["Sales", "HR"] gives
                // "(Sales,HR)". An empty list still shows "()".
                if (userInfo.getGroupNames() != null) {
                    StringBuilder department = new StringBuilder();
                    for (String gName : userInfo.getGroupNames()) {
                        department.append(gName + ",");
                    }

                    if (department.length() > 0) {
                        // Drops the trailing comma left by the loop above.
                        department.deleteCharAt(department.length() - 1);
                    }
                    txt_department.setText("(" + department + ")");
                }

                new GetLogTask().execute();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View view = inflater.inflate(R.layout.fragment_userlog, container, false);
        iv_icon = (ImageView) view.findViewById(R.id.iv_icon);
        txt_username = (TextView) view.findViewById(R.id.tv_username);
        txt_department = (TextView) view.findViewById(R.id.tv_department);

        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        tv_list_empty = (TextView) view.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) view.findViewById(R.id.bar_loading);

        // Pull refresh is turned off; the list only changes through GetLogTask.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);
        mListView = pullListView.getRefreshableView();
        pullListView.setVisibility(View.VISIBLE);
        tv_list_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy");
    }

    /**
     * ListView.onItemClick
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The click position is shifted down by one before indexing the adapter, so list position
        // 1 reads adapter item 0.
        LogBizInfo logBizInfo = adapter.getItem(position - 1).logBizInfo;
        // The server code comes from the entry's server id; for rows fetched from the server, that
        // id was set to the viewed user's server id in onPost.
        String serverCode = HostUtils.getServerInfo(getContext(), logBizInfo.getServerId()).getServerCode();
        DocHandler.openFile(logBizInfo.getFid(), logBizInfo.getVersion(), logBizInfo.getFName(), serverCode, getMainActivity());
    }

    //	  异步加载所有历史记录
    final class GetLogTask extends AsyncTask<Void, Void, List<LogBizInfo>> {

        /**
         * This initializer runs when the task is constructed on the main thread, so it uses the
         * user id and main code current at that moment.
         */
        LogBizDao logBizDao = new LogBizDao(getContext(), LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()));

        @Override
        protected List<LogBizInfo> doInBackground(Void... params) {
            // Any exception while reading the cache is logged and turns into null, which
            // onPostExecute still hands to adapter.setData.
            try {
                return logBizDao.getColleagueHistoryListByUser(userInfo.getUserId());
            } catch (Exception e) {
                Logs.print(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<LogBizInfo> result) {
            // Cached rows are shown before the network call, so the list is not blank while the
            // server answers.
            adapter.setData(result);

            // 从服务器获取数据
            final ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), PreferencesUtils.getMainCode(getContext()));
            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            manager.getLogListUser(userInfo.getUserId(), 0, serverInfo.getServerCode(), new WebServiceManager.WebServiceListener<LogBizInfo>() {

                @Override
                public void onPre() {
                    // The spinner appears only when nothing came from the cache.
                    if (adapter.getCount() == 0) {
                        bar_loading.setVisibility(View.VISIBLE);
                    }

                }

                @Override
                public void onPost(String code, final List<LogBizInfo> result) {
                    bar_loading.setVisibility(View.GONE);
                    // The branch is taken when the server answered with rows, or when rows were
                    // already shown. An empty answer over cached rows still enters it and replaces
                    // them with the empty list.
                    if (result != null && (result.size() != 0 || adapter.getCount() != 0)) {
                        for (LogBizInfo logBizInfo : result) {
                            // Each server row gets the viewed user's server id and a path prefixed
                            // by the server name: name "Main" and path "docs/a.txt" give
                            // "Main/docs/a.txt".
                            logBizInfo.setServerId(userInfo.getServerId());
                            String pathStr = serverInfo.getServerName() + "/" + logBizInfo.getPathString();
                            logBizInfo.setPathString(pathStr);
                        }
                        adapter.setData(result);
                        // 保存到数据库
                        new Thread() {
                            @Override
                            public void run() {
                                logBizDao.saveColleagueHistory(result);
                            }
                        }.start();
                        // Returning here skips the empty-label check below.
                        return;
                    }
                    // Reached when the answer is null or both the answer and the list are empty;
                    // cached rows, if any, are left in place.
                    if (adapter.getCount() == 0) {
                        tv_list_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }
}
