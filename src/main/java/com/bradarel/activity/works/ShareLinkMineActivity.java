/*
 * Lists the share links the user created on each stored server connection and lets the user open,
 * select and cancel them. loadShareLink sends one request per server, and OnShareLinkListCallback
 * adds each server's links to the adapter under that server's code. The shared mLoadCount counts
 * replies still due, so the spinner and the empty hint are settled only by the last reply. A long
 * press enters edit mode, where taps select rows; the delete bar then removes the checked rows
 * locally and asks each link's server to cancel it. Back, whether the on-screen arrow or the key,
 * leaves edit mode before it closes the screen.
 */
package com.bradarel.activity.works;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.adapter.ShareLinkMineAdapter;
import com.bradarel.activity.files.ShareLinkSettingActivity;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.ExternalWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.BaseExternal;
import com.bradarel.model.biz.ExternalBizInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 我创建的共享连接
 */
public class ShareLinkMineActivity extends AppCompatActivity implements View.OnClickListener, RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Replies still due for the current load. Each callback path decrements it once, and the path
     * that reaches zero settles the spinner and the empty hint.
     */
    private final AtomicInteger mLoadCount = new AtomicInteger();
    private TextView tv_title, tv_empty, tv_delete;
    private RefreshLayout mRefresh;
    private RecyclerView mRecyclerView;
    private ShareLinkMineAdapter adapter;
    /**
     * Holds this activity so the inner and anonymous callbacks can use it as their context.
     */
    private ShareLinkMineActivity mActivity;
    private LinearLayout layout_edit_bottom;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_share_link);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title = findViewById(R.id.tv_title);
        mRefresh = findViewById(R.id.refresh);
        mRecyclerView = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        layout_edit_bottom = findViewById(R.id.layout_edit_bottom);
        tv_delete = findViewById(R.id.tv_delete);

        mActivity = this;
        tv_title.setText(FolderNameUtils.link(getApplicationContext()));
        // The link name from FolderNameUtils is formatted into the share_link_empty string.
        tv_empty.setText(getString(R.string.share_link_empty, FolderNameUtils.linkName(mActivity)));

        // The delete bar shows only in edit mode, which starts off.
        layout_edit_bottom.setVisibility(View.GONE);
        tv_delete.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);
        adapter = new ShareLinkMineAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        mRecyclerView.setAdapter(adapter);
        // loadShareLink never calls setRefreshing(true) itself; only the delete-failure path does,
        // just before it reloads.
        loadShareLink();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                // In edit mode the back arrow only leaves edit mode and hides the delete bar;
                // otherwise it closes the screen.
                if (adapter.isEdit()) {
                    adapter.setEdit(false);
                    layout_edit_bottom.setVisibility(View.GONE);
                } else {
                    finish();
                }
                break;
            case R.id.tv_delete: {
                MessageDialog dialog = new MessageDialog(mActivity);
                dialog.setMessage(R.string.list_edit_delete_message);
                dialog.setPositive(R.string.list_edit_delete);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        // The checked entries are read before removeChecked is called, and this
                        // list is what deleteShareLink sends to the servers.
                        ArrayList<ExternalBizInfo> list = adapter.checked();
                        adapter.removeChecked();
                        adapter.setEdit(false);
                        layout_edit_bottom.setVisibility(View.GONE);
                        // Rows are removed locally before the server calls; a failed cancel
                        // is told and reloads the list, so its row shows again.
                        deleteShareLink(list);
                    }

                    @Override
                    public void onNegative() {
                    }
                });
                dialog.show();
                break;
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key mirrors the back arrow: in edit mode, returning true keeps the
        // default handling from closing the activity.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (adapter.isEdit()) {
                adapter.setEdit(false);
                layout_edit_bottom.setVisibility(View.GONE);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View view, int position) {
        if (adapter.isEdit()) {
            // In edit mode a tap updates the row's check state. The delete button is enabled and
            // drawn dark only while the checked count is above zero; a count of 0 greys it out and
            // disables it.
            adapter.checked(position);
            int checked = adapter.checked().size();
            tv_delete.setEnabled(checked > 0);
            tv_delete.setTextColor(DimensionUtils.color(mActivity, checked > 0 ? R.color.color_ff333333 : R.color.color_ff999999));
        } else {
            // Outside edit mode a tap opens the link's settings. The server code stamped on the
            // entry at load time tells that screen which server holds the link.
            ExternalBizInfo externalBizInfo = adapter.getItem(position).externalBizInfo;
            Intent intent = new Intent(mActivity, ShareLinkSettingActivity.class);
            intent.putExtra("data_code", externalBizInfo.getServerCode());
            intent.putExtra("data_fileId", externalBizInfo.getFid());
            intent.putExtra("data_fileType", externalBizInfo.getfType());
            intent.putExtra("data_fileName", externalBizInfo.getfName());
            intent.putExtra("data_fileRights", externalBizInfo.getRights());
            intent.putExtra("data_externalId", externalBizInfo.getExternalId());
            startActivity(intent);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // A long press on any row enters edit mode and shows the delete bar.
        adapter.setEdit(true);
        layout_edit_bottom.setVisibility(View.VISIBLE);
        return true;
    }

    @Override
    public void onRefresh() {
        loadShareLink();
    }

    /**
     * 加载我创建的共享链接
     */
    private void loadShareLink() {
        ArrayList<ConnectInfo> connectInfoList = Preferences.Connect.getConnectList(mActivity);
        // Servers skipped for a null api are decremented at once, like a failed request.
        mLoadCount.set(connectInfoList.size());
        for (ConnectInfo connectInfo : connectInfoList) {
            ExternalWebService api = Retrofit.create(connectInfo.code, ExternalWebService.class, mActivity);
            if (null == api) {
                new OnShareLinkListCallback(connectInfo.code).onFailure();
                continue;
            }
            api.getMyExternalList().enqueue(new OnShareLinkListCallback(connectInfo.code));
        }
        // With no connections no callback ever runs, so the spinner and the empty hint are settled
        // here instead.
        if (connectInfoList.isEmpty()) {
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * 删除共享连接
     */
    private void deleteShareLink(ArrayList<ExternalBizInfo> list) {
        for (ExternalBizInfo externalBizInfo : list) {
            // Each link is cancelled on the server it was loaded from; a link whose server has no
            // service is skipped with no message.
            ExternalWebService api = Retrofit.create(externalBizInfo.getServerCode(), ExternalWebService.class, mActivity);
            if (null == api) {
                continue;
            }
            api.cancelExternal(externalBizInfo.getExternalId()).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String result) {
                    BaseExternal reply = Json.check(result) ? Json.fromJson(result, BaseExternal.class) : null;
                    // A reply that is not valid JSON, parses to null, has no result, or carries a
                    // code other than -1 is handled as a failed cancel.
                    if (reply == null || reply.getResult() == null || reply.getResult().getResult() != -1) {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    // The link is still on its server: say so and reload so its row shows again.
                    Toast.makeText(mActivity, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                    // Each failed cancel starts its own full reload, which resets mLoadCount for
                    // all servers.
                    mRefresh.setRefreshing(true);
                    loadShareLink();
                }
            });
        }
    }

    private final class OnShareLinkListCallback extends StringCallback {
        private final String code;

        OnShareLinkListCallback(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String result) {
            // An unreadable reply goes through onFailure, so the count still drops by one.
            if (!Json.check(result)) {
                onFailure();
                return;
            }
            BaseExternal info = Json.fromJson(result, BaseExternal.class);
            if ((info != null) && info.getResult().getResult() == -1) {
                // A server that returns no links takes the onFailure path, which only decrements
                // the count; no rows are added for it.
                if (info.getList().isEmpty()) {
                    onFailure();
                    return;
                }
                ArrayList<ShareLinkMineAdapter.ItemInfo> list = new ArrayList<>();
                for (ExternalBizInfo externalBizInfo : info.getList()) {
                    // Tags each link with its server code, which later opens and cancels rely on.
                    externalBizInfo.setServerCode(code);
                    list.add(adapter.make(externalBizInfo));
                }
                adapter.add(code, list);

                // Example: with two servers, one reply with no links takes the count from 2 to 1
                // and one with links takes it from 1 to 0. That last reply stops the spinner and
                // hides the empty hint because rows now exist.
                if (mLoadCount.decrementAndGet() == 0) {
                    mRefresh.setRefreshing(false);
                    tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
                }
            } else {
                onFailure();
            }
        }

        @Override
        protected void onFailure() {
            // Also called directly for servers without a service and for empty or rejected
            // replies, so every server is counted exactly once.
            if (mLoadCount.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
