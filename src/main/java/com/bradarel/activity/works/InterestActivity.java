/*
 * Shows the interest list gathered from every saved server connection, with pull-to-refresh, item
 * opening and a per-item menu. onCreate wires the views, shows the spinner, starts loadInterest
 * and sends the interest-cancel broadcast. loadInterest sets mLoadCount to the number of
 * connections and queues one request per server. Each OnInterestListCallback passes that server's
 * rows (or an empty list on failure) to the adapter under the server code and counts down
 * mLoadCount. Whichever answer brings the count to zero stops the spinner and shows the empty text
 * if the adapter holds nothing.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.adapter.InterestAdapter;
import com.bradarel.activity.adapter.OnMenuListener;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileListResult;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.MenuView;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

public class InterestActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener, OnMenuListener {
    /**
     * Number of servers still to answer in the current load; loadInterest sets it and each skipped
     * server or finished callback takes one off. For example, with 3 connections where one has no
     * web service, it goes 3 → 2, and the second callback to arrive brings it to 0.
     */
    private final AtomicInteger mLoadCount = new AtomicInteger();
    private InterestActivity mActivity;
    private TextView tv_empty;
    private RefreshLayout mRefresh;
    private InterestAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_interest);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);
        mRefresh = findViewById(R.id.refresh);
        RecyclerView recyclerView = findViewById(R.id.list);

        tv_empty = findViewById(R.id.tv_empty);
        tv_empty.setVisibility(View.GONE);

        mActivity = this;
        tv_title.setText(FolderNameUtils.interest(this));
        mRefresh.setOnRefreshListener(this);

        adapter = new InterestAdapter(getApplicationContext());
        adapter.setOnMenuListener(this);
        adapter.setOnItemListener(this);
        recyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        recyclerView.addItemDecoration(new RecyclerViewDecoration(recyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5F));
        recyclerView.setAdapter(adapter);

        // The first load is not started by a pull gesture, so the spinner is switched on by hand
        // before loadInterest.
        mRefresh.setRefreshing(true);
        loadInterest();
        sendCancelPushBroadcast();
    }

    /**
     * Sends the interest refresh action with interest_cancel set to true to any receiver
     * registered for that action.
     */
    private void sendCancelPushBroadcast() {
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc.interest");
        intent.putExtra("interest_cancel", true);
        sendBroadcast(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
        }
    }

    /**
     * A folder opens through startDocActivity and a file opens through OpenDoc. Any other fType
     * does nothing.
     */
    @Override
    public void onItemClick(View itemView, int position) {
        InterestAdapter.ItemInfo item = adapter.getItem(position);
        if (item.fileInfo.fType == Constant.Doc.DOC_TYPE_FOLDER) {
            // Arguments follow the order code, itemId, folderId, fileId, fType, fName, as in
            // onOpen below. The folder's fId goes in as the folder id, with file id 0L and type 0.
            MenuViewListenerImpl.startDocActivity(
                    item.fileInfo.serveCode,
                    item.fileInfo.itemIdStr,
                    item.fileInfo.fId,
                    0L,
                    0,
                    item.fileInfo.fName,
                    mActivity);
        } else if (item.fileInfo.fType == Constant.Doc.DOC_TYPE_FILE) {
            OpenDoc.open(SimpleFileInfo.newInstance(
                    item.fileInfo.fId,
                    item.fileInfo.fileSize,
                    item.fileInfo.fName,
                    item.fileInfo.version,
                    item.fileInfo.serveCode,
                    item.fileInfo.rights,
                    false
            ), mActivity);
        }
    }

    /**
     * Returns true so the long press is consumed without any action.
     */
    @Override
    public boolean onItemLongClick(View itemView, int position) {
        return true;
    }

    @Override
    public void onRefresh() {
        loadInterest();
    }

    /**
     * Marks the row checked and builds the menu's data flags from the item's itemStatus bits. It
     * also builds a listener that carries the item's identity, parent and rights.
     */
    @Override
    public void onMenu(View view, int position) {
        InterestAdapter.ItemInfo item = adapter.getItem(position);
        // The row stays checked until the dismiss callback below clears it for the same position.
        adapter.checked(position, true);

        MenuView.Data data = new MenuView.Data();
        data.mPosition = position;
        data.mMode = "INTEREST";
        data.mCode = item.fileInfo.serveCode;
        data.mPathList = ActivityUtils.toPathList(mActivity, item.fileInfo.path, item.fileInfo.ownerId, item.fileInfo.fId);
        data.mFType = item.fileInfo.fType;
        data.mFName = item.fileInfo.fName;
        data.mRights = item.fileInfo.rights;
        data.mInterest = ActivityUtils.isInterest(item.fileInfo.itemStatus);
        data.mSecretLevel = ActivityUtils.getSecretLevel(item.fileInfo);
        data.mFavorite = ActivityUtils.isFavorite(item.fileInfo.itemStatus);
        // The secret flag is read straight from the status bits: it is true when the SECRET bit is
        // set in itemStatus.
        data.mSecret = (item.fileInfo.itemStatus & Constant.Doc.Status.SECRET) != 0;
        data.mProcess = ActivityUtils.isProcess(item.fileInfo.processId, item.fileInfo.serveCode, mActivity);
        data.mSigning = ActivityUtils.isSigning(item.fileInfo.itemStatus);

        MenuViewListenerImpl listener = MenuViewListenerImpl.newInstance(mActivity);
        listener.setCode(item.fileInfo.serveCode);
        listener.setFileId(item.fileInfo.fId);
        listener.setFileType(item.fileInfo.fType);
        listener.setItemId(item.fileInfo.itemIdStr);
        listener.setParentFolderId(item.fileInfo.parentFolderId);
        listener.setParentItemId(item.fileInfo.parentItemIdStr);
        listener.setFileName(item.fileInfo.fName);
        listener.setParentFileName(ActivityUtils.getParentFileName(item.fileInfo.pathString));
        listener.setVersion(item.fileInfo.version);
        listener.setFileSize(item.fileInfo.fileSize);
        listener.setRights(item.fileInfo.rights);
        listener.setOwnerId(item.fileInfo.ownerId);
        listener.setDisableExternal(ActivityUtils.isDisableExternal(item.fileInfo.itemStatus));
        listener.setSecretName(ActivityUtils.getSecretName(item.fileInfo));
        listener.setLinkId(item.fileInfo.linkId);
        // Gets the whole current list in simplified form, not only this item.
        listener.setSimpleFileList(ActivityUtils.getSimpleFileList(adapter.getFileInfoList()));
        listener.setOnDismissCallback(new MenuViewListenerImpl.OnDismissCallback() {
            @Override
            public void onDismiss(int position) {
                adapter.checked(position, false);
            }
        });
        // Reloads the full list after any menu action, whether success is true or false.
        listener.setOnResultCallback(new MenuViewListenerImpl.OnResultCallback() {
            @Override
            public void onResult(boolean success) {
                loadInterest();
            }
        });
        listener.setOnOpenFolderCallback(new MenuViewListenerImpl.OnOpenFolderCallback() {
            @Override
            public void onOpen(String itemId, long folderId, long fileId, int fType, String fName, String code) {
                MenuViewListenerImpl.startDocActivity(code, itemId, folderId, fileId, fType, fName, mActivity);
            }
        });
        MenuView menu = MenuView.initialize(mActivity, data);
        menu.show(listener);
    }

    private void loadInterest() {
        // With an empty connection list no request is sent, so the spinner is stopped here
        // directly.
        ArrayList<ConnectInfo> list = Preferences.Connect.getConnectList(mActivity);
        if (list.isEmpty()) {
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
        // Set after the empty check. With no connections it becomes 0 and the loop below does not
        // run.
        mLoadCount.set(list.size());
        // Only a stored language exactly equal to "en_US" sends "en". Any other value, such as
        // "en_GB", sends "zh".
        String language = Preferences.Basic.getLanguage(mActivity).equals("en_US") ? "en" : "zh";

        for (ConnectInfo item : list) {
            FolderListWebService webService = Retrofit.create(item.code, FolderListWebService.class, mActivity);
            // A skipped server is taken off mLoadCount at once, so the counter can still reach
            // zero and stop the spinner.
            if (webService == null) {
                // Uses <= 0 rather than == 0, so the spinner also stops if the count has already
                // dropped below zero.
                if (mLoadCount.decrementAndGet() <= 0) {
                    mRefresh.setRefreshing(false);
                    tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
                continue;
            }
            // One request per server. The callback keeps the server code so the answer can be
            // matched to it.
            webService.getInterestList(language).enqueue(new OnInterestListCallback(item.code));
        }
    }

    /**
     * Handles one server's answer. Every path through onResponse or onFailure counts down
     * mLoadCount exactly once.
     */
    private final class OnInterestListCallback extends StringCallback {
        private final String code;

        OnInterestListCallback(String serverCode) {
            code = serverCode;
        }

        @Override
        public void onResponse(String string) {
            // Text that fails the JSON check is handled as a failure, so it still counts toward
            // stopping the spinner.
            if (!Json.check(string)) {
                onFailure();
                return;
            }
            FileListResult result = Json.fromJson(string, FileListResult.class);
            // the server reports success as -1
            if (result.result != -1) {
                onFailure();
                return;
            }

            ArrayList<InterestAdapter.ItemInfo> list = new ArrayList<>();
            for (FileInfo item : result.data.itemList) {
                // Stamps each entry with its server code. onItemClick and onMenu later read
                // serveCode to reach the right server.
                item.serveCode = code;
                list.add(adapter.make(item));
            }

            // The adapter receives this server's rows together with its code.
            adapter.notifyDataSetChanged(list, code);
            if (mLoadCount.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }

        @Override
        protected void onFailure() {
            ArrayList<InterestAdapter.ItemInfo> list = new ArrayList<>();
            adapter.notifyDataSetChanged(list, code);
            if (mLoadCount.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
