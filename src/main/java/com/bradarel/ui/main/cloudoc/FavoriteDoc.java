/*
 * Lists the user's favorite files and folders, first from a local store and then from the server,
 * and routes taps, long presses and broadcasts to document actions. onActivityCreated wires a
 * FavoriteAdapter to the list and starts DataTask, which reads FavoriteDao in the background,
 * shows any cached rows, then asks WebServiceManager for the list and saves the reply back to the
 * store. onReceiver feeds download progress and completion into the adapter and reloads the list
 * when a document operation reaches its end step. Taps open a folder or file; long presses open a
 * menu whose choices ContextMenuListener turns into calls on DocHandler, ClipBoardUtils or
 * WebServiceManager, all only when the item's server is known.
 */
package com.bradarel.ui.main.cloudoc;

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
import com.bradarel.db.FavoriteDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.FavoriteAdapter;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

public class FavoriteDoc extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener {
    static final String TAG = FavoriteDoc.class.getName();
    PullToRefreshListView pullListView;
    ListView mListView;
    FavoriteAdapter adapter;
    TextView txt_empty;
    ProgressBar bar_loading;

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        // Back returns to the main activity's home view and other keys are ignored; the activity
        // is cast to MainActivity, so this fragment must be hosted there.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ((MainActivity) activity).showHome();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.fragment_favorite, container, false);
        pullListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) view.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) view.findViewById(R.id.bar_loading);
        // Start with the list shown and both the empty text and loading bar hidden; DataTask and
        // its server reply toggle the latter two.
        pullListView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated()");
        // Pulling is disabled, so the list is refreshed only by DataTask runs, never by a gesture.
        pullListView.setMode(PullToRefreshBase.Mode.DISABLED);
        pullListView.setLoadingVisibility(false, false);
        mListView = pullListView.getRefreshableView();
        // The adapter and mListView must be set before DataTask runs and before any broadcast
        // arrives, since onPostExecute and onReceiver both use them.
        adapter = new FavoriteAdapter(getContext());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        new DataTask().execute();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView()");
    }

    @Override
    public void onReceiver(final Activity activity, final Intent intent) {
        String messageAction = intent.getAction();
        if (messageAction != null) {
            // Progress and completion are handled only for downloads; a missing file id or
            // progress extra reads as 0.
            if (messageAction.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {
                String action = intent.getStringExtra("DATA_ACTION");
                if (action.equals("ACTION_DOWNLOAD")) {
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    long progress = intent.getLongExtra("DATA_PROGRESS", 0);
                    adapter.updateProgess_Down(progress, fileId, mListView);
                }
            } else if (messageAction.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {
                String action = intent.getStringExtra("DATA_ACTION");
                if (action.equals("ACTION_DOWNLOAD")) {
                    long fileId = intent.getLongExtra("DATA_FILEID", 0);
                    adapter.downloadCompleted(fileId, mListView);
                    // After the row for fileId is marked complete, update refreshes the adapter as
                    // a whole.
                    adapter.update();
                }
            } else if (DocHandler.isOperateAction(messageAction)) {
                // Only STEP_END reloads, by starting a fresh DataTask that rereads the store and
                // the server, so a finished operation is reflected in the list.
                int step = intent.getIntExtra("step", 0);
                switch (step) {
                    case WebServiceManager.STEP_END:
                        new DataTask().execute();
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        // getItemAtPosition resolves the list position itself, so unlike onItemClick no offset is
        // applied; rows that are not DocItems holding a BaseBizExInfo leave the long press
        // unconsumed by returning false.
        Object object = adapterView.getItemAtPosition(position);
        if (object instanceof FavoriteAdapter.DocItem) {
            FavoriteAdapter.DocItem docItem = (FavoriteAdapter.DocItem) object;
            if (docItem.info instanceof BaseBizExInfo) {
                BaseBizExInfo info = (BaseBizExInfo) docItem.info;
                DialogUtils.showFavoriteDocItems(getMainActivity(), info, new ContextMenuListener(info));
                return true;
            }
        }
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
        // The adapter is queried with the list position minus one, so list position 1 reads
        // adapter row 0; a null row ends the click.
        FavoriteAdapter.DocItem item = adapter.getItem(position - 1);
        if (item == null) {
            return;
        }
        // Folders open only when the type also says folder, and files only when it says file and
        // the server id resolves to a ServerInfo, whose code goes to openFile with the version and
        // name.
        if (item.isFolder) {
            if (item.info instanceof BaseBizExInfo) {
                BaseBizExInfo info = (BaseBizExInfo) item.info;
                if (info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
                    DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);
                }
            }
        } else {
            if (item.info instanceof BaseBizExInfo) {
                BaseBizExInfo info = (BaseBizExInfo) item.info;
                if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {
                    ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), info.getServerId());
                    if (serverInfo != null) {
                        DocHandler.openFile(info.getFid(), info.getVersion(), info.getFName(),
                                serverInfo.getServerCode(), getMainActivity());
                    }
                }
            }
        }
    }

    /**
     * 我收藏的右键菜单监听器。
     */
    final class ContextMenuListener implements ContextMenu.OnItemClickListener {
        BaseBizExInfo info;
        /**
         * The item's server is looked up once, when the menu listener is built; if it is null,
         * every menu choice does nothing.
         */
        ServerInfo serverInfo;

        public ContextMenuListener(BaseBizExInfo info) {
            this.info = info;
            serverInfo = HostUtils.getServerInfo(getContext(), info.getServerId());
        }

        @Override
        public void onItemClick(Dialog dialog, ContextMenu.ItemInfo item) {
            if (serverInfo != null) {
                String code = serverInfo.getServerCode();
                // Both flags come from the same type value; an item that is neither skips the
                // clipboard, favorite and interest choices.
                boolean isFolder = false;
                if (info.getFType() == Constant.Doc.DOC_TYPE_FOLDER) {
                    isFolder = true;
                }
                boolean isFile = false;
                if (info.getFType() == Constant.Doc.DOC_TYPE_FILE) {
                    isFile = true;
                }
                WebServiceManager manager = WebServiceManager.getInstance(getContext());
                // Ids 6 and 8 differ only in the boolean passed to openLogVersion; 10, 14 and 15
                // each send a one-element id list with the server code and a null listener; ids
                // without a case are ignored.
                switch (item.itemId) {
                    case 1:
                        // Unlike onItemClick, this opens by id and server code alone, without
                        // version or name.
                        DocHandler.openFile(info.getFid(), code, getActivity());
                        break;
                    case 2:
                        if (isFolder) {
                            // Folder and file differ only in the third argument, 3 versus 2.
                            ClipBoardUtils.addClipboard(getContext(), 1, 3, info.getServerId(),
                                    info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        } else if (isFile) {
                            ClipBoardUtils.addClipboard(getContext(), 1, 2, info.getServerId(),
                                    info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        }
                        break;
                    case 6:
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(),
                                true, getMainActivity());
                        break;
                    case 8:
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(),
                                false, getMainActivity());
                        break;
                    case 10:
                        ArrayList<Long> cfIds = new ArrayList<>();
                        cfIds.add(info.getFid());
                        if (isFolder) {
                            manager.delFolderFavorite(cfIds, code, null);
                        } else if (isFile) {
                            manager.delFileFavorite(cfIds, code, null);
                        }
                        break;
                    case 12:
                        // A parent id of 0 or less opens nothing.
                        if (info.getParentFolderId() > 0) {
                            // The item's server id goes in the second argument, as onItemClick
                            // passes it.
                            DocHandler.openFolder(info.getParentFolderId(), info.getServerId(), getMainActivity(), false);
                        }
                        break;
                    case 20:
                        // Item 20 opens the item itself on its own server.
                        DocHandler.openFolder(info.getFid(), info.getServerId(), getMainActivity(), false);
                        break;
                    case 14:
                        ArrayList<Long> iIds = new ArrayList<>();
                        iIds.add(info.getFid());
                        if (isFolder) {
                            manager.addFolderInterest(iIds, code, null);
                        } else if (isFile) {
                            manager.addFileInterest(iIds, code, null);
                        }
                        break;
                    case 15:
                        ArrayList<Long> ciIds = new ArrayList<>();
                        ciIds.add(info.getFid());
                        if (isFolder) {
                            manager.delFolderInterest(ciIds, code, null);
                        } else if (isFile) {
                            manager.delFileInterest(ciIds, code, null);
                        }
                        break;
                }
            }
        }
    }

    final class DataTask extends AsyncTask<Void, Void, List<BaseBizExInfo>> {
        /**
         * The DAO is built when the task object is created, on the calling thread, keyed by the
         * logged-in user id and the main server code.
         */
        FavoriteDao favoriteDao = new FavoriteDao(getContext(),
                LoginedUser.getId(getContext()), StateManager.getMainCode(getContext()));

        @Override
        protected void onPreExecute() {
            // The bar stays visible until cached rows arrive or the server answers.
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected List<BaseBizExInfo> doInBackground(Void... voids) {
            return favoriteDao.getFavoriteList();
        }

        @Override
        protected void onPostExecute(List<BaseBizExInfo> infos) {
            // Cached rows show at once only when there are some; an empty cache keeps the bar up
            // until the server reply.
            if (infos.size() > 0) {
                bar_loading.setVisibility(View.GONE);
                adapter.setData(infos);
            }
            WebServiceManager manager = WebServiceManager.getInstance(getContext());
            // The server request is issued on every run, after the cached step, so its result
            // replaces whatever the cache showed.
            manager.getFavoriteList(new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                @Override
                public void onPost(List<BaseBizExInfo> infos) {
                    bar_loading.setVisibility(View.GONE);
                    if (infos != null) {
                        adapter.setData(infos);
                        // A non-null reply both replaces the adapter data and overwrites the local
                        // store, so the next run's cached step shows it; a null reply keeps the
                        // current rows.
                        favoriteDao.saveFavoriteList(infos);
                    }
                    // The empty text shows after the server has answered while the adapter is still
                    // empty, and is hidden again once a later load brings rows.
                    txt_empty.setVisibility(adapter.getCount() == 0 ? View.VISIBLE : View.GONE);
                }
            });
        }
    }
}
