/*
 * Shows one folder of a document server as a scrolling list, with search, multi-select editing,
 * per-item menus and creating or uploading items. Loading starts in init and runs through load,
 * which may first fill the list from the local SQLite copy, then update, which fetches the
 * folder's own info, then list, which fetches its children. ListCallback hands the raw items to
 * LoadTask, which merges, sorts and wraps them off the main thread, installs them in the
 * DocAdapter and saves a first page back to SQLite. The fields mState, mPage and mScrollId are
 * shared by these paths, by search and by the scroll listener that requests further pages at the
 * list bottom. Broadcasts from IoService reload the list or update per-item progress for transfers
 * in this folder, and child folders open as new instances of this fragment.
 */
package com.bradarel.activity.main.files;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.LongSparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.MainActivity;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.activity.adapter.OnCheckBoxListener;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.browser.FilesBrowserActivity;
import com.bradarel.activity.browser.ImageBrowserActivity;
import com.bradarel.activity.browser.MusicBrowserActivity;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.activity.utils.InputMethod;
import com.bradarel.activity.utils.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLite;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.CreateFileBiz;
import com.bradarel.model.DocSearchResultBizList;
import com.bradarel.model.History;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.model.param.BaseSearchBizExList;
import com.bradarel.model.param.EsSearchDocParamInfo;
import com.bradarel.model.param.SearchDocParamInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.IoService;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.api.DocService;
import com.bradarel.widget.InputDialog;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.OptionDialog;
import com.bradarel.widget.OptionNewDialog;
import com.bradarel.widget.OptionSortDialog;
import com.bradarel.widget.OptionUploadDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RecyclerViewScrollListener;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.ShareToFilesDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Acts as its own click, pull-to-refresh, item, item-menu and checkbox listener, so one instance
 * handles every touch on its list and toolbars; each callback dispatches on the view id or adapter
 * position it receives.
 */
