/*
 * Shows, in a pull-to-refresh list, the pending process items fetched from the server connections
 * stored in preferences. load sends one request per server, and OnProcessListener adds each
 * server's reply to the adapter under that server's code. The shared mCount counts the replies
 * still outstanding, so only the last reply stops the spinner and decides whether the empty hint
 * shows. Loads run when the activity is created, on pull to refresh, and when the refresh-process
 * broadcast arrives. Tapping a row opens ProcessDetailActivity with that row's process fields as
 * extras. The views are bound in onCreateView and the adapter is built in onActivityCreated, so
 * load must not run before both.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

/**
 * 待办事宜
 */
public class ProcessToDo extends AppCompatFragment implements RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = "com.bradarel.activity.works.ProcessToDo";
    /**
     * Counts the server replies still outstanding for the current load and is shared by every
     * OnProcessListener. decrementAndGet returns the new value, which each callback tests against
     * zero.
     */
    AtomicInteger mCount = new AtomicInteger();
    /**
     * Created in onActivityCreated, so it is still null while onCreateView runs.
     */
    ProcessAdapter adapter;
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        // Hidden at first; its text is set in onActivityCreated, and load and the callbacks decide
        // when it shows.
        tv_empty.setVisibility(View.GONE);
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        this.adapter = new ProcessAdapter(mActivity, 0);
        this.adapter.setOnItemListener(this);
        this.tv_empty.setText(R.string.process_todo_empty);
        this.mList.setLayoutManager(new LinearLayoutManager(getContext()));
        this.mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        this.mRefresh.setOnRefreshListener(this);
        this.mList.setAdapter(adapter);
        // Runs last, so the adapter, the list and the refresh listener all exist before any reply
        // can arrive.
        load();
    }
    
    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Only the refresh-process action triggers a reload; any other action delivered here is
        // ignored.
        if (action.equals("com.bradarel.broadcast.action.refresh.process")) {
            // getContext is null once the fragment is detached from its host, and load needs a
            // context to read the stored connections.
            if (null != getContext()) {
                load();
            }
        }
    }
    
    @Override
    public void onRefresh() {
        load();
    }
    
    @Override
    public void onItemClick(View view, int position) {
        // The row's info carries the server code that OnProcessListener stamped on it, so the
        // detail screen knows which server holds the process.
        ProcessAdapter.ItemInfo itemInfo = adapter.getItem(position);
        // 流程id
        long processId = itemInfo.info.getProcessId();
        // 所属服务器
        String code = itemInfo.info.getServerCode();
        // 模版名称
        String templateName = itemInfo.info.getTemplateName();
        // 流程名称
        String processName = itemInfo.info.getProcessName();
        // 流程状态
        int processState = itemInfo.info.getProcessState();
        // 启动者名称
        String processUser = itemInfo.info.getLauncherName();
        // 启动流程时间
        long processTime = itemInfo.info.getStartTime();
        
        Intent intent = new Intent(getContext(), ProcessDetailActivity.class);
        
        // These extra keys must match the ones ProcessDetailActivity reads.
        intent.putExtra("processId", processId);
        intent.putExtra("code", code);
        intent.putExtra("templateName", templateName);
        intent.putExtra("processName", processName);
        intent.putExtra("processState", processState);
        intent.putExtra("processUser", processUser);
        intent.putExtra("processTime", processTime);
    
        startActivity(intent);
    }
    
    private void load() {
        // Shows the spinner and hides the empty hint up front; both are settled again once mCount
        // reaches zero.
        mRefresh.setRefreshing(true);
        tv_empty.setVisibility(View.GONE);
    
        ArrayList<ConnectInfo> connectInfoList = Preferences.Connect.getConnectList(getContext());
        // The counter is set to the full list size; servers with no api are decremented here, and
        // if nothing is left outstanding after the loop, refreshing is cleared directly.
        mCount.set(connectInfoList.size());
        for (ConnectInfo connectInfo : connectInfoList) {
            // A null service means no request is sent for this server, so it is taken off the
            // count right away.
            ProcessWebService api = Retrofit.create(connectInfo.code, ProcessWebService.class, mActivity);
            if (null == api) {
                mCount.decrementAndGet();
                continue;
            }
            // Each listener is bound to its server code so that reply's rows can be tagged with
            // it. Example: three servers with one null service leave mCount at 2, and the second
            // reply to land takes it to 0 and ends refreshing.
            api.getNotHandleProcessList(0, Integer.MAX_VALUE).enqueue(new OnProcessListener(connectInfo.code));
        }
        // Needed when no request went out (no connections, or every service null), because no
        // callback would then clear the spinner.
        if (0 == mCount.get()) {
            mRefresh.setRefreshing(false);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        }
    }
    
    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses take no action in this list.
        return true;
    }
    
    private final class OnProcessListener extends StringCallback {
        String code;
        
        OnProcessListener(String code) {
            this.code = code;
        }
        
        @Override
        public void onResponse(String result) {
            // Decrements before the reply is parsed, so an unreadable or rejected reply still
            // counts as done and can end refreshing.
            if (0 == mCount.decrementAndGet()) {
                mRefresh.setRefreshing(false);
            }
            
            if (!Json.check(result)) {
                // The empty hint shows only when no request is outstanding and no server has
                // supplied rows.
                if (adapter.isEmpty() && 0 == mCount.get()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }
            
            ProcessBiz processBiz = Json.fromJson(result, ProcessBiz.class);
            // Only a result code of -1 is accepted as a usable list; anything else falls to the
            // else branch.
            if ((null != processBiz) && (processBiz.getResult().getResult() == -1)) {
                ArrayList<ProcessBizInfo> list = new ArrayList<>();
                for (ProcessBizInfo info : processBiz.getList()) {
                    // Stamps each entry with the server it came from, which onItemClick later
                    // passes on as the "code" extra.
                    info.setServerCode(code);
                    list.add(info);
                }
                // The rows are handed to the adapter together with their server code.
                adapter.add(code, adapter.make(list));
                
                if (adapter.isEmpty() && 0 == mCount.get()) {
                    tv_empty.setVisibility(View.VISIBLE);
                } else {
                    tv_empty.setVisibility(View.GONE);
                }
                // When the host is ProcessListActivity, the adapter's current row count is
                // reported for tab 0.
                if (mActivity instanceof ProcessListActivity) {
                    ProcessListActivity activity = (ProcessListActivity) mActivity;
                    activity.tab(0, adapter.getItemCount());
                }
            } else {
                if (adapter.isEmpty() && 0 == mCount.get()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
        
        @Override
        protected void onFailure() {
            // A failed request also counts as done; if it was the last one, the spinner stops and
            // the empty hint shows when no rows came in.
            if (0 == mCount.decrementAndGet()) {
                mRefresh.setRefreshing(false);
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }
        }
    }
}
