/*
 * Shows the files currently locked for editing, gathered from every saved connection, and lets the
 * user act on those locks. loadLockList sends one lock-list request per connection, and each
 * OnEditListCallback tags its files with that connection's code before adding them to the adapter
 * under the code. Tapping a row opens EditorLockDialog, whose choices run requestUnlock,
 * forceUnlock, unlock or a document open, each aimed at the file's own connection. Each unlock
 * call reloads the list when it succeeds. mApplyLockFileId links a successful unlock request to a
 * later refresh broadcast, so that broadcast's result toast is shown only for the file the user
 * asked about.
 */
package com.bradarel.activity.works;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.adapter.EditLockToEditingAdapter;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EditWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.JResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.folder.EditingListResult;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.EditorLockDialog;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;

public class EditLockToEditing extends AppCompatFragment implements
    RecyclerViewAdapter.OnItemListener, RefreshLayout.OnRefreshListener {

    private EditLockToEditingAdapter adapter;
    private RefreshLayout mRefresh;
    private RecyclerView mList;
    private TextView tv_empty;
    /**
     * Id of the file whose unlock request the server accepted; 0 while no request is pending.
     * requestUnlock sets it, and onReceive clears it once a broadcast for the same file arrives.
     */
    private long mApplyLockFileId;

    /**
     * Only inflates the layout and caches its views; the adapter and listeners are wired in
     * onActivityCreated.
     */
    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        return view;
    }

    /**
     * The adapter must be attached before loadLockList runs, because each list callback adds its
     * rows to it.
     */
    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        tv_empty.setText(R.string.edit_lock_edit_empty);
        // Stays hidden until a list response or failure shows that nothing was loaded.
        tv_empty.setVisibility(View.GONE);

        mRefresh.setOnRefreshListener(this);
        adapter = new EditLockToEditingAdapter(mActivity);
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(mActivity));
        // Thin light-grey divider between rows, 0.5f thick.
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);
        loadLockList();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Every refresh broadcast reloads the list, whichever file it concerns.
        if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock")) {
            loadLockList();
            long fileId = intent.getLongExtra("fileId", 0);
            int type = intent.getIntExtra("type", 0);
            // Broadcasts for other files return here and leave the pending id in place, so they
            // show no toast.
            if (fileId != mApplyLockFileId) return;
            // Cleared before the toast, so a second broadcast for the same file shows nothing.
            mApplyLockFileId = 0;
            // 13: lock released, 15: unlock request rejected
            if (type == 13) {
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_success, Toast.LENGTH_SHORT).show();
            }
            if (type == 15) {
                Toast.makeText(mActivity, R.string.edit_lock_apply_reject_message, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Each connection's response comes back separately, so rows appear per connection as they
     * arrive. The synchronized modifier only covers the loop that queues the requests. Connections
     * for which no service can be created are skipped without a request.
     */
    private synchronized void loadLockList() {
        for (ConnectInfo info : Preferences.Connect.getConnectList(mActivity)) {
            String code = info.code;
            EditWebService service = Retrofit.create(code, EditWebService.class, mActivity);
            if (service == null) continue;
            service.getLockList().enqueue(new OnEditListCallback(code));
        }
    }

    /**
     * Opens no dialog at all when the file grants neither preview nor download rights.
     */
    @Override public void onItemClick(View view, int position) {
        final EditLockToEditingAdapter.ItemInfo item = adapter.getItem(position);
        boolean preview = ActivityUtils.isExistPreviewRights(item.info.rights);
        boolean download = ActivityUtils.isExistDownloadRights(item.info.rights);
        if (!preview && !download) {
            return;
        }

        // size is the editor count, kept at 0 when editorList is null or empty, and the title
        // names only the first editor.
        long size = 0;
        if (item.info.editorList != null && item.info.editorList.size() > 0) {
            size = item.info.editorList.size();
        }
        FileInfo.Editor editor = size > 0 ? item.info.editorList.get(0) : null;
        String editorNames = "";
        if (editor != null) {
            editorNames = editor.name + "(" + editor.groupName + ")";
        }
        String title;
        boolean multi = ActivityUtils.isMultipleEditor(item.info.itemStatus);
        // With several editors the title also shows the count, for example the first editor's name
        // and group followed by 3 when three users hold the file.
        if (multi) {
            title = getString(R.string.edit_lock_menu_title_2, editorNames, size);
        } else {
            title = getString(R.string.edit_lock_menu_title_1, editorNames);
        }

        final boolean previewable = SettingsUtils.isPreviewOn(item.info.serveCode, mActivity);
        boolean previewFiles = OpenDoc.isPreviewFiles(item.info.fName, mActivity);
        boolean canDownload = !SettingsUtils.isDisabledDownload(mActivity);

        // Preview needs the right, preview switched on for that server and a file type OpenDoc can
        // preview. Download needs the right and downloads not disabled in settings.
        preview = preview && previewable && previewFiles;
        download = download && canDownload;
        // The item's applyUnLock, forceUnLock and selfLock flags are passed to the dialog together
        // with the two computed flags.
        EditorLockDialog dialog = new EditorLockDialog(mActivity, title, item.applyUnLock,
            item.forceUnLock, item.selfLock, preview, download);
        dialog.setOnItemClickListener(new EditorLockDialog.OnItemClickListener() {
            @Override public void onItemClick(View v, int position) {
                // Positions 1 to 5 lead to request unlock, force unlock, own unlock, preview and
                // document open. Every call uses the file's serveCode, so it reaches the server
                // that listed it.
                if (position == 1) {
                    requestUnlock(item.info.fId, item.info.fName, item.info.serveCode);
                }
                if (position == 2) {
                    // Force unlock runs only after the user confirms; the negative button does
                    // nothing.
                    MessageDialog dialog = new MessageDialog(mActivity);
                    dialog.setMessage(R.string.edit_lock_force_message);
                    dialog.setPositive(R.string.edit_lock_menu_force);
                    dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override public void onPositive() {
                            forceUnlock(item.info.fId, item.info.serveCode);
                        }
                        @Override public void onNegative() {}
                    });
                    dialog.show();
                }
                if (position == 3) {
                    unlock(item.info.fId, item.info.serveCode);
                }
                if (position == 4) {
                    SimpleFileInfo simpleInfo = SimpleFileInfo.newInstance(item.info.fId, item.info.fileSize, item.info.fName, item.info.version, item.info.serveCode, item.info.rights, false);
                    OpenDoc.openPreview(simpleInfo, mActivity);
                }
                if (position == 5) {
                    OpenDoc.openDoc(item.info.fId, item.info.fName, item.info.serveCode, false, true, mActivity);
                }
            }
        });
        dialog.show();
    }

    /**
     * Long presses are consumed with no action.
     */
    @Override public boolean onItemLongClick(View view, int position) {
        return true;
    }

    /**
     * Pull-to-refresh reloads the lists of all connections.
     */
    @Override public void onRefresh() {
        loadLockList();
    }

    /**
     * Releases a lock through unlockFile with the argument 4. It counts as success only when the
     * response is JSON whose nested result equals -1. Non-JSON text, a missing nested result or
     * any other value shows the failure toast.
     */
    private void unlock(final long id, String code) {
        EditWebService service = Retrofit.create(code, EditWebService.class, mActivity);
        if (service == null) return;
        service.unlockFile(id, 4).enqueue(new StringCallback() {
            @Override protected void onResponse(String text) {
                if (Json.isNotJson(text)) {
                    onFailure();
                    return;
                }

                JResult result = Json.fromJson(text, JResult.class);
                // For example, a nested result of 0 fails here and the list is not reloaded.
                if (result.getResult() == null || result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_success, Toast.LENGTH_SHORT).show();
                loadLockList();
            }
            @Override protected void onFailure() {
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * On success it records the file id, so the later refresh broadcast for this file can report
     * whether the lock was released or the request was rejected.
     */
    private void requestUnlock(final long id, String name, String code) {
        EditWebService service = Retrofit.create(code, EditWebService.class, mActivity);
        if (service == null) return;
        service.sendUnlockFileRequest(id).enqueue(new StringCallback() {
            @Override protected void onResponse(String text) {
                if (Json.isNotJson(text)) {
                    onFailure();
                    return;
                }

                JResult result = Json.fromJson(text, JResult.class);
                // Same success test as in unlock: a nested result present and equal to -1.
                if (!(result.getResult() != null && result.getResult().getResult() == -1)) {
                    onFailure();
                    return;
                }
                mApplyLockFileId = id;
                Toast.makeText(mActivity, R.string.toast_apply_success_lock, Toast.LENGTH_SHORT).show();
                loadLockList();
            }
            @Override protected void onFailure() {
                Toast.makeText(mActivity, R.string.toast_apply_fail_lock, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Parses the reply as ResultToObject, so here the top-level result field must equal -1.
     */
    private void forceUnlock(final long id, String code) {
        EditWebService service = Retrofit.create(code, EditWebService.class, mActivity);
        if (service == null) return;
        service.forceUnlockFile(id).enqueue(new StringCallback() {
            @Override protected void onResponse(String text) {
                if (Json.isNotJson(text)) {
                    onFailure();
                    return;
                }

                ResultToObject object = Json.fromJson(text, ResultToObject.class);
                if (object.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_success, Toast.LENGTH_SHORT).show();
                loadLockList();
            }
            @Override protected void onFailure() {
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Keeps the connection code, because the server's FileInfo entries come back without it. Every
     * later action on a row is routed by the serveCode set here.
     */
    private class OnEditListCallback extends StringCallback {
        String code;
        OnEditListCallback(String code) {
            this.code = code;
        }

        @Override public void onResponse(String text) {
            // The spinner is stopped on every response, including failures; with several
            // connections the first reply to arrive stops it.
            mRefresh.setRefreshing(false);
            if (Json.isNotJson(text)) {
                onFailure();
                return;
            }

            EditingListResult result = Json.fromJson(text, EditingListResult.class);
            // Any result other than -1 is handled like a network failure, and that connection's
            // rows are left unchanged.
            if (result.result != -1) {
                onFailure();
                return;
            }

            ArrayList<FileInfo> data = result.data;
            int size = data.size();
            for (int i = 0; i < size; i++) {
                FileInfo fileInfo = data.get(i);
                // Stamps each file with its source connection so the dialog actions reach the
                // right server.
                fileInfo.serveCode = code;
                data.set(i, fileInfo);
            }

            ArrayList<EditLockToEditingAdapter.ItemInfo> list = adapter.make(data);
            // The rows are stored under the connection code, keeping each connection's results
            // grouped in the adapter.
            adapter.add(code, list);

            // The empty hint reflects the whole adapter, so it shows only when no connection has
            // supplied any rows.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }

        /**
         * A failed load leaves existing rows untouched and only updates the spinner and the empty
         * hint.
         */
        @Override protected void onFailure() {
            mRefresh.setRefreshing(false);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }
}
