/*
 * Base fragment for lists of operation log entries shown through a LogBizAdapter, with tap and
 * menu handling for each entry. onCreateView binds the shared list layout, and onActivityCreated
 * sets up the list's layout manager and divider. This class never assigns the adapter itself,
 * which is why onReceive and both onLoad methods check for null. The pull methods hand entries to
 * the fragment tagged "WORK" when it is a WorksOperateLogFragment, and onRefresh asks that same
 * fragment to reload. Taps and menu choices open folders or files, or hand the entry's ids and
 * server code to MenuImpl; favorite and interest changes trigger onRefresh once they succeed.
 */
package com.bradarel.activity.main.works;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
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
import com.bradarel.activity.main.WorksOperateLogFragment;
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

public abstract class OperateLogF extends ClouDocFragment implements RecyclerViewAdapter.OnItemListener, com.bradarel.activity.adapter.OnMenuListener {
    /**
     * Set in onAttach; used as the context for DocHelper, the menu dialog and shortcuts.
     */
    protected Activity mActivity;

    protected PullToRefreshView mRefresh;
    protected RecyclerView mList;
    protected TextView tv_empty;

    protected LogBizAdapter adapter;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The views can be used here because onCreateView has already bound them; this class does
        // not attach an adapter to mList.
        tv_empty.setText(R.string.log_operate_empty);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, getResources().getColor(R.color.color_ffcccccc), 0.5f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = (PullToRefreshView) view.findViewById(R.id.refresh);
        mList = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        // The empty label starts hidden; onLoad shows it later if the adapter turns out to be
        // empty.
        tv_empty.setVisibility(View.GONE);
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Does nothing in this class; onRefresh calls loadLog on the fragment tagged "WORK".
     */
    public void loadLog(){

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The early return applies only to this IO action, so when the adapter is still null,
        // download completions are dropped.
        if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            if (adapter == null) {
                return;
            }
            int type = intent.getIntExtra("data_type", -1);
            // Only download completions resync the adapter; a missing type extra reaches
            // isDownload as -1.
            if (IoService.isDownload(type)) {
                adapter.syncState();
            }
        }
        // This is a separate check rather than an else branch, but the two action strings differ,
        // so at most one branch runs for a given intent.
        if (action.equals("ACTION_BROADCAST_REFRESH_DOC")) {
            onRefresh();
        }
    }

    /**
     * Forwards a batch to the "WORK" fragment's onLoad; the batch is dropped when there is no
     * activity, no fragment with that tag, or the fragment is of another type.
     */
    protected void pull(ArrayList<LogBizAdapter.ItemInfo> list) {
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null) {
                Fragment fragment = manager.findFragmentByTag("WORK");
                if (fragment instanceof WorksOperateLogFragment) {
                    WorksOperateLogFragment worksOperateLog = ((com.bradarel.activity.main.WorksOperateLogFragment) fragment);
                    worksOperateLog.onLoad(list);
                }
            }
        }
    }
    /**
     * Single-entry form of the batch pull, with the same lookup and the same silent drop.
     */
    protected void pull(LogBizAdapter.ItemInfo info) {
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null) {
                Fragment fragment = manager.findFragmentByTag("WORK");
                if (fragment instanceof WorksOperateLogFragment) {
                    WorksOperateLogFragment worksOperateLog = ((com.bradarel.activity.main.WorksOperateLogFragment) fragment);
                    worksOperateLog.onLoad(info);
                }
            }
        }
    }

    /**
     * Appends the batch, resyncs the adapter's state, and then updates the empty label; it does
     * nothing while the adapter is null.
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
     * Unlike the batch form, this one appends without calling syncState.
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
     * Private, but also reached from onReceive and from the favorite and interest callbacks in the
     * menu listener; it reloads through the "WORK" fragment, not through this fragment.
     */
    private void onRefresh(){
        if (getActivity() != null) {
            FragmentManager manager = getActivity().getSupportFragmentManager();
            if (manager != null) {
                Fragment fragment = manager.findFragmentByTag("WORK");
                if (fragment instanceof WorksOperateLogFragment) {
                    WorksOperateLogFragment worksOperateLog = ((WorksOperateLogFragment) fragment);
                    worksOperateLog.loadLog();
                }
            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        LogBizAdapter.ItemInfo item = adapter.getItem(position);
        // A deleted entry only shows a toast, for both taps and the menu button.
        if(item.logBizInfo.isDeleted()){
            Toast.makeText(getContext(), R.string.toast_del_message, Toast.LENGTH_SHORT).show();
        }else {
            int type = item.logBizInfo.getfType();
            // type 2 is a folder, type 1 is a file
            if(type == Constant.Doc.DOC_TYPE_FOLDER){
                // Any type other than folder or file makes the tap do nothing.
                MenuImpl.instance(getContext()).openFolder(item.logBizInfo.getOwnerId(), item.logBizInfo.getFid(), item.logBizInfo.getServerCode(), 5);
            }else if(type == Constant.Doc.DOC_TYPE_FILE){
                // DocHelper gets the whole adapter list along with the tapped entry.
                DocHelper.open(item.logBizInfo, adapter.list(), mActivity);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed without any action.
        return true;
    }

    @Override
    public void onMenu(View view, int position) {
        LogBizAdapter.ItemInfo item = adapter.getItem(position);
        if(item.logBizInfo.isDeleted()){
            Toast.makeText(getContext(), R.string.toast_del_message, Toast.LENGTH_SHORT).show();
        }else {
            int type = item.logBizInfo.getfType();
            int rights = item.logBizInfo.getRights();
            int interest = item.logBizInfo.getInterestType();
            boolean favorite = item.logBizInfo.isFavorite();
            String fName = item.logBizInfo.getfName();
            // Marks the row through adapter.checked before the dialog opens; onDismiss calls
            // checked again with the position the dialog hands back.
            adapter.checked(position);
            DialogManager.showMenu(type, rights, interest, favorite, fName, position, MenuView.Mode.LOG, mActivity, new OnMenuListener(item.logBizInfo));
        }
    }

    private final class OnMenuListener implements MenuView.OnMenuListener {
        LogBizInfo info;
        boolean isFolder;
        boolean isFile;
        ConnectInfo mConnect;

        /**
         * The folder and file flags and the connection are worked out once, when the menu opens,
         * from the entry's type and server code; the favorite and interest actions reuse mConnect.
         */
        OnMenuListener(LogBizInfo info){
            this.info = info;
            this.isFolder = (info.getfType() == Constant.Doc.DOC_TYPE_FOLDER);
            this.isFile = (info.getfType() == Constant.Doc.DOC_TYPE_FILE);
            this.mConnect = ServerManager.getConnect(info.getServerCode(), getContext());
        }

        @Override
        public void onItemClick(int itemId) {
            // Ids not listed here, such as 15 to 17, do nothing. Cases 1 and 2 call DocHelper.open
            // with the same arguments except the final flag, which is false for 1 and true for 2,
            // and case 2 runs only for files.
            switch (itemId){
                case 1:
                    if(isFolder){
                        MenuImpl.instance(getContext()).openFolder(info.getOwnerId(), info.getFid(), info.getServerCode(), 5);
                    }else{
                        long fileId = info.getFid();
                        long folderId = info.getParentFolderId();
                        int rights = info.getRights();
                        long size = info.getFileSize();
                        String code = info.getServerCode();
                        String name = info.getfName();
                        String version = info.getVersion();
                        DocHelper.open(fileId, folderId, rights, size, code, name, version, mActivity, false);
                    }
                    break;
                case 2:
                    if(isFile){
                        long fileId = info.getFid();
                        long folderId = info.getParentFolderId();
                        int rights = info.getRights();
                        long size = info.getFileSize();
                        String code = info.getServerCode();
                        String name = info.getfName();
                        String version = info.getVersion();
                        DocHelper.open(fileId, folderId, rights, size, code, name, version, mActivity, true);
                    }
                    break;
                case 3:
                    MenuImpl.instance(getContext()).openPreview(info.getFid(), info.getfName(), info.getVersion(), info.getServerCode());
                    break;
                case 4:
                    // Opens the entry's parent folder, not the entry itself.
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
                    if(isFile){
                        MenuImpl.instance(getContext()).openVersion(info.getFid(), info.getParentFolderId(), info.getfName(), info.getServerCode());
                    }
                    break;
                case 9:
                    MenuImpl.instance(getContext()).openLog(info.getFid(), info.getParentFolderId(), info.getFileSize(), info.getfType(), info.getfName(), info.getServerCode());
                    break;
                case 10:
                    // Cases 10 to 13 share one pattern: connect to the entry's server, run the
                    // change, and reload through onRefresh only when the result status is true; a
                    // failure triggers no reload.
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean status) {
                            if (status){
                                onRefresh();
                            }
                        }
                    }).favorite(info.getFid(), isFolder);
                    break;
                case 11:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean status) {
                            if (status){
                                onRefresh();
                            }
                        }
                    }).favorite_cancel(info.getFid(), isFolder);
                    break;
                case 12:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean status) {
                            if (status){
                                onRefresh();
                            }
                        }
                    }).interest(info.getFid(), isFolder);
                    break;
                case 13:
                    MenuImpl.instance(getContext()).connect(mConnect).setOnResultListener(new MenuImpl.OnResultListener() {
                        @Override
                        public void onResult(boolean status) {
                            if (status){
                                onRefresh();
                            }
                        }
                    }).interest_cancel(info.getFid(), isFolder);
                    break;
                case 14:
                    // Hands the whole LogBizInfo to MenuImpl, unlike the other cases, which pass
                    // separate fields.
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
                    // This shortcut call uses mActivity as its context where the other cases use
                    // getContext().
                    MenuImpl.instance(mActivity).sendShortCut(fId, folderId, type, ownerId, name, version, code);
                    break;
            }
        }

        @Override
        public void onDismiss(int position) {
            // Called when the dialog closes, using the position passed back from it.
            adapter.checked(position);
        }
    }
}
