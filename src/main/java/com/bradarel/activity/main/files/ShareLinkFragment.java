package com.bradarel.activity.main.files;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.adapter.ShareLinkAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.files.ShareLinkSettingActivity;
import com.bradarel.activity.main.FilesFragment;
import com.bradarel.activity.utils.CustomNames;
import com.bradarel.log.Log;
import com.bradarel.model.BaseExternal;
import com.bradarel.model.biz.ExternalBizInfo;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.ExternalService;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The share links the user made, merged from every connected server. A row opens the link's
 * settings; a long press checks rows to cancel their links.
 */
public class ShareLinkFragment extends ClouDocFragment implements View.OnClickListener,
        RefreshLayout.OnRefreshListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = ShareLinkFragment.class.getName();

    RelativeLayout layout_back;
    TextView       tv_title;
    RefreshLayout  mRefresh;
    RecyclerView   mList;
    TextView       tv_empty;
    LinearLayout   layout_edit_bottom;
    TextView       tv_delete;

    ShareLinkAdapter adapter;
    /** The server requests still pending; the last one to answer settles the spinner and hint. */
    AtomicInteger    mCount = new AtomicInteger();

    public ShareLinkFragment() {}

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_title.setText(CustomNames.link(mActivity));
        tv_empty.setText(R.string.share_link_empty);

        layout_back.setOnClickListener(this);
        tv_delete.setOnClickListener(this);
        mRefresh.setOnRefreshListener(this);

        adapter = new ShareLinkAdapter(mActivity);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        mList.addItemDecoration(new RecyclerViewDecoration(mList,
                DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        mRefresh.setRefreshing(true);
        loadShareLink();
        Log.i(TAG, "onActivityCreated()");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_share_link, container, false);
        view.setClickable(true);
        view.setFocusable(true);

        layout_back        = view.findViewById(R.id.layout_back);
        tv_title           = view.findViewById(R.id.tv_title);
        mRefresh           = view.findViewById(R.id.refresh);
        mList              = view.findViewById(R.id.list);
        tv_empty           = view.findViewById(R.id.tv_empty);
        layout_edit_bottom = view.findViewById(R.id.layout_edit_bottom);
        tv_delete          = view.findViewById(R.id.tv_delete);
        tv_empty.setVisibility(View.GONE);
        layout_edit_bottom.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /** Back leaves edit mode first, then the list. */
    private void onBack() {
        if (adapter.isEdit()) {
            adapter.setEdit(false);
            layout_edit_bottom.setVisibility(View.GONE);
        } else {
            FilesFragment.back(getParentFragment());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            onBack();
        } else if (v.getId() == R.id.tv_delete) {
            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // The checked links are taken before the rows go, to cancel them on their servers.
                    ArrayList<ExternalBizInfo> list = adapter.checked();
                    adapter.removeChecked();
                    adapter.setEdit(false);
                    layout_edit_bottom.setVisibility(View.GONE);
                    cancelShareLink(list);
                }

                @Override
                public void onNegative() {
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onRefresh() {
        loadShareLink();
    }

    @Override
    public void onItemClick(View v, int position) {
        if (adapter.isEdit()) {
            adapter.checked(position);
            tv_delete.setEnabled(!adapter.checked().isEmpty());
            return;
        }
        ExternalBizInfo info = adapter.getItem(position).externalBizInfo;
        Intent intent = new Intent(mActivity, ShareLinkSettingActivity.class);
        intent.putExtra("data_code", info.getServerCode());
        intent.putExtra("data_fileId", info.getFid());
        intent.putExtra("data_fileType", info.getfType());
        intent.putExtra("data_fileName", info.getfName());
        intent.putExtra("data_fileRights", info.getRights());
        intent.putExtra("data_externalId", info.getExternalId());
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(View v, int position) {
        adapter.setEdit(true);
        tv_delete.setEnabled(false);
        layout_edit_bottom.setVisibility(View.VISIBLE);
        return true;
    }

    //-----------------------------------
    // 加载我创建的外链。
    //-----------------------------------
    private void loadShareLink() {
        ArrayList<ConnectInfo> connectInfos = Servers.getConnect(mActivity);
        mCount.set(connectInfos.size());
        for (ConnectInfo connectInfo : connectInfos) {
            ExternalService service = Retrofit.create(connectInfo.code, ExternalService.class, mActivity);
            if (service == null) {
                // A server without a service still answers, as a failure.
                new OnShareLinkList(connectInfo.code).onFailure();
                continue;
            }
            service.getMyExternalList().enqueue(new OnShareLinkList(connectInfo.code));
        }
        if (connectInfos.isEmpty()) {
            mRefresh.setRefreshing(false);
            tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void cancelShareLink(ArrayList<ExternalBizInfo> list) {
        for (ExternalBizInfo info : list) {
            ExternalService service = Retrofit.create(info.getServerCode(), ExternalService.class, mActivity);
            if (service == null) {
                continue;
            }
            service.cancelExternal(info.getExternalId()).enqueue(new StringCallback() {
                @Override
                protected void onResponse(@NonNull String result) {
                    BaseExternal reply = Json.check(result) ? Json.fromJson(result, BaseExternal.class) : null;
                    if (reply == null || reply.getResult() == null || reply.getResult().getResult() != -1) {
                        onFailure();
                    }
                }

                @Override
                protected void onFailure() {
                    // The link is still on its server: say so and reload so its row shows again.
                    Toast.makeText(mActivity, R.string.toast_delete_fail, Toast.LENGTH_SHORT).show();
                    mRefresh.setRefreshing(true);
                    loadShareLink();
                }
            });
        }
    }

    //-----------------------------------
    // 外链列表回调：替换这个服务器的外链。
    //-----------------------------------
    private final class OnShareLinkList extends StringCallback {
        String code;

        OnShareLinkList(String code) {
            this.code = code;
        }

        @Override
        protected void onResponse(@NonNull String content) {
            BaseExternal info = Json.check(content) ? Json.fromJson(content, BaseExternal.class) : null;
            if (info == null || info.getResult() == null || info.getResult().getResult() != -1) {
                onFailure();
                return;
            }
            ArrayList<ShareLinkAdapter.ItemInfo> items = new ArrayList<>();
            if (info.getList() != null) {
                for (ExternalBizInfo external : info.getList()) {
                    // Each link keeps its server, for its settings and its cancelling.
                    external.setServerCode(code);
                    items.add(adapter.make(external));
                }
            }
            adapter.add(code, items);
            done();
        }

        @Override
        protected void onFailure() {
            adapter.add(code, new ArrayList<ShareLinkAdapter.ItemInfo>());
            done();
        }

        private void done() {
            if (mCount.decrementAndGet() <= 0) {
                mRefresh.setRefreshing(false);
                tv_empty.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }
    }
}