public class DocFragment extends ClouDocFragment implements
		View.OnClickListener,
		RefreshLayout.OnRefreshListener,
		RecyclerViewAdapter.OnItemListener,
    	OnMenuListener,
    	OnCheckBoxListener {
    static final String TAG = DocFragment.class.getName();
	/**
	 * Argument keys read in onActivityCreated; onNext writes _code, _folderId, _name and _type for
	 * child folders, so _target is only set by callers outside the code shown here.
	 */
	public static final String _folderId = "_folderId";
	public static final String _target = "_target";
    public static final String _name = "_name";
    public static final String _code = "_code";
    public static final String _type = "_type";
    /**
     * Request codes handed to the upload pickers; onActivityResult acts only on
     * request_code_upload_camera, and the others are just passed along when starting the browser
     * activities.
     */
    static final int request_code_upload_file = 1;
	static final int request_code_upload_image = 2;
    static final int request_code_upload_camera = 3;
    static final int request_code_upload_music = 4;
    /**
     * Later pages request 50 rows while page 0 requests 200; 200 rows equal four 50-row pages,
     * matching the scroll runnable's jump of mPage from 0 straight to 4 for the first follow-up
     * page.
     */
    static final int PAGE_SIZE = 50;
    static final int FIRST_PAGE_SIZE = 200;
    private LinearLayout layout_title;
    private ImageView iv_back;
    private TextView tv_title;
    private ImageView iv_search;
    private ImageView iv_menu;
    private LinearLayout layout_search;
    private EditText txt_search;
    private ImageView iv_search_del;
    private TextView tv_search;
    private RefreshLayout mRefresh;
    private RecyclerView mRecyclerView;
	private RelativeLayout layout_edit_top;
	private TextView tv_edit_all;
	private TextView tv_edit_selected;
    private TextView tv_edit_cancel;
    private LinearLayout layout_edit_bottom;
    private TextView tv_copy;
    private TextView tv_cut;
    private TextView tv_delete;
    private TextView tv_share;
    private TextView tv_empty;
    private ImageView iv_progress;
    private OptionDialog mOption;
	private DocAdapter mAdapter;
	private LinearLayout layout_history_items;
	private View mSearchHistory;
    private String mName;
    /**
     * Item id highlighted via mAdapter.selected after an update load finishes; stays 0 when the
     * arguments carry no _target.
     */
    private long mTarget;
    private long mFolderId;
    private String mCode;
    private int mFolderType;
	/**
	 * Index of the last page requested, for folder lists and searches alike; reset to 0 by
	 * refreshes, broadcasts and leaving search, and advanced only by the scroll runnable.
	 */
	private int mPage;
	/**
	 * Paging cursor returned by the server-side search; sent back on search pages after the first
	 * and released on the server by exitSearch.
	 */
	private String mScrollId;
	/**
	 * loading makes load and search return early so requests do not overlap; normal and search
	 * decide what the scroll runnable fetches next and which mode the item menu opens in.
	 */
	private State mState;
	/**
	 * Folder info from the last successful getFolderInfo; switchMenu uses it for upload rights and
	 * ListCallback checks its parent and name for the fixed sort override. It stays null until
	 * update succeeds.
	 */
	private BaseBizExInfo mFolder;
	/**
	 * Capture target handed to the camera app; it must still be set when onActivityResult uploads
	 * its path.
	 */
	private File mCameraFile;

    enum State {
        loading,
        normal,
        search,
    }

    /**
     * Outcome codes that completeUpdate and searchError turn into the empty-view text; empty is
     * also passed after a successful load, where it simply resets the text.
     */
    enum Error {
        empty,
        fail,
        rights,
        connect,
        exception,
        exist,
        network,
    }

	/**
	 * Runs after onCreateView has assigned every view field, so all view references used here are
	 * already set.
	 */
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Bundle bundle = this.getArguments();
        // Without arguments the ids stay 0 and the name and code stay null; the folder type falls
        // back to a regular folder whenever the key is missing.
        if(bundle != null) {
        	mFolderId = bundle.getLong(_folderId, 0);
        	mName = bundle.getString(_name);
        	mCode = bundle.getString(_code);
        	mTarget = bundle.getLong(_target, 0);
        	mFolderType = bundle.getInt(_type, Constant.Doc.DOC_TYPE_FOLDER);
        }
        layout_title.setVisibility(View.VISIBLE);
        layout_search.setVisibility(View.GONE);
        iv_search_del.setVisibility(View.GONE);
        layout_edit_top.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);
        tv_empty.setVisibility(View.GONE);
        iv_progress.setVisibility(View.GONE);
        mSearchHistory.setVisibility(View.GONE);
        iv_back.setOnClickListener(this);
        iv_search.setOnClickListener(this);
        iv_search_del.setOnClickListener(this);
        // OnTextListener keeps no state of its own, so registering two instances behaves the same
        // as sharing one.
        txt_search.addTextChangedListener(new OnTextListener());
        txt_search.setOnEditorActionListener(new OnTextListener());
        txt_search.setOnClickListener(new OnSearchClickListener());
        iv_menu.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);
        tv_edit_all.setOnClickListener(this);
        tv_edit_cancel.setOnClickListener(this);
        tv_copy.setOnClickListener(this);
        tv_cut.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        tv_share.setOnClickListener(this);
    	// The adapter is created here and replaced only by the thumbnail toggle in
    	// OnOptionListener, which re-registers the same three listeners on the new instance.
    	mAdapter = new DocAdapter(mActivity, mRecyclerView);
        mAdapter.setOnMenuListener(this);
    	mAdapter.setOnCheckBoxListener(this);
    	mAdapter.setOnItemListener(this);
    	mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
    	mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView,
		DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
    	mRecyclerView.setAdapter(mAdapter);
        tv_title.setText(mName);
        InputMethod.hide(txt_search, mActivity);
        // init must run last, after the adapter and listeners exist, because it may fill the
        // adapter at once with the server list or start a load.
        init();
        Log.i(TAG, "onActivityCreated folderId " + mFolderId + " code " + mCode
				+ " target " + mTarget);
    }
    
    /**
     * Frees the adapter's thumbnails; the null check covers a fragment destroyed before
     * onActivityCreated created the adapter.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mAdapter != null) {
        	mAdapter.clearThumb();
        }
    }
    
	/**
	 * Finds every view the other methods use; the fields are null until this has run.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.i(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.f_files_doc, container, false);
		// A clickable root consumes touches, so taps on empty areas do not reach any view lying
		// beneath this fragment.
		view.setClickable(true);
		view.setFocusable(true);
		iv_back = (ImageView) view.findViewById(R.id.iv_back);
		tv_title = (TextView) view.findViewById(R.id.tv_title);
        iv_search = (ImageView) view.findViewById(R.id.iv_search);
        iv_menu = (ImageView) view.findViewById(R.id.iv_menu);
        layout_title = (LinearLayout) view.findViewById(R.id.layout_title);
        txt_search = (EditText) view.findViewById(R.id.txt_search);
        iv_search_del = (ImageView) view.findViewById(R.id.iv_search_del);
        tv_search = (TextView) view.findViewById(R.id.tv_search);
        layout_search = (LinearLayout) view.findViewById(R.id.layout_search);
        mRefresh = (RefreshLayout) view.findViewById(R.id.Refresh);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        iv_progress = (ImageView) view.findViewById(R.id.iv_progress);
        mSearchHistory = view.findViewById(R.id.history);
        layout_history_items = (LinearLayout) view.findViewById(R.id.history_items);
        layout_edit_top = (RelativeLayout) view.findViewById(R.id.layout_edit_top);
        tv_edit_all = (TextView) view.findViewById(R.id.tv_edit_all);
        tv_edit_selected = (TextView) view.findViewById(R.id.tv_edit_selected);
        tv_edit_cancel = (TextView) view.findViewById(R.id.tv_edit_cancel);
        layout_edit_bottom = (LinearLayout) view.findViewById(R.id.layout_edit_bottom);
        tv_copy = (TextView) view.findViewById(R.id.tv_copy);
        tv_cut = (TextView) view.findViewById(R.id.tv_cut);
        tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        tv_share = (TextView) view.findViewById(R.id.tv_share);
		return view;
	}

	/**
	 * Handles two refresh actions and four IoService transfer actions; the transfer actions carry
	 * the server code and folder id, and only events for this fragment's folder on this server
	 * change anything.
	 */
	@Override
	public void onReceive(final Context context, final Intent intent, final String action) {
		if(action.equals("com.bradarel.broadcast.action.refresh.doc")
                || action.equals("com.bradarel.broadcast.action.refresh")) {
			// mRefresh is disabled while editing, searching, an item menu is open or the server
			// list is shown, so refresh broadcasts in those modes are dropped rather than
			// replacing the list under the user.
			if(!mRefresh.isEnabled()) {
				return;
			}
			long value = intent.getLongExtra("folderId", 0);
			// A positive folderId reloads only a matching folder, while 0 or a missing extra
			// reloads whatever folder is shown. Example: extra 42 with mFolderId 42 reloads page
			// 0, extra 42 with mFolderId 7 is ignored.
			if(value > 0) {
				if (mFolderId == value) {
					mPage = 0;
					list(mCode, mFolderId, mFolderType, mPage);
				}
			} else {
				mPage = 0;
				list(mCode, mFolderId, mFolderType, mPage);
			}
		} else if(action.equals("com.bradarel.service.io.action.broadcast.start")) {
			String code = intent.getStringExtra("data_code");
			long folderId = intent.getLongExtra("data_folderId", 0);
			if(mCode.equals(code) && mFolderId == folderId) {
				mPage = 0;
				list(mCode, mFolderId, mFolderType, mPage);
			}
		} else if(action.equals("com.bradarel.service.io.action.broadcast.progress")) {
			String code = intent.getStringExtra("data_code");
			long folderId = intent.getLongExtra("data_folderId", 0);
			if(mCode.equals(code) && mFolderId == folderId) {
				long fileId = intent.getLongExtra("data_fileId", 0);
				long progress = intent.getLongExtra("data_progress", 0);
				// Forwards the raw progress value to the adapter row whose id matches fileId.
				mAdapter.progress(fileId, progress);
			}
		} else if(action.equals("com.bradarel.service.io.action.broadcast.complete")) {
			String code = intent.getStringExtra("data_code");
			long folderId = intent.getLongExtra("data_folderId", 0);
			if(mCode.equals(code) && mFolderId == folderId) {
				String json = intent.getStringExtra("data_info");
				if(!Json.check(json)) {
					return;
				}
				DocTaskInfo info = Json.fromJson(json, DocTaskInfo.class);
				// A finished download only needs item states re-marked, done by StateTask; a
				// finished upload drops the row with that file id and reloads page 0 so the list
				// shows the server's copy.
				if(IoService.isDownload(info.type)) {
					new StateTask(mAdapter).execute();
				} else if(IoService.isUpload(info.type)) {
					long fileId = intent.getLongExtra("data_fileId", 0);
					mAdapter.delete(fileId);
					mPage = 0;
					list(mCode, mFolderId, mFolderType, mPage);
				}
			}
		} else if(action.equals("com.bradarel.service.io.action.broadcast.error")) {
			String code = intent.getStringExtra("data_code");
			long folderId = intent.getLongExtra("data_folderId", 0);
			if(mCode.equals(code) && mFolderId == folderId) {
				long fileId = intent.getLongExtra("data_fileId", 0);
				String json = intent.getStringExtra("data_info");
				if(!Json.check(json)) {
					return;
				}
				DocTaskInfo info = Json.fromJson(json, DocTaskInfo.class);
				// On error the task's status code goes to the adapter through the same progress
				// call used for progress values.
				mAdapter.progress(fileId, info.status);
			}
		}
	}

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.iv_back) {
        	onBack();
        } else if(id == R.id.iv_search) {
        	enterSearch();
        } else if(id == R.id.iv_menu) {
        	switchMenu();
        } else if(id == R.id.iv_search_del) {
        	txt_search.setText(null);
        } else if(id == R.id.tv_search) {
        	// tv_search doubles as a back button: OnTextListener labels it doc_back while the
        	// field is empty, and tapping it then with blank or whitespace-only text leaves search
        	// instead of searching.
        	String text = txt_search.getText().toString().trim();
        	if(text.isEmpty()) {
        		exitSearch();
        	} else {
        		search(mCode, mFolderId, mFolderType, text, 0);
        	}
        } else if(id == R.id.tv_edit_all) {
        	// Select-all toggle: when every row is checked it clears all and disables the four
        	// actions, otherwise it checks all. Example: 3 rows with 3 checked clears them; 3 rows
        	// with 2 checked checks the third.
        	int checkedCount = mAdapter.checked().size();
        	if(checkedCount == mAdapter.list().size()) {
        		mAdapter.checkedAll(false);
        		tv_edit_all.setText(R.string.list_edit_all);
            	tv_edit_selected.setText(mActivity.getString(
            			R.string.list_edit_selected, 0));
            	tv_copy.setEnabled(false);
            	tv_cut.setEnabled(false);
            	tv_delete.setEnabled(false);
            	tv_share.setEnabled(false);
            	tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
            	tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
            	tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
            	tv_share.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
        	} else {
        		mAdapter.checkedAll(true);
        		ArrayList<BaseBizExInfo> checked = mAdapter.checked();
            	checkedCount = checked.size();
        		tv_edit_all.setText(R.string.list_edit_all_cancel);
            	tv_edit_selected.setText(mActivity.getString(
            			R.string.list_edit_selected, checkedCount));
            	// Copy, cut and delete need at least one checked item plus the matching right from
            	// UIHelper; share needs UIHelper.files and download rights. onChecked applies the
            	// same rules after single toggles.
            	boolean val = (checkedCount > 0 && UIHelper.copyRights(checked));
            	tv_copy.setEnabled(val);
                tv_copy.setTextColor(DimensionUtils.color(mActivity, val
                        ? R.color.color_ff1abc9c : R.color.color_ff999999));
            	val = (checkedCount > 0 && UIHelper.moveRights(checked));
                tv_cut.setEnabled(val);
                tv_cut.setTextColor(DimensionUtils.color(mActivity, val
                        ? R.color.color_ff1abc9c : R.color.color_ff999999));
            	val = (checkedCount > 0 && UIHelper.deleteRights(checked));
                tv_delete.setEnabled(val);
                tv_delete.setTextColor(DimensionUtils.color(mActivity, val
                        ? R.color.color_ffff5858 : R.color.color_ff999999));
                val = (UIHelper.files(checked) && UIHelper.downloadRights(checked));
                tv_share.setEnabled(val);
                tv_share.setTextColor(DimensionUtils.color(mActivity, val
                        ? R.color.color_ff333333 : R.color.color_ff999999));
        	}
        } else if(id == R.id.tv_edit_cancel) {
        	exitEdit();
        } else if(id == R.id.tv_copy) {
        	// The checked list is read before exitEdit runs, so the operation gets the selection
        	// as it stood when the button was tapped.
        	MenuViewListenerImpl.copy(mAdapter.checked(), mCode, mActivity);
        	exitEdit();
        } else if(id == R.id.tv_cut) {
        	MenuViewListenerImpl.cut(mAdapter.checked(), mCode, mActivity);
        	exitEdit();
        } else if(id == R.id.tv_delete) {
        	MessageDialog dialog = new MessageDialog(mActivity);
        	dialog.setMessage(R.string.list_edit_delete_message);
        	dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils
                    .color(mActivity, R.color.color_ffff5858));
        	dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
				@Override
				public void onPositive() {
					// Splits the selection into file ids and folder ids by type; items of any
					// other type are left out of the delete request, which is sent for the current
					// folder after edit mode ends.
					ArrayList<BaseBizExInfo> list = mAdapter.checked();
					ArrayList<Long> fileId = new ArrayList<>();
					ArrayList<Long> folderId = new ArrayList<>();
					for(BaseBizExInfo info : list) {
						if(info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
							fileId.add(Long.valueOf(info.getFid()));
						} else if(info.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
							folderId.add(Long.valueOf(info.getFid()));
						}
					}
					exitEdit();
					int size = fileId.size();
					long[] files = new long[size];
					for (int i = 0; i < size; i++) {
						files[i] = fileId.get(i).longValue();
					}
					size = folderId.size();
					long[] folders = new long[size];
					for (int j = 0; j < size; j++) {
						folders[j] = folderId.get(j).longValue();
					}
					MenuViewListenerImpl.newInstance(mActivity).delete(mFolderId, mCode, files, folders);
				}
				
				@Override
				public void onNegative() {
				}
			});
        	dialog.show();
        } else if(id == R.id.tv_share) {
        	// Only plain files go into the share dialog; checked folders are skipped without
        	// notice, and the list is captured before exitEdit.
        	ArrayList<BaseBizExInfo> list = mAdapter.checked();
        	exitEdit();
        	ArrayList<ShareToFilesDialog.Item> dataList = new ArrayList<>();
        	for(BaseBizExInfo info : list) {
        		int type = info.getfType();
        		String code = info.getServerCode();
        		long documentId = info.getFid();
                long folderId = info.getParentFolderId();
        		String fileName = info.getfName();
                String version = info.getVersion();
        		long fileSize = info.getFileSize();
        		int rights = info.getRights();
        		if(type == Constant.Doc.DOC_TYPE_FILE) {
        			dataList.add(new ShareToFilesDialog.Item(code, documentId, folderId, fileName, version, fileSize, rights));
        		}
        	}
        	ShareToFilesDialog.create(mActivity, dataList);
        }
    }

    /**
     * Uploads the photo written to mCameraFile into the current folder and server; a cancelled
     * capture uploads nothing.
     */
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	if(requestCode == request_code_upload_camera) {
        	if(resultCode == MainActivity.RESULT_OK) {
                IoService.upload(mFolderId, mCode, mCameraFile.getPath(), mActivity);
        	}
    	} 
	}
    
    /**
     * The back key is always consumed here; onBack decides whether it closes edit mode, closes
     * search or goes up a level.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = keyCode;
        if(key == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pull-to-refresh reloads page 0 through update with progress false, so iv_progress stays
     * hidden; completeUpdate later clears the refreshing state.
     */
    @Override
    public void onRefresh() {
    	mPage = 0;
		update(mCode, mFolderId, mFolderType, mPage, false);
    }

	/**
	 * Toggles one row and then re-derives the select-all label, the counter and each action's
	 * enabled state and colour from the whole checked list. Example: with 4 rows, checking the
	 * fourth after three others turns the label into list_edit_all_cancel and the counter into 4.
	 */
	@Override
    public void onChecked(final View view, final int position) {
		boolean b = mAdapter.isChecked(position);
		mAdapter.checked(position, !b);
		ArrayList<BaseBizExInfo> checked = mAdapter.checked();
        int checkedSize = checked.size();
        if(checkedSize == mAdapter.list().size()) {
            tv_edit_all.setText(R.string.list_edit_all_cancel);
        } else {
            tv_edit_all.setText(R.string.list_edit_all);
        }
        tv_edit_selected.setText(mActivity.getString(
                R.string.list_edit_selected, checkedSize));
        b = (checkedSize > 0 && UIHelper.copyRights(checked));
        tv_copy.setEnabled(b);
        tv_copy.setTextColor(DimensionUtils.color(mActivity, b
                ? R.color.color_ff1abc9c : R.color.color_ff999999));
        b = (checkedSize > 0 && UIHelper.moveRights(checked));
        tv_cut.setEnabled(b);
        tv_cut.setTextColor(DimensionUtils.color(mActivity, b
                ? R.color.color_ff1abc9c : R.color.color_ff999999));
        b = (checkedSize > 0 && UIHelper.deleteRights(checked));
        tv_delete.setEnabled(b);
        tv_delete.setTextColor(DimensionUtils.color(mActivity, b
                ? R.color.color_ffff5858 : R.color.color_ff999999));
        b = (UIHelper.files(checked) && UIHelper.downloadRights(checked));
        tv_share.setEnabled(b);
        tv_share.setTextColor(DimensionUtils.color(mActivity, b
                ? R.color.color_ff333333 : R.color.color_ff999999));
    }

    /**
     * Opens the per-item menu. Rows with negative ids, such as the synthetic server entries (-1)
     * and share entry (-3) built below, get no menu.
     */
    @Override
    public void onMenu(final View view, final int position) {
        final DocAdapter.ItemInfo item = mAdapter.getItem(position);
        if (item.bizExInfo.getFid() < 0) {
            return;
        }
        String code = item.bizExInfo.getServerCode();
        int dataType = item.bizExInfo.getfType();
        String name = item.bizExInfo.getfName();
        int rights = item.bizExInfo.getRights();
        int care = item.bizExInfo.getInterestType();
        boolean favorite = item.bizExInfo.isFavorite();
        boolean modifySecret = item.bizExInfo.isModifySecret();
        // Linking is offered only for items with process id 0 that belong to the server
        // Servers.code returns.
        boolean linkable = ((item.bizExInfo.getProcessId() == 0) && Servers.code(mActivity).equals(item
                .bizExInfo.getServerCode()));
        // The row stays checked and refresh stays off while the menu is open; the dismiss callback
        // unchecks it but re-enables refresh only in normal state, so an open search keeps refresh
        // disabled.
        mAdapter.checked(position, true);
        mRefresh.setEnabled(false);
        MenuView.Mode mode = (mState == State.search ? MenuView.Mode.SEARCH : MenuView.Mode.DOC);
        MenuViewListenerImpl impl = MenuViewListenerImpl.newInstance(mActivity);
        impl.load(item.bizExInfo);
        impl.list(mAdapter.list());
        impl.OnDismissListener(new MenuViewListenerImpl.OnDismissListener() {
            @Override
            public void onDismiss(int position) {
                mAdapter.checked(position, false);
                if(mState == State.normal) {
                    mRefresh.setEnabled(true);
                }
            }
        });
        impl.OnResultListener(new MenuViewListenerImpl.OnResultListener() {
            @Override
            public void onResult(boolean result) {
                onRefresh();
            }
        });
        impl.OnOpenListener(new MenuViewListenerImpl.OnOpenListener() {
            @Override
            public void onOpen(long fid, long parentFolderId, int type, String name, String code) {
                // An item whose parent id is 0 opens as a child of this fragment; any other parent
                // goes through FilesFragment.open with the parent id.
                if (0 == parentFolderId) {
                    onNext(code, fid, name, type);
                } else {
                    FilesFragment.open(code, fid, name, parentFolderId, getParentFragment());
                }
            }
        });
        MenuView.showMenu(code, dataType, name, rights, care, favorite, modifySecret, linkable, position, mode, impl, mActivity);
    }

	/**
	 * In edit mode a tap toggles the row like its checkbox. Folders open as child fragments, rows
	 * with customized 1 (pending uploads from LoadTask.upload) offer to cancel, and any other item
	 * opens with the whole list passed to OpenDoc.
	 */
	@Override
    public void onItemClick(View view, int position) {
    	if(mAdapter.isEdit()) {
			onChecked(view, position);
			return;
		}
		final DocAdapter.ItemInfo item = mAdapter.getItem(position);
		if(item.folder) {
			long folderId = item.bizExInfo.getFid();
			// Synthetic server entries have id -1 and carry their own server code, so the child
			// uses that code; real folders keep this fragment's code.
			String code = folderId == -1 ? item.bizExInfo.getServerCode() : mCode;
			onNext(code, folderId, item.bizExInfo.getfName(), item.bizExInfo.getfType());
		} else if(item.bizExInfo.getCustomized() == 1) {
			MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.list_edit_delete_message_item);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                	long fileId = item.bizExInfo.getFid();
                	String version = item.bizExInfo.getVersion();
                	String code = item.bizExInfo.getServerCode();
					// The row is removed locally at once and IoService is asked to delete the
					// pending transfer by id, version and server code.
					mAdapter.delete(fileId);
					IoService.delete(fileId, version, code, mActivity);
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
		} else {
			OpenDoc.open(OpenDoc.make(item.bizExInfo), OpenDoc.makeToBase(mAdapter.list()), mActivity);
		}
	}

	/**
	 * Long press is always consumed; in the -3 folder it does nothing, elsewhere it enters edit
	 * mode unless already in it.
	 */
	@Override
	public boolean onItemLongClick(View view, int position) {
        if (mFolderId == -3L) return true;
		if(!mAdapter.isEdit()) {
			enterEdit();
		}
		return true;
	}

	/**
	 * Back closes the innermost mode first: edit mode, then the search bar, then asks the parent
	 * fragment, or failing that the activity, to go back a level.
	 */
	private void onBack() {
    	if(mAdapter.isEdit()) {
    		exitEdit();
    	} else if(layout_search.getVisibility() == View.VISIBLE) {
    		exitSearch();
    	} else {
    		if(getParentFragment() instanceof OnPageChangeListener) {
    			((OnPageChangeListener) getParentFragment()).onBack();
    			return;
    		}
    		if(mActivity instanceof OnPageChangeListener)  {
    			((OnPageChangeListener) mActivity).onBack();
    			return;
    		}
    	}
    }

    /**
     * Builds the child fragment's arguments (no _target) and hands it to the parent fragment if
     * that implements OnPageChangeListener, else to the activity; if neither does, nothing opens.
     */
    private void onNext(String code, long folderId, String name, int type) {
    	Bundle bundle = new Bundle();
    	bundle.putString(_code, code);
    	bundle.putLong(_folderId, folderId);
    	bundle.putString(_name, name);
    	bundle.putInt(_type, type);
    	DocFragment fragment = new DocFragment();
    	fragment.setArguments(bundle);
    	if(getParentFragment() instanceof OnPageChangeListener) {
    		((OnPageChangeListener) getParentFragment()).onNext(fragment);
    		return;
    	}
		if(mActivity instanceof OnPageChangeListener) {
			((OnPageChangeListener) mActivity).onNext(fragment);
			return;
		}
	}
    
    /**
     * Toggles the options popup. The create option needs upload rights on mFolder, so it is off
     * until getFolderInfo has succeeded; the add option is off in the -100 and -3 folders.
     */
    private void switchMenu() {
    	if(mOption != null && mOption.isShowing()) {
    		mOption.dismiss();
    		mOption = null;
    	} else {
    		boolean create = (mFolder != null ? UIHelper.isUploadRights(
                    mFolder.getFid(), mFolder.getRights(), mCode, mActivity) : false);
    		boolean add = (mFolderId != -100 && mFolderId != -3);
    		int type = mAdapter.viewType();
    		mOption = DialogManager.showMenuOption(iv_menu, mActivity,
					new OnOptionListener(), create, add, type);
    	}
    }

    /**
     * Handles taps inside the options popup: create, add (upload), sort and thumbnail view.
     */
    private final class OnOptionListener implements View.OnClickListener {
    	@Override
		public void onClick(View v) {
			int id = v.getId();
			// Tapping an option dismisses the popup through switchMenu and clears mOption before
			// the chosen action runs.
			switchMenu();
			if(id == R.id.tv_menu_option_create) {
				OptionNewDialog dialog = new OptionNewDialog(mActivity);
				dialog.setOnItemClickListener(new OptionNewDialog.OnItemClickListener() {
					@Override
					public void onItemClick(final int option) {
						// Options map to 1 folder, 2 .docx, 3 .xlsx, 4 .pptx and 5 .txt; any other
						// value leaves title and hint empty.
						String dialogTitle = "";
						String dialogHint = "";
						if(option == 1) {
							dialogTitle = getString(R.string.doc_create_folder_title);
							dialogHint = getString(R.string.doc_create_folder_title);
						} else if(option == 2) {
							dialogTitle = getString(R.string.doc_create_word_title);
							dialogHint = getString(R.string.doc_create_word_hint) + ".docx";
						} else if(option == 3) {
							dialogTitle = getString(R.string.doc_create_excel_title);
							dialogHint = getString(R.string.doc_create_excel_hint) + ".xlsx";
						} else if(option == 4) {
							dialogTitle = getString(R.string.doc_create_ppt_title);
							dialogHint = getString(R.string.doc_create_ppt_hint) + ".pptx";
						} else if(option == 5) {
							dialogTitle = getString(R.string.doc_create_txt_title);
							dialogHint = getString(R.string.doc_create_txt_title) + ".txt";
						}
						InputDialog dialog = new InputDialog(mActivity);
						dialog.title(dialogTitle);
						dialog.file(true);
						dialog.hint(dialogHint);
						dialog.onInputListener(new InputDialog.OnInputListener() {
							@Override
							public void onInput(Dialog dialog, CharSequence text, CharSequence input) {
								String value = String.valueOf(input);
								// The extension is appended unless already present, compared
								// case-insensitively. Example: "Report" becomes "Report.docx",
								// while "Report.DOCX" is kept; folder names (option 1) are never
								// changed.
								if(option == 2) {
									if(!value.toLowerCase(Locale.getDefault()).endsWith(".docx")) {
										value = value + ".docx";
									}
								} else if(option == 3) {
									if(!value.toLowerCase(Locale.getDefault()).endsWith(".xlsx")) {
										value = value + ".xlsx";
									}
								} else if(option == 4) {
									if(!value.toLowerCase(Locale.getDefault()).endsWith(".pptx")) {
										value = value + ".pptx";
									}
								} else if(option == 5) {
									if(!value.toLowerCase(Locale.getDefault()).endsWith(".txt")) {
										value = value + ".txt";
									}
								}
                                // option is passed as the type, so createFile makes a folder for 1
                                // and a file for every other value.
                                createFile(mCode, mFolderId, value, option);
								dialog.dismiss();
							}
						});
						dialog.show();
					}
				});
				dialog.show();
			} else if(id == R.id.tv_menu_option_add) {
				OptionUploadDialog dialog = new OptionUploadDialog(mActivity);
				dialog.setOnItemClickListener(new OptionUploadDialog.OnItemClickListener() {
					@Override
					public void onItemClick(int option) {
						// Options 1, 2 and 4 open the file, image and music browsers with the
						// server code, folder id and operate flag 1; option 3 uses the camera.
						if(option == 1) {
							Intent intent = new Intent(mActivity, FilesBrowserActivity.class);
			    			intent.putExtra("data_code", mCode);
			    			intent.putExtra("data_folderId", mFolderId);
			    			intent.putExtra("data_operate", 1);
			    			startActivityForResult(intent, request_code_upload_file);
						} else if(option == 2) {
							Intent intent = new Intent(mActivity, ImageBrowserActivity.class);
			    			intent.putExtra("data_code", mCode);
			    			intent.putExtra("data_folderId", mFolderId);
			    			intent.putExtra("data_operate", 1);
			    			startActivityForResult(intent, request_code_upload_image);
						} else if(option == 3) {
							// Nothing happens unless PermissionUtils.camera returns true. The
							// capture file is stored before launch because onActivityResult
							// uploads its path, and FileProvider only returns a URI when the
							// authority matches a provider declared in the manifest.
							if(PermissionUtils.camera(mActivity)) {
								File preview = Cache.camera(mActivity);
								mCameraFile = preview;
								Uri value = FileProvider.getUriForFile(mActivity, "com.bradarel.provider", preview);
								Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
								intent.putExtra("output", value);
								mActivity.startActivityForResult(intent, request_code_upload_camera);
							}
						} else if(option == 4) {
							Intent intent = new Intent(mActivity, MusicBrowserActivity.class);
			    			intent.putExtra("data_code", mCode);
			    			intent.putExtra("data_folderId", mFolderId);
			    			intent.putExtra("data_operate", 1);
			    			startActivityForResult(intent, request_code_upload_music);
						}
					}
				});
				dialog.show();
			} else if(id == R.id.tv_menu_option_sort) {
                // Without sort info from the adapter, sort-by and order both default to 1; flag is
                // true only when this is a regular folder.
                boolean customOrder = (mAdapter.sort() != null && mAdapter.sort().isHasCustomOrder());
                int sortBy = (mAdapter.sort() != null ? mAdapter.sort().getOrderType() : 1);
                int order = (mAdapter.sort() != null ? mAdapter.sort().getOrderState() : 1);
                boolean flag = (mFolderType == Constant.Doc.DOC_TYPE_FOLDER);
				OptionSortDialog dialog = new OptionSortDialog(
						mActivity, mFolderId, mCode, customOrder, sortBy, order, flag);
				dialog.setOnSortClickListener(new OptionSortDialog.OnSortClickListener() {
					@Override
					public boolean onSort(int sort, int order) {
                        ArrayList<BaseBizExInfo> list = mAdapter.list();
                        // Lists with fewer than two items are not re-sorted and false is returned
                        // to the dialog; otherwise the current rows are re-sorted off the main
                        // thread with the search keyword kept.
                        if(list.size() < 2) {
                            return false;
                        }
						String keyword = txt_search.getText().toString().trim();
						LoadTask.loadSortTask(DocFragment.this, mCode, mFolderId, mFolderType,
								mPage, sort, order, list, keyword).execute();
						return true;
					}
				});
				dialog.show();
			} else if(id == R.id.tv_menu_option_thumb) {
				// Switching view type builds the item list for the new layout first, then resets
				// the old adapter and installs a fresh one; the listeners must be registered again
				// because they belong to the adapter instance.
				ArrayList<DocAdapter.ItemInfo> list = mAdapter.makeViewType(true);
				mAdapter.reset();
				mAdapter = new DocAdapter(mActivity, mRecyclerView);
				mAdapter.setOnMenuListener(DocFragment.this);
                mAdapter.setOnCheckBoxListener(DocFragment.this);
				mAdapter.setOnItemListener(DocFragment.this);
				mRecyclerView.setAdapter(mAdapter);
				mAdapter.set(list);
			}
		}
	}
    
    /**
     * Ends a folder load: only loading moves to normal, so a search state survives, and the
     * spinner and refresh indicator stop. The error text is visible only when the adapter is
     * empty. Example: Error.connect while cached rows are shown keeps the message hidden.
     */
    private void completeUpdate(Error error) {
    	if(mState == State.loading) {
            mState = State.normal;
        }
    	iv_progress.setVisibility(View.GONE);
    	mRefresh.setRefreshing(false);
    	if(error == Error.empty) {
    		tv_empty.setText(R.string.doc_empty);
    	} else if(error == Error.fail) {
    		tv_empty.setText(R.string.toast_open_folder_error);
    	} else if(error == Error.rights) {
    		tv_empty.setText(R.string.toast_open_error_rights);
    	} else if(error == Error.connect) {
    		tv_empty.setText(R.string.toast_open_error_connect);
    	} else if(error == Error.exception) {
    		tv_empty.setText(R.string.toast_open_error_exception);
    	} else if(error == Error.exist) {
    		tv_empty.setText(R.string.toast_open_folder_error_exist);
    	} else if(error == Error.network) {
    		tv_empty.setText(R.string.toast_open_error_network);
    	}
    	if(mAdapter.isEmpty()) {
    		tv_empty.setVisibility(View.VISIBLE);
    	} else {
    		tv_empty.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Enters multi-select: refresh is turned off, counters and actions reset to zero and disabled,
     * and the two edit bars slide in.
     */
    private void enterEdit() {
    	mAdapter.setEdit(true);
    	mRefresh.setEnabled(false);
		tv_edit_all.setText(R.string.list_edit_all);
    	tv_edit_selected.setText(mActivity.getString(
    			R.string.list_edit_selected, 0));
    	tv_edit_selected.setVisibility(View.VISIBLE);
    	tv_copy.setEnabled(false);
    	tv_cut.setEnabled(false);
    	tv_delete.setEnabled(false);
    	tv_share.setEnabled(false);
    	tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	tv_share.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	layout_edit_top.startAnimation(AnimationUtils.moveToViewTopLocation());
    	layout_edit_top.setVisibility(View.VISIBLE);
    	layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottomLocation());
    	layout_edit_bottom.setVisibility(View.VISIBLE);
        // toggleTab runs in both enterEdit and exitEdit, so the two must alternate for the tab bar
        // to end up where it started.
        if(mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).toggleTab();
        }
    }
    
    /**
     * Leaves multi-select and undoes enterEdit's changes, except that tv_share keeps whatever
     * enabled state it last had.
     */
    private void exitEdit() {
    	mAdapter.setEdit(false);
    	mRefresh.setEnabled(true);
		tv_edit_all.setText(R.string.list_edit_all);
    	tv_edit_selected.setText(mActivity.getString(
    			R.string.list_edit_selected, 0));
    	tv_edit_selected.setVisibility(View.VISIBLE);
    	tv_copy.setEnabled(false);
    	tv_cut.setEnabled(false);
    	tv_delete.setEnabled(false);
    	tv_copy.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	tv_cut.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
    	layout_edit_top.startAnimation(AnimationUtils.moveToViewTop());
    	layout_edit_top.setVisibility(View.GONE);
    	layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottom());
    	layout_edit_bottom.setVisibility(View.GONE);
        if(mActivity instanceof MainActivity) {
            ((MainActivity) mActivity).toggleTab();
        }
    }
    
    /**
     * Shows an empty search bar and the saved history, then focuses the field and opens the
     * keyboard; refresh stays off until exitSearch.
     */
    private void enterSearch() {
    	mRefresh.setEnabled(false);
    	layout_title.setVisibility(View.GONE);
    	txt_search.setEnabled(true);
    	txt_search.setText(null);
    	layout_search.setVisibility(View.VISIBLE);
    	history();
    	txt_search.requestFocus();
    	InputMethod.show(txt_search, mActivity);
    }
    
    /**
     * Rebuilds the history rows from Cache.search on every call, each row searching on tap and
     * deleting itself through its icon; the history panel is hidden when there are no entries.
     */
    private void history() {
    	layout_history_items.removeAllViews();
    	ArrayList<History> histories = Cache.search(mActivity);
    	int size = histories.size();
    	if(size > 0) {
    		LayoutInflater inflater = LayoutInflater.from(mActivity);
    		for(History history : histories) {
    			View item = inflater.inflate(R.layout.layout_search_history_item, layout_history_items, false);
    			TextView tv_history = (TextView) item.findViewById(R.id.tv_history);
    			ImageView iv_delete = (ImageView) item.findViewById(R.id.iv_delete);
    			tv_history.setText(history.text);
    			item.setOnClickListener(new OnHistoryItemClickListener(history));
    			iv_delete.setOnClickListener(new OnHistoryDeleteClickListener(history));
    			layout_history_items.addView(item, new LinearLayout
                        .LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
    					LinearLayout.LayoutParams.WRAP_CONTENT));
        	}
    		mSearchHistory.setVisibility(View.VISIBLE);
    	} else {
    		mSearchHistory.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Closes the search bar. Only after a search has finished (state search) is the server cursor
     * released, fire-and-forget, and the folder reloaded; in loading or normal state the list is
     * left as it is.
     */
    private void exitSearch() {
    	InputMethod.hide(txt_search, mActivity);
    	mRefresh.setEnabled(true);
    	layout_search.setVisibility(View.GONE);
    	layout_title.setVisibility(View.VISIBLE);
    	mSearchHistory.setVisibility(View.GONE);
    	tv_empty.setText(R.string.doc_empty);
    	tv_empty.setVisibility(View.GONE);
    	if(mState == State.search) {
    		mState = State.normal;
            String value = mScrollId;
            if(value != null && value.length() > 0) {
                DocService request = Retrofit.create(mCode, DocService.class, mActivity);
                if(request != null) {
                    request.clearScrollDoc(mScrollId).enqueue(new StringCallback() {
                        @Override
                        protected void onResponse(String result) {
                        }

                        @Override
                        protected void onFailure() {
                        }
                    });
                }
            }
    		// Leaving search reloads the folder from the first page.
    		mPage = 0;
    		load(mCode, mFolderId, mFolderType, mPage);
    	}
    }
    
    /**
     * Chooses what to show first. The -100 folder shows the server list when loadServers returns
     * entries, otherwise it falls back to -1; -2 is replaced by the account's root id when that id
     * is positive.
     */
    private void init() {
    	if(mFolderId == -100) {
    		ArrayList<BaseBizExInfo> list = loadServers();
    		if(list.size() > 0) {
    			ArrayList<DocAdapter.ItemInfo> itemList = new ArrayList<>();
    			for (BaseBizExInfo info : list) {
                    itemList.add(mAdapter.make(info));
                }
    			// The server list is final: search and refresh are turned off and no request is
    			// sent.
    			mAdapter.set(itemList);
    			iv_search.setVisibility(View.GONE);
    			mRefresh.setEnabled(false);
    			mState = State.normal;
    			return;
    		} else {
                mFolderId = -1;
            }
    	}
        if (mFolderId == -2) {
            LoginBiz.LoginAccountInfo info = AuthorizationConfig.account(mCode, mActivity);
            if (info != null && info.myRootId > 0) {
                mFolderId = info.myRootId;
            }
        }
    	mPage = 0;
    	mState = State.normal;
    	load(mCode, mFolderId, mFolderType, mPage);
    }
    
    /**
     * Builds one synthetic folder (id -1, parent 0) for each logged-in server with offline
     * support. An empty list is returned unless there are at least two. Example: one such server
     * yields an empty list, so init opens that server's -1 folder directly.
     */
    private ArrayList<BaseBizExInfo> loadServers() {
    	ArrayList<BaseBizExInfo> list = new ArrayList<>();
    	for (ServerInfo info : Servers.loginServer(mActivity)) {
            long serverId = info.getServerId();
            String code = info.getServerCode();
            boolean support = Cache.offlineSupport(code, mActivity);
            if(support) {
            	BaseBizExInfo bizInfo = new BaseBizExInfo();
        		bizInfo.setFid(-1);
        		bizInfo.setfType(Constant.Doc.DOC_TYPE_FOLDER);
        		bizInfo.setfName(CustomNames.company(mActivity, info));
        		bizInfo.setServerId(serverId);
        		bizInfo.setServerCode(code);
        		bizInfo.setLastOperateTime("1990-03-01 00:00:00");
        		bizInfo.setLastOperatorName("QRT");
        		bizInfo.setParentFolderId(0);
        		bizInfo.setCustomized(0);
        		list.add(bizInfo);
            }
		}
    	return (list.size() > 1 ? list : new ArrayList<BaseBizExInfo>());
    }
    
    /**
     * True when name equals the localized string doc_dir_mine_q. This and the next two helpers
     * mark three folders under parent -2: load and ListCallback force SortInfo(false, 4, 2) for
     * them, and LoadTask sets customized 2, 3 or 4 on them.
     */
    private boolean isQQ(String name) {
    	return mActivity.getString(R.string.doc_dir_mine_q).equals(name);
    }
    
    private boolean isWeChat(String name) {
    	return mActivity.getString(R.string.doc_dir_mine_w).equals(name);
    }
    
    private boolean isDingTalk(String name) {
    	return mActivity.getString(R.string.doc_dir_mine_d).equals(name);
    }

    /**
     * Entry point for folder loads; returns at once while a load is running, so state loading must
     * be cleared by completeUpdate before another load can start.
     */
    synchronized
    private void load(String code, long folderId, int folderType, int page) {
        boolean support = false;
        if(mState == State.loading) {
        	return;
        }
    	mState = State.loading;
    	// Folder -3 and folder type 4 have no cached copy, so they go straight to update.
    	if(folderId == -3 || folderType == 4) {
    		update(code, folderId, folderType, page, true);
    	} else {
            // Page 0 uses the cached sort, with the fixed override for the three special folders.
            // With offline support it shows the SQLite copy first and LoadTask then calls update;
            // without it update runs with the spinner shown.
            if(page == 0) {
            	BaseBizExList.SortInfo sort = Cache.sort(mActivity, folderId, code);
                BaseBizExInfo folder = SQLite.instance(mActivity).getBaseBizExDao()
                        .get(code, folderId, folderType);
            	if(folder != null && folder.getParentFolderId() == -2) {
            		String name = folder.getfName();
            		if(isQQ(name) || isWeChat(name) || isDingTalk(name)) {
            			sort = new BaseBizExList.SortInfo(false, 4, 2);
            		}
            	}
            	support = Cache.offlineSupport(code, mActivity);
            	if(support) {
            		ArrayList<BaseBizExInfo> list = SQLite.instance(mActivity).getBaseBizExDao()
                            .getList(mCode, mFolderId);
            		LoadTask.loadCacheTask(this, code, folderId, page, list, sort).execute();
            	} else {
            		update(code, folderId, folderType, page, true);
            	}
            } else {
            	// Later pages skip the folder info request and fetch children directly.
            	list(code, folderId, folderType, page);
            }
    	}
    }
    
    /**
     * Without a network connection it ends at once with Error.network; progress only decides
     * whether the spinner animates.
     */
    synchronized
    private void update(final String code, final long folderId, final int folderType, final int page, final boolean progress) {
        if(!NetWorkValidator.isConnected(mActivity)) {
            completeUpdate(Error.network);
            return;
        }
        if(progress) {
            iv_progress.setVisibility(View.VISIBLE);
            Drawable drawable = iv_progress.getBackground();
            if(drawable instanceof AnimationDrawable) {
                ((AnimationDrawable) drawable).start();
            }
        }
    	// Folder -3 and type 4 need no folder info and are listed directly.
    	if(folderId == -3 || folderType == 4) {
    		list(code, folderId, folderType, page);
    	} else {
            final DocService request = Retrofit.create(code, DocService.class, mActivity);
            if(request == null) {
                completeUpdate(Error.connect);
                return;
            }
            request.getFolderInfo(folderId).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    if(!Json.check(result)) {
                        completeUpdate(Error.exception);
                        return;
                    }
                    BaseBizEx response = Json.fromJson(result, BaseBizEx.class);
                    if(response == null) {
                        completeUpdate(Error.exception);
                        return;
                    }
                    // A nested result of -1 is treated as success here; even then the returned
                    // folder may be an error marker whose id and type tell not-found from
                    // no-rights.
                    if(response.getResult() != null && response.getResult().getResult() == -1) {
                        BaseBizExInfo folder = response.getInfo();
                        if (folder.getFid() == Constant.Doc.DOC_ERROR_NOT_EXIST && folder.getfType() == Constant.Doc.DOC_TYPE_ERROR) {
                            completeUpdate(Error.exist);
                            return;
                        }
                        if (folder.getFid() == Constant.Doc.DOC_ERROR_NO_RIGHTS && folder.getfType() == Constant.Doc.DOC_TYPE_ERROR) {
                            completeUpdate(Error.rights);
                            return;
                        }
                        // The title is replaced only for positive folder ids, so -1 and other
                        // synthetic ids keep the name passed in the arguments.
                        if(folderId > 0) {
                            tv_title.setText(folder.getfName());
                        }
                        mFolder = folder;
                        list(code, folderId, folderType, page);
                    } else {
                        completeUpdate(Error.exception);
                    }
                }

                @Override
                protected void onFailure() {
                    completeUpdate(Error.connect);
                }
            });
        }
    }

	/**
	 * Picks the endpoint by folder: type 4 and -3 fetch unpaged lists, everything else is paged
	 * with 200 rows on page 0 and 50 after. Each response goes to a ListCallback that carries
	 * these arguments.
	 */
	synchronized
    private void list(final String code, final long folderId, final int folderType, final int page) {
        DocService request = Retrofit.create(code, DocService.class, mActivity);
        if(request == null) {
            completeUpdate(Error.connect);
            return;
        }
        // The name is captured now, so the callback stamps items with the name current when the
        // request was sent.
        final String folderName = mName;
        if(folderType == 4) {
            request.getFellowSubItemList(folderId)
                    .enqueue(new ListCallback(code, folderId, folderName, folderType, page));
		} else {
			int size = (page == 0 ? FIRST_PAGE_SIZE : PAGE_SIZE);
			if(folderId == -3) {
                request.getShareUserList()
                        .enqueue(new ListCallback(code, folderId, folderName, folderType, page));
			} else {
                request.getSubItemList(folderId, page, size)
                        .enqueue(new ListCallback(code, folderId, folderName, folderType, page));
			}
		}
    }
    
    /**
     * Runs one page of a search. Blank keywords, an unavailable service or a load already in
     * progress make it return with nothing changed.
     */
    synchronized
    private void search(final String code, final long folderId, final int folderType,
			final String keyword, final int page) {
		if(keyword.isEmpty()) {
			return;
		}
		final DocService request = Retrofit.create(code, DocService.class, mActivity);
		if(request == null) {
			return;
		}
		if(mState == State.loading) {
			return;
		}
		InputMethod.hide(txt_search, mActivity);
		// Every request starts from an empty adapter with paging removed; LoadTask.onPostExecute
		// attaches the scroll listener again when a full page arrives.
		mAdapter.reset();
		mAdapter.removeFooter();
		mSearchHistory.setVisibility(View.GONE);
		mRefresh.setEnabled(false);
		mRecyclerView.clearOnScrollListeners();
		txt_search.setEnabled(false);
		tv_search.setEnabled(false);
		iv_progress.setVisibility(View.VISIBLE);
        Drawable drawable = iv_progress.getBackground();
        if(drawable instanceof AnimationDrawable) {
            ((AnimationDrawable) drawable).start();
        }
		mState = State.loading;
		boolean esSearch = SettingsUtils.isEsSearchDoc(code, mActivity);
		if(esSearch) {
			EsSearchDocParamInfo info = new EsSearchDocParamInfo();
			// For type 4 the search uses folder -3 and passes the id as fellowId; otherwise it
			// searches the folder itself with fellowId 0.
			if(folderType == 4) {
				info.folderId = -3;
				info.fellowId = folderId;
			} else {
				info.folderId = folderId;
				info.fellowId = 0L;
			}
            String scrollId = "";
            // The cursor is sent only after the first page, so a new search always starts fresh.
            if(page > 0 && mScrollId != null) {
                scrollId = mScrollId;
            }
            info.scrollId = scrollId;
            info.rows = 50;
            info.fromTime = 0;
            info.endTime = 0;
            info.fileType = 0;
            info.keyword = keyword;
            info.keywordType = 3;
            request.searchDoc(Retrofit.body(info)).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    if(!Json.check(result)) {
                        searchError(Error.exception, keyword);
                        return;
                    }
                    DocSearchResultBizList response = Json.fromJson(result, DocSearchResultBizList.class);
                    // Any result other than -1 counts as a failed search.
                    if(response.result != -1) {
                        searchError(Error.exception, keyword);
                        return;
                    }
                    ArrayList<BaseBizExInfo> list = response.data.docList;
                    if(list == null || list.isEmpty()) {
                        searchError(Error.empty, keyword);
                        return;
                    }
                    txt_search.setEnabled(true);
                    txt_search.requestFocus();
                    tv_search.setEnabled(true);
                    mScrollId = response.data.scrollId;
                    LoadTask.loadSearchTask(DocFragment.this, code, folderId, folderType,
                            page, list, keyword).execute();
                    // Setting search after execute still precedes onPostExecute, which runs later
                    // on the main thread; completeUpdate there only resets loading, so the search
                    // state survives and further scrolls keep paging the search.
                    mState = State.search;
                }

                @Override
                protected void onFailure() {
                    searchError(Error.connect, keyword);
                    mState = State.search;
                }
            });
        } else {
            SearchDocParamInfo info = new SearchDocParamInfo();
            info.setFolderId(folderId);
            info.setKeywordArray(new String[] { keyword });
            info.setKeywordType(3);
            info.setFileType(0);
            info.setFromTime(0);
            info.setEndTime(0);
            // Offset paging in 50-row steps. Example: page 2 requests rows from 100 onward.
            info.setFrom(page * 50);
            info.setRows(50);
            request.getSearchListFromByFolderId(
                    Retrofit.body(info)).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    if(!Json.check(result)) {
                        searchError(Error.exception, keyword);
                        return;
                    }
                    BaseSearchBizExList response = Json.fromJson(result, BaseSearchBizExList.class);
                    if(response.result != null && response.result.getResult() == -1) {
                        ArrayList<BaseBizExInfo> list = response.info.list;
                        if(list != null && !list.isEmpty()) {
                            txt_search.setEnabled(true);
                            txt_search.requestFocus();
                            tv_search.setEnabled(true);
                            LoadTask.loadSearchTask(DocFragment.this, code, folderId, folderType,
                                    page, list, keyword).execute();
                            mState = State.search;
                        } else {
                            searchError(Error.empty, keyword);
                        }
                    } else {
                        searchError(Error.exception, keyword);
                    }
                }

                @Override
                protected void onFailure() {
                    searchError(Error.connect, keyword);
                }
            });
        }
		// The keyword is saved to history as soon as the request is sent, whether or not it later
		// succeeds.
		History history = new History();
		history.text = keyword;
		history.time = System.currentTimeMillis();
		Cache.search(mActivity, history);
	}
    
    /**
     * Shows the failure text, with the keyword marked by mAdapter.keyword for empty results, and
     * returns the search bar to an editable state. State becomes search, so exitSearch will later
     * reload the folder.
     */
    private void searchError(Error error, String keyword) {
    	if(error == Error.connect) {
    		tv_empty.setText(R.string.toast_open_error_connect);
    		tv_empty.setVisibility(View.VISIBLE);
    	} else if(error == Error.exception) {
    		tv_empty.setText(R.string.toast_open_error_exception);
    		tv_empty.setVisibility(View.VISIBLE);
    	} else if(error == Error.empty) {
    		CharSequence cs = mAdapter.keyword(
    				getString(R.string.doc_search_empty, keyword), keyword);
    		tv_empty.setText(cs);
    		tv_empty.setVisibility(View.VISIBLE);
    	}
    	mState = State.search;
    	iv_progress.setVisibility(View.GONE);
		txt_search.setEnabled(true);
    	txt_search.requestFocus();
		tv_search.setEnabled(true);
    	InputMethod.show(txt_search, mActivity);
    }

    /**
     * Creates a folder (type 1) or a file of the given name in folderId; when no service can be
     * created, nothing is sent and nothing is shown.
     */
    private void createFile(String code, long folderId, String filename, final int type) {
        DocService request = Retrofit.create(code, DocService.class, mActivity);
        if (request == null) {
            return;
        }
        if (type == 1) {
            request.createFolder(folderId, filename).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    // For folders a positive id in the response means success; anything else shows
                    // the same failure toast as a network error.
                    if (Json.toLong(result) > 0) {
                        Toast.makeText(mActivity, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                        onRefresh();
                    } else {
                        this.onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                }
            });
        } else {
            request.createFile(folderId, filename, 0, 0, 1).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    // An unparseable file response is dropped without any toast.
                    if (!Json.check(result)) {
                        return;
                    }
                    CreateFileBiz response = Json.fromJson(result, CreateFileBiz.class);
                    if(response.result.result != -1) {
                        Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                    } else if(response.fileId == -23 || response.fileId == -24 || response.fileId == -25) {
                        Toast.makeText(mActivity, R.string.toast_create_file_fail, Toast.LENGTH_SHORT).show();
                    } else if(response.fileId == -113) {
                        Toast.makeText(mActivity, R.string.doc_create_fail_encrypt_error, Toast.LENGTH_SHORT).show();
                    } else if(response.fileId <= 0) {
                        this.onFailure();
                    } else {
                        Toast.makeText(mActivity, R.string.toast_create_success, Toast.LENGTH_SHORT).show();
                        onRefresh();
                    }
                }

                @Override
                protected void onFailure() {
                    Toast.makeText(mActivity, R.string.toast_create_fail, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Keeps the search button label and clear icon in step with the field, and runs a page-0
     * search on the keyboard's search action.
     */
    private final class OnTextListener implements TextWatcher, TextView.OnEditorActionListener {
		@Override
		public void afterTextChanged(Editable s) {
			if(txt_search.length() == 0) {
    			tv_search.setText(R.string.doc_back);
    			iv_search_del.setVisibility(View.GONE);
			} else {
    			tv_search.setText(R.string.doc_search);
    			iv_search_del.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			if(actionId == EditorInfo.IME_ACTION_SEARCH) {
	        	String value = txt_search.getText().toString().trim();
	        	// Blank text is ignored inside search, but the action is still reported as
	        	// handled.
	        	search(mCode, mFolderId, mFolderType, value, 0);
				return true;
			}
			return false;
		}
	}
    
    /**
     * Tapping the search field brings back the history panel that a search hid; if the panel is
     * already visible it is not rebuilt.
     */
    private final class OnSearchClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			if(mSearchHistory.getVisibility() == View.VISIBLE) {
				return;
			}
			history();
		}
	}
	
    /**
     * Fills the field with the saved text, moves the cursor to its end and searches it from page
     * 0.
     */
    private final class OnHistoryItemClickListener implements View.OnClickListener {
		History history;
		
		OnHistoryItemClickListener(History history) {
			this.history = history;
		}
		
		@Override
		public void onClick(View v) {
			txt_search.setText(history.text);
			txt_search.setSelection(txt_search.length());
			search(mCode, mFolderId, mFolderType, history.text, 0);
		}
	}
    
    /**
     * Removes the entry from the stored history and rebuilds the panel.
     */
    private final class OnHistoryDeleteClickListener implements View.OnClickListener {
		History history;
		
		OnHistoryDeleteClickListener(History history) {
			this.history = history;
		}
		
		@Override
		public void onClick(View v) {
			Cache.removeSearch(mActivity, history);
			history();
		}
	}

    /**
     * Static and holding only a weak reference to the fragment, so queued paging work does not
     * keep the fragment alive.
     */
    private static final class OnScrollListener implements RecyclerViewScrollListener.OnBottomListener {
    	Handler mHandler = new Handler();
    	WeakReference<DocFragment> mFragment;

        OnScrollListener(WeakReference<DocFragment> fragment) {
			mFragment = fragment;
		}
		
		@Override
		public void onBottom() {
			// Ignored while loading. Otherwise the scroll listener is removed so the bottom fires
			// once per page, and the next page is requested 500 ms later, with any pending request
			// replaced.
			if(mFragment.get().mState == State.loading) {
				return;
			}
			mFragment.get().mRecyclerView.clearOnScrollListeners();
			mHandler.removeCallbacks(mScrollRunnable);
			mHandler.postDelayed(mScrollRunnable, 500);
		}
		
		Runnable mScrollRunnable = new Runnable() {
			@Override
			public void run() {
                DocFragment fragment = mFragment.get();
				// Normal state advances folder paging (0 becomes 4 to follow the 200-row first
				// page, then +1 each time); search state advances mPage and requests the next
				// search page with the current field text.
				if(mFragment.get().mState == State.loading) {
					return;
				} else if(mFragment.get().mState == State.normal) {
					if(fragment.mPage == 0) {
                        fragment.mPage = 4;
					} else {
                        fragment.mPage ++;
					}
					fragment.load(fragment.mCode, fragment.mFolderId, fragment.mFolderType, fragment.mPage);
				} else if(mFragment.get().mState == State.search) {
					String keyword = mFragment.get().txt_search.getText().toString().trim();
                    fragment.mPage ++;
                    fragment.search(fragment.mCode, fragment.mFolderId, fragment.mFolderType, keyword, fragment.mPage);
				}
			}
		};
	}
    
    /**
     * Turns a list of raw items into adapter rows off the main thread; cache, update, search and
     * sort kinds differ in decoration, in how paging is re-enabled and in what runs afterwards.
     */
    private static final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocAdapter.ItemInfo>> {
    	enum TaskType {
    		cache, update, search, sort
		}

        WeakReference<DocFragment> mFragment;
        ArrayList<BaseBizExInfo> mList;
        ArrayList<BaseBizExList.Index> mIndexList;
        TaskType mTaskType;
        String code;
        long folderId;
        String folderName;
        String keyword;
        int page;
        BaseBizExList.SortInfo mSort;
        int folderType;

        LoadTask() {
			// NOP
		}
        
        /**
         * The folder type is always set to a regular folder here, whatever the caller's folder;
         * onPostExecute then chains to update.
         */
        static LoadTask loadCacheTask(DocFragment fragment, String code, long
				folderId, int page, ArrayList<BaseBizExInfo> list, BaseBizExList.SortInfo sort) {
        	LoadTask task = new LoadTask();
        	task.mTaskType = TaskType.cache;
        	task.mFragment = new WeakReference<>(fragment);
        	task.code = code;
        	task.folderId = folderId;
        	task.folderType = Constant.Doc.DOC_TYPE_FOLDER;
        	task.page = page;
        	task.mList = list;
        	task.mIndexList = null;
        	task.mSort = sort;
        	task.keyword = null;
        	return task;
        }
        
        /**
         * Without a sort from the server the cached sort is used; the sort is stamped with folder
         * and code so Cache.sort can store it for this folder after loading.
         */
        static LoadTask loadUpdateTask(DocFragment fragment, String code, long folderId,
                String folderName, int folderType, int page, ArrayList<BaseBizExInfo> list,
                ArrayList<BaseBizExList.Index> indexList, BaseBizExList.SortInfo sort) {
        	LoadTask task = new LoadTask();
        	task.mTaskType = TaskType.update;
        	task.mFragment = new WeakReference<>(fragment);
        	task.code = code;
        	task.folderId = folderId;
            task.folderName = folderName;
        	task.folderType = folderType;
        	task.page = page;
        	task.mList = list;
        	task.mIndexList = indexList;
        	if(sort == null) {
                sort = Cache.sort(fragment.mActivity, folderId, code);
        	}
        	task.mSort = sort;
        	task.keyword = null;
        	task.mSort.setFolderId(folderId);
        	task.mSort.setCode(code);
        	return task;
        }
        
        /**
         * No sort info is set for searches; the keyword goes to mAdapter.make with each item.
         */
        static LoadTask loadSearchTask(DocFragment fragment, String code, long
				folderId, int folderType, int page, ArrayList<BaseBizExInfo> list, String keyword) {
        	LoadTask task = new LoadTask();
        	task.mTaskType = TaskType.search;
        	task.mFragment = new WeakReference<>(fragment);
        	task.code = code;
        	task.folderId = folderId;
        	task.folderType = folderType;
        	task.page = page;
        	task.mList = list;
        	task.mIndexList = null;
        	task.keyword = keyword;
        	return task;
        }
        
        /**
         * Keeps the adapter's current custom-order flag and applies the chosen sort field and
         * direction to the rows already shown.
         */
        static LoadTask loadSortTask(DocFragment fragment, String code, long
				folderId, int folderType, int page, int sort, int order, ArrayList<BaseBizExInfo> list, String keyword) {
        	boolean customOrder = (fragment.mAdapter.sort() != null
                    ? fragment.mAdapter.sort().isHasCustomOrder() : false);
        	LoadTask task = new LoadTask();
        	task.mTaskType = TaskType.sort;
        	task.mFragment = new WeakReference<>(fragment);
        	task.code = code;
        	task.folderId = folderId;
        	task.folderType = folderType;
        	task.page = page;
        	task.mList = list;
        	task.mIndexList = null;
        	task.mSort = new BaseBizExList.SortInfo(customOrder, sort, order);
        	task.keyword = keyword;
        	task.mSort.setCode(code);
        	task.mSort.setFolderId(folderId);
        	return task;
        }

		@Override
		protected ArrayList<DocAdapter.ItemInfo> doInBackground(Void... params) {
			// Returns an empty list when the kind was never set, as with a task made by the bare
			// constructor.
			if(mTaskType == null) {
				return new ArrayList<>();
			}
			if(mTaskType == TaskType.cache ||
					mTaskType == TaskType.update || mTaskType == TaskType.search) {
				int size = mList.size();
				for(int i = 0; i < size; i ++) {
					BaseBizExInfo item = mList.get(i);
					long fid = item.getFid();
					int type = item.getfType();
					// Items of type 5 or 6 skip decoration but stay in the list.
					if(type == 5 || type == 6) {
						continue;
					}
					// Applies each item's index from the server's index list by matching both type
					// and id, since folders and files may share an id.
					if(mIndexList != null) {
						if(type == Constant.Doc.DOC_TYPE_FOLDER) {
							for(BaseBizExList.Index value : mIndexList) {
								if(value.getType() == Constant.Doc.DOC_TYPE_FOLDER && fid == value.getId()) {
									item.setIndex(value.getIndex());
									break;
								}
							}
						} else if(type == Constant.Doc.DOC_TYPE_FILE) {
							for(BaseBizExList.Index value : mIndexList) {
								if(value.getType() == Constant.Doc.DOC_TYPE_FILE && fid == value.getId()) {
									item.setIndex(value.getIndex());
									break;
								}
							}
						}
					}
					// Only update tasks stamp the parent folder id and name; cache and search
					// items keep the values they came with.
					if(mTaskType == TaskType.update) {
                        item.setParentFolderId(folderId);
                        item.setParentFolderName(folderName);
                    }
                    item.setServerCode(code);
                    // Customized 2, 3 or 4 marks the three special folders under -2; everything
                    // else gets 0, which also clears the pending-upload marker 1.
                    if(folderId == -2 && type == Constant.Doc.DOC_TYPE_FOLDER) {
                        String name = item.getfName();
                        if (mFragment.get().isQQ(name)) {
                            item.setCustomized(2);
                        } else if (mFragment.get().isWeChat(name)) {
                            item.setCustomized(3);
                        } else if (mFragment.get().isDingTalk(name)) {
                            item.setCustomized(4);
                        } else {
                            item.setCustomized(0);
                        }
                    } else {
                        item.setCustomized(0);
                    }
					mList.set(i, item);
				}
			}
			ArrayList<BaseBizExInfo> filterList = null;
			// Page 0 replaces the list; later pages append to the rows already shown, skipping
			// folders and files whose id is already present and always adding other types.
			// Example: rows with file 10 and a page with files 10 and 11 add only 11.
			if(page == 0) {
				filterList = new ArrayList<>();
			} else {
				filterList = mFragment.get().mAdapter.list();
			}
			if(page == 0) {
				filterList.addAll(mList);
			} else {
				LongSparseArray<BaseBizExInfo> folders = new LongSparseArray<>();
				LongSparseArray<BaseBizExInfo> files = new LongSparseArray<>();
				for(BaseBizExInfo info : filterList) {
					if(info.getfType() == Constant.Doc.DOC_TYPE_FOLDER) {
						folders.put(info.getFid(), info);
					} else if(info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
						files.put(info.getFid(), info);
					}
				}
				int type = -1;
				long fid = -1;
				for(BaseBizExInfo info : mList) {
					type = info.getfType();
					fid = info.getFid(); 
					if(type == Constant.Doc.DOC_TYPE_FOLDER) {
						BaseBizExInfo folder = folders.get(fid);
						if(folder == null) {
							filterList.add(info);
						}
					} else if(type == Constant.Doc.DOC_TYPE_FILE) {
						BaseBizExInfo file = files.get(fid);
						if(file == null) {
							filterList.add(info);
						}
					} else {
						filterList.add(info);
					}
				}
			}
			filterList = mFragment.get().mAdapter.sort(mSort, filterList);
			ArrayList<DocAdapter.ItemInfo> list = new ArrayList<>();
			for(BaseBizExInfo info : filterList) {
				list.add(mFragment.get().mAdapter.make(info, keyword));
			}
			// Update results start with the pending uploads and, in folder -1 with the mine-files
			// setting on, end with the synthetic share entry.
			if(mTaskType == TaskType.update) {
                list.addAll(0, upload(code, folderId));
                if (folderId == -1 && UIHelper.isMineFilesOn(mFragment.get().mActivity)) {
                    BaseBizExInfo bizInfo = makeShareItem(code);
                    if(bizInfo != null) {
                        list.add(mFragment.get().mAdapter.make(bizInfo));
                    }
                }
            }
			return list;
		}
		
		/**
		 * Paging is turned off while the task runs, so the scroll listener cannot request another
		 * page during it.
		 */
		@Override
		protected void onPreExecute() {
			mFragment.get().mRecyclerView.clearOnScrollListeners();
			mFragment.get().mAdapter.removeFooter();
		}
		
		@Override
		protected void onPostExecute(ArrayList<DocAdapter.ItemInfo> result) {
			// Paging comes back only for regular folders after update or search tasks whose raw
			// page was full. Example: update page 0 with 200 items re-enables it, 150 does not; a
			// search page of 50 re-enables it.
			if((mTaskType == TaskType.update || mTaskType == TaskType.search) && folderType == Constant.Doc.DOC_TYPE_FOLDER) {
				boolean overPage = false;
				int size = mList.size();
				if(mTaskType == TaskType.update) {
					overPage = ((page == 0 && size >= FIRST_PAGE_SIZE) || (page
							> 0 && size >= PAGE_SIZE));
				} else {
					overPage = (size >= PAGE_SIZE);
				}
				if(overPage) {
                    mFragment.get().
                            mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(mFragment)));
					mFragment.get().mAdapter.addFooter();
				}
			}
			mFragment.get().mAdapter.set(result);
			if(mTaskType == TaskType.cache) {
				// After showing the cached copy the network update runs, with the spinner shown
				// only when the cache gave no rows.
				mFragment.get().update(code, folderId, folderType, page, result.isEmpty());
			} else {
				mFragment.get().completeUpdate(Error.empty);
				// StateTask runs on the adapter that was current when this task finished,
				// re-marking each row's state.
				new StateTask(mFragment.get().mAdapter).execute();
				if(mTaskType == TaskType.update) {
					mFragment.get().mAdapter.selected(mFragment.get().mTarget);
					// Only the first page of a regular folder is written back, on a plain thread,
					// as the copy the cache path reads next time.
					if(page == 0 && folderType == Constant.Doc.DOC_TYPE_FOLDER) {
						new Thread(new SaveTask(mFragment.get().mAdapter, mList, code, folderId)).start();
					}
				}
				Cache.sort(mFragment.get().mActivity, mSort);
			}
		}

        /**
         * Writes the raw item list for one folder and server through the BaseBizEx DAO, using the
         * adapter only for its context.
         */
        static final class SaveTask implements Runnable {
			DocAdapter adapter;
			ArrayList<BaseBizExInfo> list;
			String code;
			long folderId;
			
			SaveTask(DocAdapter adapter, ArrayList<BaseBizExInfo> list, String code, long folderId) {
				this.adapter = adapter;
				this.list = list;
				this.code = code;
				this.folderId = folderId;
			}
			
			@Override
			public void run() {
				SQLite.instance(adapter.getContext()).getBaseBizExDao().save(list, code, folderId);
			}
		}
        
        /**
         * Builds the synthetic share folder with id -3 under -1, which list loads through
         * getShareUserList; returns null when the server code is unknown.
         */
        private BaseBizExInfo makeShareItem(String code) {
        	ServerInfo info = Servers.getServer(code, mFragment.get().mActivity);
            if(info == null) {
            	return null;
            }
            long serverId = info.getServerId();
            BaseBizExInfo bizInfo = new BaseBizExInfo();
            bizInfo.setFid(-3);
    		bizInfo.setfType(Constant.Doc.DOC_TYPE_FOLDER);
    		bizInfo.setfName(CustomNames.share(mFragment.get().mActivity));
    		bizInfo.setServerId(serverId);
    		bizInfo.setServerCode(code);
    		bizInfo.setLastOperateTime("1990-03-01 00:00:00");
    		bizInfo.setLastOperatorName("QRT");
    		bizInfo.setParentFolderId(-1);
    		bizInfo.setCustomized(0);
            return bizInfo;
        }
        
        /**
         * Turns this folder's pending upload tasks into file rows marked customized 1, so
         * onItemClick offers to cancel them; the operator name is the logged-in account's name, or
         * empty without an account.
         */
        private ArrayList<DocAdapter.ItemInfo> upload(String code, long folderId) {
        	ArrayList<DocAdapter.ItemInfo> list = new ArrayList<>();
        	ServerInfo info = Servers.getServer(code, mFragment.get().mActivity);
            if (info == null) {
            	return list;
            }
            long serverId = info.getServerId();
            LoginBiz.LoginAccountInfo acc = AuthorizationConfig.account(code, mFragment.get().mActivity);
            String lastOperatorName = (acc != null ? acc.name : "");
            for(DocTaskInfo doc : SQLite.instance(mFragment.get().mActivity).getDocTaskDao()
                    .getUploadList(folderId, code)) {
            	BaseBizExInfo upload = new BaseBizExInfo();
            	upload.setFid(doc.fileId);
            	upload.setFileSize(doc.size);
            	upload.setfName(doc.fileName);
            	upload.setfType(Constant.Doc.DOC_TYPE_FILE);
            	upload.setServerId(serverId);
            	upload.setServerCode(code);
            	upload.setLastOperateTime(TimeUtils.formatYearDayTime(new Date(doc.time)));
            	upload.setLastOperatorName(lastOperatorName);
            	upload.setParentFolderId(folderId);
            	upload.setCustomized(1);
            	list.add(mFragment.get().mAdapter.make(upload));
            }
            return list;
        }
    }
    
    /**
     * Re-marks every adapter row through DocAdapter.mark off the main thread and installs the
     * result; with no rows it changes nothing.
     */
    private static class StateTask extends AsyncTask<Void, Void, ArrayList<DocAdapter.ItemInfo>> {
		DocAdapter adapter;

        StateTask(DocAdapter adapter) {
        	this.adapter = adapter;
        }

		@Override
    	protected ArrayList<DocAdapter.ItemInfo> doInBackground(Void... params) {
    		ArrayList<DocAdapter.ItemInfo> list = new ArrayList<>();
    		ArrayList<DocAdapter.ItemInfo> items = adapter.items();
    		if(items.isEmpty()) {
    			return list;
    		}
    		for (DocAdapter.ItemInfo item : items) {
                list.add(adapter.mark(item));
            }
    		return list;
    	}
		
		@Override
    	protected void onPostExecute(ArrayList<DocAdapter.ItemInfo> result) {
    		if(result.isEmpty()) {
    			return;
    		}
    		adapter.set(result);
    	}
    }

    /**
     * Receives one list response with the folder, name, type and page captured when the request
     * was made, and passes the parsed items to an update LoadTask.
     */
    private final class ListCallback extends StringCallback {
        String code;
        long folderId;
        String folderName;
        int type;
        int page;

        ListCallback(String code, long folderId, String folderName, int type, int page) {
            this.code = code;
            this.folderId = folderId;
            this.folderName = folderName;
            this.type = type;
            this.page = page;
        }
        @Override
        protected void onResponse(String result) {
            if(!Json.check(result)) {
                completeUpdate(Error.exception);
                return;
            }
            BaseBizExList response = Json.fromJson(result, BaseBizExList.class);
            if(response == null) {
                completeUpdate(Error.exception);
                return;
            }
            // A nested result of -1 counts as success; the three special folders under -2 override
            // the server sort with SortInfo(false, 4, 2).
            if(response.getResult() != null && response.getResult().getResult() == -1) {
                BaseBizExList.SortInfo sort = response.getOrder();
                if(mFolder != null && mFolder.getParentFolderId() == -2) {
                	String folderName = mFolder.getfName();
                	if(isQQ(folderName) || isWeChat(folderName) || isDingTalk(folderName)) {
            			sort = new BaseBizExList.SortInfo(false, 4, 2);
            		}
                }
                LoadTask.loadUpdateTask(DocFragment.this, code, folderId, folderName,
                        type, page, response.getList(), response.getIndexList(), sort).execute();
            } else {
                completeUpdate(Error.exception);
            }
        }

        @Override
        protected void onFailure() {
            completeUpdate(Error.connect);
        }
    }
}
