/*
 * Loads authorization records from every saved server connection, merges them, and hands the
 * sorted result to the fragments returned by getFragments. load sends one or two requests per
 * server, depending on the list type. Each callback first lowers a shared pending counter, then
 * stores that server's records in a map keyed by server code; on a failure or a bad reply it
 * stores an empty list. The put call that sees the counter at zero joins all stored lists and
 * starts LoadTask. LoadTask sorts the records on a background thread and then adds the built items
 * to each fragment.
 */
package com.bradarel.activity.works;

import android.os.AsyncTask;
import android.os.Bundle;

import com.bradarel.activity.adapter.AuthorizeListAdapter;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.AuthorizationWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.AuthorizationExt;
import com.bradarel.model.AuthorizationList;
import com.bradarel.model.biz.AuthorizationBizInfo;
import com.bradarel.model.biz.AuthorizationExtBizInfo;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AuthorizeToAll extends AuthorizeF implements RefreshLayout.OnRefreshListener {
    static final String TAG = "com.bradarel.activity.works.AuthorizeToAll";
    
    /**
     * Current list type: 153 asks each server for handled and not-handled records, and 256 asks
     * for applied ones. load sets it, and each received item is stamped with it.
     */
    protected int mListType = 153;
    // number of requests still pending; the list is built once it reaches zero
    private final AtomicInteger mAtomicSize = new AtomicInteger();
    /**
     * Filled from preferences in onActivityCreated before the first load, so load can iterate it.
     */
    private ArrayList<ConnectInfo> mConnect;
    
    /**
     * Per-server results for the running load. put appends rather than replaces, so under type 153
     * both replies of one server end up in a single list.
     */
    private final ConcurrentHashMap<String, ArrayList<AuthorizationBizInfo>> mDataList = new ConcurrentHashMap<>();
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A pull-to-refresh gesture reaches onRefresh, which reloads the current type.
        mRefresh.setOnRefreshListener(this);
    
        // Mode 0 adapter; LoadTask also uses it to turn the merged records into list items through
        // make.
        adapter = new AuthorizeListAdapter(mActivity, 0);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
    
        mConnect = Preferences.Connect.getConnectList(mActivity);
        load(153);
    }
    
    @Override
    public void onRefresh() {
        // Reusing mListType means load sees no type change, so the fragments are not cleared
        // before the new data is added.
        load(mListType);
    }
    
    /**
     * Example: with three servers and type 153, the counter starts at 6. If one server yields no
     * web service, the counter drops to 4, and the merge happens when the fourth reply has been
     * stored.
     */
    public synchronized void load(int type) {
        mRefresh.setRefreshing(true);
        // Only a switch to a different type empties every fragment before new data arrives.
        if (type != mListType) {
            for (AuthorizeF fragment : getFragments()) {
                fragment.clear();
            }
        }
        mListType = type;
        int size = mConnect.size();
        if (type == 153) {
            // two requests per server: handled and not handled
            mAtomicSize.set(size * 2);
        } else {
            mAtomicSize.set(size);
        }
        // Drops any records still held from an earlier load, so only this load's replies are
        // merged.
        mDataList.clear();
        for (ConnectInfo connect : mConnect) {
            String code = connect.code;
            AuthorizationWebService webService = Retrofit.create(code, AuthorizationWebService.class,
                    mActivity);
            // A skipped server takes its own requests off the count, so the merged list is still
            // built on that load.
            if (webService == null) {
                if (mAtomicSize.addAndGet(type == 153 ? -2 : -1) == 0) {
                    mRefresh.setRefreshing(false);
                    put(code, new ArrayList<AuthorizationBizInfo>());
                }
                continue;
            }
            if (type == 153) {
                // Each callback carries the server code, so its records land under that server's
                // key and get tagged with it.
                webService.getHandledAuthorizationList(0, 0, Integer.MAX_VALUE).enqueue(new OnAuthorizationList(code));
                webService.getNotHandleAuthorizationList().enqueue(new OnNotHandleAuthorizationList(code));
            } else if (type == 256) {
                webService.getApplyAuthorizationList(0, 0, Integer.MAX_VALUE).enqueue(new OnAuthorizationList(code));
            }
        }
    }
    
    /**
     * Copies the given records into the server's entry, then checks the counter. The callbacks
     * decrement before calling put, so the call made by the last reply stores its own records
     * first and then sees zero. Example: two servers under 153 give a count of 4; replies take it
     * to 3, 2, 1 and 0, and only the fourth put merges.
     */
    private void put(String serverCode, ArrayList<AuthorizationBizInfo> data) {
        ArrayList<AuthorizationBizInfo> list = mDataList.get(serverCode);
        if (list != null) {
            list.addAll(new ArrayList<>(data));
            mDataList.put(serverCode, list);
        } else {
            mDataList.put(serverCode, new ArrayList<>(data));
        }
        if (mAtomicSize.get() == 0) {
            ArrayList<AuthorizationBizInfo> temp = new ArrayList<>();
            for (Map.Entry<String, ArrayList<AuthorizationBizInfo>> entry : mDataList.entrySet()) {
                temp.addAll(entry.getValue());
            }
            // Sorting and item building run in LoadTask's background step rather than in this
            // callback.
            new LoadTask(temp).execute();
            // The merged snapshot already sits in temp, so clearing leaves the map empty for the
            // next load.
            mDataList.clear();
        }
    }
    
    /**
     * Handles the handled list for type 153 and the applied list for type 256. Those replies carry
     * the records nested in an info object.
     */
    private final class OnAuthorizationList extends StringCallback {
        String code;
    
        OnAuthorizationList(String code) {
            this.code = code;
        }
    
        @Override
        public void onResponse(String result) {
            // Decrementing before put lets put's zero check include this reply.
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            // An invalid reply still stores an empty list, so the merge is not held back waiting
            // for this server.
            if (!Json.check(result)) {
                put(code, new ArrayList<AuthorizationBizInfo>());
                return;
            }
            AuthorizationExt ext = Json.fromJson(result, AuthorizationExt.class);
            // A result code of -1 is the only one treated as success; any other code gives an
            // empty list.
            if (ext.getResult().getResult() != -1) {
                put(code, new ArrayList<AuthorizationBizInfo>());
                return;
            }
            AuthorizationExtBizInfo bizInfo = ext.getInfo();
            if (bizInfo == null) {
                put(code, new ArrayList<AuthorizationBizInfo>());
                return;
            }
            ArrayList<AuthorizationBizInfo> list = new ArrayList<>();
            for (AuthorizationBizInfo info : bizInfo.getAuthorizationBizList()) {
                // Items are tagged with their server and with the type current when the reply
                // arrives.
                info.setServerCode(code);
                info.setListType(mListType);
                list.add(info);
            }
            put(code, list);
        }
    
        @Override
        protected void onFailure() {
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, new ArrayList<AuthorizationBizInfo>());
        }
    }
    
    /**
     * Handles the not-handled list for type 153, whose reply is an AuthorizationList with the
     * records directly in getList.
     */
    private final class OnNotHandleAuthorizationList extends StringCallback {
        String code;
    
        OnNotHandleAuthorizationList(String code) {
            this.code = code;
        }
    
        @Override
        public void onResponse(String result) {
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            if (!Json.check(result)) {
                put(code, new ArrayList<AuthorizationBizInfo>());
                return;
            }
            AuthorizationList authorizationList = Json.fromJson(result, AuthorizationList.class);
            if (authorizationList.getResult().getResult() != -1) {
                put(code, new ArrayList<AuthorizationBizInfo>());
                return;
            }
            ArrayList<AuthorizationBizInfo> list = new ArrayList<>();
            for (AuthorizationBizInfo info : authorizationList.getList()) {
                info.setServerCode(code);
                info.setListType(mListType);
                list.add(info);
            }
            put(code, list);
        }
    
        @Override
        protected void onFailure() {
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, new ArrayList<AuthorizationBizInfo>());
        }
    }
    
    /**
     * Takes the merged records, sorts them and builds adapter items on a background thread.
     * onPostExecute then gives the same item list to every fragment.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<AuthorizeListAdapter.ItemInfo>> {
        ArrayList<AuthorizationBizInfo> mList;
    
        LoadTask(ArrayList<AuthorizationBizInfo> list) {
            mList = list;
        }
    
        @Override
        protected ArrayList<AuthorizeListAdapter.ItemInfo> doInBackground(Void... params) {
            // newest first
            Collections.sort(mList, new Comparator<AuthorizationBizInfo>() {
                @Override
                public int compare(AuthorizationBizInfo lhs, AuthorizationBizInfo rhs) {
                    long time1 = lhs.getCreateTime();
                    long time2 = rhs.getCreateTime();
                    if (time2 < time1) {
                        return -1;
                    } else if (time2 > time1) {
                        return 1;
                    }
                    return 0;
                }
            });
            return adapter.make(mList);
        }
    
        @Override
        protected void onPostExecute(ArrayList<AuthorizeListAdapter.ItemInfo> data) {
            // Every fragment receives the same list and picks what it shows through its own
            // adapter.
            for (AuthorizeF fragment : getFragments()) {
                fragment.add(data);
            }
        }
    }
}
