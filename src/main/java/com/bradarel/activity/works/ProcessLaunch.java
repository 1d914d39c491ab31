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
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;
import retrofit2.Call;

/**
 * Tab 1 of ProcessListActivity: the running processes I launched, from every configured server,
 * merged into one list. ProcessDone reuses it for the processes I took part in.
 */
public class ProcessLaunch extends AppCompatFragment implements RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;
    ProcessAdapter adapter;
    // requests still pending in the current load
    final AtomicInteger mCount = new AtomicInteger();

    /** The tab index this list reports its count to, also the adapter's state. */
    protected int getTab() {
        return ProcessAdapter.STATE_LAUNCH;
    }

    protected Call<ResponseBody> list(ProcessWebService service) {
        return service.getRunningProcessList(0, Integer.MAX_VALUE);
    }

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
        adapter = new ProcessAdapter(mActivity, getTab());
        adapter.setOnItemListener(this);
        tv_empty.setText(R.string.process_empty);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mRefresh.setOnRefreshListener(this);
        mList.setAdapter(adapter);
        load();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.process") && mActivity != null) {
            load();
        }
    }

    @Override
    public void onRefresh() {
        load();
    }

    @Override
    public void onItemClick(View itemView, int position) {
        ProcessBizInfo info = adapter.getItem(position).info;
        Intent detail = new Intent(getContext(), ProcessDetailActivity.class);
        detail.putExtra(ProcessDetailActivity.DATA_ID, info.getProcessId());
        detail.putExtra(ProcessDetailActivity.DATA_CODE, info.getServerCode());
        detail.putExtra(ProcessDetailActivity.DATA_TEMPLATE, info.getTemplateName());
        detail.putExtra(ProcessDetailActivity.DATA_NAME, info.getProcessName());
        detail.putExtra(ProcessDetailActivity.DATA_STATE, info.getProcessState());
        detail.putExtra(ProcessDetailActivity.DATA_USER, info.getLauncherName());
        detail.putExtra(ProcessDetailActivity.DATA_TIME, info.getStartTime());
        startActivity(detail);
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        return true;
    }

    private void load() {
        mRefresh.setRefreshing(true);
        tv_empty.setVisibility(View.GONE);
        ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(getContext());
        mCount.set(list.size());
        for (ConnectInfo item : list) {
            ProcessWebService service = Retrofit.create(item.code, ProcessWebService.class, mActivity);
            if (service == null) {
                done();
                continue;
            }
            list(service).enqueue(new OnProcessListener(item.code));
        }
    }

    // one server answered (or was skipped): stop the spinner and show the hint after the last
    private void done() {
        if (mCount.decrementAndGet() <= 0) {
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private final class OnProcessListener extends StringCallback {
        final String code;

        OnProcessListener(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String string) {
            ProcessBiz biz = Json.check(string) ? Json.fromJson(string, ProcessBiz.class) : null;
            if (biz != null && biz.getResult().getResult() == -1) {
                ArrayList<ProcessBizInfo> list = new ArrayList<>();
                if (biz.getList() != null) {
                    for (ProcessBizInfo item : biz.getList()) {
                        item.setServerCode(code);
                        list.add(item);
                    }
                }
                adapter.add(code, adapter.make(list));
                if (mActivity instanceof ProcessListActivity) {
                    ((ProcessListActivity) mActivity).tab(getTab(), adapter.getItemCount());
                }
            }
            done();
        }

        @Override
        protected void onFailure() {
            done();
        }
    }
}
