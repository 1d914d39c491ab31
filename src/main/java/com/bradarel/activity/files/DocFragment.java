/*
 * Shows one folder of a remote document server as a list: first a cached first page, then fresh
 * data from the server, with paging, keyword search, multi-select and per-item menus. For page 0
 * it asks for the folder's info (FolderCallback) and then its items (ListCallback). Each response
 * becomes a LoadTask that stamps, deduplicates and sorts items on a single-thread executor, then
 * posts back through mHandler to replace or append the adapter's list. mViewState is shared by
 * every path: loading blocks a second request, normal lets scrolling load list pages, and search
 * lets it load search pages. The host activity must implement OnDocPageChangeListener, which
 * supplies the cache, the lazy-load check and page navigation.
 */
package com.bradarel.activity.files;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.browser.FilesBrowserActivity;
import com.bradarel.activity.browser.ImageBrowserActivity;
import com.bradarel.activity.browser.MusicBrowserActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.CreateFileBiz;
import com.bradarel.model.History;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileInfoResult;
import com.bradarel.model.folder.FileListResult;
import com.bradarel.model.folder.FileSearchResult;
import com.bradarel.model.param.FolderParamInfo;
import com.bradarel.model.param.FolderSearchParamInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RecyclerViewScrollListener;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.DownloadDialog;
import com.bradarel.widget.dialog.InputDialog;
import com.bradarel.widget.dialog.MenuView;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.OptionNewDialog;
import com.bradarel.widget.dialog.OptionSortDialog;
import com.bradarel.widget.dialog.OptionUploadDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements the pull-to-refresh, item click and item menu callbacks of its own widgets. onNext
 * builds one instance per opened folder and sets its arguments through the underscore keys below.
 */
