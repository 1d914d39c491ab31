/*
 * Lists the stored versions of one file, newest first, and lets the user download a chosen
 * version. onCreate reads the file, folder and rights from the Intent and calls loadVersion, which
 * asks for the full version list in one request. OnVersionCallback checks the reply and stamps
 * each entry, then LoadTask converts and sorts the entries on a worker thread and adds them to the
 * adapter. Tapping an item must pass the rights check and the app's download setting before a
 * download dialog opens for that version.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.DocVersionAdapter;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.LogWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.DocVersionBiz;
import com.bradarel.model.biz.DocVersionBizInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.DownloadDialog;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 文档版本
 *
 */
public class DocVersionActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Intent extra keys read in onCreate; the file id, folder id and rights default to 0 when they
     * are absent.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_FOLDER_ID = "data_folderId";
    public static final String DATA_RIGHTS = "data_rights";

    RelativeLayout layout_back;
    RefreshLayout mRefresh;
    RecyclerView mRecyclerView;
    TextView tv_empty;

    String mCode;
    long mFileId;
    String mFileName;
    long mFolderId;
    /**
     * Rights value that gates every download tap and is passed on to the download dialog.
     */
    int mRights;
    DocVersionAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_version);

        // 1. Init.
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        mRefresh = (RefreshLayout) findViewById(R.id.refresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.doc_version_empty);

        // 2. Listener.
        layout_back.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);

        // 3. RecyclerView.
        adapter = new DocVersionAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(adapter);

        // 4. Intent data.
        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mFileName = intent.getStringExtra(DATA_NAME);
        mFolderId = intent.getLongExtra(DATA_FOLDER_ID, 0);
        mRights = intent.getIntExtra(DATA_RIGHTS, 0);

        // 5. loadVersion.
        loadVersion();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View item, int position) {
        // Two gates apply in turn: the rights value must allow download, and then the app-wide
        // setting must not disable it. Each refusal shows its own message.
        if (ActivityUtils.isExistDownloadRights(mRights)) {
            if (SettingsUtils.isDisabledDownload(getApplicationContext())) {
                DialogUtils.showDisabledDownloadDialog(this);
            } else {
                DocVersionAdapter.ItemInfo itemInfo = adapter.getItem(position);
                DocVersionBizInfo bizInfo = itemInfo.bizInfo;
                // The dialog gets a one-item list that mixes the tapped version's own file id,
                // size and version with this activity's folder id, file name and rights.
                DownloadDialog.showNormalDialog(this, Lists.newArrayList(new DownloadDialog.ItemInfo(mCode, bizInfo.getFileId(),
                        mFolderId, mFileName, bizInfo.getFileSize(), mRights, bizInfo.getVersion())));
            }
        } else {
            Toast.makeText(this, R.string.toast_open_error_rights, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onItemLongClick(View item, int position) {
        // Returning true consumes the long press, so it has no further effect.
        return true;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the same request; there is no paging here, because the whole
        // version list arrives in one response.
        loadVersion();
    }

    // ================================================================================
    // LoadVersion
    // ================================================================================

    void loadVersion() {
        LogWebService service = Retrofit.create(mCode, LogWebService.class, getApplicationContext());
        // If no service can be built for the server code, nothing is sent and the refresh
        // indicator is left as it is.
        if (null == service) return;
        final String code = mCode;
        service.getFileVersionList(mFileId).enqueue(new OnVersionCallback(code));
    }

    private final class OnVersionCallback extends StringCallback {
        String code;

        OnVersionCallback(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String object) {
            // The refresh indicator is stopped when a response arrives. onFailure also stops it
            // for failures that arrive without a response.
            mRefresh.setRefreshing(false);
            if (!Json.check(object)) {
                onFailure();
                return;
            }
            DocVersionBiz pojo = Json.fromJson(object, DocVersionBiz.class);
            // Only a result code of -1 counts as success; a body that fails to parse or any other
            // code takes the onFailure path.
            if (null == pojo || pojo.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            List<DocVersionBizInfo> list = pojo.getList();
            ArrayList<DocVersionBizInfo> ret = new ArrayList<>();
            // LoadTask sorts by the parsed update time stamped here, and the server code is stored
            // on each entry for the adapter.
            for (DocVersionBizInfo bizInfo : list) {
                bizInfo.setUpdateDateLong(TimeUtils.parseTime(bizInfo.getUpdateDate()));
                bizInfo.setServerCode(code);
                ret.add(bizInfo);
            }
            new LoadTask(code, ret).execute();
        }

        @Override
        protected void onFailure() {
            mRefresh.setRefreshing(false);
            // On failure the list keeps what it already shows, and the empty text appears only if
            // the adapter holds nothing.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocVersionAdapter.ItemInfo>> {
        String code;
        ArrayList<DocVersionBizInfo> mList;

        LoadTask(String code, ArrayList<DocVersionBizInfo> list) {
            this.code = code;
            mList = list;
        }

        @Override
        protected ArrayList<DocVersionAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<DocVersionAdapter.ItemInfo> itemList = new ArrayList<>();
            for (DocVersionBizInfo bizInfo : mList) {
                // Items are built on the worker thread, each one paired with the activity's file
                // name.
                itemList.add(adapter.make(bizInfo, mFileName));
            }

            // Newest versions first
            Collections.sort(itemList, new Comparator<DocVersionAdapter.ItemInfo>() {
                @Override
                public int compare(DocVersionAdapter.ItemInfo item1, DocVersionAdapter.ItemInfo item2) {
                    long item1Time = item1.bizInfo.getUpdateDateLong();
                    long item2Time = item2.bizInfo.getUpdateDateLong();
                    // Sorts in descending order of update time, using explicit comparisons instead
                    // of narrowing a long difference to int. For times 200 and 100, compare
                    // returns -1 and 200 comes first. Equal times keep their order because
                    // Collections.sort is stable.
                    if (item2Time < item1Time) {
                        return -1;
                    } else if (item1Time == item2Time) {
                        return 0;
                    } else {
                        return 1;
                    }
                }
            });
            return itemList;
        }

        @Override
        protected void onPostExecute(ArrayList<DocVersionAdapter.ItemInfo> list) {
            // onPostExecute runs on the main thread, where the sorted items are appended to the
            // adapter.
            adapter.add(list);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }
}
