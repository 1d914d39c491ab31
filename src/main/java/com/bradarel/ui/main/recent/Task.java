/*
 * Shows the recent upload and download tasks stored in two DAOs, and keeps their rows current from
 * broadcasts sent by the transfer service. onCreateView only finds the views. onActivityCreated
 * attaches the adapter and listeners, opens both DAOs for the logged-in user and main code, then
 * loads data through DataTask, which reads both DAOs in the background and hands the lists to the
 * adapter. onReceiver turns each broadcast into an adapter state change, long-press offers
 * per-task actions, and tap opens a file. The DAO, adapter and list fields are set in
 * onActivityCreated, so refresh, menu and broadcast handling depend on it having run first.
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

import com.bradarel.R;
import com.bradarel.cache.Logs;
import com.bradarel.db.DownloadDao;
import com.bradarel.db.UploadDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.model.DocDownInfo;
import com.bradarel.model.DocUpInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.TaskAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.ui.main.cloudoc.FavoriteDoc;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.menu.OptionsMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.List;

public class Task extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {

    /**
     * The tag is FavoriteDoc's class name, so this fragment's log lines appear under that class's
     * tag.
     */
    static final String TAG = FavoriteDoc.class.getName();

    PullToRefreshListView pullListView;
    /**
     * Inner ListView taken from pullListView in onActivityCreated; it is null until then, and the
     * progress handlers pass it to the adapter.
     */
    ListView mListView;
    ProgressBar bar_loading;
    TextView txt_empty;
    TaskAdapter adapter;

    /**
     * Both DAOs are obtained in onActivityCreated, scoped to the logged-in user id and the saved
     * main code; DataTask, the clear menu and the long-press removal all use them.
     */
    DownloadDao downDao;
    UploadDao upDao;

    /**
     * Only the back key is handled, and it returns to the home screen; other keys are ignored. The
     * cast requires the host activity to be a MainActivity.
     */
    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                ((MainActivity) activity).showHome();
                break;
        }
    }

    /**
     * Only inflates the layout and finds its views; the adapter and listeners are attached later
     * in onActivityCreated. The loading bar starts hidden until DataTask's onPreExecute shows it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_task, container, false);

        pullListView = view.findViewById(R.id.pull_refresh_list);
        txt_empty = view.findViewById(R.id.list_empty);
        bar_loading = view.findViewById(R.id.bar_loading);

        pullListView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated()");

        // Pull-to-refresh is disabled, so the list reloads only through onRefresh(true), never by
        // a pull gesture.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);

        mListView = pullListView.getRefreshableView();

        adapter = new TaskAdapter(getContext());
        mListView.setAdapter(adapter);
        // txt_empty becomes visible automatically whenever the adapter holds no items.
        mListView.setEmptyView(txt_empty);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);

        String mainCode = PreferencesUtils.getMainCode(getContext());
        downDao = DownloadDao.getInstance(getContext(), LoginedUser.getId(getContext()), mainCode);
        upDao = UploadDao.getInstance(getContext(), LoginedUser.getId(getContext()), mainCode);

        // First load of both task lists once the DAOs exist.
        onRefresh(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView()");
    }

    /**
     * A false argument does nothing; each true call starts a new DataTask that reloads both lists
     * from the DAOs.
     */
    @Override
    public void onRefresh(boolean refresh) {
        if (refresh) {
            new DataTask().execute();
        }
    }

    @Override
    public boolean onMenuOpened(Activity activity) {
        // Only menu item 11 acts: it deletes rows with status -1 from both the download and the
        // upload DAO, then reloads, so the list matches the database. Any other item id is
        // ignored.
        DialogUtils.showClearTaskMenu(activity, new OptionsMenu.OnItemClickListener() {
            @Override
            public void onClicked(OptionsMenu.MenuInfo info) {
                if (info.id == 11) {
                    downDao.deleteByStatus(-1);
                    upDao.deleteByStatus(-1);
                    onRefresh(true);
                }
            }
        });
        return super.onMenuOpened(activity);
    }

    @Override
    public void onReceiver(Activity activity, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            // A task start sets the row state to 1. Stop and exit set 2, wait sets 3 and error
            // sets 0, so the same two adapter methods serve four events.
            if (action.equals("DocUDService.BROADCAST_TASK_START")) {                               // 任务开始
                String action_name = intent.getStringExtra("DATA_ACTION");                          // 任务动作类型
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");

                if (action_name.equals("ACTION_DOWNLOAD")) {                                        // 下载
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    adapter.updateDownState(fileId, version, serverCode, 1);
                } else if (action_name.equals("ACTION_UPLOAD")) {                                   // 上传
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.updateUpSate(taskId, serverCode, 1);
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {                     // 任务进度
                String action_name = intent.getStringExtra("DATA_ACTION");
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");
                // The progress value is passed to the adapter together with the list view, instead
                // of going through a state code.
                long progress = intent.getLongExtra("DATA_PROGRESS", 0);

                if (action_name.equals("ACTION_DOWNLOAD")) {
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    adapter.refreshDown(mListView, fileId, version, serverCode, progress);
                } else if (action_name.equals("ACTION_UPLOAD")) {
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.refreshUp(mListView, taskId, serverCode, progress);
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {                    // 任务完成
                String action_name = intent.getStringExtra("DATA_ACTION");
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");
                if (action_name.equals("ACTION_DOWNLOAD")) {                                        // 下载完成
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    // Completion uses its own adapter method rather than a numeric state.
                    adapter.completeDown(fileId, version, serverCode);
                } else if (action_name.equals("ACTION_UPLOAD")) {                                   // 上传完成
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.completeUp(taskId, serverCode);
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_STOP")
                || action.equals("DocUDService.BROADCAST_TASK_EXIT")) {                             // 任务停止
                String action_name = intent.getStringExtra("DATA_ACTION");
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");
                if (action_name.equals("ACTION_DOWNLOAD")) {                                        // 下载停止
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    adapter.updateDownState(fileId, version, serverCode, 2);
                } else if (action_name.equals("ACTION_UPLOAD")) {                                   // 上传停止
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.updateUpSate(taskId, serverCode, 2);
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_WAIT")) {                         // 任务等待
                String action_name = intent.getStringExtra("DATA_ACTION");
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");
                if (action_name.equals("ACTION_DOWNLOAD")) {                                        // 下载等待
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    adapter.updateDownState(fileId, version, serverCode, 3);
                } else if (action_name.equals("ACTION_UPLOAD")) {                                   // 上传等待
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.updateUpSate(taskId, serverCode, 3);
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_ERROR")) {                        // 任务失败
                String action_name = intent.getStringExtra("DATA_ACTION");
                String serverCode = intent.getStringExtra("DATA_SERVERCODE");
                if (action_name.equals("ACTION_DOWNLOAD")) {                                        // 下载失败
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    String version = intent.getStringExtra("DATA_VERSION");
                    adapter.updateDownState(fileId, version, serverCode, 0);
                } else if (action_name.equals("ACTION_UPLOAD")) {                                   // 上传失败
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    adapter.updateUpSate(taskId, serverCode, 0);
                }
            }
        }
    }

    /**
     * Returns true when the item is a download or an upload, which consumes the long-press; for a
     * null or any other item it returns false, so normal handling continues.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object != null) {
            if (object instanceof DocDownInfo) {
                final DocDownInfo docDownInfo = (DocDownInfo) object;
                DialogUtils.showUDTaskItems(getMainActivity(), docDownInfo,  new ContextMenu.OnItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, ContextMenu.ItemInfo info) {
                        // Item 22 starts, 23 stops and 24 deletes the task through TaskAdapter.
                        // Item 21 only drops the row and its DAO record, without calling
                        // TaskAdapter.
                        switch (info.itemId) {
                            case 22:
                                TaskAdapter.startDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), getContext());
                                break;
                            case 23:
                                TaskAdapter.stopDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), getContext());
                                break;
                            case 24:
                                TaskAdapter.deleteDown(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode(), getContext());
                                // The position given by the ListView is one ahead of the adapter
                                // index here, so a long-press at position 3 removes adapter item
                                // 2.
                                adapter.remove(position - 1);
                                break;
                            case 21:
                                adapter.remove(position - 1);
                                // The row is removed from the adapter before the record is deleted
                                // from the database, so the list changes even if the DAO call is
                                // slow.
                                downDao.delete(docDownInfo.getFileId(), docDownInfo.getVersion(), docDownInfo.getServerCode());
                                break;
                        }
                    }
                });
                return true;

            } else if (object instanceof DocUpInfo) {
                final DocUpInfo docUpInfo = (DocUpInfo) object;
                DialogUtils.showUDTaskItems(getMainActivity(), docUpInfo, new ContextMenu.OnItemClickListener() {
                    @Override
                    public void onItemClick(Dialog dialog, ContextMenu.ItemInfo info) {
                        // Same item ids as the download menu, but upload tasks are addressed by
                        // their task id and server code alone, with no version.
                        switch (info.itemId) {
                            case 22:
                                TaskAdapter.startUp(docUpInfo.getId(), docUpInfo.getServerCode(), getContext());
                                break;
                            case 23:
                                TaskAdapter.stopUp(docUpInfo.getId(), docUpInfo.getServerCode(), getContext());
                                break;
                            case 24:
                                TaskAdapter.deleteUp(docUpInfo.getId(), docUpInfo.getServerCode(), getContext());
                                adapter.remove(position - 1);
                                break;
                            case 21:
                                adapter.remove(position - 1);
                                // Unlike case 24, this deletes only the upload record by id and
                                // does not go through TaskAdapter.
                                upDao.delete(docUpInfo.getId());
                                break;
                        }
                    }
                });
                return true;
            }
        }
        return false;
    }

    /**
     * Only an item whose state is -1 opens its file through DocHandler; taps on items in any other
     * state do nothing. Downloads and uploads pass the same fields to openFile.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object != null) {
            if (object instanceof DocDownInfo) {
                DocDownInfo info = (DocDownInfo) object;
                if (info.getState() == -1) {    // 打开文件
                    DocHandler.openFile(info.getFileId(), info.getVersion(), info.getFileName(),
                            info.getServerCode(), getMainActivity());
                }
            } else if (object instanceof DocUpInfo) {
                DocUpInfo info = (DocUpInfo) object;
                if (info.getState() == -1) {
                    DocHandler.openFile(info.getFileId(), info.getVersion(), info.getFileName(),
                            info.getServerCode(), getMainActivity());
                }
            }
        }
    }

    /**
     * onPreExecute shows the loading bar on the UI thread, doInBackground reads both DAOs off the
     * UI thread, and onPostExecute hides the bar and passes both lists to the adapter back on the
     * UI thread. As an inner class it holds a reference to this fragment.
     */
    final class DataTask extends AsyncTask<Void, Void, Void> {

        /**
         * Filled in doInBackground and read only in onPostExecute; AsyncTask runs these in that
         * order, which hands the lists safely from the background thread to the UI thread.
         */
        List<DocDownInfo> downList;
        List<DocUpInfo> upList;

        @Override
        protected void onPreExecute() {
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            downList = downDao.getAllData();
            upList = upDao.getAllData();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bar_loading.setVisibility(View.GONE);
            // The adapter receives the downloads and the uploads as two separate lists in one
            // call, so both kinds of task are refreshed together.
            adapter.setData(downList, upList);
        }
    }
}
