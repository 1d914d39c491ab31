/*
 * Lists document log entries (LogBizInfo) from the colleague history and lets the user open or act
 * on them. DataTask loads in two stages: it reads the locally cached colleague history through
 * LogBizDao off the main thread, shows it if non-empty, then asks WebServiceManager for the
 * server's log list and, on answer, replaces the rows and saves them back to the cache. Taps open
 * a folder or file, and long taps open a menu whose choice ContextMenuListener turns into
 * DocHandler, clipboard or web calls. onReceiver keeps download progress in rows current and
 * reruns DataTask when a document operation reports its end step. The view fields set in
 * onCreateView must exist before onActivityCreated wires the adapter and starts the first load.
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
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.LogBizAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment is itself the click and long-click listener of its list, so the callbacks below
 * reach the adapter and views through its fields directly.
 */
public class ColleageDoc extends BaseFragment implements
        AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    static final String TAG = ColleageDoc.class.getName();
    /**
     * Holds the rows; each DataTask stage replaces its data through setData, and onReceiver
     * updates single rows in place by file id.
     */
    LogBizAdapter adapter;
    ProgressBar bar_loading;
    ListView mListView;
    /**
     * Only a wrapper here: refresh is switched off, and the inner ListView from getRefreshableView
     * carries the adapter and listeners.
     */
    PullToRefreshListView pullListView;
    /**
     * Shown only after a server answer leaves the adapter with no rows.
     */
    TextView txt_empty;

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        // Only the back key is handled; it returns to the home view, and activity must be a
        // MainActivity or the cast throws.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView()");

        View v = inflater.inflate(R.layout.fragment_colleage, container, false);
        pullListView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) v.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) v.findViewById(R.id.bar_loading);

        // Starting state: list visible, empty text and loader hidden until DataTask changes them.
        pullListView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated()");

        // With pull refresh disabled, reloads come only from this method and from operate
        // broadcasts in onReceiver.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);

        mListView = pullListView.getRefreshableView();
        adapter = new LogBizAdapter(getApp());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        // Must run after the view fields are set, because onPreExecute shows bar_loading at once.
        new DataTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView()");
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        // Intents with no action are ignored; the three branches below are exclusive and tested in
        // this order.
        String action = intent.getAction();
        if (action == null)
            return;

        if (action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {// 传输任务：进度
            String tAction = intent.getStringExtra("DATA_ACTION");
            // Only download tasks change the list; broadcasts for any other task action do nothing
            // here.
            if (tAction.equals("ACTION_DOWNLOAD")) {// 下载：进度
                // Missing file id or progress extras read as 0.
                long fid = intent.getLongExtra("DATA_FILEID", 0);
                long length = intent.getLongExtra("DATA_PROGRESS", 0);
                adapter.updateProgess_Down(length, fid, mListView);
            }

        } else if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {// 传输任务：完成
            String tAction = intent.getStringExtra("DATA_ACTION");
            if (tAction.equals("ACTION_DOWNLOAD")) {// 下载：完成
                long fid = intent.getLongExtra("DATA_FILEID", 0);
                // The finished row is found by the same file id the progress branch uses.
                adapter.downloadCompleted(fid, mListView);
                adapter.update();
            }

        } else if (DocHandler.isOperateAction(action)) {
            // A missing step extra reads as 0; only the end step of an operation reloads, so
            // intermediate steps leave the list as it is.
            int step = intent.getIntExtra("step", 0);
            if (step == WebServiceManager.STEP_END) {
                new DataTask().execute();
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Resolves the row through the list itself rather than with the position - 1 shift used in
        // onItemClick; anything that is not an ItemInfo leaves the long press unconsumed.
        Object object = parent.getItemAtPosition(position);
        if (!(object instanceof LogBizAdapter.ItemInfo))
            return false;

        LogBizAdapter.ItemInfo item = (LogBizAdapter.ItemInfo) object;
        if (item.logBizInfo == null)
            return false;

        LogBizInfo info = item.logBizInfo;
        // Entries logged as a delete get no menu, and returning false leaves the press unhandled.
        if ("delete".equals(info.getOperate())) {
            return false;
        }

        // 上下文快捷菜单
        DialogUtils.showLogDocItems(getMainActivity(), info, new ContextMenuListener(info));
        // True consumes the long press, so no ordinary click follows it.
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // List positions run one ahead of adapter indexes here, so a tap at position 1 reads
        // adapter item 0; a null item or one without log info ends the tap.
        LogBizAdapter.ItemInfo item = adapter.getItem(position - 1);
        if (item == null || item.logBizInfo == null)
            return;
        LogBizInfo info = item.logBizInfo;

        // Either the item's folder flag or a folder type on the log routes to openFolder, which
        // needs only the server id; files also need the server code, and a file whose server is
        // unknown is ignored. Any other type does nothing.
        if (item.isFolder || info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
            DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);

        } else if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {
            ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), info.getServerId());
            if (serverInfo == null) {
                return;
            }
            // Unlike menu item 1, this open also passes the entry's version and name.
            DocHandler.openFile(info.getFid(), info.getVersion(), info.getFName(), serverInfo.getServerCode(), getMainActivity());
        }
    }

    /**
     * Created once per long press for one entry; the server lookup happens in the constructor and
     * serves whichever menu item is picked.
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
            // With no known server for the entry every choice is dropped, even 6, 12 and 20, which
            // use only the server id.
            if (serverInfo == null) {
                return;
            }

            // 快捷菜单项点击
            String serverCode = serverInfo.getServerCode();// 服务器标识
            // An entry can be neither type; then the clipboard, favorite and interest cases do
            // nothing.
            boolean isFolder = info.getFType() == Constant.Doc.DOC_TYPE_FOLDER;
            boolean isFile = info.getFType() == Constant.Doc.DOC_TYPE_FILE;

            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            // Ids not matched below are ignored.
            switch (item.itemId) {
                case 1:// 打开
                    // This open passes only the id and server code, and uses getActivity rather
                    // than getMainActivity.
                    DocHandler.openFile(info.getFid(), serverCode, getActivity());
                    break;

                case 2:// 剪切
                    // Folders and files differ only in the third argument, 3 for a folder and 2
                    // for a file; the rest is the entry's location, name and owner.
                    if (isFolder) {
                        ClipBoardUtils.addClipboard(getContext(), 1, 3,
                                info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                    } else if (isFile) {
                        ClipBoardUtils.addClipboard(getContext(), 1, 2,
                                info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                    }
                    break;

                case 6:// 扫描件查看
                    // Items 6 and 8 share openLogVersion and differ only in the boolean, true for
                    // 6 and false for 8.
                    DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), true, getMainActivity());
                    break;

                case 8:// 历史版本
                    DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), false, getMainActivity());
                    break;

                case 9: // 添加常用
                    // The web calls take lists, so the single id is wrapped; passing a null
                    // listener means no result comes back to this class.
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
                    // A parent id of 0 or less counts as none, and the choice does nothing.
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
                    // Opens the entry itself as a folder, whereas 12 opens its parent.
                    DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);
                    break;
            }
        }
    }

    /**
     * A fresh task, with its own DAO, is built for every load.
     */
    final class DataTask extends AsyncTask<Void, Void, List<LogBizInfo>> {
        /**
         * The field initializer runs when the task is constructed, so the DAO is bound to the user
         * id and main code current at that moment.
         */
        LogBizDao logBizDao = new LogBizDao(getContext(), LoginedUser.getId(getContext()), PreferencesUtils.getMainCode(getContext()));

        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.VISIBLE);
        }

        /**
         * Only the cache read runs off the main thread; the server request starts in
         * onPostExecute.
         */
        @Override
        protected List<LogBizInfo> doInBackground(Void... args) {
            return logBizDao.getColleagueHistoryList();
        }

        @Override
        protected void onPostExecute(List<LogBizInfo> result) {
            // An empty cache keeps the previous rows; unlike MyHistoryDoc, the loader stays
            // visible until the server answers even when cached rows are shown.
            if (result.size() > 0) {
                adapter.setData(result);
            }

            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            // The server answer overrides the cached rows and is written back, so the next local
            // read starts from it.
            manager.getLogListAllInServer(0, new WebServiceManager.WebServiceListener<LogBizInfo>() {
                @Override
                public void onPost(List<LogBizInfo> results) {
                    bar_loading.setVisibility(View.GONE);
                    // A null answer keeps whatever the adapter already shows and saves nothing.
                    if (results != null) {
                        adapter.setData(results);
                        logBizDao.saveColleagueHistory(results);
                    }
                    // A later load that brings rows hides the empty text again.
                    txt_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