public class DocFragment extends AppCompatFragment implements RefreshLayout.OnRefreshListener,
        RecyclerViewAdapter.OnItemListener, OnMenuListener {

    private static final String TAG = DocFragment.class.getName();

    /**
     * Argument keys. onActivityCreated reads them from the fragment's Bundle. onNext writes all of
     * them except _target, so a folder opened from the list starts with no target file.
     */
    public static final String _itemId = "_itemId";
    public static final String _folderId = "_folderId";
    public static final String _name = "_name";
    public static final String _code = "_code";
    public static final String _target = "_target";
    public static final String _type = "_type";

    /**
     * Rows per list page. The request offset is page * page_rows, and a returned page of exactly
     * this size is taken to mean that more may follow.
     */
    private static final long page_rows = 100;
    // 搜索结果返回条数
    private static final long page_rows_search = 200;

    // 底部菜单
    public static final int bottom_menu_copy = 1;
    public static final int bottom_menu_move = 2;
    public static final int bottom_menu_delete = 3;
    public static final int bottom_menu_share = 4;

    // 取消搜索、编辑模式
    public static final int cancel_search = 1;
    public static final int cancel_edit = 2;

    // 空间菜单
    public static final int option_menu_type_create = 1;
    public static final int option_menu_type_add = 2;
    public static final int option_menu_type_sort = 3;
    public static final int option_menu_type_thumb = 4;

    private RefreshLayout mRefresh;
    private RecyclerView mRecyclerView;
    private TextView tv_empty;
    /**
     * When its background is an AnimationDrawable, the animation starts as a first load or a new
     * search begins; the view is hidden again when the load ends.
     */
    private ImageView iv_progress;

    /**
     * onThumbToAdapter replaces this field. Tasks and callbacks read it through the fragment each
     * time they need it.
     */
    private DocAdapter mAdapter;
    /**
     * Runs every LoadTask and UpdateStateTask one at a time, in the order they were submitted. A
     * state update queued after a load therefore sees that load's adapter changes, and results
     * reach the views through mHandler posts.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread.
     * Posted adapter updates run there.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    /**
     * Self reference that inner callbacks hand to the LoadTask factories. It is set in
     * onActivityCreated, so it is null before then.
     */
    DocFragment mFragment;

    /**
     * Server code. When it is empty at initialize, it is replaced with the connected code from
     * Preferences.
     */
    private String mCode;
    /**
     * Some ids are handled specially below: -3 hides menus and skips the folder-info request, -2
     * gives folders special display types, and -1 with an empty code hides menus.
     */
    private long mFolderId;
    private String mItemId;
    private String mName;
    /**
     * Index of the last requested page. Refresh resets it to 0, and OnScrollListener raises it
     * before each next-page request.
     */
    private int mPage;
    /**
     * Folder type from the arguments. A value of 4 skips the folder-info request and makes
     * searches use folderId -3 with this folder as fellowId.
     */
    private int mFolderType;
    /**
     * File id to select after each successful list update; 0 when not given.
     */
    private long mTarget;

    // 关键词
    private String mKeyword;
    // 搜索分页快照
    private String mScrollId;
    // 加载、搜索状态
    private ViewState mViewState;

    // 拍照文件
    private File mCameraFile;
    // 当前页码
    private int mIndex;

    /**
     * Empty constructor; all state arrives through setArguments.
     */
    public DocFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_doc, container, false);
        // clickable 防止Touch事件向下传递
        view.setClickable(true);
        view.setFocusable(true);
        mRefresh = view.findViewById(R.id.Refresh);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        iv_progress = view.findViewById(R.id.iv_progress);
        return view;
    }

    /**
     * Reads the arguments, wires the adapter and the list, then starts the first load. The views
     * found in onCreateView must exist before this runs.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // 当前文件夹ID
            mItemId = bundle.getString(_itemId);
            // A missing numeric key defaults to 0.
            mFolderId = bundle.getLong(_folderId, 0);
            // 标题名称
            mName = bundle.getString(_name);
            // 服务器代码
            mCode = bundle.getString(_code);
            // 加载完成后定位到的文件
            mTarget = bundle.getLong(_target, 0);
            // Defaults to the folder type when no _type was given.
            mFolderType = bundle.getInt(_type, Constant.Doc.DOC_TYPE_FOLDER);
        }
        // Must be set before initialize, because the cache task created there takes it as its
        // fragment.
        mFragment = this;

        // Both start hidden. initialize shows the progress view again unless the page is lazy.
        tv_empty.setVisibility(View.GONE);
        iv_progress.setVisibility(View.GONE);

        // 下拉
        mRefresh.setOnRefreshListener(this);
        // 初始化列表
        mAdapter = new DocAdapter(mActivity, mRecyclerView);
        mAdapter.setOnMenuListener(this);
        mAdapter.setOnItemListener(this);
        // 列表
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(mAdapter);
        initialize();
    }

    /**
     * Reloads page 0 on the refresh broadcast. A positive folderId extra limits this to the
     * fragment showing that folder; 0 or a missing extra reloads every fragment that receives it.
     * The broadcast is ignored while refresh is disabled, which is during search, edit mode or an
     * open item menu. The reload goes straight to the list request, as onRefresh does.
     */
    @Override
    public void onReceive(Context context, Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.doc")) {
            if (!mRefresh.isEnabled()) {
                // 刷新控件被禁用
                return;
            }
            // 0 when the extra is absent.
            long folderId = intent.getLongExtra("folderId", 0);
            if (folderId > 0) {
                if (mFolderId == folderId) {
                    mPage = 0;
                    loaderListData(mCode, mItemId, mFolderId, 0);
                }
            } else {
                mPage = 0;
                loaderListData(mCode, mItemId, mFolderId, 0);
            }
        }
    }

    public String getTitleName() {
        return mName;
    }

    /**
     * 当前文件夹是否有上传权限
     */
    public boolean isWriteRights() {
        // Without folder info there are no upload rights. That covers the time before
        // FolderCallback succeeds, and folders for which the info request is skipped.
        if (mFileInfo == null) {
            return false;
        }
        return ActivityUtils.isExistUploadRights(mFileInfo.fId, mFileInfo.rights, mCode, mActivity);
    }

    /**
     * 当前列表是否支持排序
     */
    public boolean isSupportSortList() {
        // For example, folderId -3 never sorts, and folderId -1 sorts only when a server code is
        // set. This is the exact inverse of isHideMenu.
        if (mFolderId == -3L) {
            return false;
        }
        return !(mFolderId == -1L && TextUtils.isEmpty(mCode));
    }

    /**
     * 是否隐藏空间菜单
     */
    public boolean isHideMenu() {
        if (mFolderId == -1L && TextUtils.isEmpty(mCode)) {
            return true;
        }
        return mFolderId == -3L;
    }

    public int getItemViewType() {
        return mAdapter.getViewType();
    }

    /**
     * 编辑模式
     */
    public boolean isMultipleMode() {
        return mAdapter.isMultipleMode();
    }

    /**
     * 是否处于搜索中
     *
     * @return boolean {@link ViewState#search}
     */
    public boolean isSearchMode() {
        return mViewState == ViewState.search;
    }

    /**
     * Position in the host's pager. initialize passes it to isLazyFragment, and FolderCallback
     * passes it to onRefreshName.
     */
    public void setIndex(int index) {
        this.mIndex = index;
    }

    public int getIndex() {
        return mIndex;
    }

    // 空间选项按钮
    public void onClickOptionMenu(int type) {
        // Unknown types are ignored.
        if (type == option_menu_type_create) {
            onCreateFileMenu();
        } else if (type == option_menu_type_add) {
            onUploadFileMenu();
        } else if (type == option_menu_type_sort) {
            onSortListMenu();
        } else if (type == option_menu_type_thumb) {
            onThumbToAdapter();
        }
    }

    // 底部菜单
    public void onClickBottomMenu(int type) {
        // Copy and move use the owner of the first checked item for the whole batch.
        // getLongArray's three arrays are ids, file ids and sizes, in that order. At least one
        // item must be checked, or get(0) throws.
        if (type == bottom_menu_copy) {
            ArrayList<FileInfo> checkedList = mAdapter.getCheckedList();
            int ownerId = checkedList.get(0).ownerId;
            ArrayList<long[]> list = ActivityUtils.getLongArray(checkedList);
            long[] ids = list.get(0);
            long[] fileIds = list.get(1);
            long[] fileSizes = list.get(2);
            MenuViewListenerImpl.newInstance(mActivity).copy(ownerId, ids, fileIds, fileSizes, mCode);
            // Leaving edit mode right after starting the operation clears the selection and tells
            // the host to drop its edit state.
            onCancel(cancel_edit);
            getOnDocPageChangeListener().onItemLongClick(false);
        } else if (type == bottom_menu_move) {
            ArrayList<FileInfo> checkedList = mAdapter.getCheckedList();
            int ownerId = checkedList.get(0).ownerId;
            ArrayList<long[]> list = ActivityUtils.getLongArray(checkedList);
            long[] ids = list.get(0);
            long[] fileIds = list.get(1);
            long[] fileSizes = list.get(2);
            MenuViewListenerImpl.newInstance(mActivity).cut(ownerId, ids, fileIds, fileSizes, mCode);
            onCancel(cancel_edit);
            getOnDocPageChangeListener().onItemLongClick(false);
        } else if (type == bottom_menu_delete) {
            // Deletion waits for confirmation, and the checked list is read again at the moment
            // the user confirms.
            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    ArrayList<long[]> list = ActivityUtils.getLongArray(mAdapter.getCheckedList());
                    long[] ids = list.get(0);
                    long[] fileIds = list.get(1);
                    long[] fileSizes = list.get(2);
                    MenuViewListenerImpl impl = MenuViewListenerImpl.newInstance(mActivity);
                    // Only delete reloads the list when done; copy and move set no result callback
                    // here.
                    impl.setOnResultCallback(completed -> onRefresh());
                    // Deletes from the current folder id rather than from each item's owner.
                    impl.delete(mFolderId, ids, fileIds, fileSizes, mCode);
                    onCancel(cancel_edit);
                    getOnDocPageChangeListener().onItemLongClick(false);
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        } else if (type == bottom_menu_share) {
            // Only items of file type are shared. Folders in the selection are dropped, so a
            // selection of only folders gives the dialog an empty list.
            ArrayList<FileInfo> checkedList = mAdapter.getCheckedList();
            ArrayList<DownloadDialog.ItemInfo> itemInfoList = new ArrayList<>();
            for (FileInfo fileInfo : checkedList) {
                int fType = fileInfo.fType;
                String serveCode = fileInfo.serveCode;
                long fId = fileInfo.fId;
                long parentFolderId = fileInfo.parentFolderId;
                String fName = fileInfo.fName;
                long fileSize = fileInfo.fileSize;
                int rights = fileInfo.rights;
                if (fType == Constant.Doc.DOC_TYPE_FILE) {
                    DownloadDialog.ItemInfo itemInfo = new DownloadDialog.ItemInfo(serveCode, fId, parentFolderId, fName, fileSize, rights);
                    itemInfoList.add(itemInfo);
                }
            }
            DownloadDialog.showShareDialog(mActivity, itemInfoList);
            onCancel(cancel_edit);
            getOnDocPageChangeListener().onItemLongClick(false);
        }
    }

    // 顶部搜索
    public synchronized void onSearch(String keyword) {
        // Always requests the first page; later pages come through OnScrollListener.
        search(mCode, mItemId, mFolderId, mFolderType, keyword, 0);
    }

    // 取消搜索、编辑操作
    public void onCancel(int type) {
        // Leaving search resets the empty text and re-enables refresh whatever the state. The list
        // is restored only when the last search has finished (state search): the server snapshot
        // is released and page 0 is reloaded. If a search is still loading, no reload starts here.
        if (type == cancel_search) {
            tv_empty.setText(R.string.doc_empty);
            tv_empty.setVisibility(View.GONE);
            mRefresh.setEnabled(true);
            mKeyword = null;
            // 搜索退出，清除快照
            if (mViewState == ViewState.search) {
                mViewState = ViewState.normal;
                clearSearchSnapShot();
                mPage = 0;
                loader();
            }
        }
        if (type == cancel_edit) {
            // Refresh stays disabled while search results are shown, matching the rule search
            // itself applies.
            mAdapter.setMultipleMode(false);
            mRefresh.setEnabled(mViewState != ViewState.search);
        }
    }

    // ClassCastException
    private OnDocPageChangeListener getOnDocPageChangeListener() {
        // The host activity is the page listener; with any other host, every call through here
        // throws.
        if (!(mActivity instanceof OnDocPageChangeListener)) {
            throw new ClassCastException("The Activity Class " + mActivity);
        }
        return (OnDocPageChangeListener) mActivity;
    }

    /**
     * request_code_upload_camera is the only code matched in onActivityResult; the others are only
     * sent with their pickers.
     */
    private static final int request_code_upload_file = 1;
    private static final int request_code_upload_image = 2;
    private static final int request_code_upload_camera = 3;
    private static final int request_code_upload_music = 4;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only camera results that come back with RESULT_OK are handled here. mCameraFile is
        // set just before the camera intent is sent.
        if (requestCode == request_code_upload_camera && resultCode == Activity.RESULT_OK) {
            ServicesManager.newInstance(mActivity).enqueueUploadWorker(mCode, mFolderId, mCameraFile.getPath());
        }
    }

    // 下拉刷新，加载第一页
    @Override
    public void onRefresh() {
        // Goes straight to the list request for page 0. It skips the folder-info request and the
        // loading guard in loader, and it does not set the loading state.
        mPage = 0;
        loaderListData(mCode, mItemId, mFolderId, 0);
    }

    @Override
    public void onMenu(View view, int position) {
        DocAdapter.ItemInfo ItemInfo = mAdapter.getItem(position);
        // Items with a negative id get no menu.
        if (ItemInfo.fileInfo.fId < 0) {
            return;
        }
        // The item stays checked and refresh stays disabled while the menu is open. The dismiss
        // callback undoes both, but re-enables refresh only in the normal state, so search and
        // loading keep it off.
        mAdapter.checked(position, true);
        mRefresh.setEnabled(false);
        MenuView.Data data = new MenuView.Data();
        data.mPosition = position;
        // The menu mode depends on whether search results are shown.
        data.mMode = mViewState == ViewState.search ? "SEARCH" : "DOC";
        data.mCode = ItemInfo.fileInfo.serveCode;
        data.mPathList = ActivityUtils.toPathList(mActivity, ItemInfo.fileInfo.path, ItemInfo.fileInfo.ownerId, ItemInfo.fileInfo.fId);
        data.mFType = ItemInfo.fileInfo.fType;
        data.mFName = ItemInfo.fileInfo.fName;
        data.mRights = ItemInfo.fileInfo.rights;
        data.mInterest = ActivityUtils.isInterest(ItemInfo.fileInfo.itemStatus);
        data.mSecretLevel = ActivityUtils.getSecretLevel(ItemInfo.fileInfo);
        data.mFavorite = ActivityUtils.isFavorite(ItemInfo.fileInfo.itemStatus);
        // A bit test: any nonzero result of masking itemStatus with SECRET counts as secret.
        data.mSecret = (ItemInfo.fileInfo.itemStatus & Constant.Doc.Status.SECRET) != 0;
        data.mProcess = ActivityUtils.isProcess(ItemInfo.fileInfo.processId, ItemInfo.fileInfo.serveCode, mActivity);
        data.mSigning = ActivityUtils.isSigning(ItemInfo.fileInfo.itemStatus);

        MenuViewListenerImpl impl = MenuViewListenerImpl.newInstance(mActivity);
        impl.setCode(ItemInfo.fileInfo.serveCode);
        impl.setFileId(ItemInfo.fileInfo.fId);
        impl.setFileType(ItemInfo.fileInfo.fType);
        impl.setItemId(ItemInfo.fileInfo.itemIdStr);
        impl.setParentFolderId(ItemInfo.fileInfo.parentFolderId);
        impl.setParentItemId(ItemInfo.fileInfo.parentItemIdStr);
        impl.setFileName(ItemInfo.fileInfo.fName);
        impl.setParentFileName(ActivityUtils.getParentFileName(ItemInfo.fileInfo.pathString));
        impl.setVersion(ItemInfo.fileInfo.version);
        impl.setFileSize(ItemInfo.fileInfo.fileSize);
        impl.setRights(ItemInfo.fileInfo.rights);
        impl.setOwnerId(ItemInfo.fileInfo.ownerId);
        impl.setDisableExternal(ActivityUtils.isDisableExternal(ItemInfo.fileInfo.itemStatus));
        impl.setSecretName(ActivityUtils.getSecretName(ItemInfo.fileInfo));
        impl.setLinkId(ItemInfo.fileInfo.linkId);
        // Receives every current item, built the same way as the list handed to OpenDoc in
        // onItemClick.
        impl.setSimpleFileList(ActivityUtils.getSimpleFileList(mAdapter.getDataList()));
        impl.setOnDismissCallback(new MenuViewListenerImpl.OnDismissCallback() {
            @Override
            public void onDismiss(int position) {
                mAdapter.checked(position, false);
                if (mViewState == ViewState.normal) {
                    mRefresh.setEnabled(true);
                }
            }
        });
        // Any finished action reloads page 0, whether or not it completed.
        impl.setOnResultCallback(new MenuViewListenerImpl.OnResultCallback() {
            @Override
            public void onResult(boolean completed) {
                // refresh
                onRefresh();
            }
        });
        // Folders opened from the menu start a new activity with the item's own code. A tap, by
        // contrast, pushes a fragment with this fragment's code.
        impl.setOnOpenFolderCallback(new MenuViewListenerImpl.OnOpenFolderCallback() {
            @Override
            public void onOpen(String itemId, long folderId, long fileId, int fileType, String fileName, String code) {
                MenuViewListenerImpl.startDocActivity(code, itemId, folderId, fileId, fileType, fileName, mActivity);
            }
        });
        MenuView.initialize(mActivity, data).show(impl);
    }

    @Override
    public void onItemClick(View view, int position) {
        // In edit mode a tap toggles the check and reports the new checked count to the host.
        if (mAdapter.isMultipleMode()) {
            // 编辑模式
            mAdapter.checked(position, !mAdapter.isChecked(position));
            ArrayList<FileInfo> checkedList = mAdapter.getCheckedList();
            getOnDocPageChangeListener().onChecked(checkedList.size());
        } else {
            DocAdapter.ItemInfo ItemInfo = mAdapter.getItem(position);
            if (ItemInfo.folder) {
                // Opening a folder pushes a child fragment that keeps this fragment's code rather
                // than the item's serveCode.
                onNext(mCode, ItemInfo.fileInfo.itemIdStr, ItemInfo.fileInfo.fId, ItemInfo.fileInfo.fName, ItemInfo.fileInfo.fType);
            } else {
                // Only items with display type 0 open as documents; the open call gets the tapped
                // id and the full current list.
                if (ItemInfo.fileInfo.androidListViewItemType == 0) {
                    OpenDoc.open(ItemInfo.fileInfo.fId, ActivityUtils.getSimpleFileList(mAdapter.getDataList()), mActivity);
                }
            }
        }
    }

    /**
     * 长按进入编辑模式
     *
     * @see #isHideMenu()
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        // Both exclusions match isHideMenu, and true is returned in every case.
        if (mFolderId == -3L) {
            return true;
        }
        if (mFolderId == -1L && TextUtils.isEmpty(mCode)) {
            return true;
        }
        if (!mAdapter.isMultipleMode()) {
            // Edit mode is entered only once; another long press while in it changes nothing.
            mAdapter.setMultipleMode(true);
            mRefresh.setEnabled(false);
            getOnDocPageChangeListener().onItemLongClick(true);
        }
        return true;
    }

    /**
     * Builds the child's arguments. _target is not set, so the child selects nothing after
     * loading.
     */
    private void onNext(String code, String itemId, long folderId, String name, int fType) {
        // 文件夹
        Bundle bundle = new Bundle();
        bundle.putString(_code, code);
        bundle.putString(_itemId, itemId);
        bundle.putLong(_folderId, folderId);
        bundle.putString(_name, name);
        bundle.putInt(_type, fType);

        // The host decides how the new page is shown.
        DocFragment fragment = new DocFragment();
        fragment.setArguments(bundle);
        getOnDocPageChangeListener().onNextPage(fragment);
    }

    /**
     * 是否为当前文件夹
     */
    private boolean isCurrentFolder(String code, long folderId) {
        // False before a code is known; otherwise both the code and the folder id must match.
        if (mCode == null) {
            return false;
        }
        return mCode.equals(code) && mFolderId == folderId;
    }

    /**
     * Ends a list load. A loading state drops to normal first, and the search status then sets
     * search. Each error status picks its own text, but the empty view shows only when the adapter
     * has no items, so an error text is visible only over an empty list. The empty status is also
     * sent after every successful update, which sets the generic empty text.
     */
    private synchronized void onCompleteLoadMessage(ErrorEnum status) {
        if (mViewState == ViewState.loading) {
            // complete
            mViewState = ViewState.normal;
        }
        mRefresh.setRefreshing(false);
        iv_progress.setVisibility(View.GONE);
        if (ErrorEnum.search == status) {
            mViewState = ViewState.search;
        }
        if (ErrorEnum.empty == status) {
            tv_empty.setText(R.string.doc_empty);
        }
        if (ErrorEnum.fail == status) {
            tv_empty.setText(R.string.toast_open_folder_error);
        }
        if (ErrorEnum.rights == status) {
            tv_empty.setText(R.string.toast_open_error_rights);
        }
        if (ErrorEnum.connect == status) {
            tv_empty.setText(R.string.toast_open_error_connect);
        }
        if (ErrorEnum.exception == status) {
            tv_empty.setText(R.string.toast_open_error_exception);
        }
        if (ErrorEnum.exist == status) {
            tv_empty.setText(R.string.toast_open_folder_error_exist);
        }
        if (ErrorEnum.network == status) {
            tv_empty.setText(R.string.toast_open_error_network);
        }
        tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Ends a search request. Whatever the status, the state becomes search and paging stops,
     * because the scroll listeners and the footer are removed. A failed or empty page therefore
     * ends search paging.
     */
    private synchronized void onCompleteLoadMessage(ErrorEnum status, String key) {
        if (ErrorEnum.connect == status) {
            tv_empty.setText(R.string.toast_open_error_connect);
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        if (ErrorEnum.exception == status) {
            tv_empty.setText(R.string.toast_open_error_exception);
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Only the empty result puts the keyword into the text.
        if (ErrorEnum.empty == status) {
            String note = getString(R.string.doc_search_empty, key);
            tv_empty.setText(mAdapter.keyword(note, key));
            tv_empty.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        mViewState = ViewState.search;
        mRecyclerView.clearOnScrollListeners();
        mAdapter.removeFooter();
        iv_progress.setVisibility(View.GONE);
    }

    /**
     * search marks a finished search; empty also serves as the success status of a list update.
     */
    private enum ErrorEnum {
        search, empty, fail, rights, connect, exception, exist, network
    }

    /**
     * loading blocks new list and search requests; normal lets the scroll listener load list
     * pages; search lets it load search pages.
     */
    private enum ViewState {
        loading, normal, search
    }

    /**
     * 初始化列表：先显示缓存，再加载最新列表
     */
    private void initialize() {
        // A lazy page returns before any state is set, so mViewState keeps its default of null.
        if (getOnDocPageChangeListener().isLazyFragment(mIndex)) {
            return;
        }
        String identifier = "load doc fragment code " + mCode + " itemId " + mItemId + " folderId " + mFolderId + " targetId " + mTarget;
        Logger.i(TAG, identifier);
        mViewState = ViewState.normal;
        // An empty code is replaced with the connected server's code before any request uses it.
        mCode = TextUtils.isEmpty(mCode) ? Preferences.Connect.code(mActivity) : mCode;
        mPage = 0;

        iv_progress.setVisibility(View.VISIBLE);
        if (iv_progress.getBackground() instanceof AnimationDrawable) {
            AnimationDrawable progress = (AnimationDrawable) iv_progress.getBackground();
            progress.start();
        }
        // The cache holds the raw first-page response that ListCallback stored under this folder's
        // item id.
        String cache = getOnDocPageChangeListener().getCache(mItemId);
        // With a valid cache, the cached items are shown first and the cache task's post then
        // calls loader for fresh data. Without one, loading starts at once.
        if (Json.check(cache)) {
            FileListResult result = Json.fromJson(cache, FileListResult.class);
            ArrayList<FileInfo> itemList = result.data.itemList;
            FileListResult.OrderTypeInfo orderTypeInfo = result.data.orderTypeInfo;
            LoadTask loadTask = LoadTask.newCacheTask(mFragment, mCode, mItemId, mFolderId, itemList, orderTypeInfo);
            mExecutor.execute(loadTask);
        } else {
            loader();
        }
    }

    /**
     * 加载中时屏蔽重复请求
     *
     * @see #mViewState
     */
    private synchronized void loader() {
        loader(mCode, mItemId, mFolderId, mFolderType, mPage);
    }

    private synchronized void loader(String code, String itemId, long folderId, int type, int page) {
        // Drops the call while any list or search request is in flight. The state stays loading
        // until onCompleteLoadMessage or a search result resets it.
        if (mViewState == ViewState.loading) {
            return;
        }
        mViewState = ViewState.loading;
        // Page 0 refreshes the folder info first; later pages only fetch items.
        if (page == 0) {
            loaderFolderInfo(code, itemId, folderId, type, page);
        } else {
            loaderListData(code, itemId, folderId, page);
        }
    }

    private synchronized void loaderFolderInfo(String code, String itemId, long folderId, int type, int page) {
        // Only this path checks the network; later list pages and refresh go straight to the
        // request.
        if (!NetWorkValidator.isConnected(mActivity)) {
            // 断网
            onCompleteLoadMessage(ErrorEnum.network);
            return;
        }
        // HOST
        FolderListWebService webService = Retrofit.create(code, FolderListWebService.class, mActivity);
        // When no service can be built for this code, the load ends with the connect message.
        if (null == webService) {
            onCompleteLoadMessage(ErrorEnum.connect);
            return;
        }
        // For folder id -3 or type 4 the folder info is skipped, so mFileInfo keeps its earlier
        // value. On a first load it stays null, and isWriteRights returns false.
        if (folderId == -3L || type == 4) {
            // 不加载文件夹信息，直接加载列表
            loaderListData(code, itemId, folderId, page);
            return;
        }
        // 文件夹
        webService.getItem(itemId).enqueue(new FolderCallback(code, itemId, folderId, page));
    }

    /**
     * Carries the request's own code, item, folder and page, so a late response continues the load
     * it belongs to.
     */
    private final class FolderCallback extends StringCallback {

        private final String code, itemId;
        private final long folderId;
        private final int page;

        FolderCallback(String code, String itemId, long folderId, int page) {
            this.code = code;
            this.itemId = itemId;
            this.folderId = folderId;
            this.page = page;
        }

        @Override
        protected void onResponse(String response) {
            if (Json.isNotJson(response)) {
                onCompleteLoadMessage(ErrorEnum.exception);
                return;
            }
            FileInfoResult result = Json.fromJson(response, FileInfoResult.class);
            // result -1 means success. -3 and -4 get their own messages, and any other value gets
            // the general failure message.
            if (result.result == -3) {
                // -3	文件不存在或已删除
                onCompleteLoadMessage(ErrorEnum.exist);
                return;
            }
            if (result.result == -4) {
                // -4	没有访问权限
                onCompleteLoadMessage(ErrorEnum.rights);
                return;
            }
            if (result.result != -1) {
                // fail
                onCompleteLoadMessage(ErrorEnum.fail);
                return;
            }
            // Set before the list request, so rights checks see this folder's info by the time
            // items can show.
            mFileInfo = result.data;
            loaderListData(code, itemId, folderId, page);
            // refresh name
            getOnDocPageChangeListener().onRefreshName(mIndex, mName);
        }

        @Override
        protected void onFailure() {
            // A request failure ends the load with the connect message.
            onCompleteLoadMessage(ErrorEnum.connect);
        }
    }

    /**
     * 当前文件夹信息
     */
    private FileInfo mFileInfo;

    /**
     * Requests one page of child items. It neither sets nor checks the loading state, so onRefresh
     * and onReceive can start it during another load.
     */
    private synchronized void loaderListData(String code, String itemId, long folderId, int page) {
        FolderListWebService webService = Retrofit.create(code, FolderListWebService.class, mActivity);
        if (null == webService) {
            // loading fail
            onCompleteLoadMessage(ErrorEnum.connect);
            return;
        }
        // Only the exact setting en_US asks for English; every other setting asks for zh.
        String languageType = Preferences.Basic.getLanguage(mActivity).equals("en_US") ? "en" : "zh";
        // The offset is page * page_rows: page 2 asks for 100 rows starting at row 200.
        FolderParamInfo paramInfo = FolderParamInfo.newParamInfo(itemId, page * page_rows, page_rows, languageType);
        ListCallback callback = new ListCallback(code, itemId, folderId, page);
        webService.getSubItemList(Retrofit.body(paramInfo)).enqueue(callback);
    }

    /**
     * Same fields as FolderCallback, for the same reason: a response applies to the page that
     * asked for it.
     */
    private final class ListCallback extends StringCallback {

        private final String code, itemId;
        private final long folderId;
        private final int page;

        ListCallback(String code, String itemId, long folderId, int page) {
            this.code = code;
            this.itemId = itemId;
            this.folderId = folderId;
            this.page = page;
        }

        @Override
        protected void onResponse(String response) {
            if (Json.isNotJson(response)) {
                onCompleteLoadMessage(ErrorEnum.exception);
                return;
            }
            FileListResult result = Json.fromJson(response, FileListResult.class);
            // Any result other than -1, like unparsable text, ends with the exception message and
            // leaves the shown list as it is.
            if (result.result != -1) {
                // fail
                onCompleteLoadMessage(ErrorEnum.exception);
                return;
            }
            ArrayList<FileInfo> itemList = result.data.itemList;
            FileListResult.OrderTypeInfo orderTypeInfo = result.data.orderTypeInfo;
            // update
            LoadTask loadTask = LoadTask.newUpdateTask(mFragment, code, itemId, folderId, page, itemList, orderTypeInfo);
            mExecutor.execute(loadTask);
            // First page cache
            if (page == 0) {
                getOnDocPageChangeListener().putCache(itemId, response);
            }
        }

        @Override
        protected void onFailure() {
            onCompleteLoadMessage(ErrorEnum.connect);
        }
    }

    /**
     * 搜索；成功后保存快照ID用于加载下一页
     */
    private synchronized void search(String code, String itemId, long folderId, int type, String keyword, int page) {
        // An empty keyword is ignored; a null keyword would throw here.
        if (keyword.isEmpty()) {
            return;
        }
        // HOST
        FolderListWebService webService = Retrofit.create(code, FolderListWebService.class, mActivity);
        // When no service can be built, the search is dropped without a message or a state change.
        if (null == webService) {
            return;
        }
        // The loading check comes after the service check, and it also blocks a search during a
        // list load.
        if (mViewState == ViewState.loading) {
            return;
        }
        mViewState = ViewState.loading;
        mKeyword = keyword;
        // Paging stays off while the request runs; a full result page adds it back in
        // OnPostRunnable.
        mAdapter.removeFooter();
        mRecyclerView.clearOnScrollListeners();
        // 搜索时禁用刷新控件
        mRefresh.setEnabled(false);
        // A new search clears the shown list at once and shows the progress view; later pages keep
        // what is shown.
        if (page == 0) {
            mAdapter.reset();
            iv_progress.setVisibility(View.VISIBLE);
            if (iv_progress.getBackground() instanceof AnimationDrawable) {
                AnimationDrawable progress = (AnimationDrawable) iv_progress.getBackground();
                progress.start();
            }
        }
        FolderSearchParamInfo searchParamInfo = new FolderSearchParamInfo();
        // For type 4 the search runs on folder id -3 with this folder as fellowId; otherwise it
        // runs on this folder with fellowId 0.
        searchParamInfo.folderId = type == 4 ? -3L : folderId;
        searchParamInfo.fellowId = type == 4 ? folderId : 0;
        // Page 0 always starts a fresh snapshot with an empty scroll id. Later pages send the
        // saved id, or an empty one when none was saved.
        searchParamInfo.scrollId = page > 0 ? (null == mScrollId ? "" : mScrollId) : "";
        searchParamInfo.rows = page_rows_search;
        searchParamInfo.fromTime = 0;
        searchParamInfo.endTime = 0;
        searchParamInfo.fileType = 0;
        searchParamInfo.keyword = keyword;
        // keywordType is 3 when content search is enabled for this server, and 1 otherwise.
        searchParamInfo.keywordType = SettingsUtils.isSearchContent(code, mActivity) ? 3 : 1;

        StringCallback stringCallback = new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // Uses Json.check where the list callbacks use isNotJson. Either failure here ends
                // the search with the exception message.
                if (!Json.check(response)) {
                    onCompleteLoadMessage(ErrorEnum.exception, keyword);
                    return;
                }
                FileSearchResult result = Json.fromJson(response, FileSearchResult.class);
                if (result.result != -1) {
                    // fail
                    onCompleteLoadMessage(ErrorEnum.exception, keyword);
                    return;
                }
                ArrayList<FileInfo> docList = result.data.docList;
                // 搜索结果为空则显示无搜索结果，否则加载搜索结果
                if (null == docList || docList.isEmpty()) {
                    onCompleteLoadMessage(ErrorEnum.empty, keyword);
                    return;
                }
                // The snapshot id is kept for the next page request, and clearSearchSnapShot
                // releases it when search is cancelled.
                mScrollId = result.data.scrollId;
                boolean searchEnd = result.data.end;
                LoadTask loadTask = LoadTask.newSearchTask(mFragment, code, itemId, folderId, page, docList, keyword, searchEnd);
                mExecutor.execute(loadTask);
            }

            @Override
            protected void onFailure() {
                onCompleteLoadMessage(ErrorEnum.connect, keyword);
            }
        };
        webService.getSearchItemList(Retrofit.body(searchParamInfo)).enqueue(stringCallback);

        // The keyword is saved to search history on every call, including each next-page request
        // from scrolling, and before any response arrives.
        History history = new History();
        history.text = keyword;
        history.time = System.currentTimeMillis();
        // 搜索记录
        Cache.search(mActivity, history);
    }

    /**
     * 文件加载任务
     */
    private static final class LoadTask implements Runnable {

        /**
         * mInstance selects the path. Cache, update and search items are stamped with the server
         * code, and order items are only re-sorted. In OnPostRunnable it decides footers and the
         * follow-up work.
         */
        private static final int INSTANCE_CACHE = 1;
        private static final int INSTANCE_UPDATE = 2;
        private static final int INSTANCE_SEARCH = 3;
        private static final int INSTANCE_ORDER = 4;

        private int mInstance;

        private String code, itemId;
        private long folderId;
        private int page;
        private ArrayList<FileInfo> mList;
        private FileListResult.OrderTypeInfo mOrderTypeInfo;
        private String keyword;
        private boolean mSearchEnd;

        /**
         * Every access to views, adapter, handler and executor goes through this reference to the
         * fragment.
         */
        private final WeakReference<DocFragment> mFragmentContext;

        /**
         * Runs on the calling thread, normally the main one. Paging stops before the task is
         * queued, so no next-page request can start while it runs.
         */
        private LoadTask(DocFragment context) {
            mFragmentContext = new WeakReference<>(context);
            // 移除底部加载更多
            mFragmentContext.get().mRecyclerView.clearOnScrollListeners();
            mFragmentContext.get().mAdapter.removeFooter();
        }

        static LoadTask newCacheTask(DocFragment context, String code, String itemId, long folderId, ArrayList<FileInfo> fileList, FileListResult.OrderTypeInfo orderTypeInfo) {
            LoadTask loadTask = new LoadTask(context);
            loadTask.mInstance = INSTANCE_CACHE;
            loadTask.code = code;
            loadTask.itemId = itemId;
            loadTask.folderId = folderId;
            loadTask.page = 0;
            loadTask.mList = fileList;
            // Cached data without order info sorts with a fresh default OrderTypeInfo.
            loadTask.mOrderTypeInfo = orderTypeInfo == null ? FileListResult.OrderTypeInfo.newInstance() : orderTypeInfo;
            loadTask.keyword = null;
            loadTask.mSearchEnd = false;
            return loadTask;
        }

        static LoadTask newUpdateTask(DocFragment context, String code, String itemId, long folderId, int page, ArrayList<FileInfo> fileList, FileListResult.OrderTypeInfo orderTypeInfo) {
            LoadTask loadTask = new LoadTask(context);
            loadTask.mInstance = INSTANCE_UPDATE;
            loadTask.code = code;
            loadTask.itemId = itemId;
            loadTask.folderId = folderId;
            loadTask.page = page;
            loadTask.mList = fileList;
            loadTask.mOrderTypeInfo = orderTypeInfo == null ? FileListResult.OrderTypeInfo.newInstance() : orderTypeInfo;
            loadTask.keyword = null;
            loadTask.mSearchEnd = false;
            return loadTask;
        }

        /**
         * Search tasks leave mOrderTypeInfo null, so sort receives null for search results.
         */
        static LoadTask newSearchTask(DocFragment context, String code, String itemId, long folderId, int page, ArrayList<FileInfo> fileList, String keyword, boolean searchEnd) {
            LoadTask loadTask = new LoadTask(context);
            loadTask.mInstance = INSTANCE_SEARCH;
            loadTask.code = code;
            loadTask.itemId = itemId;
            loadTask.folderId = folderId;
            loadTask.page = page;
            loadTask.mList = fileList;
            loadTask.keyword = keyword;
            loadTask.mSearchEnd = searchEnd;
            return loadTask;
        }

        /**
         * Order tasks use the adapter's current data with page 0, so the sorted result replaces
         * the whole list.
         */
        static LoadTask newOrderTask(DocFragment context, String code, String itemId, long folderId, ArrayList<FileInfo> fileList, FileListResult.OrderTypeInfo orderTypeInfo) {
            LoadTask loadTask = new LoadTask(context);
            loadTask.mInstance = INSTANCE_ORDER;
            loadTask.code = code;
            loadTask.itemId = itemId;
            loadTask.folderId = folderId;
            loadTask.page = 0;
            loadTask.mList = fileList;
            loadTask.mOrderTypeInfo = orderTypeInfo;
            loadTask.keyword = null;
            loadTask.mSearchEnd = false;
            return loadTask;
        }

        @Override
        public void run() {
            // An empty or missing list still posts. For page 0 this clears the adapter, and the
            // follow-up steps (loader, status message, state update) still run.
            if (null == mList || mList.isEmpty()) {
                mFragmentContext.get().mHandler.post(new OnPostRunnable(new ArrayList<>()));
                return;
            }
            // Order tasks skip this step because their items already carry their code.
            if (mInstance == INSTANCE_CACHE || mInstance == INSTANCE_UPDATE || mInstance == INSTANCE_SEARCH) {
                ArrayList<FileInfo> list = new ArrayList<>();
                for (FileInfo fileInfo : mList) {
                    // code
                    fileInfo.serveCode = code;
                    fileInfo.androidListViewItemType = 0;
                    // Only folders under folder -2 get a special type, taken from their name;
                    // every other item resets to 0.
                    if (folderId == -2L && fileInfo.fType == Constant.Doc.DOC_TYPE_FOLDER) {
                        // android native folder display type
                        fileInfo.androidListViewItemType = getAndroidListViewItemType(fileInfo.fName);
                    }
                    list.add(fileInfo);
                }
                mList.clear();
                mList.addAll(list);
            }
            // sort
            ArrayList<FileInfo> sortList = mFragmentContext.get().mAdapter.sort(mOrderTypeInfo, getFileInfoList());
            // Sorting just above and item building here both run on the executor thread; keyword
            // is null except for search tasks.
            ArrayList<DocAdapter.ItemInfo> itemList = new ArrayList<>();
            for (FileInfo fileInfo : sortList) {
                DocAdapter.ItemInfo item = mFragmentContext.get().mAdapter.make(fileInfo, keyword);
                itemList.add(item);
            }
            // post Runnable
            mFragmentContext.get().mHandler.post(new OnPostRunnable(itemList));
        }

        /**
         * 根据文件夹名称返回显示类型
         *
         * @param name 文件夹名称
         */
        private int getAndroidListViewItemType(String name) {
            // Compares the name with three localized strings: a match gives 2, 3 or 4, and any
            // other name gives 0.
            String mine_q = mFragmentContext.get().mActivity.getString(R.string.doc_dir_mine_q);
            String mine_w = mFragmentContext.get().mActivity.getString(R.string.doc_dir_mine_w);
            String mine_d = mFragmentContext.get().mActivity.getString(R.string.doc_dir_mine_d);
            if (name.equals(mine_q)) {
                return 2;
            }
            if (name.equals(mine_w)) {
                return 3;
            }
            if (name.equals(mine_d)) {
                return 4;
            }
            return 0;
        }

        /**
         * 第一页返回新列表，其后页只返回已有列表中没有的项
         */
        private ArrayList<FileInfo> getFileInfoList() {
            // Page 0 returns a copy, so the sort does not reorder mList. Later pages return only
            // the items to append, skipping folders (fType 2) and files (fType 1) whose fId is
            // already shown. Items of any other fType are always returned, even if repeated.
            if (page == 0) {
                return new ArrayList<>(mList);
            }
            // A copy of the adapter's current data, read on the executor thread.
            ArrayList<FileInfo> dataList = mFragmentContext.get().mAdapter.getDataList();
            ArrayList<FileInfo> pageList = new ArrayList<>();
            HashMap<Long, FileInfo> folderList = new HashMap<>();
            HashMap<Long, FileInfo> fileList = new HashMap<>();
            // Example: with folder 5 and file 7 shown, a page holding folder 5, file 7 and file 9
            // returns only file 9. Ids are kept per type, so a folder and a file with the same id
            // do not hide each other.
            for (FileInfo fileInfo : dataList) {
                if (fileInfo.fType == Constant.Doc.DOC_TYPE_FOLDER) {
                    folderList.put(fileInfo.fId, fileInfo);
                } else if (fileInfo.fType == Constant.Doc.DOC_TYPE_FILE) {
                    fileList.put(fileInfo.fId, fileInfo);
                }
            }
            for (FileInfo fileInfo : mList) {
                if (fileInfo.fType == Constant.Doc.DOC_TYPE_FOLDER) {
                    if (!folderList.containsKey(fileInfo.fId)) {
                        pageList.add(fileInfo);
                    }
                } else if (fileInfo.fType == Constant.Doc.DOC_TYPE_FILE) {
                    if (!fileList.containsKey(fileInfo.fId)) {
                        pageList.add(fileInfo);
                    }
                } else {
                    pageList.add(fileInfo);
                }
            }
            return pageList;
        }

        /**
         * Runs on mHandler's thread. It applies the task's items to the adapter, then starts the
         * follow-up step for the task's kind.
         */
        private final class OnPostRunnable implements Runnable {

            private final ArrayList<DocAdapter.ItemInfo> items;

            OnPostRunnable(ArrayList<DocAdapter.ItemInfo> items) {
                this.items = items;
            }

            @Override
            public void run() {
                if (mInstance == INSTANCE_UPDATE || mInstance == INSTANCE_SEARCH) {
                    // size counts what the server returned, before deduplication. A page of 100
                    // with 3 already shown appends 97 items but still adds the footer.
                    int size = mList != null ? mList.size() : 0;
                    if (size > 0) {
                        // A short page adds no footer or listener, so paging stops there. Cache
                        // and order tasks never add one.
                        if (mInstance == INSTANCE_UPDATE && size == page_rows) {
                            // 满页时添加加载更多
                            mFragmentContext.get().mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(mFragmentContext)));
                            mFragmentContext.get().mAdapter.addFooter();
                        }
                        if (mInstance == INSTANCE_SEARCH && size == page_rows_search) {
                            mFragmentContext.get().mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(mFragmentContext)));
                            mFragmentContext.get().mAdapter.addFooter();
                        }
                    }
                }
                // This task's page decides replace versus append, not the fragment's mPage, which
                // stays raised after paging. Page 0 replaces the whole list (refresh, cache, sort);
                // any later page is appended to what is shown.
                if (page == 0) {
                    mFragmentContext.get().mAdapter.notifyDataSetChanged(items);
                } else {
                    mFragmentContext.get().mAdapter.notifyDataAddChanged(items);
                }
                if (mInstance == INSTANCE_CACHE) {
                    // The cached items are on screen, and loader now asks the server for fresh
                    // ones. initialize left the state normal, so the guard normally lets this
                    // through.
                    mFragmentContext.get().loader();
                }
                if (mInstance == INSTANCE_UPDATE) {
                    // Ends the loading state. The state marks are then refreshed after any queued
                    // work, and the target file, if one was given, is selected.
                    mFragmentContext.get().onCompleteLoadMessage(ErrorEnum.empty);
                    // 更新状态与加载使用同一个线程池
                    mFragmentContext.get().mExecutor.execute(new UpdateStateTask(mFragmentContext));
                    mFragmentContext.get().mAdapter.selected(mFragmentContext.get().mTarget);
                }
                if (mInstance == INSTANCE_SEARCH) {
                    // Puts the fragment in search state, so later bottom scrolls load further
                    // search pages.
                    mFragmentContext.get().onCompleteLoadMessage(ErrorEnum.search);
                    // 更新状态与加载使用同一个线程池
                    mFragmentContext.get().mExecutor.execute(new UpdateStateTask(mFragmentContext));
                }
            }
        }
    }

    /**
     * 滚动到底部时延迟加载下一页
     */
    private static final class OnScrollListener implements RecyclerViewScrollListener.OnBottomListener {

        /**
         * Uses the looper of the thread creating the listener, which is the thread running
         * OnPostRunnable.
         */
        private final Handler mHandler = new Handler();
        /**
         * Raises mPage before requesting. If the state is loading when this fires, nothing is
         * requested, and since the scroll listeners were already removed, paging stays off until a
         * later full page adds them back.
         */
        private final Runnable mScrollRunnable = () -> {
            DocFragment fragment = this.mFragment.get();
            if (this.mFragment.get().mViewState == ViewState.normal) {
                fragment.mPage++;
                fragment.loader(fragment.mCode, fragment.mItemId, fragment.mFolderId, fragment.mFolderType, fragment.mPage);
            } else if (this.mFragment.get().mViewState == ViewState.search) {
                fragment.mPage++;
                fragment.search(fragment.mCode, fragment.mItemId, fragment.mFolderId, fragment.mFolderType, fragment.mKeyword, fragment.mPage);
            }
        };

        private WeakReference<DocFragment> mFragment;

        OnScrollListener(WeakReference<DocFragment> fragment) {
            this.mFragment = fragment;
        }

        @Override
        public void onBottom() {
            // A bottom reached during a load is ignored, and the listener stays attached for the
            // next one.
            if (mFragment.get().mViewState == ViewState.loading) {
                return;
            }
            // The listener is removed at once, so one bottom leads to only one request. The 500 ms
            // delay replaces any request still pending.
            mFragment.get().mRecyclerView.clearOnScrollListeners();
            mHandler.removeCallbacks(mScrollRunnable);
            mHandler.postDelayed(mScrollRunnable, 500);
        }
    }

    /**
     * 更新列表项状态标记
     */
    private static class UpdateStateTask implements Runnable {

        private final WeakReference<DocFragment> mFragment;

        private UpdateStateTask(WeakReference<DocFragment> fragment) {
            mFragment = fragment;
        }

        @Override
        public void run() {
            // Runs on the executor after the load that queued it. Each item passes through mark,
            // and the whole list is posted back to replace the adapter's items.
            ArrayList<DocAdapter.ItemInfo> list = mFragment.get().mAdapter.getItemList();
            // An empty adapter leads to no post.
            if (list.isEmpty()) {
                return;
            }
            ArrayList<DocAdapter.ItemInfo> items = new ArrayList<>();
            for (DocAdapter.ItemInfo item : list) {
                items.add(mFragment.get().mAdapter.mark(item));
            }
            mFragment.get().mHandler.post(() -> mFragment.get().mAdapter.notifyDataSetChanged(items));
        }
    }

    /**
     * 清除搜索快照（不关心成功与否）
     */
    private void clearSearchSnapShot() {
        // Nothing to release without a snapshot id. The outcome of the release request is ignored
        // either way.
        if (TextUtils.isEmpty(mScrollId)) {
            return;
        }
        // HOST
        FolderListWebService webService = Retrofit.create(mCode, FolderListWebService.class, mActivity);
        if (null == webService) {
            return;
        }
        webService.removeScrollSnapShot(mScrollId).enqueue(new StringCallback() {
            @Override
            protected void onFailure() {

            }

            @Override
            protected void onResponse(String response) {

            }
        });
    }

    /**
     * 1-文件夹
     * 2-word文档
     * 3-excel文档
     * 4-ppt文档
     * 5-text文档
     */
    private String getCreateTitle(int id) {
        // Any id outside 1 to 5 gives an empty title.
        if (id == 1) {
            return getString(R.string.doc_create_folder_title);
        } else if (id == 2) {
            return getString(R.string.doc_create_word_title);
        } else if (id == 3) {
            return getString(R.string.doc_create_excel_title);
        } else if (id == 4) {
            return getString(R.string.doc_create_ppt_title);
        } else if (id == 5) {
            return getString(R.string.doc_create_txt_title);
        }
        return "";
    }

    /**
     * The hint is the title plus the default extension: id 3 gives the doc_create_excel_title text
     * followed by .xlsx. A folder gets no extension.
     */
    private String getCreateHint(int id) {
        if (id == 1) {
            return getString(R.string.doc_create_folder_title);
        } else if (id == 2) {
            return getString(R.string.doc_create_word_title) + ".docx";
        } else if (id == 3) {
            return getString(R.string.doc_create_excel_title) + ".xlsx";
        } else if (id == 4) {
            return getString(R.string.doc_create_ppt_title) + ".pptx";
        } else if (id == 5) {
            return getString(R.string.doc_create_txt_title) + ".txt";
        }
        return "";
    }

    /**
     * Adds the extension for ids 2 to 5 unless the name already ends with it, compared without
     * regard to case. With id 2, "plan" becomes "plan.docx" and "Plan.DOCX" is kept as is. Folder
     * names (id 1) and other ids are returned unchanged.
     */
    private String getCreateFileName(int id, String name) {
        if (id == 2) {
            if (!name.toLowerCase(Locale.getDefault()).endsWith(".docx")) {
                return name + ".docx";
            }
        }
        if (id == 3) {
            if (!name.toLowerCase(Locale.getDefault()).endsWith(".xlsx")) {
                return name + ".xlsx";
            }
        }
        if (id == 4) {
            if (!name.toLowerCase(Locale.getDefault()).endsWith(".pptx")) {
                return name + ".pptx";
            }
        }
        if (id == 5) {
            if (!name.toLowerCase(Locale.getDefault()).endsWith(".txt")) {
                return name + ".txt";
            }
        }
        return name;
    }

    /**
     * Works in two steps. The type chosen in OptionNewDialog sets the input dialog's title, hint
     * and extension, and id 1 creates a folder. The new item goes into the current folder.
     */
    private void onCreateFileMenu() {
        OptionNewDialog dialog = new OptionNewDialog(mActivity);
        dialog.setOnItemClickListener(new OptionNewDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int id) {
                InputDialog dialog = new InputDialog(mActivity);
                dialog.title(getCreateTitle(id));
                dialog.filename(true);
                // hint
                dialog.hint(getCreateHint(id));
                dialog.onInputListener(new InputDialog.OnInputListener() {
                    @Override
                    public void onInput(Dialog inputDialog, CharSequence hint, CharSequence sequence) {
                        String filename = getCreateFileName(id, String.valueOf(sequence));
                        boolean isFolder = id == 1;
                        createFile(mCode, mFolderId, filename, isFolder);
                        inputDialog.dismiss();
                    }
                });
                dialog.show();
            }
        });
        dialog.show();
    }

    private void onUploadFileMenu() {
        OptionUploadDialog dialog = new OptionUploadDialog(mActivity);
        dialog.setOnItemClickListener(new OptionUploadDialog.OnItemClickListener() {
            @Override
            public void onItemClick(int menuId) {
                // Items 1, 2 and 4 open a picker for this server and folder; item 3 takes a photo
                // into a cache file.
                if (menuId == 1) {
                    Intent data = new Intent(mActivity, FilesBrowserActivity.class);
                    data.putExtra("data_code", mCode);
                    data.putExtra("data_folderId", mFolderId);
                    data.putExtra("data_operate", 1);
                    mActivity.startActivityForResult(data, request_code_upload_file);
                } else if (menuId == 2) {
                    Intent data = new Intent(mActivity, ImageBrowserActivity.class);
                    data.putExtra("data_code", mCode);
                    data.putExtra("data_folderId", mFolderId);
                    data.putExtra("data_operate", 1);
                    mActivity.startActivityForResult(data, request_code_upload_image);
                } else if (menuId == 3) {
                    // Without camera permission nothing is launched. mCameraFile must be set
                    // before launch, because onActivityResult uploads from its path.
                    if (PermissionUtils.checkCamera(mActivity)) {
                        mCameraFile = Cache.getImageFile(mActivity);
                        // The camera writes into the file through a FileProvider content URI with
                        // this authority. "output" is the standard extra naming the capture
                        // target.
                        Uri uri = FileProvider.getUriForFile(mActivity, "com.bradarel.provider", mCameraFile);
                        Intent cameraIntent = new Intent("android.media.action.IMAGE_CAPTURE");
                        cameraIntent.putExtra("output", uri);
                        mActivity.startActivityForResult(cameraIntent, request_code_upload_camera);
                    }
                } else if (menuId == 4) {
                    Intent data = new Intent(mActivity, MusicBrowserActivity.class);
                    data.putExtra("data_code", mCode);
                    data.putExtra("data_folderId", mFolderId);
                    data.putExtra("data_operate", 1);
                    mActivity.startActivityForResult(data, request_code_upload_music);
                }
            }
        });
        dialog.show();
    }

    private void onSortListMenu() {
        // When the adapter has no order info, the defaults are no custom order, type 1 and state
        // 1.
        boolean hasCustomOrder = this.mAdapter.getOrderTypeInfo() != null && this.mAdapter.getOrderTypeInfo().hasCustomOrder;
        int orderType = this.mAdapter.getOrderTypeInfo() != null ? this.mAdapter.getOrderTypeInfo().orderType : 1;
        int orderState = this.mAdapter.getOrderTypeInfo() != null ? this.mAdapter.getOrderTypeInfo().orderState : 1;
        boolean isType2 = mFolderType == Constant.Doc.DOC_TYPE_FOLDER;

        OptionSortDialog dialog = new OptionSortDialog(mActivity, mFolderId, mCode, hasCustomOrder, orderType, orderState, isType2);
        dialog.setOnSortClickListener(new OptionSortDialog.OnSortClickListener() {
            @Override
            public boolean onSort(boolean hasCustomOrder, int orderType, int orderState) {
                ArrayList<FileInfo> dataList = mAdapter.getDataList();
                // With fewer than two items there is nothing to sort, and false goes back to the
                // dialog.
                if (dataList.size() < 2) {
                    return false;
                }
                FileListResult.OrderTypeInfo orderTypeInfo = new FileListResult.OrderTypeInfo();
                orderTypeInfo.hasCustomOrder = hasCustomOrder;
                orderTypeInfo.orderType = orderType;
                orderTypeInfo.orderState = orderState;

                // 按新的排序方式重新排列当前列表
                LoadTask loadTask = LoadTask.newOrderTask(mFragment, mCode, mItemId, mFolderId, dataList, orderTypeInfo);
                // The sort is local: the current items are re-sorted on the executor and replace
                // the list, with no server request.
                mExecutor.execute(loadTask);
                return true;
            }
        });
        dialog.show();
    }

    private void onThumbToAdapter() {
        // Items are rebuilt for the toggled view type before the old adapter is reset, then handed
        // to a fresh adapter.
        ArrayList<DocAdapter.ItemInfo> list = mAdapter.makeViewType(true);
        mAdapter.reset();
        // The new adapter starts without listeners, so both are set again before it is attached to
        // the list.
        mAdapter = new DocAdapter(mActivity, mRecyclerView);
        // View -> Adapter
        mAdapter.setOnMenuListener(this);
        // Adapter -> this -> Activity
        mAdapter.setOnItemListener(this);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.notifyDataSetChanged(list);
    }

    private void createFile(String code, long folderId, String fileName, boolean folder) {
        // HOST
        DocWebService webService = Retrofit.create(code, DocWebService.class, mActivity);
        // When no service can be built, the request is dropped without a message.
        if (null == webService) {
            return;
        }
        if (folder) {
            webService.createFolder(folderId, fileName).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String response) {
                    // A folder response is read as a number: a positive id means the folder was
                    // created and page 0 is reloaded; anything else shows the failure toast.
                    long id = Json.toLong(response);
                    if (id > 0) {
                        Toast.makeText(mActivity, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                        onRefresh();
                    } else {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            int operation = 0;
            webService.createFile(folderId, fileName, operation, 0, 1).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String response) {
                    // An unparsable file response is ignored without a toast.
                    if (!Json.check(response)) {
                        return;
                    }
                    CreateFileBiz biz = Json.fromJson(response, CreateFileBiz.class);
                    if (biz.result.result != -1) {
                        // fail
                        Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    long fileId = biz.fileId;
                    // These codes each get a specific toast. Any other non-positive id falls
                    // through to onFailure's general failure toast.
                    if (fileId == -23L) {
                        Toast.makeText(mActivity, R.string.toast_create_file_fail, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (fileId == -24L) {
                        Toast.makeText(mActivity, R.string.toast_create_file_fail, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (fileId == -25L) {
                        Toast.makeText(mActivity, R.string.toast_create_file_fail, Toast.LENGTH_SHORT).show();
                        return;
                    } else if (fileId == -113L) {
                        Toast.makeText(mActivity, R.string.doc_create_fail_encrypt_error, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (fileId > 0) {
                        Toast.makeText(mActivity, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                        onRefresh();
                    } else {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }
}
