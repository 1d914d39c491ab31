/*
 * Shows the operation log of one file or folder in a paged list. onCreate reads the target from
 * the Intent and asks for page 0. loadLog sends the request, OnLogCallback checks the reply and
 * stamps each entry, and LoadTask converts the entries on a worker thread before it sets or
 * appends them in the adapter. The mLoading flag is set in loadLog and cleared on both callback
 * paths, so only one request runs at a time. Later pages come from an OnScrollListener, which
 * LoadTask installs only after a full page and which calls loadLog with mPage + 1 once the list
 * reaches its bottom.
 */
package com.bradarel.activity.files;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.DocLogAdapter;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.LogWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.DocLogBiz;
import com.bradarel.model.biz.DocLogBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RecyclerViewScrollListener;
import com.bradarel.widget.RefreshLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 文档日志
 *
 */
public class DocLogActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    // ================================================================================
    // Intent
    // ================================================================================
    static final String TAG = DocLogActivity.class.getName();
    /**
     * Entries per request, and also the test for whether more pages may exist: a response with
     * fewer items than this installs no footer and no scroll listener.
     */
    static final int PAGE_SIZE = 100;
    /**
     * Intent extra keys read in onCreate; the numeric extras default to 0 when they are absent.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FID = "data_fId";
    public static final String DATA_TYPE = "data_type";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_SIZE = "data_size";
    public static final String DATA_FOLDER_ID = "data_folderId";

    // ================================================================================
    // UI
    // ================================================================================
    RelativeLayout layout_back;
    RefreshLayout mRefresh;
    RecyclerView mRecyclerView;
    TextView tv_empty;

    // ================================================================================
    // Attribute
    // ================================================================================
    boolean mLoading;
    DocLogAdapter adapter;
    String mCode;
    String mFileName;
    long mFid;
    long mSize;
    long mFolderId;
    /**
     * Page of the latest request. onFailure steps it back by one so the next bottom scroll retries
     * the failed page, and OnScrollListener adds one to it to pick the next page.
     */
    int mPage;
    /**
     * Chooses the file or folder log endpoint in loadLog and is copied onto each loaded entry.
     */
    int mType;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_log);

        // 1. Init.
        layout_back = (RelativeLayout) findViewById(R.id.layout_back);
        mRefresh = (RefreshLayout) findViewById(R.id.refresh);
        mRecyclerView = (RecyclerView) findViewById(R.id.list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);
        tv_empty.setText(R.string.doc_log_empty);

        // 2. Listener.
        layout_back.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);

        // 3. RecyclerView.
        adapter = new DocLogAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(getApplicationContext(), R.color.color_ffcccccc), 0.5f));
        mRecyclerView.setAdapter(adapter);

        // 4. Intent data.
        Intent intent = getIntent();
        String code = intent.getStringExtra(DATA_CODE);
        long id = intent.getLongExtra(DATA_FID, 0);
        int type = intent.getIntExtra(DATA_TYPE, 0);
        String name = intent.getStringExtra(DATA_NAME);
        long size = intent.getLongExtra(DATA_SIZE, 0);
        long folderId = intent.getLongExtra(DATA_FOLDER_ID, 0);

        // 5. Variable.
        mCode = code;
        mFid = id;
        mType = type;
        mFileName = name;
        mSize = size;
        mFolderId = folderId;
        // Starts cleared so the initial loadLog(0) below is not dropped by its loading guard.
        mLoading = false;

        // 6. LoadLog.
        loadLog(0);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.layout_back:
                finish();
                break;
        }
    }

    @Override
    public void onItemClick(View item, int position) {
    }

    @Override
    public boolean onItemLongClick(View item, int position) {
        return false;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh restarts at page 0, which LoadTask uses to replace the list rather than
        // append to it; it does nothing while another request is running.
        loadLog(0);
    }

    void loadLog(final int page) {
        // Only one request runs at a time, so a bottom scroll or refresh during a load is dropped.
        if (mLoading) return;

        final String code = mCode;
        LogWebService api = Retrofit.create(code, LogWebService.class, getApplicationContext());
        // Returning before mLoading is set leaves the activity free to try again later.
        if (null == api) return;

        mLoading = true;
        mPage = page;
        // Only the first page shows the pull-to-refresh spinner; later pages rely on the list
        // footer instead.
        if (page == 0) mRefresh.setRefreshing(true);
        if (mType == Constant.Doc.DOC_TYPE_FILE) { // 文件
            // The offset is page times PAGE_SIZE, so page 2 asks for 100 entries starting at
            // offset 200.
            api.getFileLogListFrom(mFid, 0, page * PAGE_SIZE, PAGE_SIZE).enqueue(new OnLogCallback(mCode, page));
        } else if (mType == Constant.Doc.DOC_TYPE_FOLDER) { // 文件夹
            api.getFolderLogListFrom(mFid, 0, page * PAGE_SIZE, PAGE_SIZE).enqueue(new OnLogCallback(mCode, page));
        }
    }

    // ================================================================================
    // 加载列表
    // ================================================================================

    private final class OnLogCallback extends StringCallback {
        String code;
        int page;

        OnLogCallback(String code, int page) {
            this.code = code;
            this.page = page;
        }

        @Override
        public void onResponse(String object) {
            mRefresh.setRefreshing(false);
            mLoading = false;
            if (!Json.check(object)) {
                onFailure();
                return;
            }
            DocLogBiz pojo = Json.fromJson(object, DocLogBiz.class);
            // Only a result code of -1 counts as success; a body that fails to parse or any other
            // code goes to onFailure.
            if (null == pojo || pojo.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            List<DocLogBizInfo> list = pojo.getList();
            ArrayList<DocLogBizInfo> bizInfoList = new ArrayList<>();
            // Each entry gets its parsed operation time, the server code it came from and the file
            // or folder type, all for the adapter to use.
            for (DocLogBizInfo bizInfo : list) {
                bizInfo.operateDateLong = TimeUtils.parseTime(bizInfo.operateDate);
                bizInfo.serverCode = code;
                bizInfo.type = mType;
                bizInfoList.add(bizInfo);
            }
            // Conversion into adapter items goes on in LoadTask, and the page number travels with
            // it so it knows whether to replace or append.
            new LoadTask(code, page, bizInfoList).execute();
        }

        @Override
        protected void onFailure() {
            mRefresh.setRefreshing(false);
            mLoading = false;
            if (page > 0) {
                // The failed page is asked again on the next scroll to the bottom.
                mPage = page - 1;
                mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(DocLogActivity.this)));
            }
            // The empty text shows only when nothing at all is listed, so a failed later page
            // leaves the earlier entries visible.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocLogAdapter.ItemInfo>> {
        String code;
        int page;
        ArrayList<DocLogBizInfo> mList;

        LoadTask(String code, int page, ArrayList<DocLogBizInfo> list) {
            this.code = code;
            this.page = page;
            mList = list;
        }

        @Override
        protected ArrayList<DocLogAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<DocLogAdapter.ItemInfo> itemList = new ArrayList<>();
            for (DocLogBizInfo bizInfo : mList) {
                // doInBackground runs on a worker thread, so adapter.make is called here off the
                // main thread.
                itemList.add(adapter.make(bizInfo));
            }
            return itemList;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before conversion. It removes the old scroll listener and
            // footer so onPostExecute can decide afresh whether more pages remain.
            mRecyclerView.clearOnScrollListeners();
            adapter.removeFooter();
        }

        @Override
        protected void onPostExecute(ArrayList<DocLogAdapter.ItemInfo> list) {
            // A full page suggests more data. With 100 items the listener and footer come back;
            // with 37 they stay removed and paging stops.
            if (list.size() >= PAGE_SIZE) {
                mRecyclerView.addOnScrollListener(new RecyclerViewScrollListener(new OnScrollListener(DocLogActivity.this)));
                adapter.addFooter(mRecyclerView);
            }
            // Page 0 replaces the list, as on the first load or a refresh; later pages are
            // appended.
            if (page == 0) {
                adapter.set(list);
            } else {
                adapter.add(list);
            }
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Static and holding only a weak reference to the activity, so a pending delayed load does not
     * keep a finished activity reachable.
     */
    private static final class OnScrollListener implements RecyclerViewScrollListener.OnBottomListener {
        WeakReference<DocLogActivity> mActivity;
        Handler mHandler = new Handler();
        Runnable mSearch = new Runnable() {
            @Override
            public void run() {
                DocLogActivity activity = mActivity.get();
                activity.loadLog(activity.mPage + 1);
            }
        };

        OnScrollListener(DocLogActivity activity) {
            mActivity = new WeakReference<>(activity);
        }

        @Override
        public void onBottom() {
            // Bottom hits during a load are ignored. Otherwise the listeners are removed so the
            // scroll triggers just one request, and repeated hits within 500 ms collapse into a
            // single delayed load.
            if (mActivity.get().mLoading) return;
            mActivity.get().mRecyclerView.clearOnScrollListeners();
            mHandler.removeCallbacks(mSearch);
            mHandler.postDelayed(mSearch, 500);
        }
    }
}
