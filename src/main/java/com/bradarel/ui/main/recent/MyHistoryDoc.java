/*
 * Lists the user's own recent document log entries and lets the user open or act on them. DataTask
 * first reads the cached history through LogBizDao on a background thread and shows it if
 * non-empty, then requests the latest visits from WebServiceManager, replacing the rows and saving
 * them to the cache on answer. A tap opens a folder or file, and a long press opens a menu whose
 * choice ContextMenuListener maps to DocHandler, clipboard or web calls. onReceiver updates
 * download progress rows and reruns DataTask when an operation reaches its end step. onCreateView
 * must set the view fields before onActivityCreated attaches the adapter and starts loading.
 */
package com.bradarel.ui.main.recent;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.LogBizDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.LogBizAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acting as the list's click and long-click listener lets the callbacks use the adapter and view
 * fields directly.
 */
public class MyHistoryDoc extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    static final String TAG = MyHistoryDoc.class.getName();
    /**
     * Rows come from setData in both DataTask stages; onReceiver changes single rows by file id.
     */
    LogBizAdapter adapter;
    ProgressBar bar_loading;
    ListView mListView;
    /**
     * Refresh is disabled on it, so it only hosts the inner ListView that gets the adapter.
     */
    PullToRefreshListView pullListView;
    /**
     * Made visible only when a server answer leaves no rows.
     */
    TextView txt_empty;

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        // Only back is handled; it goes home and requires activity to be a MainActivity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView()");

        View v = inflater.inflate(R.layout.fragment_myhistory, container, false);
        pullListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) v.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) v.findViewById(R.id.bar_loading);

        // List shown, empty text and loader hidden until the first load changes them.
        pullListView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated()");

        // No pull refresh: the list reloads only here and on an operate broadcast's end step.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);

        mListView = pullListView.getRefreshableView();
        adapter = new LogBizAdapter(getApp());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Relies on the views set in onCreateView, since onPreExecute shows the loader
        // immediately.
        new DataTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView()");
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        // An intent without an action is dropped; the branches are exclusive and tested in order.
        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {// 传输任务：进度
            String tAction = intent.getStringExtra("DATA_ACTION");
            // Non-download task actions leave the list untouched.
            if (tAction.equals("ACTION_DOWNLOAD")) {// 下载：进度
                // Absent extras read as 0.
                long fid = intent.getLongExtra("DATA_FILEID", 0);
                long length = intent.getLongExtra("DATA_PROGRESS", 0);
                adapter.updateProgess_Down(length, fid, mListView);
            }

        } else if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {// 传输任务：完成
            String tAction = intent.getStringExtra("DATA_ACTION");
            if (tAction.equals("ACTION_DOWNLOAD")) {// 下载：完成
                long fid = intent.getLongExtra("DATA_FILEID", 0);
                // Uses the same file id as the progress branch to find the row.
                adapter.downloadCompleted(fid, mListView);
                adapter.update();
            }

        } else if (DocHandler.isOperateAction(action)) {
            // A missing step reads as 0; intermediate steps are ignored and only the end step
            // reloads.
            int step = intent.getIntExtra("step", 0);
            if (step == WebServiceManager.STEP_END) {
                new DataTask().execute();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolved by the list rather than with the position - 1 shift of onItemClick; a
        // non-ItemInfo row leaves the press unconsumed.
        Object object = parent.getItemAtPosition(position);
        if (!(object instanceof LogBizAdapter.ItemInfo))
            return false;

        LogBizAdapter.ItemInfo item = (LogBizAdapter.ItemInfo) object;
        if (item.logBizInfo == null)
            return false;

        LogBizInfo info = item.logBizInfo;
        // Delete entries get no menu.
        if ("delete".equals(info.getOperate())) {
            return false;
        }

        // 上下文快捷菜单
        DialogUtils.showLogDocItems(getMainActivity(), info, new ContextMenuListener(info));
        // Consuming the press stops an ordinary click from following.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Positions are one ahead of adapter indexes, so position 1 reads item 0; nothing happens
        // for a null item or missing log info.
        LogBizAdapter.ItemInfo item = adapter.getItem(position - 1);
        if (item == null || item.logBizInfo == null)
            return;
        LogBizInfo info = item.logBizInfo;

        // Folders open with just the server id; files need the server code, and one on an unknown
        // server is skipped. Other types are ignored.
        if (item.isFolder || info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
            DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);

        } else if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {
            ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), info.getServerId());
            if (serverInfo == null) {
                return;
            }
            // Passes version and name, which menu item 1 does not.
            DocHandler.openFile(info.getFid(), info.getVersion(), info.getFName(), serverInfo.getServerCode(), getMainActivity());
        }
    }

    /**
     * One instance per long press; its server, looked up once in the constructor, serves every
     * choice.
     */
    final class ContextMenuListener implements ContextMenu.OnItemClickListener {
        LogBizInfo info;
        ServerInfo serverInfo;

        public ContextMenuListener(LogBizInfo info) {
            this.info = info;
            serverInfo = HostUtils.getServerInfo(getContext(), this.info.getServerId());
        }

        @Override
        public void onItemClick(Dialog dialog, ContextMenu.ItemInfo item) {
            // An unknown server drops every choice, including those needing only the server id.
            if (serverInfo == null) {
                return;
            }

            // 快捷菜单项点击
            String serverCode = serverInfo.getServerCode();// 服务器标识
            // If the type is neither, the clipboard, favorite and interest choices have no effect.
            boolean isFolder = info.getFType() == Constant.Doc.DOC_TYPE_FOLDER;
            boolean isFile = info.getFType() == Constant.Doc.DOC_TYPE_FILE;

            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            // Unlisted ids do nothing.
            switch (item.itemId) {
                case 1:// 打开
                    // Opens by id and server code only, through getActivity.
                    DocHandler.openFile(info.getFid(), serverCode, getActivity());
                    break;

                case 2:// 剪切
                    // The third argument is 3 for a folder and 2 for a file; the other values
                    // describe location, name and owner.
                    if (isFolder) {
                        ClipBoardUtils.addClipboard(getContext(), 1, 3,
                                info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                    } else if (isFile) {
                        ClipBoardUtils.addClipboard(getContext(), 1, 2,
                                info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                    }
                    break;

                case 6:// 扫描件查看
                    // Same call as item 8 except the boolean is true here and false there.
                    DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), true, getMainActivity());
                    break;

                case 8:// 历史版本
                    DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), false, getMainActivity());
                    break;

                case 9: // 添加常用
                    // Ids go in a one-element list; with a null listener the result is not
                    // reported back here.
                    ArrayList<Long> addFIds = new ArrayList<Long>();
                    addFIds.add(info.getFid());
                    if (isFolder) {
                        manager.addFolderFavorite(addFIds, serverCode, null);
                    } else if (isFile) {
                        manager.addFileFavorite(addFIds, serverCode, null);
                    }
                    break;

                case 10:// 取消常用
                    ArrayList<Long> delFIds = new ArrayList<Long>();
                    delFIds.add(info.getFid());
                    if (isFolder) {
                        manager.delFolderFavorite(delFIds, serverCode, null);
                    } else if (isFile) {
                        manager.delFileFavorite(delFIds, serverCode, null);
                    }
                    break;

                case 12:// 打开所在文件夹
                    // Only a positive parent id opens anything.
                    if (info.getParentFolderId() > 0) {
                        DocHandler.openFolder(info.getParentFolderId(), info.getServerId(), getMainActivity(), false);
                    }
                    break;

                case 14:// 添加关注
                    ArrayList<Long> attentionFIds = new ArrayList<Long>();
                    attentionFIds.add(info.getFid());
                    if (isFolder) {
                        manager.addFolderInterest(attentionFIds, serverCode, null);
                    } else if (isFile) {
                        manager.addFileInterest(attentionFIds, serverCode, null);
                    }
                    break;

                case 15:// 取消关注
                    ArrayList<Long> attentionCancelFIds = new ArrayList<Long>();
                    attentionCancelFIds.add(info.getFid());
                    if (isFolder) {
                        manager.delFolderInterest(attentionCancelFIds, serverCode, null);
                    } else if (isFile) {
                        manager.delFileInterest(attentionCancelFIds, serverCode, null);
                    }
                    break;

                case 20:// 打开文件夹
                    // Opens the entry itself, where 12 opens its parent.
                    DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);
                    break;
            }
        }
    }

    /**
     * Each load builds a new task and DAO.
     */
    final class DataTask extends AsyncTask<Void, Void, List<LogBizInfo>> {
        /**
         * Bound when the task is constructed to the user id and the StateManager main code current
         * then.
         */
        LogBizDao logBizDao = new LogBizDao(getContext(), LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()));

        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<LogBizInfo> doInBackground(Void... params) {
            return logBizDao.getMyHistoryList();
        }

        @Override
        protected void onPostExecute(List<LogBizInfo> result) {
            // Cached rows, when present, replace the list and hide the loader early; an empty
            // cache keeps old rows and the loader until the server replies.
            if (result.size() > 0) {
                bar_loading.setVisibility(View.GONE);
                adapter.setData(result);
            }

            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            // The reply overrides the cached rows and is saved, so the next cache read begins from
            // it.
            manager.getMyLastVisit(new WebServiceManager.WebServiceListener<LogBizInfo>() {
                @Override
                public void onPost(List<LogBizInfo> results) {
                    bar_loading.setVisibility(View.GONE);
                    // A null reply keeps the current rows and writes nothing.
                    if (results != null) {
                        adapter.setData(results);
                        logBizDao.saveMyHistory(results);
                    }
                    // A later load that brings rows hides the empty text again.
                    txt_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
