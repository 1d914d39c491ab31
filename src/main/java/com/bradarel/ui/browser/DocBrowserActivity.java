/*
 * Lets the user pick files and folders from a document tree and hands the picks back to the caller
 * as an activity result. A home panel of four tiles chooses a root id (-1, -2, -3 or -5). initData
 * then resets the navigation state for that root and either starts a LoadTask or, when several
 * servers are bound, shows the server list. LoadTask reads the local DocDao or FavoriteDao cache
 * off the main thread and shows it; when the connect mode is not 0 it also asks WebServiceManager
 * for fresh rows and folder info. The fields ID_ROOT, mServerInfo, parentId, parentInfo and
 * loadTask are shared by the click handlers, the back key and the task callbacks, and latestTask
 * stops replies from a replaced task from overwriting the newer listing.
 */
package com.bradarel.ui.browser;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.DocDao;
import com.bradarel.db.FavoriteDao;
import com.bradarel.db.ServerDB;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.adapter.DocAdapter;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.PathView;

import java.util.ArrayList;
import java.util.List;

/**
 * Takes three kinds of click: home tiles and toolbar icons through onClick(View), list rows
 * through onItemClick, and path bar items through onClick(String), which the back key also reuses.
 */
public class DocBrowserActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener,
        PathView.OnItemClickListener {
    static final String TAG = DocBrowserActivity.class.getName();

    TextView txt_empty;
    ProgressBar bar_loading;
    DocAdapter adapter;
    LinearLayout layout_home;
    LinearLayout layout_content;
    RelativeLayout layout_company;
    RelativeLayout layout_mine;
    RelativeLayout layout_share;
    RelativeLayout layout_favorite;
    ImageView iv_cancel, iv_ok;
    PathView pathView;
    ListView mListView;

    //-1:企业文档, -2:我的文档, -3:文档共享, -5:收藏
    long ID_ROOT;
    ServerInfo mServerInfo; //选中服务器 ID_ROOT=-1和-3时才有
    /**
     * Id of the folder whose contents are on screen. initData sets it to 0, a server list sets it
     * to the root id, and a finished LoadTask sets it to its fId. Path bar clicks compare against
     * it to skip reloading the folder already shown.
     */
    long parentId;
    /**
     * Folder record used to build the path bar. It is null at a root or a server list, and a
     * LoadTask only fills it when fId is positive.
     */
    BaseBizExInfo parentInfo;
    /**
     * True only when the company or share root found two or more bound servers, so the path bar
     * carries a server level between the root and its folders.
     */
    boolean isMultipleServer;
    /**
     * Task that is running or waiting. onPostExecute clears it to null when it finishes, so the
     * back key reads a non-null value as a load in progress and cancels it instead of navigating.
     */
    LoadTask loadTask;
    /**
     * Set in onPreExecute and never cleared, so the web callbacks compare against it to drop
     * replies from any task that a newer one has replaced.
     */
    LoadTask latestTask;

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            } else {
                if (this.layout_home.getVisibility() == View.VISIBLE) {
                    finish();
                    overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
                } else {
                    String currentItemId = pathView.getCurrentItemId();
                    Logs.i(TAG, "CurrentItemId : " + currentItemId);
                    // A root tag is one of the four root ids as a string, e.g. "-2". Server codes
                    // and positive folder ids are not roots, so they take the previous-item
                    // branch.
                    boolean isRoot = ((currentItemId.equals(String.valueOf(-1L))
                            || currentItemId.equals(String.valueOf(-2L))
                            || currentItemId.equals(String.valueOf(-3L))
                            || currentItemId.equals(String.valueOf(-5L))));
                    if (isRoot) {
                        // The list contents are left as they are; the next tile click calls
                        // initData, which rebuilds them.
                        this.layout_home.setVisibility(View.VISIBLE);
                        this.layout_content.setVisibility(View.GONE);
                        txt_empty.setVisibility(View.GONE);
                        bar_loading.setVisibility(View.GONE);
                    } else {
                        // Going up reuses the path bar handler, so the same reload rules apply,
                        // including skipping the reload when the tag equals parentId.
                        currentItemId = pathView.getPreviousItemId();
                        onClick(currentItemId);
                    }
                }
            }
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.i(TAG, "onCreate");
        setContentView(R.layout.activity_docbrowser);
        layout_home = (LinearLayout) findViewById(R.id.layout_docbrowser_home);
        layout_content = (LinearLayout) findViewById(R.id.layout_docbrowser_content);
        layout_company = (RelativeLayout) findViewById(R.id.main_company_layout);
        layout_mine = (RelativeLayout) findViewById(R.id.main_mine_layout);
        layout_share = (RelativeLayout) findViewById(R.id.main_share_layout);
        layout_favorite = (RelativeLayout) findViewById(R.id.main_favorite_layout);
        iv_cancel = (ImageView) this.findViewById(R.id.iv_cancel);
        iv_ok = (ImageView) this.findViewById(R.id.iv_ok);
        mListView = (ListView) this.findViewById(R.id.listView);
        txt_empty = (TextView) this.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) this.findViewById(R.id.bar_loading);
        pathView = (PathView) this.findViewById(R.id.pathview);
        // The activity always opens on the home panel; the list panel appears only after a tile
        // click.
        layout_home.setVisibility(View.VISIBLE);
        layout_content.setVisibility(View.GONE);
        layout_company.setOnClickListener(this);
        layout_mine.setOnClickListener(this);
        layout_share.setOnClickListener(this);
        layout_favorite.setOnClickListener(this);
        iv_cancel.setOnClickListener(this);
        iv_ok.setOnClickListener(this);
        mListView.setOnItemClickListener(this);
        pathView.setOnItemClickListener(this);
        bar_loading.setVisibility(View.GONE);
        adapter = new DocAdapter(this.getApplication());
        mListView.setAdapter(adapter);
        adapter.setMultiple(true); //多选
        // Items the caller had already selected arrive as two optional parcelable lists, "files"
        // and "folders". Each is copied into BaseBizExInfo records tagged with a file or folder
        // type so the adapter can show them as selected. An absent extra leaves that selection
        // unset.
        ArrayList<TalkBizFileInfo> fileInfos = getIntent().getParcelableArrayListExtra("files");
        ArrayList<TalkBizFolderInfo> folderInfos = getIntent().getParcelableArrayListExtra("folders");
        if (fileInfos != null) {
            List<BaseBizExInfo> temp = new ArrayList<BaseBizExInfo>();
            for (TalkBizFileInfo fileInfo : fileInfos) {
                BaseBizExInfo bizExInfo = new BaseBizExInfo();
                bizExInfo.setFType(Constant.Doc.DOC_TYPE_FILE);
                bizExInfo.setServerId(fileInfo.getServerId());
                bizExInfo.setFid(fileInfo.getFileId());
                bizExInfo.setParentFolderId(fileInfo.getParentFolderId());
                bizExInfo.setFName(fileInfo.getFileName());
                bizExInfo.setVersion(fileInfo.getVersion());
                bizExInfo.setIsShareSetting(fileInfo.isShared());
                temp.add(bizExInfo);
            }
            adapter.setSelectedFiles(temp);
        }
        if (folderInfos != null) {
            List<BaseBizExInfo> temp = new ArrayList<BaseBizExInfo>();
            for (TalkBizFolderInfo folderInfo : folderInfos) {
                // Folder records get no version, unlike the file records above.
                BaseBizExInfo bizExInfo = new BaseBizExInfo();
                bizExInfo.setFType(Constant.Doc.DOC_TYPE_FOLDER);
                bizExInfo.setServerId(folderInfo.getServerId());
                bizExInfo.setFid(folderInfo.getFolderId());
                bizExInfo.setParentFolderId(folderInfo.getParentFolderId());
                bizExInfo.setFName(folderInfo.getFolderName());
                bizExInfo.setIsShareSetting(folderInfo.isShared());
                temp.add(bizExInfo);
            }
            adapter.setSelectedFolders(temp);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.i(TAG, "onDestroy");
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only folder rows react; file rows do nothing here. A ServerInfo row comes from the
        // server list and opens that server at the current root. A BaseBizExInfo folder opens by
        // its id, except under favorites (-5), where folders are not entered.
        final DocAdapter.DocItem docItem = adapter.getItem(position);
        if (docItem != null) {
            if (docItem.isFolder) {
                if (docItem.info instanceof ServerInfo) {
                    final ServerInfo serverInfo = (ServerInfo) docItem.info;
                    // mServerInfo must be set before the LoadTask is built, because its
                    // constructor reads it to choose the server code for the DAOs.
                    mServerInfo = serverInfo;
                    if (ID_ROOT == -1L) {
                        parentId = -1L;
                        parentInfo = null;
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        // The tag passed is the server code, so once loaded the path bar selects
                        // the server item rather than the root.
                        loadTask = new LoadTask(-1L, serverInfo.getServerCode());
                        loadTask.execute();
                    } else if (ID_ROOT == -3L) {
                        parentId = -3L;
                        parentInfo = null;
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(-3L, serverInfo.getServerCode());
                        loadTask.execute();
                    }
                } else if (docItem.info instanceof BaseBizExInfo) {
                    if (ID_ROOT != -5L) {
                        BaseBizExInfo bizExInfo = (BaseBizExInfo) docItem.info;
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        // The folder id doubles as the path bar tag; for example, folder 42 loads
                        // with tag "42".
                        loadTask = new LoadTask(bizExInfo.getFid(), String.valueOf(bizExInfo.getFid()));
                        loadTask.execute();
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_cancel) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
        } else if (view.getId() == R.id.iv_ok) {
            // Builds the result bundle from the adapter's current selection. An empty selection
            // still returns result code 1, but with no list extras.
            Bundle bundle = new Bundle();
            if (getIntent().getBooleanExtra("fromChatCiteFile", false)) { //引用聊天文件，结构不同，需转换
                // Chat callers get back the same two typed lists they passed in, converted field
                // by field in the reverse direction of onCreate.
                ArrayList<TalkBizFileInfo> fileInfos = new ArrayList<TalkBizFileInfo>();
                ArrayList<TalkBizFolderInfo> folderInfos = new ArrayList<TalkBizFolderInfo>();
                for (BaseBizExInfo fileInfo : adapter.getSelectedFiles()) {
                    TalkBizFileInfo info = new TalkBizFileInfo();
                    info.setServerId(fileInfo.getServerId());
                    info.setFileId(fileInfo.getFid());
                    info.setParentFolderId(fileInfo.getParentFolderId());
                    info.setFileName(fileInfo.getFName());
                    info.setShared(fileInfo.getIsShareSetting());
                    fileInfos.add(info);
                }
                for (BaseBizExInfo folderInfo : adapter.getSelectedFolders()) {
                    TalkBizFolderInfo info = new TalkBizFolderInfo();
                    info.setServerId(folderInfo.getServerId());
                    info.setFolderId(folderInfo.getFid());
                    info.setParentFolderId(folderInfo.getParentFolderId());
                    info.setFolderName(folderInfo.getFName());
                    info.setShared(folderInfo.getIsShareSetting());
                    folderInfos.add(info);
                }
                if (!fileInfos.isEmpty()) bundle.putParcelableArrayList("files", fileInfos);
                if (!folderInfos.isEmpty()) bundle.putParcelableArrayList("folders", folderInfos);
            } else {
                // Other callers get one serializable list under "infos", with folders ahead of
                // files.
                ArrayList<BaseBizExInfo> selectedList = new ArrayList<BaseBizExInfo>();
                selectedList.addAll(adapter.getSelectedFolders());
                selectedList.addAll(adapter.getSelectedFiles());
                if (selectedList.size() > 0)
                    bundle.putSerializable("infos", selectedList);
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            // The caller receives result code 1, which is not Activity.RESULT_OK (-1).
            setResult(1, intent);
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_fragment_bottom_out);
        } else if (view.getId() == R.id.main_company_layout) {
            // Each tile shows the list panel and then starts at its root id: company -1, mine -2,
            // share -3, favorite -5.
            this.layout_content.setVisibility(View.VISIBLE);
            this.layout_home.setVisibility(View.GONE);
            initData(-1L);
        } else if (view.getId() == R.id.main_mine_layout) {
            this.layout_content.setVisibility(View.VISIBLE);
            this.layout_home.setVisibility(View.GONE);
            initData(-2L);
        } else if (view.getId() == R.id.main_share_layout) {
            this.layout_content.setVisibility(View.VISIBLE);
            this.layout_home.setVisibility(View.GONE);
            initData(-3L);
        } else if (view.getId() == R.id.main_favorite_layout) {
            this.layout_content.setVisibility(View.VISIBLE);
            this.layout_home.setVisibility(View.GONE);
            initData(-5L);
        }
    }

    @Override
    public void onClick(String selectTag) {
        Logs.i(TAG, "pathview onClick : " + selectTag);
        if (selectTag != null && !selectTag.equals("")) {
            if (ID_ROOT == -1L) {
                if (isMultipleServer) {
                    // Returning to the root level restores the server list through the adapter
                    // instead of starting a task, and sets parentId so the root tag is selected
                    // again.
                    if (selectTag.equals(String.valueOf(-1L))) {
                        parentId = -1L;
                        parentInfo = null;
                        adapter.resetServerList();
                        if (adapter.getCount() > 0)
                            txt_empty.setVisibility(View.GONE);
                        updatePathView(parentId, String.valueOf(-1L));
                    } else if (selectTag.equals(String.valueOf(-3L))) {
                        parentId = -3L;
                        parentInfo = null;
                        adapter.resetServerList();
                        if (adapter.getCount() > 0)
                            txt_empty.setVisibility(View.GONE);
                        updatePathView(parentId, String.valueOf(-3L));
                    } else if (mServerInfo != null && selectTag.equals(mServerInfo.getServerCode())) { //点击当前服务器
                        if (ID_ROOT == -1L) {
                            if (loadTask != null) {
                                loadTask.cancel(true);
                            }
                            loadTask = new LoadTask(-1L, selectTag);
                            loadTask.execute();
                        } else if (ID_ROOT == -3L) {
                            if (loadTask != null) {
                                loadTask.cancel(true);
                            }
                            loadTask = new LoadTask(-3L, selectTag);
                            loadTask.execute();
                        }
                    } else {
                        // Long.valueOf throws NumberFormatException for a tag that is not a root,
                        // not the current server code and not a number.
                        long fId = Long.valueOf(selectTag);
                        // Example: with parentId 42, tag "42" reloads nothing, while tag "7"
                        // cancels any task and loads folder 7.
                        if (fId != parentId) { //已选中不刷新
                            if (loadTask != null) {
                                loadTask.cancel(true);
                            }
                            loadTask = new LoadTask(fId, selectTag);
                            loadTask.execute();
                        }
                    }
                } else {
                    long fId = Long.valueOf(selectTag);
                    if (fId != parentId) { //已选中不刷新
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(fId, selectTag);
                        loadTask.execute();
                    }
                }
            } else if (ID_ROOT == -3L) {
                // The share root works like the company branch, with -3 as its only root tag.
                if (isMultipleServer) {
                    if (selectTag.equals(String.valueOf(-3L))) {
                        parentId = -3L;
                        parentInfo = null;
                        adapter.resetServerList();
                        if (adapter.getCount() > 0)
                            txt_empty.setVisibility(View.GONE);
                        updatePathView(parentId, String.valueOf(-3L));
                    } else if (mServerInfo != null && selectTag.equals(mServerInfo.getServerCode())) { //点击当前服务器
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(-3L, selectTag);
                        loadTask.execute();
                    } else {
                        long fId = Long.valueOf(selectTag);
                        if (fId != parentId) { //已选中不刷新
                            if (loadTask != null) {
                                loadTask.cancel(true);
                            }
                            loadTask = new LoadTask(fId, selectTag);
                            loadTask.execute();
                        }
                    }
                } else {
                    long fId = Long.valueOf(selectTag);
                    if (fId != parentId) { //已选中不刷新
                        if (loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(fId, selectTag);
                        loadTask.execute();
                    }
                }
            } else if (ID_ROOT == -2L
                    || ID_ROOT == -5L) {
                // Mine and favorites never show a server level, so every tag is a folder id or the
                // root id itself; for example, "-2" reloads the mine root when parentId differs.
                long fId = Long.valueOf(selectTag);
                if (fId != parentId) { //已选中不刷新
                    if (loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new LoadTask(fId, selectTag);
                    loadTask.execute();
                }
            }
        }
    }

    /**
     * Resets navigation for a new root: it clears the path bar cache, sets parentId to 0, drops
     * the selected server and folder, and then chooses how to load.
     */
    void initData(long rootId) {
        ID_ROOT = rootId;
        pathView.clearCache();
        parentId = 0L;
        parentInfo = null;
        mServerInfo = null;
        // Mine and favorites load at once, with the root id as both folder id and tag.
        if (ID_ROOT == -2L
                || ID_ROOT == -5L) { //我的文档或收藏直接加载
            if (loadTask != null) {
                loadTask.cancel(true);
                loadTask = null;
            }
            loadTask = new LoadTask(rootId, String.valueOf(rootId));
            loadTask.execute();
            isMultipleServer = false;
        } else if (ID_ROOT == -1L
                || ID_ROOT == -3L) {
            // Company and share depend on the servers bound in ServerDB; with an empty list
            // nothing further happens.
            List<ServerInfo> list = ServerDB.getInstance(getApplicationContext()).getList();
            if (list.size() > 0) {
                if (list.size() == 1) { //只绑定一个服务器时直接显示内容
                    ServerInfo server = list.get(0);
                    // With exactly one server, a task starts only when that server's code matches
                    // the stored main code. mServerInfo stays null, so the task reads from the
                    // main server's code.
                    final String mainCode = PreferencesUtils.getMainCode(this.getApplication());
                    if (mainCode.equals(server.getServerCode())) { //只有主服务器时直接加载
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                        }
                        loadTask = new LoadTask(rootId, String.valueOf(rootId));
                        loadTask.execute();
                    }
                    isMultipleServer = false;
                } else {
                    // With two or more servers the list shows servers instead of folders, and
                    // parentId becomes the root id. Any pending load is cancelled before the
                    // server list is set.
                    parentId = rootId;
                    parentInfo = null;
                    isMultipleServer = true;
                    if (loadTask != null) {
                        loadTask.cancel(true);
                        loadTask = null;
                    }
                    adapter.setServerList(list, true);
                    updatePathView(rootId, String.valueOf(rootId));
                }
            }
        }
    }

    /**
     * Rebuilds the path bar from the selected server and parentInfo through DocHandler, then
     * selects selectTag. The parameter parentId shadows the field, so the log and DocHandler use
     * the value passed in.
     */
    void updatePathView(long parentId, String selectTag) {
        Logs.i(TAG, "updatePathView   parentId=" + parentId + "  parentInfo=" + parentInfo);
        // Both values stay null when no server is chosen, and DocHandler receives them as they
        // are.
        String code = this.mServerInfo == null ? null : this.mServerInfo.getServerCode();
        String name = this.mServerInfo == null ? null : this.mServerInfo.getServerName();
        final String[] idArray = DocHandler.getPathViewItemId(this, code, this.parentInfo, parentId);
        final String[] textArray = DocHandler.getPathViewItemText(this, name, this.parentInfo, parentId);
        pathView.updatePathView(idArray, textArray);
        // The selection is posted to the view's message queue, so it runs after this call returns
        // and the new items are in place.
        pathView.post(new Runnable() {
            @Override
            public void run() {
                pathView.select(selectTag);
            }
        });
    }

    //先加载本地缓存,联网时再从服务器刷新
    final class LoadTask extends AsyncTask<Void, Void, Void> {
        /**
         * Folder id to list. Root ids such as -1 or -2 are passed unchanged to the DAOs and the
         * web service.
         */
        long fId;
        /**
         * Tag that the path bar selects once this load is applied.
         */
        String selectTag;
        int userId;
        /**
         * Server code taken at construction, so a later change of mServerInfo does not move this
         * task to another server.
         */
        String code;
        DocDao docDao;
        FavoriteDao favoriteDao;
        /**
         * Filled in doInBackground and read in onPostExecute on the main thread.
         */
        List<BaseBizExInfo> localBizExList;
        BaseBizExInfo mBizExInfo;

        public LoadTask(long fId, String selectTag) {
            this.fId = fId;
            this.selectTag = selectTag;
            Application app = DocBrowserActivity.this.getApplication();
            userId = LoginedUser.getId(app);
            code = mServerInfo != null ? mServerInfo.getServerCode() :
                    PreferencesUtils.getMainCode(getApplication());
            docDao = new DocDao(getApplicationContext(), userId, code);
            favoriteDao = new FavoriteDao(getApplicationContext(), userId, code);
        }

        @Override
        protected void onPreExecute() {
            // Marking itself latest here, on the main thread at execute time, makes every older
            // task's web callbacks return early.
            latestTask = this;
            txt_empty.setVisibility(View.GONE);
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Favorites read the whole favorite list whatever fId is. Other roots read the cached
            // children of fId and its folder record.
            if (ID_ROOT == -5L) {
                localBizExList = favoriteDao.getFavoriteList();
            } else {
                localBizExList = docDao.getSubItemList(fId);
                mBizExInfo = docDao.getFolderInfo(fId);
            }
            return null;
        }

        @Override
        protected void onCancelled() {
            bar_loading.setVisibility(View.GONE);
            if (adapter.getCount() == 0)
                txt_empty.setVisibility(View.VISIBLE);
            else txt_empty.setVisibility(View.GONE);
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An empty cache result reaches the adapter as null rather than as an empty list.
            if (localBizExList.size() == 0) localBizExList = null;
            adapter.setData(localBizExList, null);

            // The connect mode of this task's server code decides whether the cached rows are
            // final.
            int mode = StateManager.getConnectMode(code, getApplicationContext());
            if (mode == 0) { //断网模式只显示本地缓存
                if (adapter.getCount() == 0) {
                    txt_empty.setVisibility(View.VISIBLE);
                }
                bar_loading.setVisibility(View.GONE);
                // Offline, the task finishes here: it clears loadTask and commits fId as parentId.
                // It keeps the cached folder record only for positive ids, so roots get no folder
                // path.
                loadTask = null;
                parentId = fId;
                parentInfo = fId > 0 ? mBizExInfo : null;
                updatePathView(fId, selectTag);
            } else {
                // Online, cached rows stay visible while fresh rows load; the loading bar stays up
                // only when the cache was empty.
                if (adapter.getCount() > 0) {
                    bar_loading.setVisibility(View.GONE);
                    txt_empty.setVisibility(View.GONE);
                }
                WebServiceManager mgr = WebServiceManager.getInstance(getApplication());
                if (ID_ROOT == -5L) {
                    mgr.getFavoriteList(new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                        @Override
                        public void onPost(List<BaseBizExInfo> result) {
                            // Drops the reply if another task started after this one.
                            if (latestTask != LoadTask.this) return;
                            if (bar_loading.getVisibility() == View.VISIBLE)
                                bar_loading.setVisibility(View.GONE);
                            // With nothing fetched and nothing on screen, the empty text shows and
                            // the adapter is not touched. Otherwise the fetched list, which may be
                            // empty, goes to updateData.
                            if ((result == null || result.size() == 0) && adapter.getCount() == 0) {
                                txt_empty.setVisibility(View.VISIBLE);
                                return;
                            }
                            adapter.updateData(result, null);
                            if (adapter.getCount() == 0) //更新数据后再次判断
                                txt_empty.setVisibility(View.VISIBLE);
                            else txt_empty.setVisibility(View.GONE);
                        }
                    });
                } else {
                    mgr.getSubItemList(fId, code, new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                        @Override
                        public void onPost(String code, List<BaseBizExInfo> result) {
                            // Same staleness check as the favorites reply: only the latest task
                            // may change the list.
                            if (latestTask != LoadTask.this) return;
                            if (bar_loading.getVisibility() == View.VISIBLE)
                                bar_loading.setVisibility(View.GONE);

                            // An empty reply returns early only when nothing is on screen.
                            // Otherwise the empty or null result still goes to updateData below.
                            if (result == null || result.size() == 0) {
                                if (adapter.getCount() == 0) {
                                    txt_empty.setVisibility(View.VISIBLE);
                                    return;
                                }
                            } else {
                                // Server rows lack these fields. They are stamped with the
                                // selected server and the id of the folder this task loaded,
                                // since parentId is set only in the getFolderInfo callback.
                                if (ID_ROOT == -1L
                                        || ID_ROOT == -3L) { //需要服务器id和父文件夹id
                                    for (BaseBizExInfo one : result) {
                                        if (mServerInfo != null) {
                                            one.setServerId(mServerInfo.getServerId());
                                        }
                                        one.setParentFolderId(fId);
                                    }
                                } else if (ID_ROOT == -2L) {
                                    // Rows under mine take the main server id from StateManager,
                                    // since no server is chosen there.
                                    for (BaseBizExInfo one : result) {
                                        one.setServerId(StateManager.getMainId(getApplicationContext()));
                                        one.setParentFolderId(fId);
                                    }
                                }
                            }
                            // After the update the adapter count is checked again, because the
                            // fetched rows may have changed it either way.
                            adapter.updateData(result, null);
                            if (adapter.getCount() == 0) //更新数据后再次判断
                                txt_empty.setVisibility(View.VISIBLE);
                            else txt_empty.setVisibility(View.GONE);
                        }
                    });
                }
                if (fId > 0) { //获取文件夹信息用于路径显示
                    mgr.getFolderInfo(fId, code, new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                        @Override
                        public void onPost(String code, BaseBizExInfo result) {
                            if (latestTask != LoadTask.this) return;
                            // parentId and parentInfo change only when this reply arrives, so
                            // until then a path bar click compares against the previous folder id.
                            parentId = fId;
                            parentInfo = result;
                            updatePathView(fId, selectTag);
                        }
                    });
                } else {
                    // Roots commit right away with no folder record, since there is no folder info
                    // to fetch for them.
                    parentId = fId;
                    parentInfo = null;
                    updatePathView(fId, selectTag);
                }
                // loadTask is cleared while the web replies are still pending, so the back key
                // navigates instead of cancelling, and those replies are filtered only by
                // latestTask.
                loadTask = null;
            }
        }
    }
}
