/*
 * Base fragment for one log tab: a RecyclerView inside a RefreshLayout plus an empty-state text,
 * driven by a LogBizAdapter that the subclass creates. Only the all tab fetches data. Its pull
 * splits items by their operate value and hands each subset to the matching tab through the
 * activity's fragment list, so the download and edit tabs are filled passively. add replaces or
 * merges items, and state rebuilds them off the main thread with StateTask and toggles the empty
 * text. Item clicks open a folder or a file, and the row menu reloads the log after an action.
 */
package com.bradarel.activity.files.log;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.activity.adapter.LogBizAdapter.ItemInfo;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.utils.MenuViewListenerImpl;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;

public abstract class MyOperateLogF extends ClouDocFragment implements RecyclerViewAdapter.OnItemListener, OnMenuListener {
    protected RefreshLayout mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;

    /**
     * Stays null until the subclass's onActivityCreated assigns it; add, state and onReceive
     * return early while it is null.
     */
    protected LogBizAdapter adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views used here already exist because onCreateView runs before onActivityCreated.
        tv_empty.setText(R.string.log_operate_empty);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = (RefreshLayout) root.findViewById(R.id.refresh);
        mList = (RecyclerView) root.findViewById(R.id.list);
        tv_empty = (TextView) root.findViewById(R.id.tv_empty);
        // Stays hidden until state() finds the adapter empty.
        tv_empty.setVisibility(View.GONE);
        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected void loadLog() {
        // Default reload goes through a broadcast, which the activity forwards to the all tab;
        // that tab overrides this method to load directly.
        mActivity.sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.log"));
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            // After a transfer completes, every current item is rebuilt so its download status is
            // refreshed.
            if (adapter != null) new StateTask(adapter.get()).execute();
        }
    }

    //添加数据
    protected void add(String code, ArrayList<ItemInfo> infos) {
        if (adapter == null) return;
        // An empty code replaces the whole list (pull(infos) passes ""); a server code merges that
        // server's items into the existing list instead.
        if (code.isEmpty()) adapter.set(infos);
        else adapter.add(code, infos);
    }

    //刷新空状态
    protected void state() {
        if (adapter == null) return;
        //更新下载状态
        new StateTask(adapter.get()).execute();
        //刷新空状态
        if (adapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    protected void pull(ArrayList<ItemInfo> infos) {
        pull("", infos);
    }

    protected void pull(String code, ArrayList<ItemInfo> infos) {
        // Items with a null operate, or with one other than "download" or "edit", appear only in
        // the all tab.
        ArrayList<ItemInfo> downloads = new ArrayList<>();
        ArrayList<ItemInfo> edits = new ArrayList<>();
        for (ItemInfo info : infos) {
            if (info.operate == null) continue;
            if (info.operate.equals("download")) downloads.add(info);//下载
            if (info.operate.equals("edit")) edits.add(info);//编辑
        }

        // Outside MyOperateLogActivity no tab receives anything, not even this one.
        if (mActivity instanceof MyOperateLogActivity) {
            ArrayList<MyOperateLogF> fragments = ((MyOperateLogActivity) mActivity).getFragments();
            for (MyOperateLogF fragment : fragments) {
                if (fragment instanceof MyOperateLogToAll) {//全部
                    // This includes the calling fragment itself when it is the all tab.
                    fragment.add(code, infos);
                } else if (fragment instanceof MyOperateLogToDownload) {
                    fragment.add(code, downloads);
                } else if (fragment instanceof MyOperateLogToEdit) {
                    fragment.add(code, edits);
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        ItemInfo info = adapter.getItem(position);
        // Deleted entries only show a toast and open nothing.
        if (info.logBizInfo.isDeleted()) {
            Toast.makeText(mActivity, R.string.toast_del_message, Toast.LENGTH_SHORT).show();
        } else {
            int type = info.logBizInfo.getfType();
            if (type == Constant.Doc.DOC_TYPE_FOLDER) {
                MenuViewListenerImpl.startDocActivity(info.logBizInfo.getFid(), 0, info.logBizInfo.getfName(), info.logBizInfo.getServerCode(), mActivity);
            } else if (type == Constant.Doc.DOC_TYPE_FILE) {
                // Other types fall through with no action.
                OpenDoc.open(OpenDoc.make(info.logBizInfo), OpenDoc.makeToLog(adapter.list()), mActivity);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press without doing anything.
        return true;
    }

    @Override
    public void onMenu(View view, final int position) {
        ItemInfo info = adapter.getItem(position);
        if (info.logBizInfo.isDeleted()) {
            Toast.makeText(mActivity, R.string.toast_del_message, Toast.LENGTH_SHORT).show();
            return;
        }

        String serverCode = info.logBizInfo.getServerCode();
        int type = info.logBizInfo.getfType();
        String fileName = info.logBizInfo.getfName();
        int rights = info.logBizInfo.getRights();
        int operate = info.logBizInfo.getInterestType();
        boolean focus = info.logBizInfo.isFavorite();
        boolean secret = info.logBizInfo.isModifySecret();
        // The entry counts as on the current server only when its process id is 0 and its server
        // code equals the one Servers.code returns.
        boolean currentServer = info.logBizInfo.getProcessId() == 0 && Servers.code(mActivity).equals(info.logBizInfo.getServerCode());

        // Marks the row while the menu is open; the dismiss callback calls checked again with the
        // position it is given.
        adapter.checked(position);
        MenuViewListenerImpl listenerImpl = MenuViewListenerImpl.newInstance(mActivity);
        listenerImpl.load(new BaseBizExInfo(info.logBizInfo));
        listenerImpl.OnDismissListener(new MenuViewListenerImpl.OnDismissListener() {
            @Override
            public void onDismiss(int position) {
                adapter.checked(position);
            }
        });
        listenerImpl.OnResultListener(new MenuViewListenerImpl.OnResultListener() {
            @Override
            public void onResult(boolean checked) {
                // Any completed menu action reloads the log so the list shows the change.
                loadLog();
            }
        });
        listenerImpl.OnOpenListener(new MenuViewListenerImpl.OnOpenListener() {
            @Override
            public void onOpen(long id, long pid, int type, String name, String serverCode) {
                MenuViewListenerImpl.startDocActivity(id, pid, name, serverCode, mActivity);
            }
        });
        MenuView.showMenu(serverCode, type, fileName, rights, operate, focus, secret, currentServer, position, MenuView.Mode.LOG, listenerImpl, mActivity);
    }

    /**
     * Rebuilds every item with adapter.make in the background, then replaces the adapter's whole
     * list on the main thread.
     */
    private class StateTask extends AsyncTask<Void, Void, ArrayList<ItemInfo>> {
        ArrayList<ItemInfo> list;

        StateTask(ArrayList<ItemInfo> list) {
            this.list = list;
        }

        @Override
        protected ArrayList<ItemInfo> doInBackground(Void... voids) {
            ArrayList<ItemInfo> result = new ArrayList<>();
            // A null snapshot yields an empty result, which clears the adapter.
            if (list != null) {
                for (ItemInfo info : list) {
                    result.add(adapter.make(info));
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<ItemInfo> list) {
            adapter.set(list);
        }
    }
}
