/*
 * Shows document notifications from the saved connections in one refreshable list and acts on a
 * chosen entry. load sends one list request per connection. Each reply or failure is stored under
 * its connection code, and a shared countdown detects the last one; a background task then turns
 * the stored items into adapter rows, which set shows. The list type from the hosting activity
 * picks both the request and the item class used everywhere: 153 with DocNotifyLaunchListItemInfo,
 * 256 with DocNotifyListItemInfo. Taps open a detail screen, and the menu dialog routes its six
 * entries to preview, open, containing folder, log, versions and delete.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.adapter.DocNotifyListAdapter;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.DocNotifyWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.DocNotifyLaunchListItemBizResult;
import com.bradarel.model.DocNotifyListItemBizResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.biz.notify.DocNotifyLaunchListItemBizInfo;
import com.bradarel.model.biz.notify.DocNotifyLaunchListItemInfo;
import com.bradarel.model.biz.notify.DocNotifyListItemBizInfo;
import com.bradarel.model.biz.notify.DocNotifyListItemInfo;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.DocNotifyListMenuDialog;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses supply mAdapter, the query type sent with each list request and an onNotify hook run
 * after each rebuild; views are bound in onCreateView and configured in onActivityCreated, so that
 * order must hold.
 */
public abstract class DocNotifyF extends AppCompatFragment implements RecyclerViewAdapter.OnItemListener, com.bradarel.activity.adapter.OnMenuListener, RefreshLayout.OnRefreshListener {
    /**
     * Not assigned in this class; set and delete skip the adapter while it is null, so a subclass
     * must assign it before taps, menus or a finished load use it.
     */
    protected DocNotifyListAdapter mAdapter;
    protected RecyclerView mRecyclerView;

    private RefreshLayout   mRefresh;
    private TextView        tv_empty;

    /**
     * Number of connections whose list reply is still pending in the current load; each reply,
     * failure or missing service lowers it by one, and the one that reaches zero also stops the
     * refresh spinner.
     */
    private final AtomicInteger mAtomicSize = new AtomicInteger();
    /**
     * Items per connection code for the current load, stored as plain objects so both item classes
     * fit; it is handed to LoadTask by reference and emptied in load and after each rebuild.
     */
    private final ConcurrentHashMap<String, ArrayList<Object>> mDataList = new ConcurrentHashMap<>();

