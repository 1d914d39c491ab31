/*
 * Shows the stored upload and download tasks and lets the user start, stop and delete them.
 * LoadTask reads the tasks off the main thread and hands them to TaskAdapter, which keeps rows
 * grouped by status and sorted by time. IoService broadcasts, delivered through onReceive, then
 * change a row's status or progress, or remove it, as transfers advance. User actions go the other
 * way: the row button, the popup menu and the edit-mode delete bar update the adapter first and
 * then call IoService.start, stop or delete. Every call uses the fileId, version and code triple
 * that identifies a task. A long press enters edit mode, where taps select rows instead.
 */
package com.bradarel.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLite;
import com.bradarel.log.Log;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DialogManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.webservice.Json;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.TaskWindow;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * 传输中任务
 */
public class DocTaskActivity extends ClouDocActivity implements View.OnClickListener,
        RecyclerViewAdapter.OnItemListener {
    /**
     * Log tag built from the class name, used by the lifecycle log calls.
     */
    static final String TAG = DocTaskActivity.class.getName();

    /**
     * 进入界面是否开始全部上下传任务。
     */
    public static final String DATA_START = "data_start";
    /**
     * Kept as fields because click handlers, broadcasts and LoadTask change these views after
     * onCreate. mPopupWindow is the menu popup currently open, or null when none is.
     */
    private RelativeLayout layout_menu;
    private TextView tv_empty;
    private LinearLayout layout_edit_bottom;
    private TextView tv_delete;
    private TaskAdapter adapter;
    private TaskWindow mPopupWindow;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_task);
        RelativeLayout layout_back = findViewById(R.id.layout_back);
        layout_menu = findViewById(R.id.layout_menu);
        RecyclerView list = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);
        layout_edit_bottom =  findViewById(R.id.layout_edit_bottom);
        TextView tv_edit_cancel = findViewById(R.id.tv_edit_cancel);
        tv_delete = findViewById(R.id.tv_delete);

        // The empty view stays hidden until LoadTask's result or a later removal shows there are
        // no tasks left.
        tv_empty.setText(R.string.task_empty);
        tv_empty.setVisibility(View.GONE);
        layout_back.setOnClickListener(this);
        layout_menu.setOnClickListener(this);
        tv_edit_cancel.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        // Field initializers run before onCreate, so mTaskClickListener is already assigned here.
        // The adapter must exist before LoadTask runs and before broadcasts arrive, since both
        // write into it.
        adapter = new TaskAdapter(getApplicationContext(), mTaskClickListener);
        adapter.setOnItemListener(this);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.addItemDecoration(new RecyclerViewDecoration(list, DimensionUtils.color(getApplicationContext(),
                R.color.color_ffcccccc), 0.5f));
        list.setAdapter(adapter);
        LoadTask loadTask = new LoadTask();
        loadTask.execute();
        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_back) {
            finish();

        } else if (id == R.id.layout_menu) {
            // The menu button toggles. A tap while the popup is showing closes it and clears the
            // field. Otherwise a new popup opens whose item clicks go to mMenuClickListener.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;

            } else {
                mPopupWindow = DialogManager.showTaskWindow(layout_menu, this, mMenuClickListener);
            }

        } else if (id == R.id.tv_edit_cancel) {
            exitEdit();

        } else if (id == R.id.tv_delete) {
            // Deleting the selection asks for confirmation first; declining changes nothing.
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    // Checked tasks are collected before removeChecked runs, because that call
                    // drops the rows and their fileId, version and code with them.
                    ArrayList<DocTaskInfo> checked = adapter.checked();
                    for (DocTaskInfo task : checked) {
                        IoService.delete(task.fileId, task.version, task.code, getApplicationContext());
                    }
                    adapter.removeChecked();
                    // exitEdit clears any remaining checked flags and hides the bottom bar. The
                    // empty view appears only when no row is left.
                    exitEdit();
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
    }

    @Override
    protected ArrayList<String> onFilters() {
        // Broadcast actions from the IO service that this screen listens to. onReceive dispatches
        // on the same strings, so an action added here also needs a branch there.
        ArrayList<String> actions = new ArrayList<>();
        actions.add("com.bradarel.service.io.action.broadcast.start");
        actions.add("com.bradarel.service.io.action.broadcast.stop");
        actions.add("com.bradarel.service.io.action.broadcast.progress");
        actions.add("com.bradarel.service.io.action.broadcast.complete");
        actions.add("com.bradarel.service.io.action.broadcast.error");
        return actions;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Broadcasts that arrive while the activity is finishing, or before the adapter exists,
        // are ignored.
        if (!isFinishing() && adapter != null) {
            if ("com.bradarel.service.io.action.broadcast.start".equals(action)) {
                // Each broadcast names its task through the fileId, version and code extras. An
                // adapter lookup that finds no row with this triple returns without changing
                // anything.
                long fileId = intent.getLongExtra("data_fileId", 0L);
                String version = intent.getStringExtra("data_version");
                String code = intent.getStringExtra("data_code");
                // Start moves the row to status 2, transferring. The adapter re-sorts the row into
                // the first group.
                adapter.status(fileId, version, code, 2);

            } else if ("com.bradarel.service.io.action.broadcast.stop".equals(action)) {
                long fileId = intent.getLongExtra("data_fileId", 0L);
                String version = intent.getStringExtra("data_version");
                String code = intent.getStringExtra("data_code");
                // Stop moves the row to status 3, stopped, and re-sorts it into the stopped group.
                adapter.status(fileId, version, code, 3);

            } else if ("com.bradarel.service.io.action.broadcast.progress".equals(action)) {
                long fileId = intent.getLongExtra("data_fileId", 0L);
                String version = intent.getStringExtra("data_version");
                String code = intent.getStringExtra("data_code");
                long length = intent.getLongExtra("data_progress", 0L);
                // The progress extra becomes the task's new transferred length. The adapter
                // applies it only if the row is currently transferring.
                adapter.progress(fileId, version, code, length);

            } else if ("com.bradarel.service.io.action.broadcast.complete".equals(action)) {
                long fileId = intent.getLongExtra("data_fileId", 0L);
                String version = intent.getStringExtra("data_version");
                String code = intent.getStringExtra("data_code");
                // A completed task leaves the list; if it was the last one, the empty view is
                // shown.
                adapter.remove(fileId, version, code);
                if (adapter.isEmpty()) {
                    tv_empty.setVisibility(View.VISIBLE);
                }

            } else if ("com.bradarel.service.io.action.broadcast.error".equals(action)) {
                long fileId = intent.getLongExtra("data_fileId", 0L);
                String version = intent.getStringExtra("data_version");
                String code = intent.getStringExtra("data_code");
                String info = intent.getStringExtra("data_info");
                // The new status comes from a JSON copy of the task in data_info. If Json.check
                // rejects it, the broadcast is dropped and the row keeps its old status.
                if (!Json.check(info)) return;
                DocTaskInfo task = Json.fromJson(info, DocTaskInfo.class);
                adapter.status(fileId, version, code, task.status);

            }
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Taps matter only in edit mode, where they toggle the row's check and refresh the delete
        // button. For example, with two rows checked the button is enabled and reads the delete
        // label followed by "(2)". Unchecking both disables it and restores the grey colour and
        // plain label.
        if (adapter.isEdit()) {
            adapter.checked(position);
            int checked = adapter.checked().size();
            if (checked == 0) {
                tv_delete.setEnabled(false);
                tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
                tv_delete.setText(R.string.list_edit_delete);

            } else {
                tv_delete.setEnabled(true);
                tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
                String delete = getString(R.string.list_edit_delete) + "(" + checked + ")";
                tv_delete.setText(delete);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // A long press opens edit mode only when it is not already open. Returning true reports
        // the long press as handled.
        if (!adapter.isEdit()) {
            enterEdit();
        }
        return true;
    }

    /**
     * 进入编辑模式
     */
    private void enterEdit() {
        // Delete starts disabled because no row is checked yet. The menu is disabled so start-all,
        // stop-all and delete-all cannot run while rows are being selected.
        adapter.edit(true);
        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottomLocation());
        layout_edit_bottom.setVisibility(View.VISIBLE);
        layout_menu.setEnabled(false);
    }

    /**
     * 退出编辑模式
     */
    private void exitEdit() {
        // Leaving edit mode clears every checked flag in the adapter, hides the bar and re-enables
        // the menu.
        adapter.edit(false);
        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(getApplicationContext(), R.color.color_ff999999));
        layout_edit_bottom.startAnimation(AnimationUtils.moveToViewBottom());
        layout_edit_bottom.setVisibility(View.GONE);
        layout_menu.setEnabled(true);
    }

    /**
     * 加载数据。
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<TaskAdapter.ItemInfo>> {

        @Override
        protected ArrayList<TaskAdapter.ItemInfo> doInBackground(Void... params) {
            // Runs off the main thread and converts each stored task with adapter.make. That call
            // reads only the task and string resources and does not touch the adapter's row list.
            ArrayList<DocTaskInfo> list = SQLite.instance(getApplicationContext()).getDocTaskDao().list();
            ArrayList<TaskAdapter.ItemInfo> data = new ArrayList<>();
            for (DocTaskInfo task : list) {
                data.add(adapter.make(task));
            }
            return data;
        }

        @Override
        protected void onPostExecute(ArrayList<TaskAdapter.ItemInfo> data) {
            // With no stored tasks the empty view is shown, and the DATA_START auto-start is
            // skipped.
            if (data.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
                return;
            }
            // set sorts the rows and resets the row count before they are shown.
            adapter.set(data);
            tv_empty.setVisibility(View.GONE);

            // When the starting Intent carries DATA_START as true, each stopped (3) or failed (-1)
            // task is marked waiting (1) and passed to IoService.start. Rows with -113 are not
            // started, because startAllList leaves them out.
            boolean start = getIntent().getBooleanExtra(DATA_START, false);
            if (start) {
                ArrayList<DocTaskInfo> list = adapter.startAllList();
                for (DocTaskInfo task : list) {
                    adapter.status(task.fileId, task.version, task.code, 1);
                    IoService.start(task.fileId, task.version, task.code, getApplicationContext());
                }
            }
        }
    }

    /**
     * 子项开始或停止。
     */
    private TaskAdapter.OnTaskClickListener mTaskClickListener = new TaskAdapter.OnTaskClickListener() {
        @Override
        public void onClick(View v, final int position) {
            // The row button acts on the row's current status. Stopped, failed and encrypt-failed
            // rows are started, waiting or transferring rows are stopped, and any other status
            // does nothing.
            final TaskAdapter.ItemInfo item = adapter.getItem(position);
            if (item.status == 3
                    || item.status == -1
                    || item.status == -113) {
                // 网络提示。
                if (UIHelper.isWiFiOn(getApplicationContext())) {
                    MessageDialog dialog = new MessageDialog(DocTaskActivity.this);
                    dialog.setMessage(R.string.dialog_un_wifi_msg);
                    dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override
                        public void onPositive() {
                            // 开始上传或下载。
                            adapter.status(item.task.fileId, item.task.version, item.task.code, 1);
                            IoService.start(item.task.fileId, item.task.version, item.task.code, getApplicationContext());
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    dialog.show();
                    return;
                }

                // 开始上传或下载。
                adapter.status(position, 1);
                IoService.start(item.task.fileId, item.task.version, item.task.code, getApplicationContext());

            } else if (item.status == 1 || item.status == 2) {
                // 停止上传或下载。
                adapter.status(position, 3);
                IoService.stop(item.task.fileId, item.task.version, item.task.code, getApplicationContext());
            }
        }
    };

    /**
     * 菜单栏点击。
     */
    private View.OnClickListener mMenuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Any menu item click first closes the popup.
            if (mPopupWindow != null && mPopupWindow.isShowing()) {
                mPopupWindow.dismiss();
                mPopupWindow = null;
            }

            int id = v.getId();
            if (id == R.id.tv_all_start) {
                // Start-all does nothing on an empty list or when no row is stopped (3) or failed
                // (-1).
                if (adapter.isEmpty()) return;
                final ArrayList<DocTaskInfo> list = adapter.startAllList();
                if (list.isEmpty()) return;
                if (UIHelper.isWiFiOn(getApplicationContext())) {
                    MessageDialog dialog = new MessageDialog(DocTaskActivity.this);
                    dialog.setMessage(R.string.dialog_un_wifi_msg);
                    dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override
                        public void onPositive() {
                            // 开始全部上传或下载。
                            for (DocTaskInfo task : adapter.startAllList()) {
                                adapter.status(task.fileId, task.version, task.code, 1);
                                IoService.start(task.fileId, task.version, task.code, getApplicationContext());
                            }
                        }

                        @Override
                        public void onNegative() {

                        }
                    });
                    dialog.show();
                } else {
                    // 开始全部上传或下载。
                    for (DocTaskInfo task : list) {
                        adapter.status(task.fileId, task.version, task.code, 1);
                        IoService.start(task.fileId, task.version, task.code, getApplicationContext());
                    }
                }

            } else if (id == R.id.tv_all_stop) {
                // Stop-all takes every waiting (1) or transferring (2) row, marks it stopped and
                // asks the service to stop it.
                if (adapter.isEmpty()) return;
                ArrayList<DocTaskInfo> list = adapter.stopAllList();
                if (list.isEmpty()) return;

                // 停止全部上传或下载。
                for (DocTaskInfo task : list) {
                    adapter.status(task.fileId, task.version, task.code, 3);
                    IoService.stop(task.fileId, task.version, task.code, getApplicationContext());
                }

            } else if (id == R.id.tv_all_delete) {
                if (adapter.isEmpty()) return;
                // 清空全部任务。
                MessageDialog dialog = new MessageDialog(DocTaskActivity.this);
                dialog.setMessage(R.string.task_all_delete_message);
                dialog.setPositive(R.string.list_edit_delete);
                dialog.setPositiveColor(DimensionUtils.color(getApplicationContext(), R.color.color_ffff5858));
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        // Confirmed delete-all sends a delete for every task, whatever its status,
                        // then empties the adapter and shows the empty view.
                        ArrayList<DocTaskInfo> list = adapter.getAllList();
                        for (DocTaskInfo task : list) {
                            IoService.delete(task.fileId, task.version, task.code, getApplicationContext());
                        }
                        adapter.removeAll();
                        tv_empty.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                dialog.show();
            }
        }
    };

    /**
     * 列表适配器。
     */
    static class TaskAdapter extends RecyclerViewAdapter<TaskAdapter.ViewHolder> {
        /**
         * Compares item1 with item0 so newer tasks come first: times 100 and 200 sort as 200, then
         * 100.
         */
        private final Comparator<ItemInfo> mComparator = new Comparator<ItemInfo>() {
            @Override
            public int compare(ItemInfo item0, ItemInfo item1) {
                return Long.compare(item1.task.time, item0.task.time);
            }
        };
        /**
         * count mirrors data.size(). getCount returns it and the index loops use it as their
         * bound, so every method that adds or removes rows must reset it. mProgressWidth is the
         * screen width in pixels and serves as the length of a full progress bar.
         */
        private OnTaskClickListener mListener;
        private LayoutInflater inflater;
        private Context mContext;
        private ArrayList<ItemInfo> data;
        private boolean isEdit;
        private int count;
        private int mProgressWidth;

        public TaskAdapter(Context context, OnTaskClickListener listener) {
            this.mContext = context;
            this.mListener = listener;
            this.inflater = LayoutInflater.from(context);
            this.data = new ArrayList<>();
            this.count = 0;
            this.isEdit = false;
            mProgressWidth = context.getResources().getDisplayMetrics().widthPixels;
        }

        /**
         * 设置数据。
         */
        public void set(ArrayList<ItemInfo> items) {
            // Replaces the whole row list with a sorted copy of items and sets count to match.
            items = sort(items);
            data.clear();
            data.addAll(items);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * 生成子项。
         */
        public ItemInfo make(DocTaskInfo task) {
            ItemInfo item = new ItemInfo();
            // The cast to double gives a fraction. A length of 512 out of a size of 2048 gives
            // 0.25, so prefix is 25 and the label shows "25%".
            item.scale = (double) task.length / task.size;
            item.resId = MimeResource.get(task.fileName);
            item.name = task.fileName;
            item.size = FileUtils.formatSize(task.size);
            item.status = task.status;
            // Downloads and uploads use different labels for each status, and only uploads have a
            // label for -113. A status with no case here leaves type null.
            if (IoService.isDownload(task.type)) {
                int prefix = (int) (item.scale * 100);
                switch (item.status) {
                    case 2:
                        item.type = mContext.getString(R.string.task_file_downloading, (prefix + "%"));
                        break;

                    case 3:
                        item.type = mContext.getString(R.string.task_file_downloaded, (prefix + "%"));
                        break;

                    case 1:
                        item.type = mContext.getString(R.string.task_file_wait);
                        break;

                    case -1:
                        item.type = mContext.getString(R.string.task_file_download_fail);
                        break;
                }

            } else if (IoService.isUpload(task.type)) {
                int prefix = (int) (item.scale * 100);
                switch (item.status) {
                    case 2:
                        item.type = mContext.getString(R.string.task_file_uploading, (prefix + "%"));
                        break;

                    case 3:
                        item.type = mContext.getString(R.string.task_file_uploaded, (prefix + "%"));
                        break;

                    case 1:
                        item.type = mContext.getString(R.string.task_file_wait);
                        break;

                    case -1:
                        item.type = mContext.getString(R.string.task_file_uploading_fail);
                        break;

                    case -113:
                        item.type = mContext.getString(R.string.task_file_uploading_fail_encrypt);
                        break;
                }
            }
            // New rows start unchecked. Because status() rebuilds a row through make, a status
            // change also clears that row's check.
            item.checked = false;
            item.task = task;
            return item;
        }

        /**
         * 文件传输进度变化。
         */
        public void progress(long fileId, String version, String code, long length) {
            // The row is found by matching fileId, version and code; with no match the method
            // returns without change.
            int index = -1;
            for (int i = 0; i < count; i++) {
                ItemInfo task = getItem(i);
                if (task.task.fileId == fileId && task.task.version.equals(version)
                        && task.task.code.equals(code)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                // error
                return;
            }

            ItemInfo item = getItem(index);
            // Progress is applied only to a row in status 2, so updates for waiting or stopped
            // rows are ignored. Only this row is redrawn, with no re-sort, since its status is
            // unchanged.
            if (item.status != 2) return;
            DocTaskInfo task = item.task;
            task.length = length;
            item.scale = (double) task.length / task.size;
            item.status = task.status;
            item.task = task;
            if (IoService.isDownload(task.type)) {
                int percent = (int) (item.scale * 100);
                item.type = mContext.getString(R.string.task_file_downloading, (percent + "%"));
            } else if (IoService.isUpload(task.type)) {
                int percent = (int) (item.scale * 100);
                item.type = mContext.getString(R.string.task_file_uploading, (percent + "%"));
            }
            data.set(index, item);
            notifyItemChanged(index);
        }

        /**
         * 文件传输状态变化。
         */
        public synchronized void status(int position, int status) {
            // Writes the status into the row's DocTaskInfo and rebuilds the row through make so
            // its label matches. The whole list is then re-sorted, so the row may move to another
            // position.
            DocTaskInfo task = getItem(position).task;
            task.status = status;
            ItemInfo info = make(task);
            data.set(position, info);
            ArrayList<ItemInfo> sorted = sort(data);
            data.clear();
            data.addAll(sorted);
            notifyDataSetChanged();
        }

        /**
         * 文件传输状态变化。
         */
        public void status(long fileId, String version, String code, int status) {
            // Works like the position variant once the row is found by its triple; an unknown
            // triple is ignored.
            int index = -1;
            for (int i = 0; i < count; i++) {
                ItemInfo task = getItem(i);
                if (task.task.fileId == fileId && task.task.version.equals(version)
                        && task.task.code.equals(code)) {
                    index = i;
                    break;
                }
            }
            if (index == -1) {
                // error
                return;
            }
            DocTaskInfo task = getItem(index).task;
            task.status = status;
            ItemInfo item = make(task);
            data.set(index, item);
            ArrayList<ItemInfo> sorted = sort(data);
            data.clear();
            data.addAll(sorted);
            notifyDataSetChanged();
        }

        /**
         * 设置编辑模式
         */
        public void edit(boolean edit) {
            this.isEdit = edit;
            // Leaving edit mode unchecks every row, so no selection survives into the next edit
            // session.
            if (!edit) {
                // 若由编辑模式恢复到普通模式时需清空选中标识。
                for (int i = 0; i < count; i++) {
                    ItemInfo item = getItem(i);
                    item.checked = false;
                    data.set(i, item);
                }
            }
            notifyDataSetChanged();
        }

        /**
         * 处于编辑模式返回 true
         */
        public boolean isEdit() {
            return isEdit;
        }

        /**
         * 更改子项选中状态
         */
        public void checked(int position) {
            ItemInfo item = getItem(position);
            // Flips one row's check and redraws only that row.
            item.checked = !item.checked;
            data.set(position, item);
            notifyItemChanged(position);
        }

        /**
         * 更改全部项选中状态
         */
        public void checkedAll(boolean checked) {
            // Gives every row the same checked value and redraws the whole list.
            for (int i = 0; i < count; i++) {
                ItemInfo item = data.get(i);
                item.checked = checked;
                data.set(i, item);
            }
            notifyDataSetChanged();
        }

        /**
         * 获取全部项。
         */
        public ArrayList<DocTaskInfo> getAllList() {
            // Returns the task of every row, in display order, whatever its status.
            ArrayList<DocTaskInfo> list = new ArrayList<>();
            for (ItemInfo item : data) {
                list.add(item.task);
            }
            return list;
        }

        /**
         * 获取全部的停止和错误状态项。
         */
        public ArrayList<DocTaskInfo> startAllList() {
            // Start-all candidates are only rows in status 3 or -1; rows in status -113 are not
            // included.
            ArrayList<DocTaskInfo> list = new ArrayList<>();
            for (ItemInfo item : data) {
                if (item.status == 3
                        || item.status == -1) {
                    list.add(item.task);
                }
            }
            return list;
        }

        /**
         * 获取全部的开始和等待状态项。
         */
        public ArrayList<DocTaskInfo> stopAllList() {
            // Stop-all candidates are rows in status 1 or 2.
            ArrayList<DocTaskInfo> list = new ArrayList<>();
            for (ItemInfo item : data) {
                if (item.status == 1
                        || item.status == 2) {
                    list.add(item.task);
                }
            }
            return list;
        }

        /**
         * 获取选中项
         */
        public ArrayList<DocTaskInfo> checked() {
            // Returns the tasks of checked rows in display order; the list is empty when nothing
            // is checked.
            ArrayList<DocTaskInfo> items = new ArrayList<>();
            for (ItemInfo item : data) {
                if (item.checked) {
                    items.add(item.task);
                }
            }
            return items;
        }

        /**
         * 移除一个任务。
         */
        public boolean remove(long fileId, String version, String code) {
            int index = -1;
            for (int i = 0; i < count; i++) {
                ItemInfo task = getItem(i);
                if (task.task.fileId == fileId && task.task.version.equals(version)
                        && task.task.code.equals(code)) {
                    index = i;
                    break;
                }
            }
            // Returns false when no row matches. Otherwise the row is removed, the rest are
            // re-sorted and count is reset.
            if (index == -1) return false;
            data.remove(index);
            ArrayList<ItemInfo> sorted = sort(data);
            data.clear();
            data.addAll(sorted);
            count = data.size();
            notifyDataSetChanged();
            return true;
        }

        /**
         * 移除全部选中项。
         */
        public void removeChecked() {
            // Checked rows are collected first and then removed together; if none are checked,
            // nothing changes. The remaining rows go through a temporary list to be re-sorted
            // before being copied back into data.
            ArrayList<ItemInfo> datas = new ArrayList<>();
            for (ItemInfo info : data) {
                if (info.checked) {
                    datas.add(info);
                }
            }
            if (datas.isEmpty()) return;
            data.removeAll(datas);
            datas.clear();
            datas.addAll(sort(data));
            data.clear();
            data.addAll(datas);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * 移除全部任务。
         */
        public void removeAll() {
            data.clear();
            count = 0;
            notifyDataSetChanged();
        }

        /**
         * 排序：传输中、等待、停止、失败，各组内按时间倒序。
         */
        private ArrayList<ItemInfo> sort(ArrayList<ItemInfo> items) {
            // Groups rows as transferring, then waiting, then stopped, then failed (both -1 and
            // -113), with each group newest first. A row whose status matches none of these is
            // left out of the result. For example, rows (3, time 5), (2, time 1) and (3, time 9)
            // come out as (2, 1), (3, 9), (3, 5).
            ArrayList<ItemInfo> running = new ArrayList<>();
            ArrayList<ItemInfo> waiting = new ArrayList<>();
            ArrayList<ItemInfo> stopped = new ArrayList<>();
            ArrayList<ItemInfo> failed = new ArrayList<>();
            for (ItemInfo item : items) {
                switch (item.status) {
                    case 3:
                        stopped.add(item);
                        break;

                    case 2:
                        running.add(item);
                        break;

                    case 1:
                        waiting.add(item);
                        break;

                    case -1:
                    case -113:
                        failed.add(item);
                        break;
                }
            }
            if (!running.isEmpty()) Collections.sort(running, mComparator);
            if (!waiting.isEmpty()) Collections.sort(waiting, mComparator);
            if (!stopped.isEmpty()) Collections.sort(stopped, mComparator);
            if (!failed.isEmpty()) Collections.sort(failed, mComparator);
            ArrayList<ItemInfo> result = new ArrayList<>();
            result.addAll(running);
            result.addAll(waiting);
            result.addAll(stopped);
            result.addAll(failed);
            return result;
        }

        @Override
        public int getCount() {
            // Returns the cached count, not data.size(), so count must be kept in step with data.
            return this.count;
        }

        @Override
        public ItemInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_task_run_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder view, int position) {
            ItemInfo item = getItem(position);
            view.iv_selected.setSelected(item.checked);
            view.iv_icon.setImageResource(item.resId);
            view.tv_name.setText(item.name);
            view.tv_size.setText(item.size);
            view.tv_type.setText(item.type);
            // The row position is stored as the status button's tag so the shared mClickListener
            // can tell which row was tapped. The tag is rewritten on every bind because holders
            // are reused.
            view.iv_status.setTag(position);
            view.iv_status.setOnClickListener(mClickListener);
            // Transferring and waiting rows share the start icon and one bar colour. Stopped and
            // failed rows share the stop icon and another bar colour.
            switch (item.status) {
                case 2:
                    view.iv_status.setImageResource(R.drawable.icon_task_status_start);
                    view.v_progress.setBackgroundColor(Color.parseColor("#ffc9f6ed"));
                    break;

                case 3:
                    view.iv_status.setImageResource(R.drawable.icon_task_status_stop);
                    view.v_progress.setBackgroundColor(Color.parseColor("#fff2f2f2"));
                    break;

                case 1:
                    view.iv_status.setImageResource(R.drawable.icon_task_status_start);
                    view.v_progress.setBackgroundColor(Color.parseColor("#ffc9f6ed"));
                    break;

                case -1:
                case -113:
                    view.iv_status.setImageResource(R.drawable.icon_task_status_stop);
                    view.v_progress.setBackgroundColor(Color.parseColor("#fff2f2f2"));
                    break;
            }
            // Both failure statuses get their own label colour; every other status uses the
            // default colour.
            if (item.status == -1
                || item.status == -113) {
                view.tv_type.setTextColor(Color.parseColor("#ffff0000"));
            } else {
                view.tv_type.setTextColor(Color.parseColor("#ff999999"));
            }
            // The bar width is scale times the screen width: a scale of 0.25 on 1080 pixels gives
            // 270. A scale of 0 hides the bar.
            if (item.scale > 0) {
                ViewGroup.LayoutParams params = view.v_progress.getLayoutParams();
                params.width = (int) (item.scale * mProgressWidth);
                view.v_progress.setLayoutParams(params);
                view.v_progress.setVisibility(View.VISIBLE);
            } else {
                view.v_progress.setVisibility(View.GONE);
            }
            // Edit mode replaces the status button with the selection mark, so the row's start and
            // stop control cannot be tapped while rows are being selected.
            if (isEdit) {
                view.iv_selected.setVisibility(View.VISIBLE);
                view.iv_status.setVisibility(View.GONE);
            } else {
                view.iv_selected.setVisibility(View.GONE);
                view.iv_status.setVisibility(View.VISIBLE);
            }
        }

        private final View.OnClickListener mClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only views with an Integer tag, set in onBindView, are passed to the listener as
                // a row position.
                if (v.getTag() instanceof Integer) {
                    int position = Integer.parseInt(String.valueOf(v.getTag()));
                    if (mListener != null) mListener.onClick(v, position);
                }
            }
        };

        /**
         * A row ready for display. task is the DocTaskInfo that status changes and progress
         * updates write into. scale is the transferred fraction of the file, used for both the
         * percent label and the bar width.
         */
        static final class ItemInfo {
            public int resId;
            public String name;
            public String size;
            public String type;
            // 1 等待，2 传输中，3 停止，-1 失败，-113 加密失败
            public int status;
            public boolean checked;
            public DocTaskInfo task;

            private double scale;
        }

        /**
         * Holds each row's views, looked up once when the row layout is inflated.
         */
        static final class ViewHolder extends RecyclerView.ViewHolder {
            View v_progress;
            ImageView iv_selected;
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_size;
            TextView tv_type;
            ImageView iv_status;

            ViewHolder(View view) {
                super(view);
                this.v_progress = view.findViewById(R.id.v_progress);
                this.iv_selected = view.findViewById(R.id.iv_selected);
                this.iv_icon = view.findViewById(R.id.iv_icon);
                this.tv_name = view.findViewById(R.id.tv_name);
                this.tv_size = view.findViewById(R.id.tv_size);
                this.tv_type = view.findViewById(R.id.tv_type);
                this.iv_status = view.findViewById(R.id.iv_status);
            }
        }

        /**
         * 子项开始和停止事件。
         */
        public interface OnTaskClickListener {
            /**
             * 子项开始和停止事件。
             */
            void onClick(View v, int position);
        }
    }
}
