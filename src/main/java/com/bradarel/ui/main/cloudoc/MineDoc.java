/*
 * Shows the user's own cloud-document folder tree as a pull-to-refresh list, with a path bar above
 * it for moving between ancestor folders. Each folder change runs a LoadTask. It first shows the
 * items in the local database and the uploads still pending, then, unless the server's connect
 * mode is 0, asks the web service for the folder's children and details. The current folder id and
 * info are set only when a load finishes. That folder then becomes the target for paste,
 * new-folder and upload actions, and the filter for push and transfer broadcasts. Long-press and
 * options menus turn user choices into clipboard entries and web-service calls.
 */
package com.bradarel.ui.main.cloudoc;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.DocDao;
import com.bradarel.db.UploadDao;
import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.ui.BaseActivity;
import com.bradarel.ui.BaseFragment;
import com.bradarel.ui.adapter.DocAdapter;
import com.bradarel.ui.browser.FileBrowserActivity;
import com.bradarel.ui.browser.ImageBrowserActivity;
import com.bradarel.ui.main.MainActivity;
import com.bradarel.utils.ClipBoardUtils;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.PathView;
import com.bradarel.widget.menu.ContextMenu;
import com.bradarel.widget.menu.OptionsMenu;
import com.bradarel.widget.pull.PullToRefreshBase;
import com.bradarel.widget.pull.PullToRefreshListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MineDoc extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PathView.OnItemClickListener {
    static final String TAG = "MineDoc";

    /**
     * The load that was started last and has not finished its onPostExecute yet. Each new
     * navigation cancels it before starting another, and onPostExecute sets it back to null.
     */
    LoadTask loadTask;
    /**
     * Set in onPreExecute to the task that has just begun. Server callbacks of older tasks compare
     * themselves against it and discard their results, because cancelling an AsyncTask does not
     * stop web-service callbacks it has already queued.
     */
    LoadTask latestTask;
    DocAdapter adapter;
    /**
     * Target file for the camera capture. It is kept in a field because the photo only becomes
     * available later, in onActivityResult, which reads it and then clears it.
     */
    File cameraFile;
    /**
     * Id of the folder now on screen, set only when a LoadTask finishes. -2 is the root, as
     * onKeyDown shows. Paste, create-folder and upload requests send items here, and broadcasts
     * are compared against it.
     */
    long parentId;
    /**
     * Folder details for parentId, used to build upload server paths and the path bar. It is null
     * whenever the loaded id is not positive, such as the -2 root.
     */
    BaseBizExInfo parentInfo;

    PullToRefreshListView pullView;
    ListView mListView;
    TextView txt_empty;
    ProgressBar bar_loading;

    PathView pathView;

    /**
     * Inflates the layout and sets the first visibility state: the list and path bar are shown,
     * and the empty text and spinner are hidden. The adapter and listeners are attached later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View layout = inflater.inflate(R.layout.fragment_cloudoc, container, false);
        pullView = (PullToRefreshListView) layout.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) layout.findViewById(R.id.list_empty);
        bar_loading = (ProgressBar) layout.findViewById(R.id.bar_loading);
        pathView = (PathView) layout.findViewById(R.id.pathview);
        pullView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        bar_loading.setVisibility(View.GONE);
        pathView.setVisibility(View.VISIBLE);
        return layout;
    }

    /**
     * Wires the adapter and all three click listeners before initData starts the first LoadTask.
     * LoadTask.onPostExecute calls the adapter and path view, so they must exist by then.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");
        pullView.setMode(PullToRefreshBase.Mode.BOTH);
        pullView.setLoadingVisibility(false, false);
        mListView = pullView.getRefreshableView();
        adapter = new DocAdapter(getContext());
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        pathView.setOnItemClickListener(this);
        initData();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView");
    }

    /**
     * Picks the first folder from the fragment arguments. With no arguments, or an OpenId of 0, it
     * loads the root -2; otherwise it loads the long "folderId" argument. The folder id is passed
     * as the select tag so the path bar highlights it.
     */
    void initData() {
        if (getArguments() == null || getArguments().getInt("OpenId") == 0) {
            if(loadTask != null){ loadTask.cancel(true); }
            loadTask = new LoadTask(-2L, String.valueOf(-2L));
            loadTask.execute();
        } else {
            long folderId = getArguments().getLong("folderId");
            if(loadTask != null){ loadTask.cancel(true); }
            loadTask = new LoadTask(folderId, String.valueOf(folderId));
            loadTask.execute();
        }
    }

    /**
     * A single tap on a folder loads that folder's children, and a tap on a file opens it through
     * DocHandler. Both are ignored while the adapter is in multiple-selection mode.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // List positions count the pull-to-refresh header row, so one is subtracted to get the
        // adapter index. A null item is treated as that header.
        DocAdapter.DocItem item = adapter.getItem(position - 1);
        if (item == null) {
            // 点击头部刷新
        } else {
            if (item.isFolder) {
                if (item.info instanceof BaseBizExInfo) {
                    if (!adapter.isMultiple()) {
                        // MyDoc's child item
                        BaseBizExInfo info = (BaseBizExInfo) item.info;
                        if(loadTask != null){ loadTask.cancel(true); }
                        loadTask = new LoadTask(info.getFid(), String.valueOf(info.getFid()));
                        loadTask.execute();
                    }
                }
            } else {
                if (item.info instanceof BaseBizExInfo) {
                    if (!adapter.isMultiple()) {
                        // MyDoc's child item
                        BaseBizExInfo info = (BaseBizExInfo) item.info;
                        // The file-open path reads the server code from PreferencesUtils, while
                        // the rest of this class reads it from StateManager.
                        String serverCode = PreferencesUtils.getMainCode(getContext());
                        DocHandler.openFile(info.getFid(), info.getVersion(), info.getFName(), serverCode, getMainActivity());
                    }
                }
            }
        }
    }

    /**
     * Uses parent.getItemAtPosition, so no manual header offset is applied here. Only items whose
     * info is a BaseBizExInfo get the item menu. Returning true uses up the long press so no
     * normal click follows; other rows return false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if (object instanceof DocAdapter.DocItem) {
            DocAdapter.DocItem docItem = (DocAdapter.DocItem) object;
            if (docItem.info instanceof BaseBizExInfo) {
                BaseBizExInfo docExInfo = (BaseBizExInfo) docItem.info;
                DialogUtils.showDocItems(getMainActivity(), docExInfo,  new ContextMenuListener(docExInfo));
                return true;
            }
        }
        return false;
    }

    /**
     * Handles a tap on a path-bar entry, and onKeyDown also calls it to go back. Each tag is a
     * folder id as text, so for example "-2" loads the root. Tapping the folder already shown does
     * nothing.
     */
    @Override
    public void onClick(String tag) {
        Logs.i(TAG, "pathview onClick : " + tag);
        try {
            // If the tag is not a number, Long.valueOf throws. The catch below logs the error and
            // nothing else changes.
            long id = Long.valueOf(tag);
            if (id != parentId) {
                if(loadTask != null){ loadTask.cancel(true); }
                loadTask = new LoadTask(id, tag);
                loadTask.execute();
            }
        }catch (Exception e){
            Logs.print(e);
        }
    }

    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment lastFragment) {
        if(keyCode == KeyEvent.KEYCODE_BACK){
            // Reads the highlighted path item. If it is the root id "-2", back returns to the home
            // screen; otherwise it goes up one level to the previous path item.
            String tag = pathView.getCurrentItemId();
            // 返回到首页：如果当前item为根路径，点击返回，切换至首页
            if(tag.equals(String.valueOf(-2L))){
                ((MainActivity)activity).showHome();
            }else {
                String backTo = pathView.getPreviousItemId();
                onClick(backTo);
            }
        }
    }

    /**
     * 菜单
     */
    @Override
    public boolean onMenuOpened(Activity activity) {
        // Builds the options menu. Paste is offered only when the clipboard, filtered with the
        // root id -2 and the main server id, has entries, and the multi-select entries follow the
        // adapter's current mode.
        long mineDocId = StateManager.getMainId(getContext());
        List<String[]> clipboardList = ClipBoardUtils.getClipboard_Doc(getContext(), -2L, mineDocId);
        boolean hasFiles = !clipboardList.isEmpty();
        boolean enableMulti = adapter.isMultiple();
        DialogUtils.showMineMenu(activity, hasFiles, enableMulti, new OptionsMenu.OnItemClickListener() {
            @Override
            public void onClicked(OptionsMenu.MenuInfo menuInfo) {
                // The manager instance is captured as final so the nested dialog callbacks below
                // can use it.
                final WebServiceManager manager = WebServiceManager.getInstance(getContext());
                switch (menuInfo.id) {
                    // Each clipboard row is a string array: index 0 is the mode, 1 the item type,
                    // 3 the item id. ContextMenuListener writes these same codes, mode 1 for copy
                    // and 2 for move, type 3 for a folder and 2 for a file.
                    case 12: // 粘贴
                        ArrayList<Long> copy_fileIds = new ArrayList<Long>();
                        ArrayList<Long> move_fileIds = new ArrayList<Long>();
                        ArrayList<Long> copy_foderIds = new ArrayList<Long>();
                        ArrayList<Long> move_foderIds = new ArrayList<Long>();
                        ArrayList<Long> copy_talkfileIds = new ArrayList<Long>();
                        for (String[] array : clipboardList) {
                            int mode = Integer.valueOf(array[0]);
                            int type = Integer.valueOf(array[1]);
                            long itemId = Long.valueOf(array[3]);
                            if (mode == 1) { // 复制
                                switch (type) {
                                    case 2: // 文件
                                        copy_fileIds.add(itemId);
                                        break;
                                    case 3: // 文件夹
                                        copy_foderIds.add(itemId);
                                        break;
                                    case 4: // 工作群组文件
                                        copy_talkfileIds.add(itemId);
                                        break;
                                }
                            } else if (mode == 2) { // 移动
                                switch (type) {
                                    case 2: // 文件
                                        move_fileIds.add(itemId);
                                        break;
                                    case 3: // 文件夹
                                        move_foderIds.add(itemId);
                                        break;
                                }
                            }
                        }
                        // Files and folders to copy or move are sent as one batch call per list,
                        // all with parentId as the target. Any list that is empty is skipped.
                        if (!copy_fileIds.isEmpty()) {
                            manager.copyFile(parentId, copy_fileIds, StateManager.getMainCode(getContext()));
                        }
                        if (!copy_foderIds.isEmpty()) {
                            manager.copyFolder(parentId, copy_foderIds, StateManager.getMainCode(getContext()));
                        }
                        if (!move_fileIds.isEmpty()) {
                            manager.moveFile(parentId, move_fileIds, StateManager.getMainCode(getContext()));
                        }
                        if (!move_foderIds.isEmpty()) {
                            manager.moveFolder(parentId, move_foderIds, StateManager.getMainCode(getContext()));
                        }
                        // Group files are copied one call per id, not in a batch like the lists
                        // above.
                        if (!copy_talkfileIds.isEmpty()) {
                            for (long id : copy_talkfileIds) {
                                manager.copyTalkFile(parentId, id, StateManager.getMainCode(getContext()));
                            }
                        }
                        // The clipboard is cleared as soon as the requests are sent, without
                        // waiting for the server to answer. A failed paste cannot be retried from
                        // it.
                        ClipBoardUtils.clearClipboard(getContext()); // 清空剪贴板
                        break;
                    case 13: // 上传
                        DialogUtils.showUploadItems(getMainActivity(), new ContextMenu.OnItemClickListener() {
                            @Override
                            public void onItemClick(Dialog dialog, ContextMenu.ItemInfo itemInfo) {
                                // Item 30 opens the image picker and 31 the file picker. Both are
                                // started with "fromchat" false, and both return their choice to
                                // onActivityResult as a "paths" string array.
                                if (itemInfo.itemId == 30) { // 图片
                                    // open [ImageBrowserActivity]
                                    Intent intent = new Intent(getContext(), ImageBrowserActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("fromchat", false);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, BaseActivity.REQUESTCODE_IMAGE); // 本地图片选择
                                    getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout); // 进入动画效果
                                } else if (itemInfo.itemId == 31) { // 文件
                                    // open [FileBrowserActivity]
                                    Intent intent = new Intent(getContext(), FileBrowserActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("fromchat", false);
                                    intent.putExtras(bundle);
                                    startActivityForResult(intent, BaseActivity.REQUESTCODE_LOCALFILE); // 本地文件选择
                                    getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout); // 进入动画效果
                                } else if (itemInfo.itemId == 32) { // 照相
                                    // The temporary file name uses the current time in
                                    // milliseconds, for example 1700000000000.jpg inside the temp
                                    // directory, so each capture gets its own file.
                                    String cameraFilePath = FileManager.getTempDIR() + "/" + (System.currentTimeMillis()) + ".jpg";
                                    cameraFile = new File(cameraFilePath);
                                    // Creates the temp directory if it does not exist yet, so the
                                    // camera has somewhere to write to the output Uri.
                                    if (!cameraFile.getParentFile().exists()) {
                                        cameraFile.getParentFile().mkdirs();
                                    }
                                    // open camera
                                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri cameraUri = Uri.fromFile(cameraFile);
                                    intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                                    startActivityForResult(intent, BaseActivity.REQUESTCODE_CAMERA); // 照相
                                }
                            }
                        });
                        break;
                    case 14: // 创建文件夹
                        DialogUtils.showInputDialog(getMainActivity(), null, new InputDialog.OnResultClickListener() {
                            @Override
                            public void onResult(Dialog dialog, CharSequence hint, CharSequence result) {
                                // An empty or null name returns without dismissing the dialog, so
                                // the user can type again.
                                if (result == null || result.length() == 0) {
                                    return;
                                }
                                // The request targets the folder shown now. A result of zero or
                                // less from the server counts as a failure and shows a toast.
                                manager.addFolder(parentId, result.toString(), StateManager.getMainCode(getContext()), new WebServiceManager.WebServiceListener<Integer>() {
                                    @Override
                                    public void onPost(String code, Integer result) {
                                        if (result <= 0) {
                                            Toast.makeText(getContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                // The dialog is dismissed as soon as the request is sent, before
                                // the server answers.
                                dialog.dismiss();
                            }
                        });
                        break;
                    // Cases 15 and 16 turn the adapter's multiple-selection mode on and off.
                    // onItemClick ignores taps while it is on.
                    case 15:
                        adapter.setMultiple(true);
                        break;
                    case 16:
                        adapter.setMultiple(false);
                        break;
                    // Cases 17 and 18 switch the adapter layout and save the choice in
                    // preferences: 0 for the small list, 1 for the large list.
                    case 17:
                        adapter.setViewMode(DocAdapter.ViewMode.LIST_SMALL);
                        PreferencesUtils.setViewMode(0, getContext());
                        break;
                    case 18:
                        adapter.setViewMode(DocAdapter.ViewMode.LIST_LARGE);
                        PreferencesUtils.setViewMode(1, getContext());
                        break;
                }
            }
        });
        return super.onMenuOpened(activity);
    }

    /**
     * All three results lead to the same upload: look up the main server, build the server path
     * from parentInfo and parentId, then pass the local paths to DocHandler.uploadFile. Nothing is
     * uploaded if the server info is missing. resultCode is not checked; a missing intent or paths
     * array, or a camera file that was never written, means nothing is done.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == BaseActivity.REQUESTCODE_IMAGE) { // 本地图片选择
            if (data != null) {
                // The image and file pickers both return their selections as the "paths" string
                // array in the result extras.
                String[] paths = data.getExtras().getStringArray("paths");
                if (paths != null) {
                    ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext())); // 主服务器
                    if (serverInfo != null) {
                        String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
                        DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty); // 文件处理
                    }
                }
            }
        } else if (requestCode == BaseActivity.REQUESTCODE_LOCALFILE) { // 本地文件选择
            if (data != null) {
                String[] paths = data.getExtras().getStringArray("paths");
                if (paths != null) {
                    ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext())); // 主服务器
                    if (serverInfo != null) {
                        String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
                        DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty); // 文件处理
                    }
                }
            }
        } else if (requestCode == BaseActivity.REQUESTCODE_CAMERA) { // 照相
            // The camera returns no paths. Instead, the file created before the capture is checked
            // for existence, and it exists only if the camera actually wrote a photo to it.
            if (cameraFile != null && cameraFile.exists()) {
                String[] paths = new String[]{cameraFile.getPath()};
                ServerInfo serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext())); // 主服务器
                if (serverInfo != null) {
                    String serverPath = DocHandler.getFileServerPathStr(getContext(), serverInfo.getServerName(), parentInfo, parentId);
                    DocHandler.uploadFile(getContext(), paths, parentId, serverPath, serverInfo.getServerCode(), adapter, txt_empty); // 文件处理
                }
                // Cleared after handling so a later camera result cannot upload the same photo
                // again. If the file was never written, the field keeps its value.
                cameraFile = null;
            }
        }
    }

    /**
     * Reacts to push and transfer-service broadcasts. Changes to folder contents, lock changes and
     * other operation actions reload the current folder. Progress and completion broadcasts update
     * the adapter rows in place, without a reload.
     */
    @Override
    public void onReceiver(Activity activity, Intent intent) {
        String action = intent.getAction();
        if (action != null) {
            if (action.equals("com.bradarel.service.PushService.BROADCAST_FOLDER_OR_FILE_CHANGE")) {
                // This local parentId hides the field, so the field is named as this.parentId. A
                // change in any other folder is ignored.
                long parentId = intent.getLongExtra("parentId", 0);
                if (parentId == this.parentId) {
                    if(loadTask != null){ loadTask.cancel(true); }
                    loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                    loadTask.execute();
                }
            } else if (action.equals("com.bradarel.service.PushService.BROADCAST_FILE_LOCK") || action.equals("com.bradarel.service.PushService.BROADCAST_FILE_UNLOCK")) {
                // Lock and unlock broadcasts reload the current folder without any check on which
                // folder they belong to.
                if(loadTask != null){ loadTask.cancel(true); }
                loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                loadTask.execute();
            } else if (action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {
                String actionStr = intent.getStringExtra("DATA_ACTION"); // 任务类型
                if (actionStr.equals("ACTION_DOWNLOAD")) { // 下载
                    long downloadFileId = intent.getLongExtra("DATA_FILEID", 0L);
                    long progress = intent.getLongExtra("DATA_PROGRESS", 0L);
                    adapter.updateProgess_Down(progress, downloadFileId, mListView);
                } else if (actionStr.equals("ACTION_UPLOAD")) { // 上传
                    // Upload progress is applied only when the upload's target folder is the one
                    // on screen. Download progress is always passed on, keyed by file id.
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    long folderId = intent.getLongExtra("DATA_FOLDERID", 0L);
                    long progress = intent.getLongExtra("DATA_PROGRESS", 0L);
                    if (folderId == this.parentId) {
                        adapter.updateProgess_Up(progress, taskId, mListView);
                    }
                }
            } else if (action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {
                // Only downloads are handled on completion: the row is marked done and the adapter
                // is refreshed.
                String actionStr = intent.getStringExtra("DATA_ACTION"); // 任务类型
                if (actionStr.equals("ACTION_DOWNLOAD")) {
                    long downloadFileId = intent.getLongExtra("DATA_FILEID", 0L);
                    adapter.downloadCompleted(downloadFileId, mListView);
                    adapter.update();
                }
            } else if (DocHandler.isOperateAction(action)) {
                if(loadTask != null){ loadTask.cancel(true); }
                loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                loadTask.execute();
            }
        }
    }

    /**
     * @param selectTag 高亮显示选中item
     */
    void updatePathView(long parentId, String selectTag) {
        // Both arrays come from the same parentInfo and parentId, so each id lines up with its
        // display text by index.
        Logs.i(TAG, "updatePathView   parentId=" + parentId + "  parentInfo=" + parentInfo);
        String[] idArray = DocHandler.getPathViewItemId(getContext(), null, parentInfo, parentId);
        String[] TextArray = DocHandler.getPathViewItemText(getContext(), null, parentInfo, parentId);
        pathView.updatePathView(idArray, TextArray);
        // The selection is deferred with post so it runs after the path view has taken in its new
        // items. Selecting straight away would look for a tag among the old items.
        pathView.post(new Runnable(){
            @Override
            public void run() {
                pathView.select(selectTag);
            }
        });
    }

    /**
     * Handles the long-press item menu for one document. The main server is looked up once, when
     * the menu is built; if that lookup fails, every choice is ignored.
     */
    final class ContextMenuListener implements ContextMenu.OnItemClickListener {
        BaseBizExInfo info;
        ServerInfo serverInfo;

        public ContextMenuListener(BaseBizExInfo info) {
            this.info = info;
            serverInfo = HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
        }

        @Override
        public void onItemClick(Dialog dialog, ContextMenu.ItemInfo itemInfo) {
            if (serverInfo != null) {
                String serverCode = serverInfo.getServerCode();
                // Copy, move, delete, rename, favorite and interest act only when the type is
                // exactly folder or file. Other types pass through those cases with no effect.
                boolean isFolder = info.getFType() == Constant.Doc.DOC_TYPE_FOLDER;
                boolean isFile = info.getFType() == Constant.Doc.DOC_TYPE_FILE;
                final WebServiceManager manager = WebServiceManager.getInstance(getContext());
                switch (itemInfo.itemId) {
                    case 1: // 打开
                        DocHandler.openFile(info.getFid(), serverCode, getActivity());
                        break;
                    case 2: // 复制
                        if (isFolder) {
                            // The clipboard entry stores mode 1 (copy) with type 3 for folders and
                            // 2 for files, plus server id, item id, parent folder id, name and
                            // owner. The options menu's paste case reads these same codes.
                            ClipBoardUtils.addClipboard(getContext(), 1, 3, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        } else if (isFile) {
                            ClipBoardUtils.addClipboard(getContext(), 1, 2, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        }
                        break;
                    case 3: // 移动
                        if (isFolder) {
                            // Mode 2 marks a move. Paste sends it to moveFile or moveFolder
                            // instead of the copy calls.
                            ClipBoardUtils.addClipboard(getContext(), 2, 3, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        } else if (isFile) {
                            ClipBoardUtils.addClipboard(getContext(), 2, 2, info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        }
                        break;
                    case 4: // 删除
                        // Deletion is sent as a one-item id list. The list is not changed here;
                        // the current folder reloads only if a matching broadcast arrives later.
                        ArrayList<Long> ids = new ArrayList<>();
                        ids.add(info.getFid());
                        if (isFolder) {
                            manager.deleteFolder(ids, serverCode);
                        } else if (isFile) {
                            manager.deleteFile(ids, serverCode);
                        }
                        break;
                    case 5: // 重命名
                        if (isFolder) {
                            DocHandler.renameFolder(info, getMainActivity());
                        } else if (isFile) {
                            DocHandler.renameFile(info, getMainActivity());
                        }
                        break;
                    // Cases 6 and 8 open the same log/version screen, and differ only in the
                    // boolean passed, true for 6 and false for 8.
                    case 6:
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), true, getMainActivity());
                        break;
                    case 8:
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(), info.getServerId(), false, getMainActivity());
                        break;
                    case 9: // 添加收藏
                        ArrayList<Long> fids = new ArrayList<>();
                        fids.add(info.getFid());
                        if (isFolder) {
                            manager.addFolderFavorite(fids, serverCode, null);
                        } else if (isFile) {
                            manager.addFileFavorite(fids, serverCode, null);
                        }
                        break;
                    case 10: // 取消收藏
                        ArrayList<Long> cfids = new ArrayList<>();
                        cfids.add(info.getFid());
                        if (isFolder) {
                            manager.delFolderFavorite(cfids, serverCode, null);
                        } else if (isFile) {
                            manager.delFileFavorite(cfids, serverCode, null);
                        }
                        break;
                    case 11: // 权限设置
                        DocHandler.openRightsSrtting(info.getFid(), info.getFType(), info.getServerId(), getMainActivity());
                        break;
                    case 13: // 编辑
                        DocHandler.editFile(info.getFid(), info.getVersion(), info.getFName(), serverCode, getMainActivity());
                        break;
                    case 14: // 添加关注
                        ArrayList<Long> iids = new ArrayList<>();
                        iids.add(info.getFid());
                        if (isFolder) {
                            manager.addFolderInterest(iids, serverCode, null);
                        } else if (isFile) {
                            manager.addFileInterest(iids, serverCode, null);
                        }
                        break;
                    case 15: // 取消关注
                        ArrayList<Long> ciids = new ArrayList<>();
                        ciids.add(info.getFid());
                        if (isFolder) {
                            manager.delFolderInterest(ciids, serverCode, null);
                        } else if (isFile) {
                            manager.delFileInterest(ciids, serverCode, null);
                        }
                        break;
                }
            }
        }
    }

    /**
     * Loads one folder in two stages. It first reads the local database and pending uploads in the
     * background, then shows that data and, when the connection allows it, replaces it with the
     * server's list. The path bar and parentId change only when a stage finishes, so the old
     * folder stays current while a load is running.
     */
    final class LoadTask extends AsyncTask<Void, Void, Void> {
        List<BaseBizExInfo> localBizExList; // 本地文件系统数据
        List<DocUpInfo> unCompleteUploadList; // 上传中的文件
        BaseBizExInfo mBizExInfo;
        DocDao docDao;
        long fId;  // 文件夹ID
        int userId;  // 用户ID
        String serverCode;
        String selectTag; // 点击后选中item

        /**
         * The user id, server code and DocDao are resolved when the task is built, on the UI
         * thread, so doInBackground uses the account and server that were current when the task
         * started.
         */
        public LoadTask(long fId, String selectTag) {
            this.fId = fId;
            this.selectTag = selectTag;
            userId = LoginedUser.getId(getContext());
            serverCode = StateManager.getMainCode(getContext());
            docDao = new DocDao(getContext(), userId, serverCode);
        }

        @Override
        protected void onPreExecute() {
            // Becoming the latest task here makes any callbacks from older tasks that are still
            // waiting skip their updates.
            latestTask = this;
            txt_empty.setVisibility(View.GONE);
            bar_loading.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Reads, off the UI thread, the cached children of the folder, its cached details and
            // the uploads for it that have not finished.
            localBizExList = docDao.getSubItemList(fId);
            mBizExInfo = docDao.getFolderInfo(fId);
            // 查询上传中文件数据
            UploadDao uploadDao = UploadDao.getInstance(getContext(), userId, serverCode);
            unCompleteUploadList = uploadDao.getDataByFolderId(fId, serverCode);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The spinner is hidden as soon as cached items or pending uploads exist. Otherwise it
            // stays visible until the offline branch or the server callback decides the folder is
            // empty.
            if (unCompleteUploadList.size() > 0 || localBizExList.size() > 0) {
                bar_loading.setVisibility(View.GONE);
                txt_empty.setVisibility(View.GONE);
            }
            // Empty lists are passed to the adapter as null rather than as empty lists.
            if (unCompleteUploadList.size() == 0) {
                unCompleteUploadList = null;
            }
            if (localBizExList.size() == 0) {
                localBizExList = null;
            }

            adapter.setData(localBizExList, unCompleteUploadList);

            // Connect mode 0 means offline here: the cached data is final, so the folder and path
            // bar are committed at once and no server call is made.
            int connectMode = StateManager.getConnectMode(serverCode, getContext());
            if (connectMode == 0) {
                if (adapter.getCount() == 0) {
                    txt_empty.setVisibility(View.VISIBLE);
                    bar_loading.setVisibility(View.GONE);
                }
                loadTask = null; // 离线模式返回
                parentId = fId;
                // Only positive ids have folder details; the root -2 gets null.
                parentInfo = fId > 0 ? mBizExInfo : null;
                updatePathView(fId, selectTag); // 更新路径
            } else {
                WebServiceManager manager = WebServiceManager.getInstance(getContext());
                // Online: asks the server for the folder's children. The result replaces the
                // cached rows only if this task is still the latest one.
                manager.getSubItemList(fId, serverCode, new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                    @Override
                    public void onPost(String code, final List<BaseBizExInfo> result) {
                        if (latestTask != LoadTask.this) {
                            return;
                        }
                        // Hides the spinner that onPostExecute left showing when there was no
                        // cached data.
                        if (bar_loading.getVisibility() == View.VISIBLE) {
                            bar_loading.setVisibility(View.GONE);
                        }
                        // If the server returns nothing and the adapter is also empty, the empty
                        // text is shown and the method stops early, without updating the data or
                        // the cache.
                        if (result == null || result.size() == 0) {
                            if (adapter.getCount() == 0) {
                                txt_empty.setVisibility(View.VISIBLE);
                                return;
                            }
                        } else {
                            // Server items do not carry these values themselves, so each one is
                            // given the main server id and this folder as its parent. Clipboard
                            // and item-menu actions read both fields later.
                            for (BaseBizExInfo item : result) {
                                item.setServerId(StateManager.getMainId(getContext()));
                                item.setParentFolderId(fId);
                            }
                        }

                        // If the adapter now has items, the server list is written to docDao on a
                        // separate thread so the UI thread does not block on the database.
                        adapter.updateData(result, null);
                        if (adapter.getCount() == 0) {
                            txt_empty.setVisibility(View.VISIBLE);
                        } else {
                            txt_empty.setVisibility(View.GONE);
                            new Thread() {
                                public void run() {
                                    docDao.saveList(result, fId);
                                }
                            }.start();
                        }
                    }
                });

                // For a positive id, parentId, parentInfo and the path bar wait for the server's
                // folder details. The root, or any other id that is not positive, is committed at
                // once with null info.
                if (fId > 0) {
                    manager.getFolderInfo(fId, serverCode, new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                        @Override
                        public void onPost(String code, final BaseBizExInfo result) {
                            if (latestTask != LoadTask.this) {
                                return;
                            }
                            parentId = fId;
                            parentInfo = result;
                            updatePathView(fId, selectTag);
                        }
                    });
                } else {
                    parentId = fId;
                    parentInfo = null;
                    updatePathView(fId, selectTag);
                }
                // Cleared as soon as the requests are sent. Later navigation then has nothing to
                // cancel, and latestTask alone guards against stale callbacks.
                loadTask = null;
            }
        }
    }
}
