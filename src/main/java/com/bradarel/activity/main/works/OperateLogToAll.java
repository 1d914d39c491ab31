/*
 * Shows the combined operation log list by first filling it from the local cache and then
 * refreshing it from every configured server. On creation, Init reads up to 100 cached entries on
 * a background thread and pushes each built item into the adapter as it is made, then calls
 * loadLog. loadLog sends one Volley request per server. Each accepted reply is tagged with its
 * server code, merged into the list by LoadTask and written back to the cache by SaveTask. mSize
 * counts the replies still outstanding, and the last reply or error to arrive ends the refresh.
 * Pull-to-refresh repeats only the server requests.
 */
package com.bradarel.activity.main.works;

import android.os.AsyncTask;
import android.os.Bundle;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.cache.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.LogBiz;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.PullToRefreshView;

import java.util.ArrayList;

/**
 * 操作日志 -> 全部Fragment逻辑代码。
 */

public class OperateLogToAll extends OperateLogF implements PullToRefreshView.OnRefreshListener {
    static final String TAG = OperateLogToAll.class.getName();

    /**
     * Set to the server count in loadLog and decremented under a class lock by every reply or
     * error, so reaching 0 marks the final callback of the current load.
     */
    int mSize;                                        // 记录请求次数
    /**
     * Server connections from ServerManager; when null, loadLog sends no requests and the list
     * keeps only cached data.
     */
    ArrayList<ConnectInfo> mConnect;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setOnRefreshListener(this);        // 设置加载更新

        adapter = new LogBizAdapter(getContext(), "");
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);

        // Must be set before init(), because Init finishes by calling loadLog, which reads
        // mConnect.
        mConnect = ServerManager.getConnect(getContext());
        init();
    }

    @Override
    public void onRefresh() {
        loadLog();
    }

    private void init() {
        new Init().execute();
    }

    @Override
    public void loadLog() {
        if (mConnect != null) {
            // Reset before any request is sent, so with three servers the third callback to
            // arrive, whether a reply or an error, brings it to 0.
            mSize = mConnect.size();
            for (ConnectInfo connectInfo : mConnect) {
                int type = 0;                                // 操作日志类型
                String url = URL.url(connectInfo, "/services/json/lv/getLogListAllInServerFrom", 0, type, 0, 100);
                // Both listeners carry the server code, so each reply is tagged with, and merged
                // for, the server it came from.
                StringRequest stringRequest = StringRequest.get(url, new OnLogList(connectInfo.getCode()), new OnErrorListener(connectInfo.getCode()));
                VolleyHelper.get(getContext()).add(stringRequest);
            }
        }
    }

    /**
     * Each published item reaches pull on the main thread at once, so cached entries appear one by
     * one instead of all at the end.
     */
    private final class Init extends AsyncTask<String, LogBizAdapter.ItemInfo, ArrayList<LogBizInfo>> {

        @Override
        protected ArrayList<LogBizInfo> doInBackground(String... params) {
            ArrayList<LogBizInfo> list = SQLiteHelper.instance(getContext()).getLogBizDao().getColleagueListLimit(100);
            for (LogBizInfo info : list) {
                publishProgress(adapter.make(info));
            }
            return list;
        }

        @Override
        protected void onProgressUpdate(LogBizAdapter.ItemInfo... values) {
            pull(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizInfo> result) {
            // The spinner is forced on only when the cache held nothing; with cached rows the list
            // already has content while the servers are queried.
            if (result.isEmpty()) {
                mRefresh.setRefreshing(true);
            }
            loadLog();
        }
    }

    /**
     * Persists one server's fetched entries so the next Init can show them before the network
     * answers.
     */
    private final class SaveTask extends AsyncTask<ArrayList<LogBizInfo>, Void, Void> {
        @Override
        protected Void doInBackground(ArrayList<LogBizInfo>... params) {
            SQLiteHelper.instance(getContext()).getLogBizDao().saveColleague(params[0]);
            return null;
        }
    }

    /**
     * Builds items off the main thread and passes them with the current adapter contents to
     * onHandler for this server code; the merged list is pushed on the main thread.
     */
    private final class LoadTask extends AsyncTask<ArrayList<LogBizInfo>, Void, ArrayList<LogBizAdapter.ItemInfo>> {

        String code;

        LoadTask(String code) {
            this.code = code;
        }

        @Override
        protected ArrayList<LogBizAdapter.ItemInfo> doInBackground(ArrayList<LogBizInfo>... params) {
            ArrayList<LogBizAdapter.ItemInfo> list = adapter.make(params[0]);
            return adapter.onHandler(code, adapter.get(), list);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizAdapter.ItemInfo> result) {
            pull(result);
        }
    }

    private final class OnLogList implements Response.Listener<String> {

        String code;

        OnLogList(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String url, String response) {
            // Reply and error callbacks both change mSize, so both lock the same object.
            synchronized (OperateLogToAll.class) {
                mSize--;
                if (mSize == 0 && mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);        // 隐藏刷新界面
                }
            }

            Log.i(TAG, "get log list url > " + url + "\n" + response);
            // Each rejection path (failed check, null parse, unexpected result code) still
            // re-pushes the current items and calls syncState if this was the last reply, so the
            // list settles even when this server added nothing.
            if (!Converter.check(response)) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
                return;
            }

            LogBiz logBiz = Converter.fromJson(response, LogBiz.class);
            if (null == logBiz) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
                return;
            }

            // Only a result code of -1 lets the entries through; any other value is handled like a
            // failed reply.
            if (logBiz.getResult().getResult() != -1) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
                return;
            }

            ArrayList<LogBizInfo> list = new ArrayList<>();

            // 将数据封装
            for (LogBizInfo info : logBiz.getList()) {
                // Entries are tagged with their server code and type 2 before both display and
                // caching.
                info.setServerCode(code);
                info.setType(2);
                list.add(info);
            }

            new LoadTask(code).execute(list);        // 处理数据
            new SaveTask().execute(list);            // 本地缓存
        }
    }

    private final class OnErrorListener implements Response.ErrorListener {
        String code;

        OnErrorListener(String code) {
            this.code = code;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // An error still counts as a finished request; unlike the reply path, the last one
            // clears the spinner without checking whether it is showing.
            error.printStackTrace();
            synchronized (OperateLogToAll.class) {
                mSize--;
                if (mSize == 0) {
                    mRefresh.setRefreshing(false);
                    pull(adapter.get());
                    adapter.syncState();
                }
            }
        }
    }
}
