/*
 * Lists edit-lock records stored in EditLockDao, showing only those whose server has offline
 * browsing enabled. Passing or rejecting a record calls that server's EditWebService; on a -1
 * result code it writes a new status into the DAO and the adapter row, then sends an edit-lock
 * refresh broadcast. onRefresh first redraws from local data, then asks for file info for each
 * record mDao.apply() returns, marking a record with status 3 when another user is the first
 * editor and redrawing again. Single records can be deleted after a confirmation, and onClear
 * wipes them all.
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.adapter.EditLockToApplyAdapter;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.EditWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.dao.EditLockDao;
import com.bradarel.dao.SQLite;
import com.bradarel.model.JResult;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.RefreshLayout;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.ArrayList;

public class EditLockToApply extends AppCompatFragment implements RecyclerViewAdapter.OnItemListener, RefreshLayout.OnRefreshListener {
    private TextView tv_empty;
    private RefreshLayout mRefresh;
    private EditLockToApplyAdapter adapter;
    private RecyclerView mList;
    private EditLockDao mDao;
    /**
     * 审批记录操作。
     */
    private final EditLockToApplyAdapter.OnUnlockListener mOnUnlockListener = new EditLockToApplyAdapter.OnUnlockListener() {
        @Override
        public void onPass(View view, int position) {
            // The record is read at click time, and the adapter position is carried through so the
            // same row can be updated once the server replies.
            EditLockBizInfo info = adapter.getItem(position).info;
            long fileId = info.getFileId();
            String serverCode = info.getServerCode();
            String id = info.getId();
            unlock(fileId, serverCode, id, position);
        }

        @Override
        public void onReject(View view, int position) {
            EditLockBizInfo info = adapter.getItem(position).info;
            // Rejecting also needs the id of the user who asked, because the reject request is
            // addressed to that user and the file.
            int userId = info.getUserId();
            long fileId = info.getFileId();
            String serverCode = info.getServerCode();
            String id = info.getId();
            reject(userId, fileId, serverCode, id, position);
        }
    };

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.layout_list, container, false);
        mRefresh = view.findViewById(R.id.refresh);
        mList = view.findViewById(R.id.list);
        tv_empty = view.findViewById(R.id.tv_empty);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        tv_empty.setText(R.string.edit_lock_apply_empty);
        tv_empty.setVisibility(View.GONE);
        // The pull gesture is turned off, so onRefresh runs only from this method, from onReceive
        // and from callbacks; the listener is still registered.
        mRefresh.setEnabled(false);
        mRefresh.setOnRefreshListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(mActivity, R.color.color_ffe4e4e4), 0.5f));
        adapter = new EditLockToApplyAdapter(mActivity);
        adapter.setOnUnlockListener(mOnUnlockListener);
        adapter.setOnItemListener(this);
        mList.setAdapter(adapter);
        // mDao has to be assigned before onRefresh, since initialize and update both read from it
        // straight away.
        mDao = SQLite.instance(mActivity).getEditLockDao();
        onRefresh();
    }

    @Override
    public void onReceive(Context context, Intent intent, String action) {
        // Responds to the edit-lock action that EditLockActivity forwards and to a general refresh
        // action; unlock and reject send the edit-lock action themselves after a success.
        if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock") || action.equals("com.bradarel.broadcast.action.refresh")) {
            onRefresh();
        }
    }

    public void onClear() {
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setMessage(R.string.edit_lock_apply_clear_message);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                // Nothing to delete, so the DAO is left untouched and the empty text keeps
                // whatever state it already had.
                if (adapter.isEmpty()) {
                    return;
                }
                mDao.clear();
                adapter.clear();
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    @Override
    public void onItemClick(View view, int position) {
        // The record and position are captured now, and the delete runs only if the user confirms
        // in the dialog.
        EditLockBizInfo info = adapter.getItem(position).info;
        MessageDialog dialog = new MessageDialog(mActivity);
        dialog.setMessage(R.string.edit_lock_apply_delete_message);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                // The record is removed from storage by id and from the adapter by position, so
                // the screen matches the DAO without a full reload.
                mDao.delete(info.getId());
                adapter.remove(position);
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onNegative() {

            }
        });
        dialog.show();
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long clicks are not consumed.
        return false;
    }

    @Override
    public void onRefresh() {
        // initialize redraws from local records at once; update then starts one asynchronous
        // file-info request per pending record, and each reply may redraw again.
        initialize();
        update();
    }

    private void unlock(long fileId, String code, String id, int position) {
        EditWebService service = Retrofit.create(code, EditWebService.class, mActivity);
        // When no service can be made for the record's server code, the failure toast is shown and
        // no request is sent.
        if (service == null) {
            Toast.makeText(mActivity, R.string.edit_lock_un_lock_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        // Passed unchanged as the second argument of unlockFile.
        int delayUnlocking = 4;
        service.unlockFile(fileId, delayUnlocking).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                if (!Json.check(string)) {
                    onFailure();
                    return;
                }
                JResult result = Json.fromJson(string, JResult.class);
                // Only a nested result code of -1 counts as success; any other code, like an
                // invalid JSON body, takes the failure path and shows the toast.
                if (result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }
                // Status 1 is written to both the DAO and the adapter row. The broadcast carries
                // the server code, the file id and type 13 as extras, unlike the one sent after a
                // reject.
                mDao.update(id, 1);
                adapter.update(position, 1);
                Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
                intent.putExtra("code", code).putExtra("fileId", fileId).putExtra("type", 13);
                mActivity.sendBroadcast(intent);
            }

            @Override
            protected void onFailure() {
                Toast.makeText(mActivity, R.string.edit_lock_un_lock_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void reject(int userId, long fileId, String serverCode, String id, int position) {
        EditWebService service = Retrofit.create(serverCode, EditWebService.class, mActivity);
        if (service == null) {
            Toast.makeText(mActivity, R.string.edit_lock_reject_fail, Toast.LENGTH_SHORT).show();
            return;
        }
        service.rejectUnlockFileRequest(userId, fileId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String string) {
                if (!Json.check(string)) {
                    onFailure();
                    return;
                }
                JResult result = Json.fromJson(string, JResult.class);
                if (result.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }
                // A successful reject writes status 2 and sends the refresh broadcast without
                // extras.
                mDao.update(id, 2);
                adapter.update(position, 2);
                mActivity.sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.edit.lock"));
            }

            @Override
            protected void onFailure() {
                Toast.makeText(mActivity, R.string.edit_lock_reject_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 初始化本地数据。
     */
    private void initialize() {
        // The empty text is hidden first and shown again only if no record survives the filter, so
        // a redraw that finds entries clears an earlier empty state.
        tv_empty.setVisibility(View.GONE);
        ArrayList<EditLockBizInfo> list = mDao.get();
        ArrayList<EditLockBizInfo> data = new ArrayList<>();
        for (EditLockBizInfo info : list) {
            // Records from servers without offline browsing stay in the DAO but are not listed;
            // for example, two stored records with one on a disabled server show as one row.
            if (SettingsUtils.isEnableOffLineBrowser(info.getServerCode(), mActivity)) {
                data.add(info);
            }
        }
        ArrayList<EditLockToApplyAdapter.ItemInfo> items = adapter.make(data);
        adapter.set(items);
        if (items.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更新文件编辑状态。
     */
    private void update() {
        // Sends one request per record, so with three pending records initialize can run up to
        // three times as the replies arrive.
        for (final EditLockBizInfo info : mDao.apply()) {
            final String code = info.getServerCode();
            final long fileId = info.getFileId();
            OpenDoc.getFileInfo(fileId, code, mActivity, new OpenDoc.GetFileInfoCallback.Listener() {
                @Override
                public void onFileInfo(FileInfo fileInfo) {
                    // With no editor list there is nothing to compare, and the list is not redrawn
                    // for this record.
                    if (fileInfo.editorList == null || fileInfo.editorList.isEmpty()) {
                        return;
                    }
                    // If the first listed editor is not the current user for that server, the
                    // record is marked with status 3; the DAO lookup uses fileId and code, not the
                    // record id.
                    if (fileInfo.editorList.get(0).userId != Preferences.Auth.getAccessUserId(code, mActivity)) {
                        mDao.update(fileId, code, 3);
                    }
                    // Runs whenever an editor list is present, even when no status changed, so the
                    // screen always shows the latest DAO state.
                    initialize();
                }
            });
        }
    }
}
