/*
 * A fragment that browses a company's cloud documents across one or more servers, using a
 * pull-to-refresh list of folders and files and a breadcrumb path bar. List taps, path-bar taps,
 * the back key and push broadcasts all end up starting a LoadTask. The task reads cached items
 * from local storage on a background thread and shows them. When the server is reachable, it then
 * asks the web service for fresh items and folder info and writes the reply back to the cache. The
 * fields mServerInfo, parentId, parentInfo and isMultipleServer are set by navigation and task
 * completion, and are read by the options menu, the item context menu and the upload results in
 * onActivityResult. Each new load cancels the previous loadTask, and currentTask keeps callbacks
 * from older tasks from touching the screen.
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

/**
 * One instance receives list taps, list long presses and path-bar taps, so all navigation input
 * arrives through the three listener methods below.
 */
public class CompanyDoc extends BaseFragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, PathView.OnItemClickListener {

    static final String TAG = "CompanyDoc";
    // 当前企业服务器信息
    ServerInfo mServerInfo;
    // 当前目录信息
    BaseBizExInfo parentInfo;
    // 当前目录ID
    long parentId;
    /**
     * Breadcrumb bar whose item ids act as navigation tags: "-1" is the top level, a server code
     * is that server's root, and a decimal folder id is a folder; onClick and onKeyDown read these
     * tags back.
     */
    PathView pathView;

    // 显示附件列表
    PullToRefreshListView pullView;
    /**
     * Empty-list message; LoadTask, the path-bar handler and uploads switch it on and off as the
     * list content changes.
     */
    TextView txt_empty;
    /**
     * Loading spinner, shown in LoadTask.onPreExecute and hidden once cached or server items
     * arrive.
     */
    ProgressBar pb;
    /**
     * The list inside pullView; onItemClick subtracts one from its position before asking the
     * adapter for the item.
     */
    ListView mListView;
    /**
     * Holds the shown rows, which are either a list of servers or the children of a folder plus
     * pending uploads; also tracks multi-select mode and view mode.
     */
    DocAdapter adapter;

    // true: 显示当前用户所有授权过的企业列表
    boolean isMultipleServer;
    // 照相机生产的临时文件
    File cameraFile;

    int animOrientation;

    // 列表获取任务
    LoadTask loadTask;
    // Newest task started; replies of older tasks are ignored
    private LoadTask currentTask;

