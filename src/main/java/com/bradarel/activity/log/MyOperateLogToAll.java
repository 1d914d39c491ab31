/*
 * Fills the all-operations tab: first streams up to 100 cached entries from SQLite into the list,
 * then requests the latest log from every configured server. Each server's reply is merged into
 * the adapter through LoadTask and written back to the cache through SaveTask. mSize counts
 * outstanding requests; each response or error decrements it under a class-wide lock, and the one
 * that reaches zero stops the refresh indicator. Pull-to-refresh repeats the network step only.
 */
package com.bradarel.activity.log;

import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.cache.SQLiteHelper;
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
 * 我的操作日志
 */
public class MyOperateLogToAll extends MyOperateLogF implements PullToRefreshView.OnRefreshListener {
    static final String TAG = MyOperateLogToAll.class.getName();
    /**
     * Read once in onActivityCreated; loadLog sends one request per entry.
     */
    ArrayList<ConnectInfo> mConnect;
    /**
     * Reset to the connection count at the start of every loadLog; decremented once per response
     * or error.
     */
    int mSize;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setOnRefreshListener(this);
        // Empty tag, where the download and edit tabs pass "download" and "edit".
        adapter = new LogBizAdapter(getContext(), "");
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);

        // Must be set before init, because Init finishes by calling loadLog, which reads this
        // list.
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
        // Each request carries its connection code, so replies can be tagged with their server; 0
        // and 100 are passed to URL.url with the path.
        mSize = mConnect.size();
        for (ConnectInfo connect : mConnect) {
            String url = URL.url(connect, "/services/json/lv/getMyLastVisitFrom", 0, 100);

            StringRequest request = StringRequest.get(url, new OnLogList(connect.getCode()), new OnErrorListener(connect.getCode()));
            VolleyHelper.get(getContext()).add(request);
        }
    }

    /**
     * Persists one server's fresh entries through saveMy off the main thread; started right after
     * LoadTask with the same list.
     */
    private final class SaveTask extends AsyncTask<ArrayList<LogBizInfo>, Void, Void> {

        @Override
        protected Void doInBackground(ArrayList<LogBizInfo>... params) {
            SQLiteHelper.instance(getContext()).getLogBizDao().saveMy(params[0]);
            return null;
        }
    }

    private final class LoadTask extends AsyncTask<ArrayList<LogBizInfo>, Void, ArrayList<LogBizAdapter.ItemInfo>> {
        String code;

        LoadTask(String code) {
            this.code = code;
        }

        @Override
        protected ArrayList<LogBizAdapter.ItemInfo> doInBackground(ArrayList<LogBizInfo>... params) {
            // Converts the entries, then onHandler combines them with the adapter's current items
            // for that server code; the result reaches the host through pull on the main thread.
            ArrayList<LogBizAdapter.ItemInfo> items = adapter.make(params[0]);
            return adapter.onHandler(code, adapter.get(), items);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizAdapter.ItemInfo> result) {
            pull(result);
        }

    }

    /**
     * Publishes each cached row as soon as it is converted, so rows appear one at a time.
     */
    private final class Init extends AsyncTask<Void, LogBizAdapter.ItemInfo, ArrayList<LogBizInfo>> {

        @Override
        protected ArrayList<LogBizInfo> doInBackground(Void... params) {
            ArrayList<LogBizInfo> info = SQLiteHelper.instance(getContext()).getLogBizDao().getMyListLimit(100);
            for (LogBizInfo i : info) {
                publishProgress(adapter.make(i));
            }
            return info;
        }

        @Override
        protected void onProgressUpdate(LogBizAdapter.ItemInfo... values) {
            pull(values[0]);
        }

        @Override
        protected void onPostExecute(ArrayList<LogBizInfo> docInfoList) {
            // The spinner is shown only when the cache produced nothing, then the network load
            // starts either way.
            if (adapter.isEmpty()) {
                mRefresh.setRefreshing(true);
            }
            loadLog();
        }
    }

    private final class OnErrorListener implements Response.ErrorListener {
        String code;

        OnErrorListener(String code) {
            this.code = code;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // Locks on the class object, shared with OnLogList, so the decrement and the zero
            // check happen together.
            synchronized (MyOperateLogToAll.class) {
                --mSize;
                // Only the last outstanding request ends the load here: with three servers where
                // two succeed and the last fails, mSize goes 3, 2, 1, 0 and the error toast
                // appears.
                if (mSize == 0) {
                    mRefresh.setRefreshing(false);
                    Toast.makeText(getContext(), R.string.toast_load_error, Toast.LENGTH_SHORT).show();

                    pull(adapter.get());
                    adapter.syncState();
                }
            }
        }
    }

    private final class OnLogList implements Response.Listener<String> {
        String code;

        OnLogList(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(final String url, String json) {
            synchronized (MyOperateLogToAll.class) {
                --mSize;
                // The finish toast appears only if the spinner is still running when the last
                // reply arrives.
                if (mSize == 0 && mRefresh.isRefreshing()) {
                    mRefresh.setRefreshing(false);
                    Toast.makeText(getContext(), R.string.toast_load_finish, Toast.LENGTH_SHORT).show();
                }
            }

            Log.i(TAG, "get log list url > " + url + "\n" + json);
            // Bad JSON, a null parse and a result other than -1 all merge nothing; if this was the
            // last outstanding request, the current adapter contents are pushed instead.
            if (!Converter.check(json)) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
                return;
            }
            LogBiz logBiz = Converter.fromJson(json, LogBiz.class);
            if (logBiz == null) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
            } else if (logBiz.getResult().getResult() != -1) {
                if (mSize == 0) {
                    pull(adapter.get());
                    adapter.syncState();
                }
            } else {
                ArrayList<LogBizInfo> info_list = new ArrayList<>();
                for (LogBizInfo info : logBiz.getList()) {
                    // Each entry is stamped with its server code and type 1 before it is loaded
                    // and saved.
                    info.setServerCode(code);
                    info.setType(1);
                    info_list.add(info);
                }
                new LoadTask(code).execute(info_list);
                new SaveTask().execute(info_list);
            }
        }
    }
}