    @Override
    public void onActivityCreated(Bundle saved) {
        super.onActivityCreated(saved);
        // Relies on onCreateView having bound tv_empty, mRefresh and mRecyclerView; the empty text
        // stays hidden until set or delete finds the adapter empty.
        tv_empty.setText(R.string.doc_notify_list_empty);
        tv_empty.setVisibility(View.GONE);

        mRefresh.setEnabled(true);
        mRefresh.setOnRefreshListener(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saved) {
        // Inflates with attachToRoot false, as the fragment attaches its returned view itself.
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mRecyclerView = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The list type decides which item class is expected; an item of the other class, or any
        // other list type, does nothing on tap.
        DocNotifyListAdapter.ItemInfo info = mAdapter.getItem(position);
        int type = getListType();
        if (type == 153 && info.info instanceof DocNotifyLaunchListItemInfo) {
            DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info.info;
            // Launch items open the detail screen with launch=true, plain notify items with false.
            detail(info.code, value.getNotifyId(), true);
            return;
        }
        if (type == 256 && info.info instanceof DocNotifyListItemInfo) {
            DocNotifyListItemInfo value = (DocNotifyListItemInfo) info.info;
            detail(info.code, value.getNotifyId(), false);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Returning true consumes the long press, so it triggers no further handling.
        return true;
    }

    @Override
    public void onMenu(View view, int position) {
        // Without a layout manager the first visible position can't be read, so no menu is shown.
        RecyclerView.LayoutManager manager = mRecyclerView.getLayoutManager();
        if (manager == null) {
            return;
        }
        DocNotifyListAdapter.ItemInfo info = mAdapter.getItem(position);
        // Marks the row before the dialog opens; OnMenuListener.onDismiss calls checked again for
        // the position the dialog reports.
        mAdapter.checked(position);
        // The cast depends on the LinearLayoutManager set in onActivityCreated; the first visible
        // position goes to the dialog along with the row position.
        int firstPosition = ((LinearLayoutManager) manager).findFirstVisibleItemPosition();
        int type = getListType();

        // Target kind: 1 file, 2 folder, 3 neither
        if (type == 153 && info.info instanceof DocNotifyLaunchListItemInfo) {
            DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info.info;
            // For example fileId 0 and folderId 7 give kind 2; the true flag marks a launch item,
            // where the 256 branch passes false.
            DocNotifyListMenuDialog menu = new DocNotifyListMenuDialog(position, firstPosition,
                    (value.getFileId() > 0 ? 1 : (value.getFolderId() > 0 ? 2 : 3)),
                    value.getRights(), value.getfName(), true, mActivity);
            // The listener keeps the connection code with the raw item, so the chosen action runs
            // against the connection the item came from.
            menu.setOnMenuListener(new OnMenuListener(info.code, info.info));
            menu.show();
            return;
        }

        if (type == 256 && info.info instanceof DocNotifyListItemInfo) {
            DocNotifyListItemInfo value = (DocNotifyListItemInfo) info.info;
            DocNotifyListMenuDialog menu = new DocNotifyListMenuDialog(position, firstPosition,
                    (value.getFileId() > 0 ? 1 : (value.getFolderId() > 0 ? 2 : 3)),
                    value.getRights(), value.getfName(), false, mActivity);
            menu.setOnMenuListener(new OnMenuListener(info.code, info.info));
            menu.show();
        }
    }

    protected int getListType() {
        // Precondition: the hosting activity must be a DocNotifyListActivity, or this cast throws
        // ClassCastException.
        return ((DocNotifyListActivity) mActivity).getListType();
    }

    /**
     * Replaces the adapter contents with a rebuilt list, shows or hides the empty text from the
     * result, then calls onNotify so subclasses see every completed load.
     */
    private void set(ArrayList<DocNotifyListAdapter.ItemInfo> dataList) {
        if (mAdapter == null) return;
        mAdapter.set(dataList);
        if (mAdapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
        onNotify();
    }

    /**
     * Removes rows by notification id after a confirmed server delete; unlike set it does not call
     * onNotify.
     */
    private void delete(long notifyId) {
        if (mAdapter == null) return;
        mAdapter.remove(notifyId);
        if (mAdapter.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        } else {
            tv_empty.setVisibility(View.GONE);
        }
    }

    private void detail(String code, long notifyId, boolean launch) {
        // The extras data_code, data_notifyId and data_launch carry the connection code,
        // notification id and item kind to the detail screen.
        Intent intent = new Intent(mActivity, DocNotifyDetailActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_notifyId", notifyId);
        intent.putExtra("data_launch", launch);
        mActivity.startActivity(intent);
    }

    /**
     * Called by set, which runs from LoadTask.onPostExecute on the main thread.
     */
    protected abstract void onNotify();

    /**
     * A positive fId wins: the file is opened even when folderId is also positive, and with
     * neither positive nothing happens.
     */
    private void open(long fId, long folderId, String fName, String code) {
        if (fId > 0) {
            OpenDoc.open(fId, code, mActivity);
        } else if (folderId > 0) {
            OpenDoc.openFolder(folderId, code, mActivity);
        }
    }

    /**
     * Opens the folder holding the target, passing 1 with a file id and 2 with a folder id, the
     * same kind numbers onMenu uses.
     */
    private void openFolder(long fId, long folderId, long parentId, String fName, String code) {
        if (fId > 0) {
            OpenDoc.openParentFolder(fId, 1, code, mActivity);
        } else if (folderId > 0) {
            OpenDoc.openParentFolder(folderId, 2, code, mActivity);
        }
    }

    /**
     * The file or folder doc type is chosen by the same id order as open, and the parent id is
     * passed through to the log screen.
     */
    private void openLog(long fId, long folderId, long parentId, String fName, String code) {
        if (fId > 0) {
            MenuViewListenerImpl.newInstance(mActivity).openLog(fId, parentId, 0, Constant.Doc.DOC_TYPE_FILE, fName, code);
        } else if (folderId > 0) {
            MenuViewListenerImpl.newInstance(mActivity).openLog(folderId, parentId, 0, Constant.Doc.DOC_TYPE_FOLDER, fName, code);
        }
    }

    /**
     * Only targets with a positive file id open versions; a folder-only target does nothing here.
     */
    private void openVersion(long fId, long parentId, int rights, String fName, String code) {
        if (fId > 0) {
            MenuViewListenerImpl.newInstance(mActivity).openVersion(fId, parentId, rights, fName, code);
        }
    }

    /**
     * Asks for confirmation first; only the positive button sends the request, and the negative
     * one just closes the dialog.
     */
    private void deleteDocNotify(long notifyId, String code) {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setMessage(R.string.doc_notify_list_delete_message);
        dialog.setPositive(R.string.doc_notify_list_delete);
        dialog.setPositiveColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                DocNotifyWebService service = Retrofit.create(code, DocNotifyWebService.class, mActivity);
                // With no service for this connection code, no request is sent and the list is
                // left unchanged.
                if (service == null) return;
                // The body is a JSON array of ids, so notifyId 42 sends "[42]".
                service.deleteDocNotify(Retrofit.body("[" + notifyId + "]")).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String body) {
                        if (!Json.check(body)) {
                            onFailure();
                            return;
                        }
                        ResultToObject value = Json.fromJson(body, ResultToObject.class);
                        // A result of -1 is the success value in these replies; any other value
                        // goes to onFailure, as in the list callbacks.
                        if (value.getResult() != -1) {
                            onFailure();
                            return;
                        }
                        // The row is removed locally only after the server reports success, so the
                        // list matches the server without a reload.
                        delete(notifyId);
                        Toast.makeText(mActivity, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    protected void onFailure() {
                        Toast.makeText(mActivity, R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
                    }
                });
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    private void openPreview(long fId, String code) {
        // File details are fetched first for this connection, and the preview is built in the
        // callback from the returned info rather than from the list item.
        OpenDoc.getFileInfo(fId, code, mActivity, info ->
                OpenDoc.openPreview(SimpleFileInfo.newInstance(info.fId, info.fileSize, info.fName, info.version, info.serveCode, info.rights, false), mActivity)
        );
    }

    /**
     * synchronized serializes calls to load on this fragment; the replies arrive later through
     * OnDocNotifyToNotifyList or OnDocNotifyToLaunchList and finish the load.
     */
    public synchronized void load(int type, boolean refresh) {
        if (refresh) {
            // refresh=true shows the spinner and empties the adapter at once; with false, as from
            // onRefresh, old rows stay visible until set replaces them.
            mRefresh.setRefreshing(true);
        }
        if (refresh && mAdapter != null) {
            mAdapter.clear();
        }
        ArrayList<ConnectInfo> connectList = Preferences.Connect.getConnectList(mActivity);
        int size = connectList.size();
        // The countdown starts at the number of connections, so 3 connections need three replies,
        // failures or missing services before a rebuild; with no connections no callback runs, put
        // is never reached and the list is not rebuilt.
        mAtomicSize.set(size);
        // Drops items left from an earlier load so only this load's replies are merged.
        mDataList.clear();
        for (ConnectInfo connect : connectList) {
            String code = connect.code;
            DocNotifyWebService service = Retrofit.create(code, DocNotifyWebService.class, mActivity);
            // A connection without a service gets no request and is counted as an empty reply.
            if (service == null) {
                // Counted like a reply, so, for example, with 3 connections where one has no
                // service, the counter goes 3 to 2 here and the two real replies bring it to 0.
                if (mAtomicSize.decrementAndGet() == 0) {
                    mRefresh.setRefreshing(false);
                }
                put(code, new ArrayList<>());
                continue;
            }
            // 256 calls getMyNotifyDetailList and 153 getSentNotifyDetailList, each with
            // queryType(), two zero arguments and an empty body.
            if (type == 256) {
                service.getMyNotifyDetailList(queryType(), 0, 0, Retrofit.body(""))
                        .enqueue(new OnDocNotifyToNotifyList(code));
                continue;
            }
            if (type == 153) {
                service.getSentNotifyDetailList(queryType(), 0, 0, Retrofit.body(""))
                        .enqueue(new OnDocNotifyToLaunchList(code));
            }
        }
    }

    /**
     * Supplied by subclasses and sent as the first argument of both list requests.
     */
    protected abstract int queryType();

    @Override
    public void onRefresh() {
        // Reloads the current list type without clearing the adapter first.
        load(getListType(), false);
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Only this action reloads; other broadcasts delivered here are ignored.
        if (action.equals("com.bradarel.broadcast.action.refresh.doc.notify")) {
            onRefresh();
        }
    }

    /**
     * Callback for type 256 lists: a reply counts only when it is valid JSON with result -1,
     * non-null data and a non-null item list; anything else goes through onFailure.
     */
    private final class OnDocNotifyToNotifyList extends StringCallback {
        String code;

        OnDocNotifyToNotifyList(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            DocNotifyListItemBizResult result = Json.fromJson(body, DocNotifyListItemBizResult.class);
            if (result.getResult() != -1) {
                onFailure();
                return;
            }
            DocNotifyListItemBizInfo data = result.getData();
            if (data == null) {
                onFailure();
                return;
            }
            ArrayList<DocNotifyListItemInfo> items = data.getItemList();
            if (items == null) {
                onFailure();
                return;
            }
            // The counter drops before put, so the put after the last reply sees zero and starts
            // the rebuild.
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, items);
        }

        @Override
        protected void onFailure() {
            // A failed connection still counts down and stores an empty list, so its rows are left
            // out while the other connections' rows are still shown.
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, new ArrayList<>());
        }
    }

    /**
     * Same checks and counting as OnDocNotifyToNotifyList, for type 153 lists of launch items.
     */
    private final class OnDocNotifyToLaunchList extends StringCallback {
        String code;

        OnDocNotifyToLaunchList(String code) {
            this.code = code;
        }

        @Override
        public void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            DocNotifyLaunchListItemBizResult result = Json.fromJson(body, DocNotifyLaunchListItemBizResult.class);
            if (result.getResult() != -1) {
                onFailure();
                return;
            }
            DocNotifyLaunchListItemBizInfo data = result.getData();
            if (data == null) {
                onFailure();
                return;
            }
            ArrayList<DocNotifyLaunchListItemInfo> items = data.getItemList();
            if (items == null) {
                onFailure();
                return;
            }
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, items);
        }

        @Override
        protected void onFailure() {
            if (mAtomicSize.decrementAndGet() == 0) {
                mRefresh.setRefreshing(false);
            }
            put(code, new ArrayList<>());
        }
    }

    /**
     * Stores a copy typed as ArrayList<Object>; a later put for the same code replaces the earlier
     * list.
     */
    private void put(String code, ArrayList<?> info) {
        if (info == null) {
            return;
        }
        ArrayList<Object> value = new ArrayList<>(info);
        mDataList.put(code, value);

        // A rebuild starts once no reply is pending: with two connections the first put sees 1 and
        // only stores, and the second sees 0 and starts LoadTask with the current list type.
        if (mAtomicSize.get() <= 0) {//Callback over.
            new LoadTask(mDataList, getListType()).execute();
        }
    }

    /**
     * Builds adapter rows off the main thread from the merged map and hands them to set on the
     * main thread.
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<DocNotifyListAdapter.ItemInfo>> {
        ConcurrentHashMap<String, ArrayList<Object>> mData;
        int mListType;

        LoadTask(ConcurrentHashMap<String, ArrayList<Object>> dataList, int listType) {
            mData = dataList;
            mListType = listType;
        }

        @Override
        protected ArrayList<DocNotifyListAdapter.ItemInfo> doInBackground(Void... voids) {
            ArrayList<DocNotifyListAdapter.ItemInfo> dataList = new ArrayList<>();
            if (mListType == 256) {
                // Rows are grouped per connection in the map's iteration order, which for a
                // ConcurrentHashMap need not match the connection list order.
                for (Map.Entry<String, ArrayList<Object>> entry : mData.entrySet()) {
                    String code = entry.getKey();
                    ArrayList<Object> value = entry.getValue();
                    ArrayList<DocNotifyListItemInfo> infoList = new ArrayList<>();

                    // The instanceof check drops items of the other class, so a map filled for one
                    // list type yields no rows when read for the other.
                    for (Object obj : value) {
                        if (obj instanceof DocNotifyListItemInfo) {
                            infoList.add((DocNotifyListItemInfo) obj);
                        }
                    }
                    // The connection code goes with each group of items, so every row keeps the
                    // code that later actions and the detail screen use.
                    dataList.addAll(mAdapter.makeToNotify(code, infoList));
                }
            } else if (mListType == 153) {
                for (Map.Entry<String, ArrayList<Object>> entry : mData.entrySet()) {
                    String code = entry.getKey();
                    ArrayList<Object> value = entry.getValue();
                    ArrayList<DocNotifyLaunchListItemInfo> infoList = new ArrayList<>();

                    for (Object obj : value) {
                        if (obj instanceof DocNotifyLaunchListItemInfo) {
                            infoList.add((DocNotifyLaunchListItemInfo) obj);
                        }
                    }
                    dataList.addAll(mAdapter.makeToLaunch(code, infoList));
                }
            }
            return dataList;
        }

        @Override
        protected void onPostExecute(ArrayList<DocNotifyListAdapter.ItemInfo> dataList) {
            set(dataList);
            // mData is this same map, so this empties it after the rows have been built and shown.
            mDataList.clear();
        }
    }

    /**
     * Holds the code and item of the row whose menu was opened and maps the dialog's entry numbers
     * to actions: 1 preview, 2 open, 3 containing folder, 4 log, 5 versions, 6 delete; both item
     * classes are handled alike.
     */
    private class OnMenuListener implements DocNotifyListMenuDialog.OnMenuListener {
        String code;
        Object  info;

        OnMenuListener(String code, Object info) {
            this.code = code;
            this.info = info;
        }

        @Override
        public void onItemClick(int position) {
            if (position == 1) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    openPreview(value.getFileId(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    openPreview(value.getFileId(), code);
                }
                return;
            }
            if (position == 2) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    open(value.getFileId(), value.getFolderId(), value.getfName(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    open(value.getFileId(), value.getFolderId(), value.getfName(), code);
                }
                return;
            }

            if (position == 3) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    openFolder(value.getFileId(), value.getFolderId(), value.getParentId(), value.getfName(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    openFolder(value.getFileId(), value.getFolderId(), value.getParentId(), value.getfName(), code);
                }
                return;
            }

            if (position == 4) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    openLog(value.getFileId(), value.getFolderId(), value.getParentId(), value.getfName(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    openLog(value.getFileId(), value.getFolderId(), value.getParentId(), value.getfName(), code);
                }
                return;
            }

            if (position == 5) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    openVersion(value.getFileId(), value.getParentId(), value.getRights(), value.getfName(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    openVersion(value.getFileId(), value.getParentId(), value.getRights(), value.getfName(), code);
                }
                return;
            }

            if (position == 6) {
                if (info instanceof DocNotifyLaunchListItemInfo) {
                    DocNotifyLaunchListItemInfo value = (DocNotifyLaunchListItemInfo) info;
                    // Deleting uses the notification id, the same id delete later uses to drop the
                    // row, not the file or folder id.
                    deleteDocNotify(value.getNotifyId(), code);
                } else if (info instanceof DocNotifyListItemInfo) {
                    DocNotifyListItemInfo value = (DocNotifyListItemInfo) info;
                    deleteDocNotify(value.getNotifyId(), code);
                }
            }
        }

        @Override
        public void onDismiss(int position) {
            // Calls checked with the reported position, pairing with the checked call made in
            // onMenu when the dialog opened.
            mAdapter.checked(position);
        }
    }
}
