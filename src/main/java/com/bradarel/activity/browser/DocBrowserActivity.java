package com.bradarel.activity.browser;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.DocBrowserAdapter;
import com.bradarel.activity.adapter.OnCheckBoxListener;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.BatchOperateBiz;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileListResult;
import com.bradarel.model.param.BatchOperateParamInfo;
import com.bradarel.model.param.FolderParamInfo;
import com.bradarel.widget.RecyclerViewAdapter;

import java.util.ArrayList;

/**
 * Picks documents in the cloud: a target folder to copy or move items into (data_operate 3 / 4,
 * with data_list_file / data_list_folder / data_list_link and data_code), a folder to save into
 * (5: answers data_folderId, data_path and data_code), or files to send or attach (1, 2: answers
 * data_list, a JSON list of model.folder.FileInfo). Browsing starts at the list of spaces;
 * data_disable_mine / data_disable_share hide the own and the shared space, data_disable_folder
 * hides the "choose this folder" action while files are picked, data_rights_download lets only
 * downloadable files be picked.
 */
public class DocBrowserActivity extends AppCompatActivity implements View.OnClickListener,
        RecyclerViewAdapter.OnItemListener, OnCheckBoxListener {

    public static final int operate_send = 1;
    public static final int operate_attach = 2;
    public static final int operate_copy = 3;
    public static final int operate_move = 4;
    public static final int operate_choice = 5;

    private TextView tv_title, tv_empty, tv_commit;
    private DocBrowserAdapter mAdapter;

    private int mOperate;
    private String mCode;
    private long[] mFiles, mFolders, mLinks;
    private boolean mDisableMine, mDisableShare, mRightsDownload;

    /** The folders opened, root first: {itemIdStr, folderId, name}. */
    private final ArrayList<Object[]> mStack = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_doc);
        Intent intent = getIntent();
        mOperate = intent.getIntExtra("data_operate", operate_choice);
        mCode = intent.getStringExtra("data_code");
        if (TextUtils.isEmpty(mCode)) mCode = Preferences.Connect.code(getApplicationContext());
        mFiles = intent.getLongArrayExtra("data_list_file");
        mFolders = intent.getLongArrayExtra("data_list_folder");
        mLinks = intent.getLongArrayExtra("data_list_link");
        mDisableMine = intent.getBooleanExtra("data_disable_mine", false);
        mDisableShare = intent.getBooleanExtra("data_disable_share", false);
        mRightsDownload = intent.getBooleanExtra("data_rights_download", false);
        boolean pickFiles = mOperate == operate_send || mOperate == operate_attach;

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title = findViewById(R.id.tv_title);
        tv_empty = findViewById(R.id.tv_empty);
        tv_commit = findViewById(R.id.tv_commit);
        tv_commit.setOnClickListener(this);
        if (mOperate == operate_copy) tv_commit.setText(R.string.browser_doc_copy);
        else if (mOperate == operate_move) tv_commit.setText(R.string.browser_doc_move);
        else if (pickFiles) tv_commit.setText(R.string.browser_send);
        else tv_commit.setText(R.string.browser_commit);

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new LinearLayoutManager(this));
        mAdapter = new DocBrowserAdapter(this, pickFiles);
        mAdapter.setOnItemListener(this);
        mAdapter.setOnCheckBoxListener(this);
        list.setAdapter(mAdapter);
        open("r0", 0, getString(R.string.browser_doc_title));
    }

    private void open(String itemId, long folderId, String name) {
        mStack.add(new Object[]{itemId, folderId, name});
        load();
    }

    private void load() {
        Object[] top = mStack.get(mStack.size() - 1);
        tv_title.setText((String) top[2]);
        // A folder can be chosen once one is open; picking files needs a checked file instead.
        boolean inFolder = mStack.size() > 1;
        tv_commit.setEnabled(inFolder && (mOperate != operate_send && mOperate != operate_attach));
        mAdapter.reset();
        tv_empty.setVisibility(View.GONE);
        FolderListWebService service = Retrofit.create(mCode, FolderListWebService.class, getApplicationContext());
        if (service == null) {
            Toast.makeText(getApplicationContext(), R.string.toast_open_error_connect, Toast.LENGTH_SHORT).show();
            return;
        }
        String lang = Preferences.Basic.getLanguage(getApplicationContext()).equals("en_US") ? "en" : "zh";
        final String itemId = (String) top[0];
        service.getSubItemList(Retrofit.body(FolderParamInfo.newParamInfo(itemId, 0, 1000, lang)))
                .enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String s) {
                        if (isFinishing() || !itemId.equals(mStack.get(mStack.size() - 1)[0])) return;
                        FileListResult result = Json.check(s) ? Json.fromJson(s, FileListResult.class) : null;
                        if (result == null || result.result != -1 || result.data == null) {
                            onFailure();
                            return;
                        }
                        ArrayList<DocBrowserAdapter.ItemInfo> rows = new ArrayList<>();
                        boolean pickFiles = mOperate == operate_send || mOperate == operate_attach;
                        for (FileInfo info : result.data.itemList == null ? new ArrayList<FileInfo>() : result.data.itemList) {
                            info.serveCode = mCode;
                            if (info.fId == -2 && mDisableMine) continue;
                            if (info.fId == -3 && mDisableShare) continue;
                            // Files are shown only when files are picked; the folders being moved
                            // or copied can't be their own target.
                            if (info.fType == Constant.Doc.DOC_TYPE_FILE && !pickFiles) continue;
                            if (info.fType != Constant.Doc.DOC_TYPE_FILE && contains(mFolders, info.fId)) continue;
                            rows.add(mAdapter.make(info, !pickFiles, false, mRightsDownload, null));
                        }
                        mAdapter.notifyDataSetChanged(rows);
                        tv_empty.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
                    }

                    @Override
                    protected void onFailure() {
                        tv_empty.setVisibility(View.VISIBLE);
                        Toast.makeText(getApplicationContext(), R.string.toast_open_folder_error, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    private static boolean contains(long[] ids, long id) {
        if (ids == null) return false;
        for (long i : ids) if (i == id) return true;
        return false;
    }

    @Override
    public void onItemClick(@NonNull View view, int position) {
        DocBrowserAdapter.ItemInfo item = mAdapter.getItem(position);
        if (item.folder) {
            if (item.disabled && item.info.fType == 4) return;
            open(item.info.itemIdStr, item.info.fId, item.info.fName);
        } else {
            onChecked(view, position);
        }
    }

    @Override
    public boolean onItemLongClick(@NonNull View view, int position) {
        return false;
    }

    @Override
    public void onChecked(View v, int position) {
        if (mAdapter.getItem(position).folder) return;
        if (mAdapter.checked(position)) {
            // a disabled row can't stay picked
            mAdapter.checked(position);
            Toast.makeText(getApplicationContext(), R.string.toast_open_error_rights, Toast.LENGTH_SHORT).show();
        }
        tv_commit.setEnabled(!mAdapter.getCheckedList().isEmpty());
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) onBack();
        else if (id == R.id.tv_commit) commit();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void onBack() {
        if (mStack.size() > 1) {
            mStack.remove(mStack.size() - 1);
            load();
        } else finish();
    }

    private String path() {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i < mStack.size(); i++) {
            sb.append('/');
            sb.append((String) mStack.get(i)[2]);
        }
        return sb.toString();
    }

    private void commit() {
        Object[] top = mStack.get(mStack.size() - 1);
        long folderId = (Long) top[1];
        if (mOperate == operate_send || mOperate == operate_attach) {
            Intent data = new Intent();
            data.putExtra("data_list", Json.toJson(mAdapter.getCheckedList()));
            data.putExtra("data_code", mCode);
            setResult(RESULT_OK, data);
            finish();
        } else if (mOperate == operate_choice) {
            Intent data = new Intent();
            data.putExtra("data_folderId", folderId);
            data.putExtra("data_path", path());
            data.putExtra("data_code", mCode);
            setResult(RESULT_OK, data);
            finish();
        } else {
            batch(folderId);
        }
    }

    private void batch(long target) {
        DocWebService service = Retrofit.create(mCode, DocWebService.class, getApplicationContext());
        if (service == null) return;
        BatchOperateParamInfo param = new BatchOperateParamInfo();
        param.fileIdArray = mFiles == null ? new long[0] : mFiles;
        param.folderIdArray = mFolders == null ? new long[0] : mFolders;
        param.linkIdArray = mLinks == null ? new long[0] : mLinks;
        param.targetFolderId = target;
        tv_commit.setEnabled(false);
        StringCallback callback = new StringCallback() {
            @Override
            protected void onResponse(String s) {
                BatchOperateBiz biz = Json.check(s) ? Json.fromJson(s, BatchOperateBiz.class) : null;
                if (biz == null || biz.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(getApplicationContext(), mOperate == operate_copy ? R.string.toast_copy_success
                        : R.string.toast_move_success, Toast.LENGTH_SHORT).show();
                sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc"));
                setResult(RESULT_OK);
                finish();
            }

            @Override
            protected void onFailure() {
                tv_commit.setEnabled(true);
                Toast.makeText(getApplicationContext(), mOperate == operate_copy ? R.string.toast_copy_fail
                        : R.string.toast_move_fail, Toast.LENGTH_SHORT).show();
            }
        };
        if (mOperate == operate_copy) service.batchCopy(Retrofit.body(param)).enqueue(callback);
        else service.batchMove(Retrofit.body(param)).enqueue(callback);
    }
}
