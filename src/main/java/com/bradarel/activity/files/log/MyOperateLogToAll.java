/*
 * The all tab, and the only one that loads logs. Each load first reads cached JSON in the
 * background for the reachable servers that support offline use, then pushes the sorted cache
 * results to every tab. After that it enqueues one request per server. Each response is filtered
 * by the user's timestamp, merged in under its server code and saved to the cache. mCount tracks
 * outstanding requests, and whichever callback brings it to zero stops the refresh spinner and
 * runs state().
 */
package com.bradarel.activity.files.log;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.activity.adapter.LogBizAdapter.ItemInfo;
import com.bradarel.log.Cache;
import com.bradarel.model.LogBiz;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.TimeUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.LogService;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class MyOperateLogToAll extends MyOperateLogF implements RefreshLayout.OnRefreshListener {
    /**
     * Set to the number of requests in onPreExecute and decremented once per request, on success
     * or failure.
     */
    AtomicInteger mCount = new AtomicInteger(); //未完成的请求数

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mRefresh.setOnRefreshListener(this);
        adapter = new LogBizAdapter(mActivity);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);

        // The first load starts once the adapter exists, since add and state ignore a null
        // adapter.
        loadLog();
    }

    @Override
    public void onRefresh() {
        loadLog();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        super.onReceive(context, intent, action);
        // The transfer-complete action is already handled by the super call; these two actions
        // trigger a full reload.
        if (action.equals("com.bradarel.broadcast.action.refresh") || action.equals("com.bradarel.broadcast.action.refresh.log")) {
            loadLog();
        }
    }

    @Override
    protected void loadLog() {
        new LoadTask().execute();
    }

    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<ItemInfo>> {
        HashMap<String, Call<ResponseBody>> map;

        LoadTask() {
            map = new HashMap<>();
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread; a server whose service cannot be created gets neither a
            // request nor a cache read, because doInBackground walks the same map.
            for (ConnectInfo info : Servers.getConnect(mActivity)) {
                LogService service = Retrofit.create(info.code, LogService.class, mActivity);
                if (service == null) continue;
                Call<ResponseBody> call = service.getMyLastVisitFrom(0, 500);
                map.put(info.code, call);
            }
            // Set before any call is enqueued so no callback can decrement an unset counter. With
            // zero servers it stays 0 and onPostExecute stops refreshing directly.
            mCount.set(map.size());
        }

        @Override
        protected ArrayList<ItemInfo> doInBackground(Void... voids) {
            ArrayList<ItemInfo> infos = new ArrayList<>();

            for (Map.Entry<String, Call<ResponseBody>> entry : map.entrySet()) {
                String key = entry.getKey();
                // Cached data is used only for servers that support offline access; other servers
                // appear once their response arrives.
                if (Cache.offlineSupport(key, mActivity)) {
                    String json = Cache.get(key, "2", mActivity);
                    if (!Json.check(json)) continue;
                    LogBiz biz = Json.fromJson(json, LogBiz.class);
                    ArrayList<LogBizInfo> list = biz.getList();
                    if (list == null) continue;
                    ArrayList<LogBizInfo> results = new ArrayList<>();

                    int count = list.size();
                    long timestampByMine = BasicSetting.getTimestampByMine(mActivity);
                    for (int i = 0; i < count; i++) {
                        LogBizInfo logInfo = list.get(i);
                        logInfo.setServerCode(key);
                        // With a positive timestamp only strictly newer entries are kept; with
                        // 1000, an entry at 1000 is dropped and one at 1001 kept, while 0 or less
                        // keeps everything.
                        if (timestampByMine > 0) {
                            long operateTime = TimeUtils.parseTime(logInfo.getOperateTime());
                            if (operateTime > timestampByMine) {
                                results.add(logInfo);
                            }
                        } else {
                            results.add(logInfo);
                        }
                    }
                    infos.addAll(adapter.make(results));
                }
            }
            // Sorts the merged entries across all servers before they replace the lists.
            return adapter.sort(infos);
        }

        @Override
        protected void onPostExecute(ArrayList<ItemInfo> infos) {
            // An empty code makes every tab replace its list with the cached results before any
            // network data arrives.
            MyOperateLogToAll.super.pull(infos);
            // With no requests no callback will ever run, so refreshing is stopped here.
            if (map.isEmpty()) {
                mRefresh.setRefreshing(false);
                MyOperateLogToAll.super.state();
            }
            for (Map.Entry<String, Call<ResponseBody>> entry : map.entrySet()) {
                String key = entry.getKey();
                Call<ResponseBody> value = entry.getValue();
                value.enqueue(new OnLogListener(key));
            }
        }
    }

    private final class OnLogListener extends StringCallback {
        String code;

        OnLogListener(String code) {
            this.code = code;
        }

        @Override
        protected void onResponse(String json) {
            // Every rejection goes through onFailure so the outstanding count still drops.
            if (!Json.check(json)) {
                onFailure();
                return;
            }
            LogBiz biz = Json.fromJson(json, LogBiz.class);
            if (biz == null) {
                onFailure();
                return;
            }
            // Only a result value of -1 is accepted as success here.
            if (biz.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            if (biz.getList() == null) {
                onFailure();
                return;
            }
            ArrayList<LogBizInfo> list = new ArrayList<>();
            long timestampByMine = BasicSetting.getTimestampByMine(mActivity);
            for (LogBizInfo info : biz.getList()) {
                info.setServerCode(code);

                if (timestampByMine > 0) {
                    long operateTime = TimeUtils.parseTime(info.getOperateTime());
                    if (operateTime > timestampByMine) {
                        list.add(info);
                    }
                } else {
                    list.add(info);
                }
            }
            ArrayList<ItemInfo> infos = adapter.make(list);
            // Passing the server code makes the tabs merge this server's entries rather than
            // replace all lists.
            MyOperateLogToAll.super.pull(code, infos);

            // The unfiltered JSON is cached and the timestamp filter is applied again on the next
            // cache read.
            Cache.save(code, "2", json, mActivity);
            // Only the last outstanding request to finish stops the spinner and refreshes the
            // empty state.
            if (mCount.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
                MyOperateLogToAll.super.state();
            }
        }

        @Override
        protected void onFailure() {
            if (mCount.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
                MyOperateLogToAll.super.state();
            }
        }
    }
}
