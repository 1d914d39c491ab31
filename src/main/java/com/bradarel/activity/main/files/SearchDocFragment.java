/*
 * Searches documents under one folder on one server and lists the matches. The folder and server
 * code come from the arguments. A search starts from the search button or the keyboard search
 * action. search() clears the list, shows a blocking dialog and sends a GET request.
 * OnSearchListener checks the reply, rewrites rights and stamps the server code on each item, and
 * hands the items to LoadTask. LoadTask builds the rows off the main thread and then fills the
 * adapter and the empty hint. Tapping a row opens the folder or file. The row menu sends each
 * choice through OnMenuListener to MenuImpl, and a successful favorite or interest change
 * refreshes that row.
 */
package com.bradarel.activity.main.files;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.SearchAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.h.MenuImpl;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.LoadDialog;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.util.ArrayList;

/**
 * 搜索文档。
 */
public class SearchDocFragment extends ClouDocFragment implements View.OnClickListener,
        TextView.OnEditorActionListener, RecyclerViewAdapter.OnItemListener,
        com.bradarel.activity.adapter.OnMenuListener {
    static final String TAG = SearchDocFragment.class.getName();
    /**
     * These views are set by ViewInject.inject in onCreateView and stay null until then.
     * onActivityCreated relies on that having already happened.
     */
    @ViewInject.id(R.id.list)
    RecyclerView mList;
    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;
    @ViewInject.id(R.id.tv_search)
    TextView tv_search;
    @ViewInject.id(R.id.iv_delete)
    ImageView iv_delete;
    @ViewInject.id(R.id.txt_input)
    EditText txt_input;
    @ViewInject.id(R.id.tv_empty)
    TextView tv_empty;
    SearchAdapter adapter;
    /**
     * Non-null only while a search request is in flight. Both the response listener and the error
     * listener dismiss it and clear it.
     */
    LoadDialog mDialog;
    /**
     * Stays 0 without arguments, and search() then refuses to query. The same happens when mCode
     * is null.
     */
    long mFolderId;
    String mCode;

    /**
     * Looked up on every call instead of being cached.
     */
    private InputMethodManager inputMethodManager() {
        return (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        final Bundle bundle = getArguments();
        if (bundle != null) {
            mCode = bundle.getString("_code");
            mFolderId = bundle.getLong("_id", 0);
        }
        // The empty hint stays hidden until a search finishes with no rows.
        tv_empty.setVisibility(View.GONE);
        layout_back.setOnClickListener(this);
        iv_delete.setOnClickListener(this);
        tv_search.setOnClickListener(this);
        txt_input.setOnEditorActionListener(this);
        txt_input.addTextChangedListener(new OnTextChangeListener());
        adapter = new SearchAdapter(mActivity);
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);

        // Delayed 200 ms so the field can take focus and raise the soft keyboard once the view is
        // on screen.
        txt_input.postDelayed(new Runnable() {
            @Override
            public void run() {
                txt_input.requestFocus();
                inputMethodManager().showSoftInput(txt_input, 0);
            }
        }, 200);
        Log.i(TAG, "onActivityCreated()");
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView()");
        View view = inflater.inflate(R.layout.f_search, container, false);
        view.setClickable(true); // 防止操作穿透。
        view.setFocusable(true); // 防止操作穿透。
        // Binds the annotated fields above to views inside the inflated layout.
        ViewInject.inject(this, view);
        return view;
    }

    /**
     * This screen reacts to no broadcasts.
     */
    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here. It asks the parent FilesFragment to go back and hides the
        // keyboard, and returning true stops further handling of the key.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            FilesFragment doc = FilesFragment.make(getParentFragment());
            if (doc != null) {
                doc.back();
            }
            inputMethodManager().hideSoftInputFromWindow(txt_input.getWindowToken(), 0);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            FilesFragment doc = FilesFragment.make(getParentFragment());
            if (doc != null) {
                doc.back();
            }
            inputMethodManager().hideSoftInputFromWindow(txt_input.getWindowToken(), 0);
            return;
        }

        if (v.getId() == R.id.iv_delete) {
            // Clearing the text makes afterTextChanged hide the delete icon again.
            txt_input.setText(null);
            return;
        }

        if (v.getId() == R.id.tv_search) {
            String content = txt_input.getText().toString();
            // Only an empty string is ignored. Input such as "  " still triggers a search.
            if (TextUtils.isEmpty(content)) {
                return;
            }
            search(content);
            return;
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the IME search action is handled. It returns true even for empty input so the
        // keyboard treats the action as done. Every other action returns false.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
            String content = txt_input.getText().toString();
            if (TextUtils.isEmpty(content)) {
                return true;
            }
            search(content);
            return true;
        }
        return false;
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed and do nothing.
        return true;
    }

    @Override
    public void onItemClick(View view, int position) {
        SearchAdapter.ItemInfo info = adapter.getItem(position);
        // Folders open through MenuImpl.openFolder with the fid passed as both ids, and files open
        // through UIHelper.open with the whole result list. Any other type does nothing on tap.
        int doctype = info.bizExInfo.getfType();
        if (doctype == Constant.Doc.DOC_TYPE_FOLDER) {
            int ownerId = info.bizExInfo.getOwnerId();
            long fId = info.bizExInfo.getFid();
            String code = info.bizExInfo.getServerCode();
            MenuImpl.instance(mActivity).openFolder(ownerId, fId, fId, doctype, false, code,
                    FilesFragment.make(getParentFragment()), 6);
        } else if (doctype == Constant.Doc.DOC_TYPE_FILE) {
            UIHelper.open(info.bizExInfo, adapter.list(), mActivity);
        }
    }

    @Override
    public void onMenu(View anchor, int position) {
        SearchAdapter.ItemInfo info = adapter.getItem(position);
        int doctype = info.bizExInfo.getfType();
        int rights = info.bizExInfo.getRights();
        int interestType = info.bizExInfo.getInterestType();
        boolean hasFavorite = info.bizExInfo.isFavorite();
        boolean hasCipher = info.bizExInfo.isModifySecret();
        String name = info.bizExInfo.getfName();
        // Marks the row before the popup appears. OnMenuListener.onDismiss calls checked(position)
        // again when the popup closes.
        adapter.checked(position);

        DialogManager.showMenu(doctype, rights, interestType, hasFavorite, hasCipher, name, position,
                MenuView.Mode.SEARCH, mActivity, new OnMenuListener(info.bizExInfo, position));
    }

    private void search(String s) {
        // The list is reset before the guard below. A search that cannot run because mCode or
        // mFolderId is missing still empties the list, and it shows no empty hint.
        adapter.reset(); // 重置列表。
        if (mCode == null || mFolderId == 0) {
            return;
        }
        // The dialog is not cancelable, so the screen is blocked until either the response or the
        // error listener dismisses it.
        mDialog = new LoadDialog(mActivity);
        mDialog.setMessage(R.string.doc_search_ing);
        mDialog.setCancelable(false);
        mDialog.setCanceledOnTouchOutside(false);
        mDialog.show();
        // The base address comes from the connection stored for mCode. The folder id and keyword
        // are followed by four zero arguments.
        String url = URL.url(ServerManager.getConnect(mCode, mActivity),
                "/services/json/query/getSearchListFromByFolderId",
                mFolderId, s, 0, 0, 0, 0);
        // The keyword and code are captured in the listener, so the reply is handled with the
        // values this request was sent with.
        StringRequest request = StringRequest.get(url, new OnSearchListener(s, mCode), new OnErrorListener());
        VolleyHelper.instance().auth(request, mActivity);
    }

    private class OnSearchListener implements Response.Listener<String> {
        String keyword;
        String code;

        OnSearchListener(String keyword, String code) {
            this.keyword = keyword;
            this.code = code;
        }

        @Override
        public void onResponse(String url, String response) {
            Log.i(TAG, "search doc url > " + url + "\n" + response);
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            // A reply that fails Converter.check is a failed search. The empty hint appears only
            // if the adapter holds no rows.
            if (!Converter.check(response)) {
                // 搜索失败。
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE); // 显示空提示文字。
                }
                return;
            }

            BaseBizExList info = Converter.fromJson(response, BaseBizExList.class);
            // Success here means the nested result equals -1. A null parse or any other value is
            // handled like a failure.
            if (info == null || info.getResult().getResult() != -1) {
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
                return;
            }

            // Rights are rewritten by UIHelper.makeRights according to whether this server uses
            // the old rights scheme. Each item also gets the server code, which OnMenuListener
            // later uses to look up its connection.
            boolean isOld = UIHelper.isOldRights(code, mActivity);
            ArrayList<BaseBizExInfo> list = new ArrayList<>();
            for (BaseBizExInfo item : info.getList()) {
                item.setRights(UIHelper.makeRights(item.getRights(), isOld));
                item.setServerCode(code);
                list.add(item);
            }

            // Building rows is moved to a background thread. Only onPostExecute touches the
            // adapter's contents and the views.
            new LoadTask(keyword, code, list).execute();
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<SearchAdapter.ItemInfo>> {
        String keyword;
        String code;
        ArrayList<BaseBizExInfo> mList;

        LoadTask(String keyword, String code, ArrayList<BaseBizExInfo> data) {
            this.keyword = keyword;
            this.code = code;
            this.mList = data;
        }

        @Override
        protected ArrayList<SearchAdapter.ItemInfo> doInBackground(Void... params) {
            // A null input list gives an empty result, so onPostExecute shows the empty hint.
            ArrayList<SearchAdapter.ItemInfo> list = new ArrayList<>();
            if (mList != null) {
                for (BaseBizExInfo item : mList) {
                    // adapter.make runs on the background thread and receives the keyword used to
                    // build each row.
                    list.add(adapter.make(item, keyword));
                }
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<SearchAdapter.ItemInfo> list) {
            // The list is replaced together with its server code. The empty hint is then shown or
            // hidden to match the final row count.
            adapter.set(list, code);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    private class OnErrorListener implements Response.ErrorListener {

        @Override
        public void onErrorResponse(VolleyError error) {
            // A network failure only closes the dialog and shows the empty hint when no rows are
            // present. The list is left as search() reset it.
            error.printStackTrace();
            if (mDialog != null) {
                mDialog.dismiss();
                mDialog = null;
            }
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Copies one item's type, position and server connection when its menu opens. The same
     * snapshot then serves whichever menu choice is picked.
     */
    private final class OnMenuListener implements MenuView.OnMenuListener {
        BaseBizExInfo info;
        int mPosition;
        boolean isFolder;
        boolean isFile;
        ConnectInfo mConnect;

        OnMenuListener(BaseBizExInfo info, int position) {
            this.info = info;
            this.mPosition = position;
            isFolder = info.getfType() == Constant.Doc.DOC_TYPE_FOLDER;
            isFile = info.getfType() == Constant.Doc.DOC_TYPE_FILE;
            // The connection is resolved once here and reused by the favorite and interest calls
            // below.
            mConnect = ServerManager.getConnect(info.getServerCode(), mActivity);
        }

        @Override
        public void onItemClick(int itemId) {
            // Each menu id maps to one MenuImpl or UIHelper action. Ids with no case, such as 2 or
            // 18 to 20, do nothing.
            switch (itemId) {
                case 1: // 打开。
                    // Any item that is not a folder is opened with UIHelper.openDoc by its fid,
                    // name and server code.
                    if (isFolder) {
                        int ownerId = info.getOwnerId();
                        long fId = info.getFid();
                        int doctype = info.getfType();
                        String code = info.getServerCode();
                        MenuImpl.instance(mActivity).openFolder(ownerId, fId, fId, doctype, false, code,
                                FilesFragment.make(getParentFragment()), 3);
                    } else {
                        long fId = info.getFid();
                        String code = info.getServerCode();
                        UIHelper.openDoc(fId, info.getfName(), code, mActivity);
                    }
                    break;
                case 3: // 预览。
                    UIHelper.openPreview(info, adapter.list(), mActivity);
                    break;
                case 4: // 源位置。
                    // Opens the parent folder with this item's fid and the flag set to true,
                    // unlike plain open, which passes fid twice and false.
                    MenuImpl.instance(mActivity).openFolder(
                            info.getOwnerId(),
                            info.getParentFolderId(),
                            info.getFid(),
                            info.getfType(),
                            true,
                            info.getServerCode(),
                            FilesFragment.make(getParentFragment()),
                            3);
                    break;
                case 5: // 授权设置。
                    MenuImpl.instance(mActivity).openAuthorize(info.getFid(),
                            info.getfType(), info.getOwnerId(), info.getfName(), info.getServerCode());
                    break;
                case 7: // 授权申请。
                    MenuImpl.instance(mActivity).openAuthorizeApply(info.getFid(),
                            info.getfType(), info.getRights(), info.getfName(), info.getServerCode());
                    break;
                case 8: // 分享。
                    MenuImpl.instance(mActivity).share(
                            info.getfType(),
                            info.getFid(),
                            info.getParentFolderId(),
                            info.getFileSize(),
                            info.getfName(),
                            info.getVersion(),
                            info.getServerCode(),
                            info.getRights(),
                            info.isDisableShared());
                    break;
                case 9: // 发送链接。
                    MenuImpl.instance(mActivity).openForward(
                            info.getfType(),
                            info.getFid(),
                            info.getParentFolderId(),
                            info.getServerCode(),
                            info.getfName());
                    break;
                case 10: // 通知。
                    MenuImpl.instance(mActivity).sendNotify(
                            info.getfType(),
                            info.getFid(),
                            info.getParentFolderId(),
                            info.getServerCode(),
                            info.getfName());
                    break;
                case 6: // 保密设置。
                    MenuImpl.instance(mActivity).openSecretSetting(info.getFid(),
                            info.getfType(), info.getfName(), info.getServerCode());
                    break;
                case 11:
                    // Version history opens only for files. For other types this choice does
                    // nothing.
                    if (isFile) {
                        MenuImpl.instance(mActivity).openVersion(info.getFid(),
                                info.getParentFolderId(), info.getRights(), info.getfName(), info.getServerCode());
                    }
                    break;
                case 12: // 日志。
                    MenuImpl.instance(mActivity).openLog(
                            info.getFid(),
                            info.getParentFolderId(),
                            info.getFileSize(),
                            info.getfType(),
                            info.getfName(),
                            info.getServerCode());
                    break;
                case 13: // 收藏/取消收藏。
                    // The favorite flag is changed locally only after the server reports success,
                    // and then only the row at mPosition is redrawn. On failure the row stays as
                    // it was.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                info.setFavorite(true);
                                adapter.update(mPosition, info);
                            }
                        }
                    }).favorite(info.getFid(), isFolder);
                    break;
                case 14:
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                info.setFavorite(false);
                                adapter.update(mPosition, info);
                            }
                        }
                    }).favorite_cancel(info.getFid(), isFolder);
                    break;
                case 15: // 关注/取消关注。
                    // On success interest type is set to 1. The cancel case below sets it back to
                    // 0.
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                info.setInterestType(1);
                                adapter.update(mPosition, info);
                            }
                        }
                    }).interest(info.getFid(), isFolder);
                    break;
                case 16:
                    MenuImpl.instance(mActivity).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean successful) {
                            if (successful) {
                                info.setInterestType(0);
                                adapter.update(mPosition, info);
                            }
                        }
                    }).interest_cancel(info.getFid(), isFolder);
                    break;
                case 17: // 拷贝。
                    MenuImpl.instance(mActivity).openCopy(info);
                    break;
                case 21: // 快捷方式。
                    // Every detail the shortcut needs is read from the snapshot item.
                    long fid = info.getFid();
                    long pFid = info.getParentFolderId();
                    int type = info.getfType();
                    int ownerId = info.getOwnerId();
                    String name = info.getfName();
                    String version = info.getVersion();
                    String code = info.getServerCode();
                    MenuImpl.instance(mActivity).sendShortCut(fid, pFid, type, ownerId, name, version, code);
                    break;
            }
        }

        @Override
        public void onDismiss(int position) {
            // Called when the popup closes and passes the row position back to the adapter,
            // pairing with the checked call in onMenu.
            adapter.checked(position);
        }
    }

    private class OnTextChangeListener implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // The delete icon is visible only while the field holds text.
            if (TextUtils.isEmpty(s)) {
                iv_delete.setVisibility(View.GONE);
            } else {
                iv_delete.setVisibility(View.VISIBLE);
            }
        }
    }
}
