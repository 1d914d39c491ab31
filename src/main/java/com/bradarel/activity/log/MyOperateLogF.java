/*
 * Shows the user's operation-log entries in a pull-to-refresh list and turns taps and per-item
 * menus into folder, file, preview, sharing, favorite and interest actions. onCreateView inflates
 * the layout and binds the three views, onActivityCreated configures them, and each subclass then
 * creates the adapter, which most handlers here use without a null check. Loaded entries are not
 * added here directly: pull forwards them to the host MyOperateLogActivity's onLoad, while this
 * class's own onLoad appends items to the adapter and shows the empty text when nothing is listed.
 */
package com.bradarel.activity.log;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.adapter.LogBizAdapter;
import com.bradarel.activity.base.ClouDocFragment;
import com.bradarel.activity.utils.DocHelper;
import com.bradarel.activity.utils.MenuImpl;
import com.bradarel.cache.ServerManager;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.DialogManager;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.PullToRefreshView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.util.ArrayList;

/**
 * 我的操作日志
 */
public abstract class MyOperateLogF extends ClouDocFragment implements RecyclerViewAdapter.OnItemListener, com.bradarel.activity.adapter.OnMenuListener {
    /**
     * Hidden at creation; onLoad shows it only when the adapter is still empty after adding items.
     */
    protected TextView tv_empty;
    protected PullToRefreshView mRefresh;
    protected RecyclerView mList;

    /**
     * Assigned by the subclass in its onActivityCreated after calling super; onLoad tolerates
     * null, but onReceive, onItemClick and onMenu do not.
     */
    protected LogBizAdapter adapter;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Runs after onCreateView, so the bound views are non-null here.
        tv_empty.setText(R.string.log_operate_empty);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, getResources().getColor(R.color.color_ffcccccc), 0.5f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework attaches the returned view itself.
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = (PullToRefreshView) view.findViewById(R.id.refresh);
        mList = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        // Starts hidden so the empty message is not shown before the first load has had a chance
        // to add rows.
        tv_empty.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * No-op in this class; MyOperateLogToAll overrides it with network requests, and the download
     * and edit tabs keep this empty version.
     */
    public void loadLog() {

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the IoService completion broadcast is handled, and only for transfer types that
        // IoService.isDownload accepts; a missing data_type extra reads as -1.
        if (intent.getAction().equals("com.bradarel.service.IoService.action.broadcast.complete")) {
            int type = intent.getIntExtra("data_type", -1);
            if (IoService.isDownload(type)) {
                adapter.syncState();
            }
        }
    }


    /**
     * Entries go to the host activity, not to this adapter; under any other host the list is
     * dropped silently.
     */
    protected void pull(ArrayList<LogBizAdapter.ItemInfo> list) {
        if (mActivity instanceof MyOperateLogActivity) {
            ((MyOperateLogActivity) mActivity).onLoad(list);
        }
    }

    protected void pull(LogBizAdapter.ItemInfo info) {
        if (mActivity instanceof MyOperateLogActivity) {
            ((MyOperateLogActivity) mActivity).onLoad(info);
        }
    }

