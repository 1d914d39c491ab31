/*
 * Loads signing activities from the current server or from every saved server, merges the answers
 * and shows them in a RecyclerView list. load() clears the merge map, raises mLoadId, sets
 * mAtomicSize to the number of requests and sends them. Each OnDocSigningListCallback decrements
 * the counter and hands its server's rows to put(). Once the counter reaches zero, put() starts a
 * LoadTaskRunnable that turns the map into adapter items on a new thread and posts them back
 * through mHandler to onResult(). Subclasses supply getQueryState(), and getListType() needs the
 * host activity to be a SigningListActivity.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.SigningWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.SigningListResult;
import com.bradarel.model.param.SigningListParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class SigningF extends AppCompatFragment
        implements
        RecyclerViewAdapter.OnItemListener,
        RefreshLayout.OnRefreshListener {
    /**
     * Bound to the looper of the thread that built the fragment; the merge thread posts its
     * finished list through it, so onResult() and the adapter update run on that thread.
     */
    private final Handler mHandler;
    // number of servers whose list request has not finished yet
    private final AtomicInteger mAtomicSize;
    // raised on every load so callbacks and merges of an earlier load can be told apart
    private int mLoadId;
    /**
     * Rows received in the current load, keyed by server code; a concurrent map because callbacks
     * write it and the merge thread reads it.
     */
    private final ConcurrentHashMap<String, ArrayList<SigningListResult.Data>> mDataList;

    private TextView tv_empty;
    private RefreshLayout mRefresh;
    protected RecyclerView mRecyclerView;
    protected SigningListAdapter mAdapter;

    protected SigningF() {
        mHandler = new Handler(Looper.myLooper());
        mAtomicSize = new AtomicInteger();
        mDataList = new ConcurrentHashMap<>();
    }

    /**
     * Runs after onCreateView, so the three view fields are already assigned here.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_empty.setText(R.string.signing_list_empty);
        tv_empty.setVisibility(View.GONE);

        mRefresh.setEnabled(true);
        mRefresh.setOnRefreshListener(this);

        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        return true;
    }

    @Override
    public void onItemClick(View v, int position) {
        // Opens the signing screen for the tapped row, passing the server code the row came from
        // and its activity id.
        SigningListAdapter.ItemInfo item = mAdapter.getItem(position);
        Intent intent = new Intent().setClassName(mActivity, "com.bradarel.activity.works.SigningSignActivity");
        intent.putExtra("data_code", item.code);
        intent.putExtra("data_activityId", item.info.activityId);
        mActivity.startActivity(intent);
    }

    protected abstract int getQueryState();

    /**
     * The cast throws ClassCastException if the host activity is not a SigningListActivity.
     */
    protected int getListType() {
        return ((SigningListActivity) mActivity).getListType();
    }

    /**
     * With refresh true the spinner is shown and the old rows are cleared at once. The
     * pull-to-refresh path passes false, so old rows stay until the merged result replaces them.
     */
    public void load(int listType, boolean refresh) {
        if (refresh) {
            mRefresh.setRefreshing(true);
        }
        if (refresh && mAdapter != null) {
            mAdapter.clear();
        }
        // Clearing the map and raising the id must happen before any callback is built, because
        // each callback copies mLoadId when it is created and later compares against it.
        mDataList.clear();
        mLoadId++;
        // Every request asks with from 0, rows 0 and an empty keyword; only the signing state
        // differs between subclasses.
        SigningListParamInfo info = new SigningListParamInfo();
        info.from = 0;
        info.rows = 0;
        info.keyword = "";
        info.signingState = getQueryState();
        // List type 153 asks only the current connection via getSigningActivityList; 256 asks
        // every saved connection via getLaunchActivityList; any other value sends nothing.
        if (listType == 153) {
            mAtomicSize.set(1);
            String code = Preferences.Connect.code(mActivity);
            SigningWebService webService = Retrofit.create(code, SigningWebService.class, mActivity);
            if (webService == null) {
                return;
            }
            webService.getSigningActivityList(Retrofit.body(info)).enqueue(new OnDocSigningListCallback(code));
        } else if (listType == 256) {
            ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(mActivity);
            // The counter is set to the full list size before any request is sent. A server that
            // is skipped below counts as a failed request, so it still decrements the counter.
            mAtomicSize.set(list.size());
            for (ConnectInfo item : list) {
                String code = item.code;
                SigningWebService webService = Retrofit.create(code, SigningWebService.class, mActivity);
                if (webService == null) {
                    // For example, with three servers and one skipped, the counter drops from 3 to
                    // 2 here and the two real answers bring it to 0, which starts the merge.
                    new OnDocSigningListCallback(code).onFailure();
                    continue;
                }
                webService.getLaunchActivityList(Retrofit.body(info)).enqueue(new OnDocSigningListCallback(code));
            }
        }
    }

    /**
     * Replaces the whole list with the merged items and shows the empty label only when no row
     * arrived from any server.
     */
    private void onResult(ArrayList<SigningListAdapter.ItemInfo> result) {
        if (mAdapter == null) {
            return;
        }
        mAdapter.set(result);
        if (mAdapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        load(getListType(), false);
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.doc.signing")) {
            onRefresh();
        }
    }

    /**
     * Appends when the code already has rows, otherwise stores the list as is. Callbacks decrement
     * the counter before calling here, so only the put that follows the last decrement sees zero
     * and starts the merge. With two servers, the first answer takes 2 to 1 and only stores; the
     * second takes 1 to 0 and also starts the merge thread.
     */
    private void put(String code, ArrayList<SigningListResult.Data> data) {
        ArrayList<SigningListResult.Data> list = mDataList.get(code);
        if (list != null) {
            list.addAll(data);
            mDataList.put(code, list);
        } else {
            mDataList.put(code, data);
        }
        if (mAtomicSize.get() <= 0) {
            new Thread(new LoadTaskRunnable()).start();
        }
    }

    /**
     * Handles one server's list request and remembers which server and which load it belongs to.
     */
    private final class OnDocSigningListCallback extends StringCallback {
        private final String code;
        private final int loadId = mLoadId;

        OnDocSigningListCallback(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String response) {
            // A late answer from an earlier load is dropped without touching the counter or the
            // map, so it cannot disturb the current count.
            if (loadId != mLoadId) {
                return;
            }
            // The spinner stops as soon as the last outstanding request is counted, before the
            // merge finishes.
            if (mAtomicSize.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);
            }
            // Invalid JSON, a result other than -1 and missing data each store an empty list, so
            // the server still counts toward the merge.
            if (!Json.check(response)) {
                put(code, new ArrayList<SigningListResult.Data>());
                return;
            }
            SigningListResult result = Json.fromJson(response, SigningListResult.class);
            if (result.result != -1) {
                put(code, new ArrayList<SigningListResult.Data>());
                return;
            }
            if (result.data == null) {
                put(code, new ArrayList<SigningListResult.Data>());
                return;
            }
            put(code, result.data);
        }

        @Override
        protected void onFailure() {
            // A stale failure is ignored in the same way as a stale response.
            if (loadId != mLoadId) {
                return;
            }
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, new ArrayList<SigningListResult.Data>());
        }
    }

    /**
     * Builds adapter items off the main thread; the load id copied at creation lets the posted
     * result be discarded if a newer load started meanwhile.
     */
    private final class LoadTaskRunnable implements Runnable {
        private final int loadId = mLoadId;

        @Override
        public void run() {
            ArrayList<SigningListAdapter.ItemInfo> list = new ArrayList<>();
            // Servers are visited in the map's iteration order, which a ConcurrentHashMap does not
            // tie to request order.
            for (Map.Entry<String, ArrayList<SigningListResult.Data>> entry : mDataList.entrySet()) {
                String code = entry.getKey();
                ArrayList<SigningListResult.Data> value = entry.getValue();
                list.addAll(mAdapter.make(code, value));
            }
            mHandler.post(() -> {
                // If the load id moved on, both the result and the map are left alone. Otherwise
                // the map is cleared after publishing, so it starts empty for the next load.
                if (loadId != mLoadId) {
                    return;
                }
                onResult(list);
                mDataList.clear();
            });
        }
    }

    /**
     * Keeps its own copy of the items; count is updated only by clear() and set() and is what
     * getCount() reports.
     */
    protected static final class SigningListAdapter extends RecyclerViewAdapter<SigningListAdapter.ViewHolder> {
        static class ItemInfo {
            SigningListResult.Data info;
            String code;
            String username;
            String title;
            String date;
            int resId;
        }

        static class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tv_time;
            private final TextView tv_name;
            private final TextView tv_username;
            private final ImageView iv_icon;

            public ViewHolder(View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_username = itemView.findViewById(R.id.tv_username);
            }
        }

        private final LayoutInflater inflater;
        private final ArrayList<ItemInfo> data;
        private int count;

        public SigningListAdapter(Context context) {
            this.inflater = LayoutInflater.from(context);
            this.data = new ArrayList<>();
            this.count = 0;
        }

        /**
         * Returns the live backing list, not a copy.
         */
        public synchronized ArrayList<ItemInfo> get() {
            return data;
        }

        public void clear() {
            data.clear();
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * Copies the given items into the adapter's own list, so the caller's list is not kept.
         */
        public void set(ArrayList<ItemInfo> data) {
            this.data.clear();
            this.data.addAll(data);
            this.count = this.data.size();
            notifyDataSetChanged();
        }

        /**
         * Converts one server's rows into items tagged with that server's code, in the order
         * received.
         */
        public ArrayList<ItemInfo> make(String code, ArrayList<SigningListResult.Data> data) {
            ArrayList<ItemInfo> list = new ArrayList<>();
            for (SigningListResult.Data item : data) {
                ItemInfo info = make(code, item);
                list.add(info);
            }
            return list;
        }

        /**
         * The start time is formatted for display and the signer names are joined. Each name is
         * added with a leading ", " and the first two characters are then removed: users A and B
         * give ", A, B" and then "A, B". A null or empty user list gives "".
         */
        private ItemInfo make(String code, SigningListResult.Data info) {
            ItemInfo item = new ItemInfo();
            item.title = info.signingTitle;
            item.date = TimeUtils.formatYearDayTime(info.startTime);
            StringBuilder users = new StringBuilder();
            if (info.userList != null && info.userList.size() > 0) {
                for (SigningListResult.UserInfo user : info.userList) {
                    users.append(", ").append(user.username);
                }
                users.delete(0, 2);
            }
            item.username = users.toString();
            item.code = code;
            item.info = info;
            return item;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_signing_list_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int index) {
            ItemInfo item = getItem(index);
            holder.iv_icon.setImageResource(item.resId);
            holder.tv_name.setText(item.title);
            holder.tv_time.setText(item.date);
            holder.tv_username.setText(item.username);
        }
    }
}
