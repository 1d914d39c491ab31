package com.bradarel.activity.h;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.DocAdapter;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

/**
 * The document list of "my files" (type 1, root folder -2) or the company's files (type 2, root
 * -1) on the f_files_doc view, for the screens and pages that host it: a folder's items from the
 * server (DocService.getSubItemList), a folder tapped opens in place, a file opens with its
 * siblings (OpenDoc), and Back goes up the opened folders and, at the first one, to the host
 * (OnBackListener). The search button hands the host the server code and the folder shown.
 */
public class DocUI implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    public interface OnBackListener {
        void onBack();
    }

    public interface OnSearchListener {
        void onSearch(String code, long pId);
    }

    private final int mType;
    private final Context mContext;
    private OnBackListener mBackListener;
    private OnSearchListener mSearchListener;

    private TextView tv_title;
    private TextView tv_empty;
    private DocAdapter mAdapter;

    private String mCode;
    /** The folders opened, the first one at 0; each with its title. */
    private final ArrayList<Long> mFolders = new ArrayList<>();
    private final ArrayList<String> mTitles = new ArrayList<>();

    private DocUI(int type, Context context) {
        mType = type;
        mContext = context;
    }

    /** @param type 1 my files, 2 the company's files. */
    public static DocUI instance(int type, Context context) {
        return new DocUI(type, context);
    }

    /** Binds the f_files_doc view; the search button shows only with a search listener. */
    public void view(View view, OnBackListener back, OnSearchListener search) {
        mBackListener = back;
        mSearchListener = search;
        tv_title = view.findViewById(R.id.tv_title);
        tv_empty = view.findViewById(R.id.tv_empty);
        view.findViewById(R.id.iv_back).setOnClickListener(this);
        View iv_search = view.findViewById(R.id.iv_search);
        iv_search.setOnClickListener(this);
        iv_search.setVisibility(search == null ? View.GONE : View.VISIBLE);
        RecyclerView list = view.findViewById(R.id.list);
        mAdapter = new DocAdapter(mContext, list, 0);
        mAdapter.setOnItemListener(this);
        list.setLayoutManager(new LinearLayoutManager(mContext));
        list.setAdapter(mAdapter);
    }

    /**
     * Opens the folder (0: the root of this UI's type) on the server with this code (empty: the
     * current server); an item id other than the folder's is marked in the list once it is in.
     */
    public void init(long folderId, long id, int type, boolean parent, String code, int external) {
        mCode = TextUtils.isEmpty(code) ? Servers.code(mContext) : code;
        long folder = folderId != 0 ? folderId : (mType == 2 ? -1 : -2);
        String title = mContext.getString(mType == 2 ? R.string.main_module_company : R.string.main_module_mine);
        load(folder, title, id != folder ? id : 0);
    }

    /** The broadcasts the hosts receive (folder changes, transfers, sync) reload the folder shown. */
    public void onReceive(Intent intent) {
        if (mFolders.isEmpty()) return;
        load(current(), mTitles.get(mTitles.size() - 1), 0);
    }

    /** Back goes up one opened folder, or to the host at the first one. */
    public boolean onKeyDown(int keyCode) {
        if (keyCode != KeyEvent.KEYCODE_BACK) return false;
        if (mFolders.size() > 1) {
            mFolders.remove(mFolders.size() - 1);
            mTitles.remove(mTitles.size() - 1);
            load(current(), mTitles.get(mTitles.size() - 1), 0);
        } else if (mBackListener != null) {
            mBackListener.onBack();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onKeyDown(KeyEvent.KEYCODE_BACK);
        } else if (v.getId() == R.id.iv_search) {
            if (mSearchListener != null && !mFolders.isEmpty()) mSearchListener.onSearch(mCode, current());
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        BaseBizExInfo info = mAdapter.getItem(position).bizExInfo;
        if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
            if (mContext instanceof Activity) {
                OpenDoc.open(OpenDoc.make(info), OpenDoc.makeToBase(mAdapter.list()), (Activity) mContext);
            }
        } else {
            load(info.getFid(), info.getfName(), 0);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        return false;
    }

    private long current() {
        return mFolders.get(mFolders.size() - 1);
    }

    /** Lists the folder; one not shown yet is opened on top of the others once its list is in. */
    private void load(long folderId, String title, long target) {
        DocService service = Retrofit.create(mCode, DocService.class, mContext);
        if (service == null) {
            Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
            return;
        }
        service.getSubItemList(folderId).enqueue(new OnListCallback(folderId, title, target));
    }

    private final class OnListCallback extends StringCallback {
        final long mFolderId;
        final String mTitle;
        final long mTarget;

        OnListCallback(long folderId, String title, long target) {
            mFolderId = folderId;
            mTitle = title;
            mTarget = target;
        }

        @Override
        protected void onResponse(String string) {
            if (!Json.check(string)) {
                onFailure();
                return;
            }
            BaseBizExList result = Json.fromJson(string, BaseBizExList.class);
            if (result == null || result.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            ArrayList<DocAdapter.ItemInfo> items = new ArrayList<>();
            for (BaseBizExInfo info : result.getList()) {
                info.setParentFolderId(mFolderId);
                info.setServerCode(mCode);
                items.add(mAdapter.make(info));
            }
            if (mFolders.isEmpty() || current() != mFolderId) {
                mFolders.add(mFolderId);
                mTitles.add(mTitle);
            }
            tv_title.setText(mTitle);
            mAdapter.set(items);
            tv_empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
            mAdapter.selected(mTarget);
        }

        @Override
        protected void onFailure() {
            Toast.makeText(mContext, R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
        }
    }
}