    /**
     * Appends, then re-syncs item states, then toggles the empty text, so an empty list on an
     * empty adapter shows the message.
     */
    public void onLoad(ArrayList<LogBizAdapter.ItemInfo> list) {
        if (adapter != null) {
            adapter.add(list);
            adapter.syncState();
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Single-item variant used while cached rows stream in; unlike the list variant it does not
     * call syncState.
     */
    public void onLoad(LogBizAdapter.ItemInfo info) {
        if (adapter != null) {
            adapter.add(info);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reload after a successful menu action; being private, it is not overridden by
     * MyOperateLogToAll's public onRefresh, so menu callbacks always go through the activity.
     */
    private void onRefresh() {
        if(mActivity instanceof MyOperateLogActivity) {
            ((MyOperateLogActivity) mActivity).loadLog();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        LogBizAdapter.ItemInfo item = adapter.getItem(position);
        // Deleted entries only raise a toast and open nothing.
        if (item.logBizInfo.isDeleted()) {
            Toast.makeText(getContext(), R.string.toast_del_message, Toast.LENGTH_SHORT).show();
        } else {
            int type = item.logBizInfo.getfType();
            // Folders open through MenuImpl with owner, folder id and server code; files open
            // through DocHelper with the whole adapter list; any other type is ignored.
            if (type == Constant.Doc.DOC_TYPE_FOLDER) {
                MenuImpl.instance(getContext()).openFolder(item.logBizInfo.getOwnerId(), item.logBizInfo.getFid(), item.logBizInfo.getServerCode(), 5);
            } else if (type == Constant.Doc.DOC_TYPE_FILE) {
                DocHelper.open(item.logBizInfo, adapter.list(), mActivity);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press so no further handling follows; actions come only
        // from the menu button.
        return true;
    }

    @Override
    public void onMenu(View view, int position) {
        LogBizAdapter.ItemInfo item = adapter.getItem(position);
        if (item.logBizInfo.isDeleted()) {
            Toast.makeText(getContext(), R.string.toast_del_message, Toast.LENGTH_SHORT).show();
        } else {
            int type = item.logBizInfo.getfType();
            int rights = item.logBizInfo.getRights();
            int interest = item.logBizInfo.getInterestType();
            boolean favorite = item.logBizInfo.isFavorite();
            String name = item.logBizInfo.getfName();
            // Marks the row before the menu appears; onDismiss calls checked with the same
            // position when the menu closes.
            adapter.checked(position);

            // The menu is built from the entry's type, rights, interest and favorite flags in LOG
            // mode, and the chosen id is resolved by a listener bound to this entry.
            DialogManager.showMenu(type, rights, interest, favorite, name, position, MenuView.Mode.LOG, mActivity, new OnMenuListener(item.logBizInfo));
        }
    }

    /**
     * Binds one log entry and its server connection for the lifetime of a single menu.
     */
    private final class OnMenuListener implements MenuView.OnMenuListener {
        LogBizInfo info;
        boolean isFolder;
        boolean isFile;
        ConnectInfo mConnect;

        OnMenuListener(LogBizInfo info) {
            this.info = info;
            isFolder = info.getfType() == Constant.Doc.DOC_TYPE_FOLDER;
            isFile = info.getfType() == Constant.Doc.DOC_TYPE_FILE;
            // Looked up once per menu; only ids 10 to 13 use it.
            mConnect = ServerManager.getConnect(info.getServerCode(), getContext());
        }

        @Override
        public void onItemClick(int itemId) {
            // Ids without a case, such as 15 to 17, do nothing.
            switch (itemId) {
                case 1:
                    // Id 1 opens folders in place and any non-folder through DocHelper with the
                    // flag false; id 2 makes the same call with true, but only for files.
                    if (isFolder) {
                        MenuImpl.instance(getContext()).openFolder(info.getOwnerId(), info.getFid(), info.getServerCode(), 5);
                    } else {
                        DocHelper.open(info.getFid(), info.getParentFolderId(), info.getRights(), info.getFileSize(), info.getServerCode(), info.getfName(), info.getVersion(), mActivity, false);
                    }
                    break;
                case 2:
                    if (isFile) {
                        DocHelper.open(info.getFid(), info.getParentFolderId(), info.getRights(), info.getFileSize(), info.getServerCode(), info.getfName(), info.getVersion(), mActivity, true);
                    }
                    break;
                case 3:
                    // Id 3 previews the entry, 4 opens its parent folder, 5 authorization, 6 a
                    // share link, 7 forwarding, 8 versions (files only) and 9 the entry's log.
                    MenuImpl.instance(getContext()).openPreview(info.getFid(), info.getfName(), info.getVersion(), info.getServerCode());
                    break;
                case 4:
                    MenuImpl.instance(getContext()).openFolder(info.getOwnerId(), info.getParentFolderId(), info.getServerCode(), 5);
                    break;
                case 5:
                    MenuImpl.instance(getContext()).openAuthorize(info.getFid(), info.getfType(), info.getOwnerId(), info.getServerCode());
                    break;
                case 6:
                    MenuImpl.instance(getContext()).openShareLink(info.getFid(), info.getfType(), info.getServerCode(), info.getfName());
                    break;
                case 7:
                    MenuImpl.instance(getContext()).openForward(info.getfType(), info.getFid(), info.getParentFolderId(), info.getServerCode(), info.getfName());
                    break;
                case 8:
                    if (isFile) {
                        MenuImpl.instance(getContext()).openVersion(info.getFid(), info.getParentFolderId(), info.getfName(), info.getServerCode());
                    }
                    break;
                case 9:
                    MenuImpl.instance(getContext()).openLog(info.getFid(), info.getParentFolderId(), info.getFileSize(), info.getfType(), info.getfName(), info.getServerCode());
                    break;
                case 10:
                    // Ids 10 to 13 share one chain: connect to the entry's server, register a
                    // listener, then act; only a true result triggers a reload, and a false one
                    // leaves the list as is.
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                onRefresh();
                            }
                        }
                    }).favorite(info.getFid(), isFolder);
                    break;
                case 11:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                onRefresh();
                            }
                        }
                    }).favorite_cancel(info.getFid(), isFolder);
                    break;
                case 12:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                onRefresh();
                            }
                        }
                    }).interest(info.getFid(), isFolder);
                    break;
                case 13:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean result) {
                            if (result) {
                                onRefresh();
                            }
                        }
                    }).interest_cancel(info.getFid(), isFolder);
                    break;
                case 14:
                    // Copy receives the whole info object rather than single fields.
                    MenuImpl.instance(getContext()).openCopy(info);
                    break;
                case 18:
                    long fId = info.getFid();
                    long folderId = info.getParentFolderId();
                    int type = info.getfType();
                    int ownerId = info.getOwnerId();
                    String name = info.getfName();
                    String version = info.getVersion();
                    String code = info.getServerCode();
                    // The shortcut is built from the activity rather than getContext.
                    MenuImpl.instance(mActivity).sendShortCut(fId, folderId, type, ownerId, name, version, code);
                    break;
            }
        }

        @Override
        public void onDismiss(int position) {
            // Passes the same position back to checked so the row marked when the menu opened is
            // updated as it closes.
            adapter.checked(position);
        }
    }
}