    /**
     * Inflates the layout and looks up the four views, starting with the list and path bar visible
     * and the empty text and spinner hidden. The adapter and listeners are attached later, in
     * onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logs.i(TAG, "onCreateView");
        View v = inflater.inflate(R.layout.fragment_cloudoc, container, false);
        pullView = (PullToRefreshListView) v.findViewById(R.id.pull_refresh_list);
        txt_empty = (TextView) v.findViewById(R.id.list_empty);
        pb = (ProgressBar) v.findViewById(R.id.bar_loading);
        pathView = (PathView) v.findViewById(R.id.pathview);
        pullView.setVisibility(View.VISIBLE);
        txt_empty.setVisibility(View.GONE);
        pb.setVisibility(View.GONE);
        pathView.setVisibility(View.VISIBLE);
        return v;
    }

    /**
     * Connects the list, adapter and path bar to this fragment, then calls initData; that order
     * matters because initData calls methods on the adapter.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Logs.i(TAG, "onActivityCreated");
        // Pull gestures are enabled at both ends of the list, with the built-in loading indicators
        // hidden.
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

    /**
     * Only logs the teardown.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        Logs.i(TAG, "onDestroyView");
    }

    /**
     * Picks the first screen from the known servers and the fragment arguments. A non-zero
     * "OpenId" argument means open folderId on the server whose id is serverId; otherwise the top
     * level is shown. With no servers and no arguments nothing is loaded.
     */
    void initData() {
        List<ServerInfo> serverList = HostUtils.getServerList(getContext());
        final int serverLen = serverList.size();
        if(getArguments() != null && getArguments().getInt("OpenId") != 0) {
            final long folderId = getArguments().getLong("folderId");
            final long serverId = getArguments().getLong("serverId");
            // Several servers: the adapter gets the server list, but a load starts only if a
            // server with the requested id is found.
            if(serverLen > 1) {
                adapter.setServerList(serverList, false);
                for(ServerInfo si : serverList) {
                    if(serverId == si.getServerId()) {
                        mServerInfo = si;
                        break;
                    }
                }

                if(mServerInfo != null) {
                    isMultipleServer = true;
                    if(loadTask != null) {
                        loadTask.cancel(true);
                    }
                    // A negative folderId means the server's root, so the tag is the server code;
                    // for example, folderId -1 on a server selects that server's entry in the path
                    // bar, while folderId 42 selects "42".
                    String tag = folderId < 0? mServerInfo.getServerCode(): String.valueOf(folderId);
                    loadTask = new LoadTask(folderId, tag);
                    loadTask.execute();
                }

            } else if(serverLen == 1){
                // With one server, the path bar never has a server segment, so the tag is always
                // the folder id as text.
                mServerInfo = serverList.get(0);
                isMultipleServer = false;
                if(loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadTask(folderId, String.valueOf(folderId));
                loadTask.execute();
            }
        } else {
            if(serverLen > 0) {
                if(serverLen == 1) {
                    mServerInfo = serverList.get(0);
                    isMultipleServer = false;
                    // With one server and no arguments, the root (-1) loads only when that
                    // server's code equals the stored main code; otherwise the list is left
                    // unchanged.
                    final String mainCode = PreferencesUtils.getMainCode(getContext());
                    if(mainCode.equals(mServerInfo.getServerCode())) {
                        if(loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(-1L, String.valueOf(-1L));
                        loadTask.execute();
                    }

                } else if(serverLen > 1) {
                    // Several servers and no arguments: the top level shows the servers
                    // themselves, with no network request, and parentId -1 marks that level.
                    isMultipleServer = true;
                    parentInfo = null;
                    parentId = -1L;
                    adapter.setServerList(serverList, true);
                    updatePathView(-1L, String.valueOf(-1L));
                }
            }
        }
    }

    /**
     * Folder rows either enter a server's root or load a subfolder. File rows open the file
     * through DocHandler with its id, version, name and the current server code.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View item, int position, long id) {
        // The adapter index is one less than the list position; a null item means there is nothing
        // to do.
        DocAdapter.DocItem docItem = adapter.getItem(position - 1);
        if(docItem != null) {

            if(docItem.isFolder) { //有子目录
                // Picking a server resets the current folder to the root (-1) and makes that
                // server current before the task is built, because LoadTask binds its cache to
                // mServerInfo.
                if(docItem.info instanceof ServerInfo) { // 加载企业根目录
                    ServerInfo serverInfo = (ServerInfo) docItem.info;
                    mServerInfo = serverInfo;
                    parentId = -1L;
                    parentInfo = null;
                    if(loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new LoadTask(-1L, serverInfo.getServerCode());
                    loadTask.execute();

                } else if(docItem.info instanceof BaseBizExInfo) {// 加载附件和子目录
                    // While multi-select mode is on, folder and file taps do nothing, so rows can
                    // be selected without navigating or opening them.
                    if(adapter.isMultiple()) {
                        return;
                    }
                    BaseBizExInfo bizExInfo = (BaseBizExInfo) docItem.info;
                    if(loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new LoadTask(bizExInfo.getFid(), String.valueOf(bizExInfo.getFid()));
                    loadTask.execute();
                }

            } else {

                if(docItem.info instanceof BaseBizExInfo) {
                    if(adapter.isMultiple()) {
                        return;
                    }
                    BaseBizExInfo bizExInfo = (BaseBizExInfo) docItem.info;
                    // mServerInfo must be non-null here; a document row only appears after a task
                    // loaded it for the current server.
                    DocHandler.openFile(bizExInfo.getFid(), bizExInfo.getVersion(), bizExInfo.getFName(), mServerInfo.getServerCode(), getMainActivity());
                }
            }
        }
    }

    /**
     * A long press on a document row opens its context menu, which is handled by
     * ContextMenuListener. Returning true consumes the press; server rows and other objects return
     * false.
     */
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View item, int position, long id) {
        Object object = parent.getItemAtPosition(position);
        if(object instanceof DocAdapter.DocItem) {
            DocAdapter.DocItem docItem = (DocAdapter.DocItem) object;
            if(docItem.info instanceof BaseBizExInfo) {
                BaseBizExInfo bizExInfo = (BaseBizExInfo) docItem.info;
                DialogUtils.showDocItems(getMainActivity(), bizExInfo, new ContextMenuListener(bizExInfo));
                return true;
            }
        }
        return false;
    }

    /**
     * Path-bar handler, also called by onKeyDown with the previous tag. In multi-server mode, "-1"
     * restores the server list without a request, and the current server's code reloads that
     * server's root. Any other tag, or any tag in single-server mode, is parsed as a folder id.
     */
    @Override
    public void onClick(String tag) {
        Logs.i(TAG, "pathview onClick : " + tag);
        if(isMultipleServer) {

            if(tag.equals(String.valueOf(-1L))) {
                parentId = -1L;
                parentInfo = null;
                // The top level is rebuilt locally from the adapter's stored servers; the empty
                // message is hidden only if there is at least one server to show.
                adapter.resetServerList();
                if(adapter.getCount() > 0) {
                    txt_empty.setVisibility(View.GONE);
                }
                updatePathView(parentId, String.valueOf(-1L));

            } else if(mServerInfo != null && tag.equals(mServerInfo.getServerCode())) {
                if(loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadTask(-1L, tag);
                loadTask.execute();

            } else {
                try {
                    // A non-numeric tag throws NumberFormatException, which the catch below logs
                    // and ignores.
                    long folderId = Long.valueOf(tag);
                    // Tapping the folder that is already shown does nothing; for example, tag "42"
                    // while parentId is 42 starts no task.
                    if(folderId != parentId) {
                        if(loadTask != null) {
                            loadTask.cancel(true);
                        }
                        loadTask = new LoadTask(folderId, tag);
                        loadTask.execute();
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
            }
        } else {
            try {
                // Same folder-id parsing and no-reload rule as the multi-server branch.
                long folderId = Long.valueOf(tag);
                if(folderId != parentId) {
                    if(loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new LoadTask(folderId, tag);
                    loadTask.execute();
                }
            } catch (Exception e) {
                Logs.print(e);
            }
        }
    }

    /**
     * Back at the top level (tag "-1") returns to the home screen. Deeper levels step one path
     * item back by reusing the path-bar handler, so the same reload rules apply.
     */
    @Override
    public void onKeyDown(int keyCode, KeyEvent event, Activity activity, BaseFragment fragment) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {

            String tag = pathView.getCurrentItemId();
            Logs.i(TAG, "CurrentItemId : " + tag);

            if(tag.equals(String.valueOf(-1L))) {
                ((MainActivity)activity).showHome();

            } else {
                String previousTag = pathView.getPreviousItemId();
                onClick(previousTag);
            }
        }
    }

    /**
     * Builds the options menu from the current state and handles its items. The ids are 15/16 for
     * multi-select on and off, 17/18 for small and large list views, 14 for a new folder, 13 for
     * an upload source and 12 to paste the clipboard into the current folder.
     */
    @Override
    public boolean onMenuOpened(Activity activity) {
        // Without a chosen server, the main server's id and code are used, so the clipboard and
        // new-folder requests still have a target.
        final long serverId = mServerInfo != null? mServerInfo.getServerId(): StateManager.getMainId(getContext());
        final String serverCode = mServerInfo != null? mServerInfo.getServerCode(): StateManager.getMainCode(getContext());
        final List<String[]> clipboard = ClipBoardUtils.getClipboard_Doc(getContext(), -1L, serverId);
        // Paste is offered only when the clipboard holds document entries for this server.
        boolean isPaste = clipboard.isEmpty()? false: true;
        boolean isMultiple = adapter.isMultiple();
        boolean isManager = false;
        // In a real folder (fid > 0), manager rights mean a rights value of 2, 8 or 16. At the
        // root, DocHandler decides. A folder whose info has not arrived yet leaves isManager
        // false.
        if(parentInfo != null && parentInfo.getFid() > 0L) {
            if(parentInfo.getRights() == 2 || parentInfo.getRights() == 8 || parentInfo.getRights() == 16) {
                isManager = true;
            }
        } else if(parentId == -1L) {
            isManager = DocHandler.isManagerRights(getContext());
        }
        DialogUtils.showCompanyMenu(activity, mServerInfo, isPaste, isMultiple, isManager, new OptionsMenu.OnItemClickListener() {
            @Override
            public void onClicked(OptionsMenu.MenuInfo item) {
                WebServiceManager service = WebServiceManager.getInstance(getContext());
                switch (item.id) {


                    case 15:
                        adapter.setMultiple(true);
                        break;

                    case 16:
                        adapter.setMultiple(false);
                        break;

                    case 17:
                        adapter.setViewMode(DocAdapter.ViewMode.LIST_SMALL);
                        // The view mode is stored as 0 for small and 1 for large, so it is kept
                        // across launches.
                        PreferencesUtils.setViewMode(0, getContext());
                        break;

                    case 18:
                        adapter.setViewMode(DocAdapter.ViewMode.LIST_LARGE);
                        PreferencesUtils.setViewMode(1, getContext());
                        break;

                    case 14:
                        DialogUtils.showInputDialog(getMainActivity(), null, new InputDialog.OnResultClickListener() {
                            @Override
                            public void onResult(Dialog dialog, CharSequence oldText, CharSequence newText) {
                                // An empty or null name returns before dismiss, so the dialog
                                // stays open.
                                if(newText == null || newText.length() == 0) {
                                    return;
                                }
                                // parentId is read when the name is confirmed, so the folder is
                                // created in whatever folder is shown at that moment; serverCode
                                // was fixed when the menu opened.
                                service.addFolder(parentId, newText.toString(), serverCode, new WebServiceManager.WebServiceListener<Integer>() {
                                    @Override
                                    public void onPost(String code, Integer result) {
                                        // Only failure is reported here, as a toast when the
                                        // returned count is zero or less.
                                        if(result <= 0) {
                                            Toast.makeText(getContext(), R.string.add_fail, Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                                dialog.dismiss();
                            }
                        });
                        break;

                    case 13:
                        DialogUtils.showUploadItems(getMainActivity(), new ContextMenu.OnItemClickListener() {
                            @Override
                            public void onItemClick(Dialog dialog, ContextMenu.ItemInfo item) {
                                // Item 30 picks images, 31 picks local files and 32 takes a photo;
                                // all three return to onActivityResult under their request codes.
                                if(item.itemId == 30) {
                                    Intent it = new Intent(getContext(), ImageBrowserActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("fromchat", false);
                                    it.putExtras(bundle);
                                    startActivityForResult(it, BaseActivity.REQUESTCODE_IMAGE);
                                    getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);

                                } else if(item.itemId == 31) {
                                    Intent it = new Intent(getContext(), FileBrowserActivity.class);
                                    Bundle bundle = new Bundle();
                                    bundle.putBoolean("fromchat", false);
                                    it.putExtras(bundle);
                                    startActivityForResult(it, BaseActivity.REQUESTCODE_LOCALFILE);
                                    getMainActivity().overridePendingTransition(R.anim.slide_fragment_bottom_in, R.anim.slide_fragment_fadeout);

                                } else if(item.itemId == 32) {
                                    // The photo is written to a timestamped .jpg in the temp
                                    // directory, creating missing parent directories first.
                                    // cameraFile keeps the path so onActivityResult can upload it
                                    // after the camera app returns.
                                    String dir = FileManager.getTempDIR();
                                    String path = dir + "/" + System.currentTimeMillis() + ".jpg";
                                    cameraFile = new File(path);
                                    if(!cameraFile.getParentFile().exists()) {
                                        cameraFile.getParentFile().mkdirs();
                                    }
                                    Intent it = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                                    Uri uri = Uri.fromFile(cameraFile);
                                    it.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                                    startActivityForResult(it, BaseActivity.REQUESTCODE_CAMERA);
                                }
                            }
                        });

                        break;

                    case 12:
                        ArrayList<Long> copy_fileIds = new ArrayList<>();
                        ArrayList<Long> move_fileIds = new ArrayList<>();
                        ArrayList<Long> copy_foderIds = new ArrayList<>();
                        ArrayList<Long> move_foderIds = new ArrayList<>();
                        ArrayList<Long> copy_talkfileIds = new ArrayList<>();
                        // Each clipboard entry is a string array: index 0 is the mode, index 1 the
                        // type and index 3 the item id. For example, ["2","3",…,"57"] puts folder
                        // 57 on the move list.
                        for(String[] clipItem : clipboard) {
                            int clipMode = Integer.valueOf(clipItem[0]);
                            int clipType = Integer.valueOf(clipItem[1]);
                            long clipId = Long.valueOf(clipItem[3]);
                            // 1: 复制  2: 剪切
                            if(clipMode == 1) {
                                // 2: 文件  3: 目录  4: 会话文件
                                switch (clipType) {
                                    case 2:
                                        copy_fileIds.add(clipId);
                                        break;
                                    case 3:
                                        copy_foderIds.add(clipId);
                                        break;
                                    case 4:
                                        copy_talkfileIds.add(clipId);
                                        break;
                                }

                            } else if(clipMode == 2) {
                                // Cut entries handle only files and folders; a cut talk file (type
                                // 4) matches no case and is dropped.
                                switch (clipType) {
                                    case 2:
                                        move_fileIds.add(clipId);
                                        break;
                                    case 3:
                                        move_foderIds.add(clipId);
                                        break;
                                }
                            }
                        }
                        
                        // Each non-empty group goes to the server as one batch request aimed at
                        // parentId, the folder currently shown.
                        if(!copy_fileIds.isEmpty()) {
                            service.copyFile(parentId, copy_fileIds, serverCode);
                        }

                        if(!copy_foderIds.isEmpty()) {
                            service.copyFolder(parentId, copy_foderIds, serverCode);
                        }

                        if(!move_fileIds.isEmpty()) {
                            service.moveFile(parentId, move_fileIds, serverCode);
                        }

                        if(!move_foderIds.isEmpty()) {
                            service.moveFolder(parentId, move_foderIds, serverCode);
                        }

                        if(!copy_talkfileIds.isEmpty()) {
                            // Talk files are copied with one request per id, not as a batch.
                            for(long clipId : copy_talkfileIds) {
                                service.copyTalkFile(parentId, clipId, serverCode);
                            }
                        }

                        // The clipboard is cleared once the requests are sent, without waiting for
                        // their results.
                        ClipBoardUtils.clearClipboard(getContext());
                        break;
                }
            }
        });
        return super.onMenuOpened(activity);
    }

    /**
     * Uploads the files chosen in the gallery, the file browser or the camera into the folder
     * currently shown. The target server is the current one, or the main server when none is
     * chosen, and nothing is uploaded if neither resolves. The adapter and empty-text view are
     * passed along so DocHandler can show the new uploads in this list.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == BaseActivity.REQUESTCODE_IMAGE){

            if(data != null) {
                // Both pickers return their selection as a "paths" string array in the result
                // extras; a missing array skips the upload.
                String[] paths = data.getExtras().getStringArray("paths");
                if(paths != null) {
                    ServerInfo serverInfo = mServerInfo != null ? mServerInfo
                                                                : HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
                    if(serverInfo != null) {
                        String serverName = serverInfo.getServerName();
                        String rootPath = DocHandler.getFileServerPathStr(getContext(), serverName, parentInfo, parentId);
                        DocHandler.uploadFile(getContext(), paths, parentId, rootPath, serverInfo.getServerCode(), adapter, txt_empty);
                    }
                }
            }
        } else if(requestCode == BaseActivity.REQUESTCODE_LOCALFILE){

            if(data != null) {
                String[] paths = data.getExtras().getStringArray("paths");
                if(paths != null) {
                    ServerInfo serverInfo = mServerInfo != null ? mServerInfo
                                                                : HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
                    if(serverInfo != null) {
                        String serverName = serverInfo.getServerName();
                        String rootPath = DocHandler.getFileServerPathStr(getContext(), serverName, parentInfo, parentId);
                        DocHandler.uploadFile(getContext(), paths, parentId, rootPath, serverInfo.getServerCode(), adapter, txt_empty);
                    }
                }
            }

            // 上传照片
        } else if(requestCode == BaseActivity.REQUESTCODE_CAMERA){
            // A capture that wrote no file skips the upload. cameraFile is cleared after a found
            // file is handled, so the same photo is not sent twice.
            if(cameraFile != null && cameraFile.exists()) {
                String[] paths = {cameraFile.getPath()};
                ServerInfo serverInfo = mServerInfo != null ? mServerInfo
                                                            : HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
                if(serverInfo != null) {
                    String serverName = serverInfo.getServerName();
                    String rootPath = DocHandler.getFileServerPathStr(getContext(), serverName, parentInfo, parentId);
                    DocHandler.uploadFile(getContext(), paths, parentId, rootPath, serverInfo.getServerCode(), adapter, txt_empty);
                }
                cameraFile = null;
            }
        }
    }

    /**
     * Reacts to push and transfer broadcasts. Changes in the shown folder, lock changes and other
     * document operations reload the current folder. Transfer progress and completion update the
     * matching rows in place.
     */
    @Override
    public void onReceiver(Activity activity, Intent intent) {
        String action = intent.getAction();
        if(action != null) {

            if(action.equals("com.bradarel.service.PushService.BROADCAST_FOLDER_OR_FILE_CHANGE")) {
                // This local parentId holds the changed folder from the broadcast, or 0 if none is
                // given; it is compared with the field to reload only when the shown folder
                // changed.
                long parentId = intent.getLongExtra("parentId", 0);
                if(parentId == this.parentId) {
                    if(loadTask != null) {
                        loadTask.cancel(true);
                    }
                    loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                    loadTask.execute();
                }

            } else if(action.equals("com.bradarel.service.PushService.BROADCAST_FILE_LOCK")
                    || action.equals("com.bradarel.service.PushService.BROADCAST_FILE_UNLOCK")) {
                // Lock changes are ignored until a server is chosen, since LoadTask needs
                // mServerInfo.
                if(mServerInfo == null) {
                    return;
                }
                if(loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                loadTask.execute();

            } else if(action.equals("DocUDService.BROADCAST_TASK_PROGRESS")) {
                String taskType = intent.getStringExtra("DATA_ACTION");
                if(taskType.equals("ACTION_DOWNLOAD")) {
                    long fId = intent.getLongExtra("DATA_FILEID", 0);
                    long progress = intent.getLongExtra("DATA_PROGRESS", 0);
                    Logs.i(TAG, "onReceiver fileId:" + fId + " progress:" + progress);
                    // Download progress is matched by file id, so it applies in whichever folder
                    // is shown.
                    adapter.updateProgess_Down(progress, fId, mListView);

                } else if(taskType.equals("ACTION_UPLOAD")) {
                    int taskId = intent.getIntExtra("DATA_TASKID", 0);
                    long folderId = intent.getLongExtra("DATA_FOLDERID", 0);
                    long progress = intent.getLongExtra("DATA_PROGRESS", 0);
                    // Upload progress is matched by task id, but only when the upload targets the
                    // folder being shown.
                    if(folderId == parentId) {
                        adapter.updateProgess_Up(progress, taskId, mListView);
                    }
                }

            } else if(action.equals("DocUDService.BROADCAST_TASK_COMPLETED")) {
                String taskType = intent.getStringExtra("DATA_ACTION");
                if(taskType.equals("ACTION_DOWNLOAD")) {
                    long fileId = intent.getLongExtra("DATA_FILEID", 0L);
                    // Marks the download finished, then refreshes the adapter so the row shows its
                    // new state.
                    adapter.downloadCompleted(fileId, mListView);
                    adapter.update();
                }

            } else if(DocHandler.isOperateAction(action)) {
                // Other document operations reported by DocHandler reload the current folder, but
                // only once a server is chosen.
                if(mServerInfo == null) {
                    return;
                }
                if(loadTask != null) {
                    loadTask.cancel(true);
                }
                loadTask = new LoadTask(this.parentId, String.valueOf(this.parentId));
                loadTask.execute();
            }
        }
    }

    // ==============================================================================
    // 加载企业列表和附件和子目录
    // ==============================================================================
    final class LoadTask extends AsyncTask<Void, Void, Void> {

        // 目标ID
        long fId;
        // 目标TAG
        String selectTag;
        /**
         * Logged-in user id read on the UI thread when the task is built; it keys both DAOs.
         */
        int userId;
        /**
         * Cached children of fId, read in the background and turned into null in onPostExecute
         * when empty.
         */
        List<BaseBizExInfo> localBizExList;
        /**
         * Cached info for fId; used as parentInfo only in offline mode and only for real folders
         * (fId > 0).
         */
        BaseBizExInfo mBizExInfo;
        /**
         * Uploads to fId that have not finished, shown together with the cached items.
         */
        List<DocUpInfo> unCompleteUploadList;
        /**
         * Bound to the user and the server code current at construction, so later server switches
         * do not redirect this task's reads or its final cache write.
         */
        DocDao docDao;

        /**
         * mServerInfo must already point at the target server, because the DAO is keyed by its
         * server code here.
         */
        public LoadTask(long folderId, String tag) {
            this.fId = folderId;
            this.selectTag = tag;
            this.userId = LoginedUser.getId(getContext());
            this.docDao = new DocDao(getContext(), userId, mServerInfo.getServerCode());
        }

        /**
         * Runs on the UI thread when execute() is called. Marking this task as current makes the
         * network callbacks of any earlier task return early.
         */
        @Override
        protected void onPreExecute() {
            currentTask = this;
            txt_empty.setVisibility(View.GONE);
            pb.setVisibility(View.VISIBLE);
        }

        /**
         * Runs off the UI thread and only reads local storage. The upload DAO is opened for the
         * main server code, and its rows are filtered by the current server's code.
         */
        @Override
        protected Void doInBackground(Void... params) {
            localBizExList = docDao.getSubItemList(fId);
            mBizExInfo = docDao.getFolderInfo(fId);
            UploadDao uploadDao = UploadDao.getInstance(getContext(), userId, PreferencesUtils.getMainCode(getContext()));
            unCompleteUploadList = uploadDao.getDataByFolderId(fId, mServerInfo.getServerCode());
            return null;
        }

        /**
         * Shows the cached result right away. Offline (mode 0), it then fixes the folder and path.
         * Online, it asks the server for the children and, for real folders, the folder info.
         */
        @Override
        protected void onPostExecute(Void result) {

            // The spinner is hidden only if something was cached; otherwise it stays until the
            // server replies.
            if(unCompleteUploadList.size() > 0 || localBizExList.size() > 0) {
                pb.setVisibility(View.GONE);
                txt_empty.setVisibility(View.GONE);
            }

            // Empty lists are passed to the adapter as null.
            if(unCompleteUploadList.size() == 0) {
                unCompleteUploadList = null;
            }

            if(localBizExList.size() == 0) {
                localBizExList = null;
            }

            adapter.setData(localBizExList, unCompleteUploadList);

            int mode = StateManager.getConnectMode(mServerInfo.getServerCode(), getContext());
            // 0: 未连接服务器, 只显示本地缓存
            if(mode == 0) {

                // Offline with nothing cached, the empty message replaces the spinner, since no
                // reply will follow.
                if(adapter.getCount() == 0) {
                    txt_empty.setVisibility(View.VISIBLE);
                    pb.setVisibility(View.GONE);
                }
                loadTask = null;
                parentId = fId;
                // Root levels (fId ≤ 0) have no folder info, so parentInfo is null there.
                parentInfo = fId > 0 ? mBizExInfo : null;
                updatePathView(fId, selectTag);

            } else {
                final WebServiceManager managerService = WebServiceManager.getInstance(getContext());

                // This callback runs after loadTask has already been cleared. If a later task
                // has started, the reply is ignored.
                managerService.getSubItemList(fId, mServerInfo.getServerCode(), new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                    @Override
                    public void onPost(String code, final List<BaseBizExInfo> result) {
                        if(currentTask != LoadTask.this) {
                            return;
                        }

                        if(pb.getVisibility() == View.VISIBLE) {
                            pb.setVisibility(View.GONE);
                        }

                        // An empty reply shows the empty message and stops only if nothing cached
                        // is shown; with cached rows it falls through and hands that reply to the
                        // adapter.
                        if(result == null || result.size() == 0) {
                            if(adapter.getCount() == 0) {
                                txt_empty.setVisibility(View.VISIBLE);
                                return;
                            }

                        } else {
                            for(BaseBizExInfo i : result) {
                                if(mServerInfo != null) {
                                    i.setServerId(mServerInfo.getServerId());
                                }
                                // This stamps the id of the folder this task loaded, since
                                // parentId is only updated in the getFolderInfo callback.
                                i.setParentFolderId(fId);
                            }
                        }

                        // If rows remain, the reply is saved for fId on a plain thread so the UI
                        // thread is not blocked.
                        adapter.updateData(result, null);
                        if(adapter.getCount() == 0) {
                            txt_empty.setVisibility(View.VISIBLE);
                        } else {
                            txt_empty.setVisibility(View.GONE);
                            new Thread() {
                                @Override
                                public void run() {
                                    docDao.saveList(result, fId);
                                }
                            }.start();
                        }
                    }
                });

                // For a real folder, parentId, parentInfo and the path bar change only when the
                // folder-info reply arrives and this task is still current. Roots have no folder
                // info, so they are fixed immediately.
                if(fId > 0) {
                    managerService.getFolderInfo(fId, mServerInfo.getServerCode(), new WebServiceManager.WebServiceListener<BaseBizExInfo>() {
                        @Override
                        public void onPost(String code, BaseBizExInfo result) {
                            if(currentTask != LoadTask.this) {
                                return;
                            }
                            parentId = LoadTask.this.fId;
                            parentInfo = result;
                            updatePathView(LoadTask.this.fId, LoadTask.this.selectTag);
                        }
                    });
                } else {
                    parentId = fId;
                    parentInfo = null;
                    updatePathView(fId, selectTag);
                }

                loadTask = null;
            }
        }
    }

    /**
     * Rebuilds the path bar for fId from parentInfo, which must already describe that folder. The
     * server code and name are passed only in multi-server mode, which gives the path a server
     * segment. The tag is selected in a posted runnable so that it runs after the new items are in
     * place; for example, the root of a server in multi-server mode has fId -1 and the server code
     * as its tag.
     */
    void updatePathView(long fId, final String tag) {
        Logs.i(TAG, "updatePathView   parentId=" + fId + "  parentInfo=" + parentInfo);
        final String serverCode = isMultipleServer && mServerInfo != null ? mServerInfo.getServerCode(): null;
        final String serverName = isMultipleServer && mServerInfo != null ? mServerInfo.getServerName(): null;
        String[] idArray = DocHandler.getPathViewItemId(getContext(), serverCode, parentInfo, fId);
        String[] stringArray = DocHandler.getPathViewItemText(getContext(), serverName, parentInfo, fId);
        pathView.updatePathView(idArray, stringArray);
        pathView.post(new Runnable() {
            @Override
            public void run() {
                pathView.select(tag);
            }
        });
    }

    // ==============================================================================
    // 内容项弹出菜单按钮响应
    // ==============================================================================
    final class ContextMenuListener implements ContextMenu.OnItemClickListener {

        /**
         * Resolved once, when the menu opens: the current server, or the main server if none is
         * chosen. When it is null, every menu choice is ignored.
         */
        ServerInfo serverInfo;
        /**
         * The document the long press was on; all actions use its id, type and name.
         */
        BaseBizExInfo info;

        public ContextMenuListener(BaseBizExInfo info) {
            super();
            this.info = info;
            this.serverInfo = mServerInfo != null? mServerInfo: HostUtils.getServerInfo(getContext(), StateManager.getMainCode(getContext()));
        }

        /**
         * Runs the action picked from the long-press menu. Copy, cut, rename, delete, favourite
         * and interest branch on folder versus file, and do nothing for any other type. Open (1),
         * the two log/version views (6, 8), edit (13) and rights (11) do not check the type.
         */
        @Override
        public void onItemClick(Dialog dialog, ContextMenu.ItemInfo item) {

            if(serverInfo != null) {
                final String serverCode = serverInfo.getServerCode();
                // FType 2: 目录  1: 文件
                final boolean isFolder = info.getFType() == Constant.Doc.DOC_TYPE_FOLDER ? true: false;
                final boolean isFile = info.getFType() == Constant.Doc.DOC_TYPE_FILE ? true: false;
                final WebServiceManager managerService = WebServiceManager.getInstance(getContext());
                switch (item.itemId) {

                    case 1:
                        DocHandler.openFile(info.getFid(), serverCode, getActivity());
                        break;

                    case 2:
                        if(isFolder) {
                            // The 1 and 3 here match the copy mode and folder type that the paste
                            // code in onMenuOpened switches on; the file branch uses type 2.
                            ClipBoardUtils.addClipboard(getContext(), 1, 3,
                                    info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        } else if(isFile) {
                            ClipBoardUtils.addClipboard(getContext(), 1, 2,
                                    info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        }
                        break;

                    case 3:
                        if(isFolder) {
                            // Mode 2 marks a cut, so a later paste sends a move request instead of
                            // a copy.
                            ClipBoardUtils.addClipboard(getContext(), 2, 3,
                                    info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        } else if(isFile) {
                            ClipBoardUtils.addClipboard(getContext(), 2, 2,
                                    info.getServerId(), info.getFid(), info.getParentFolderId(), info.getFName(), info.getOwnerId());
                        }
                        break;

                    case 5:
                        if(isFolder) {
                            DocHandler.renameFolder(info, getMainActivity());
                        } else if(isFile) {
                            DocHandler.renameFile(info, getMainActivity());
                        }
                        break;

                    case 4:
                        // Deletes this single item by sending a one-element id list; this code
                        // does not refresh the list.
                        ArrayList<Long> dIds = new ArrayList<>();
                        dIds.add(info.getFid());
                        if(isFolder) {
                            managerService.deleteFolder(dIds, serverCode);
                        } else if(isFile) {
                            managerService.deleteFile(dIds, serverCode);
                        }
                        break;

                    case 6:
                        // Same call as item 8 except that the boolean argument is true.
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(),
                                info.getServerId(), true, getMainActivity());
                        break;

                    case 13:
                        DocHandler.editFile(info.getFid(), info.getVersion(), info.getFName(), serverCode, getMainActivity());
                        break;

                    case 8:
                        DocHandler.openLogVersion(info.getFid(), info.getFType(), info.getFName(),
                                info.getServerId(), false, getMainActivity());
                        break;

                    case 9:
                        ArrayList<Long> fIds = new ArrayList<>();
                        fIds.add(info.getFid());
                        if(isFolder) {
                            // A null listener means the result of the request is not observed
                            // here; the interest requests below work the same way.
                            managerService.addFolderFavorite(fIds, serverCode, null);
                        } else if(isFile) {
                            managerService.addFileFavorite(fIds, serverCode, null);
                        }
                        break;

                    case 10:
                        ArrayList<Long> cfIds = new ArrayList<>();
                        cfIds.add(info.getFid());
                        if(isFolder) {
                            managerService.delFolderFavorite(cfIds, serverCode, null);
                        } else if(isFile) {
                            managerService.delFileFavorite(cfIds, serverCode, null);
                        }
                        break;

                    case 14:
                        ArrayList<Long> iIds = new ArrayList<>();
                        iIds.add(info.getFid());
                        if(isFolder) {
                            managerService.addFolderInterest(iIds, serverCode, null);
                        } else if(isFile) {
                            managerService.addFileInterest(iIds, serverCode, null);
                        }
                        break;

                    case 15:
                        ArrayList<Long> ciIds = new ArrayList<>();
                        ciIds.add(info.getFid());
                        if(isFolder) {
                            managerService.delFolderInterest(ciIds, serverCode, null);
                        } else if(isFile) {
                            managerService.delFileInterest(ciIds, serverCode, null);
                        }
                        break;

                    case 11:
                        // Opens the rights settings for this item, using its own server id rather
                        // than the resolved serverInfo.
                        DocHandler.openRightsSrtting(info.getFid(), info.getFType(), info.getServerId(), getMainActivity());
                        break;
                }
            }
        }
    }
}
