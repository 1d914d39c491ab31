/*
 * Lists archived processes fetched from every saved server connection, inside a fragment with
 * pull-to-refresh. load runs on activity creation, on pull and on the process refresh broadcast.
 * It sets mCount to the number of connections and queues one archived-list request per server.
 * Each OnProcessListener answer counts down mCount first, then adds that server's rows to the
 * adapter under its code. It also reports the item count to ProcessListActivity's tab 3 when
 * hosted there. Tapping a row opens ProcessDetailActivity with that process's fields.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.adapter.ProcessAdapter;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ProcessWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.ProcessBiz;
import com.bradarel.model.biz.bpm.ProcessBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class ProcessComplete extends AppCompatFragment implements RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = ProcessComplete.class.getName();
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;
    ProcessAdapter adapter;
    /**
     * Servers still to answer in the current load. load sets it, and each skipped server, response
     * or failure takes one off.
     */
    AtomicInteger mCount = new AtomicInteger();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        adapter = new ProcessAdapter(mActivity, 3);
        adapter.setOnItemListener(this);
        tv_empty.setText(R.string.process_complete_empty);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5F));
        mRefresh.setOnRefreshListener(this);
        mList.setAdapter(adapter);
        load();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Reloads only for the process refresh action, and only while mActivity is non-null.
        if (action.equals("com.bradarel.broadcast.action.refresh.process") && mActivity != null) {
            load();
        }
    }

    @Override
    public void onRefresh() {
        load();
    }

    /**
     * Copies the process fields into extras. launcherName travels under "processUser" and
     * startTime under "processTime".
     */
    @Override
    public void onItemClick(View itemView, int position) {
        ProcessAdapter.ItemInfo item = adapter.getItem(position);
        long processId = item.info.getProcessId();
        String serverCode = item.info.getServerCode();
        String templateName = item.info.getTemplateName();
        String processName = item.info.getProcessName();
        int processState = item.info.getProcessState();
        String launcherName = item.info.getLauncherName();
        long startTime = item.info.getStartTime();

        Intent detail = new Intent(getContext(), ProcessDetailActivity.class);
        detail.putExtra("processId", processId);
        detail.putExtra("code", serverCode);
        detail.putExtra("templateName", templateName);
        detail.putExtra("processName", processName);
        detail.putExtra("processState", processState);
        detail.putExtra("processUser", launcherName);
        detail.putExtra("processTime", startTime);
        startActivity(detail);
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        return true;
    }

    private void load() {
        // Each load turns the spinner on and hides the empty text until answers arrive.
        mRefresh.setRefreshing(true);
        tv_empty.setVisibility(View.GONE);
        ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(getContext());
        // Set before any request is queued; a server skipped below is counted down at once.
        mCount.set(list.size());
        // With no servers the spinner stops at once. The empty text appears only if the adapter
        // has no rows from earlier loads.
        if (list.isEmpty()) {
            mRefresh.setRefreshing(false);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        }

        for (ConnectInfo item : list) {
            ProcessWebService webService = Retrofit.create(item.code, ProcessWebService.class, mActivity);
            if (webService == null) {
                if (mCount.decrementAndGet() == 0) {
                    mRefresh.setRefreshing(false);
                    if (adapter.isEmpty()) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                }
                continue;
            }
            // Each server gets its own listener, which keeps the server code for the rows it adds.
            webService.getAllArchivedProcessList(0, Integer.MAX_VALUE).enqueue(new OnProcessListener(item.code));
        }
    }

    private final class OnProcessListener extends StringCallback {
        String code;

        OnProcessListener(String serverCode) {
            code = serverCode;
        }

        @Override
        public void onResponse(String string) {
            // Counts down before parsing, so invalid replies still count and the last answer stops
            // the spinner. For example, with 2 servers an invalid first reply leaves 1 and shows
            // no empty text. A valid but empty second reply reaches 0 and shows it.
            if (mCount.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }

            if (!Json.check(string)) {
                if (adapter.isEmpty() && mCount.get() == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }
            ProcessBiz processBiz = Json.fromJson(string, ProcessBiz.class);
            // the server reports success as -1
            if (processBiz == null || processBiz.getResult().getResult() != -1) {
                if (adapter.isEmpty() && mCount.get() == 0) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }
            ArrayList<ProcessBizInfo> list = new ArrayList<>();
            // Stamps each process with its server code, which onItemClick later sends as "code".
            for (ProcessBizInfo item : processBiz.getList()) {
                item.setServerCode(code);
                list.add(item);
            }

            // Rows are added under this server's code.
            adapter.add(code, adapter.make(list));
            if (adapter.isEmpty() && mCount.get() == 0) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
            // The count covers all rows in the adapter, not only this server's rows.
            if (mActivity instanceof ProcessListActivity) {
                ((ProcessListActivity) mActivity).tab(3, adapter.getItemCount());
            }
        }

        @Override
        protected void onFailure() {
            if (mCount.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
