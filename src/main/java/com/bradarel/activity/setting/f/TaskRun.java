/*
 * Lists the queued tasks that IoService has not finished and lets the user start, stop or delete
 * them one at a time, all at once from a menu, or by choosing several rows in edit mode. Init
 * reads the rows from the SQLite task table on a background thread. After that, each user action
 * calls IoService.start, stop or delete and sets the row's status right away. onReceive then
 * applies status changes, progress and removals from the service's broadcasts. Rows are matched by
 * file id, version and server code, and one adapter is shared by every handler, so a broadcast
 * that arrives before the adapter exists is dropped.
 */
package com.bradarel.activity.setting.f;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.activity.adapter.TaskRunAdapter;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.activity.setting.IoActivity;
import com.bradarel.dao.DocCacheDao;
import com.bradarel.dao.SQLite;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.service.IoService;
import com.bradarel.utils.AnimationUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.util.ArrayList;

/**
 * Listens in three roles: clicks on the bottom edit bar, row clicks and long clicks from
 * RecyclerViewAdapter, and the per-row action from TaskRunAdapter.
 */
public class TaskRun extends TaskF implements View.OnClickListener, RecyclerViewAdapter.OnItemListener, TaskRunAdapter.OnTaskClickListener {
    /**
     * Made visible whenever the list turns out empty: after loading, after a delete, or after the
     * last task completes.
     */
    private TextView tv_empty;
    private RecyclerView mRecyclerView;
    private TaskRunAdapter adapter;

    /**
     * Bottom bar holding cancel and delete, shown only while edit mode is on.
     */
    private LinearLayout layout_edit_bottom;
    private TextView tv_edit_cancel;
    /**
     * Stays disabled and grey until at least one row is checked; while rows are checked, its label
     * carries the count.
     */
    private TextView tv_delete;

    @Override
    public void onCreate(@Nullable Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        // Inflated with attachToRoot false because the fragment manager attaches the returned view
        // to the container itself.
        View view = inflater.inflate(R.layout.f_task_run, container, false);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.list);
        tv_empty = (TextView) view.findViewById(R.id.tv_empty);
        layout_edit_bottom = (LinearLayout) view.findViewById(R.id.layout_edit_bottom);
        tv_edit_cancel = (TextView) view.findViewById(R.id.tv_edit_cancel);
        tv_delete = (TextView) view.findViewById(R.id.tv_delete);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle bundle) {
        super.onActivityCreated(bundle);

        tv_empty.setText(R.string.task_empty);
        // Kept hidden until Init reports its result, so the empty text does not show while rows
        // are still loading.
        tv_empty.setVisibility(View.GONE);

        layout_edit_bottom.setVisibility(View.GONE);
        tv_edit_cancel.setOnClickListener(this);
        tv_delete.setOnClickListener(this);

        // The adapter must exist before Init starts, because doInBackground builds rows through
        // adapter.make.
        adapter = new TaskRunAdapter(mActivity, this);
        adapter.setOnItemListener(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.addItemDecoration(new RecyclerViewDecoration(mRecyclerView, DimensionUtils.color(mActivity, R.color.color_ffcccccc), 0.5F));
        mRecyclerView.setAdapter(adapter);

        // Loading runs on a worker thread, and the rows are applied on the main thread in
        // onPostExecute.
        new Init().execute();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.tv_edit_cancel) {
            exitEdit();
        } else if (view.getId() == R.id.tv_delete) {
            // Deleting checked rows always waits for confirmation on this dialog's positive
            // button.
            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.list_edit_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
            dialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // checked() is read before removeChecked clears the selection, so each checked
                    // row gets its IoService delete call before the row leaves the list.
                    for (DocCacheInfo docCacheInfo : adapter.checked()) {
                        delete(docCacheInfo); // Delete from the queue.
                    }
                    adapter.removeChecked();
                    exitEdit();
                    if (adapter.isEmpty()) {
                        tv_empty.setVisibility(View.VISIBLE);
                    }
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onMenuItemClick(int menuItemId) {
        if (menuItemId == R.id.tv_all_start) {
            // Does nothing when the list is empty or startAll returns no entries. startAll is
            // called again inside the loop, so the list it returns at that moment is what gets
            // started.
            if (adapter.isEmpty() || adapter.startAll().isEmpty()) return;

            // When isWiFiOn returns true, starting waits for the dialog's positive button;
            // otherwise every entry starts at once.
            if (UIHelper.isWiFiOn(mActivity)) {
                MessageDialog dialog = new MessageDialog(mActivity);
                dialog.setMessage(R.string.dialog_un_wifi_msg);
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (DocCacheInfo docCacheInfo : adapter.startAll()) {
                            start(docCacheInfo);
                            // Status 1 is set as soon as the request is sent; onReceive later
                            // changes it to 2 when the service broadcasts the start.
                            adapter.status(docCacheInfo.getfId(), docCacheInfo.getVersion(), docCacheInfo.getServerCode(), 1);
                        }
                    }
                });
                dialog.show();
            } else {
                for (DocCacheInfo docCacheInfo : adapter.startAll()) {
                    start(docCacheInfo);
                    adapter.status(docCacheInfo.getfId(), docCacheInfo.getVersion(), docCacheInfo.getServerCode(), 1);
                }
            }
        } else if (menuItemId == R.id.tv_all_stop) {
            // stopAll is evaluated once, and the same list is used for both the emptiness check
            // and the loop.
            ArrayList<DocCacheInfo> end = adapter.stopAll();
            if (adapter.isEmpty() || end.isEmpty()) return;

            for (DocCacheInfo docCacheInfo : end) {
                stop(docCacheInfo);
                // Sets status 3, the same value that onReceive sets on a stop broadcast.
                adapter.status(docCacheInfo.getfId(), docCacheInfo.getVersion(), docCacheInfo.getServerCode(), 3);
            }
        } else if (menuItemId == R.id.tv_all_delete) {
            // Deleting every row needs at least one row and a confirmation, then it clears the
            // adapter and shows the empty text.
            if (adapter.isEmpty()) return;
            MessageDialog dialog = new MessageDialog(mActivity);
            dialog.setMessage(R.string.task_all_delete_message);
            dialog.setPositive(R.string.list_edit_delete);
            dialog.setPositiveColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
            dialog.setOnPositiveListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    for (DocCacheInfo docCacheInfo : adapter.all()) {
                        delete(docCacheInfo); // Delete from the queue.
                    }
                    adapter.removeAll();
                    tv_empty.setVisibility(View.VISIBLE);
                }
            });
            dialog.show();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Only edit mode reacts: the tapped row's check is toggled and the delete button is
        // brought in line with the new count.
        if (adapter.isEdit()) {
            adapter.checked(position);

            int size = adapter.checked().size();
            if (size == 0) {
                tv_delete.setEnabled(false);
                tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));
                tv_delete.setText(R.string.list_edit_delete);
            } else {
                tv_delete.setEnabled(true);
                tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
                // For example, with three rows checked the label reads the delete text followed by
                // "(3)".
                String s = getString(R.string.list_edit_delete) + "(" + size + ")";
                tv_delete.setText(s);
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // If edit mode is already on, it is not entered again; both paths return true.
        if (adapter.isEdit()) return true;

        enterEdit();
        return true;
    }

    @Override
    public void onClick(View view, final int position) {
        final TaskRunAdapter.ItemInfo itemInfo = adapter.getItem(position);
        // Status 3 (stopped) or -1 (set by an error broadcast) leads to a start; status 1 or 2
        // leads to a stop; any other status is ignored.
        if (itemInfo.status == 3 || itemInfo.status == -1) {
            if (UIHelper.isWiFiOn(mActivity)) {
                MessageDialog dialog = new MessageDialog(mActivity);
                dialog.setMessage(R.string.dialog_un_wifi_msg);
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Inside the dialog callback the row is found by file id, version and
                        // server code rather than by position.
                        DocCacheInfo info = itemInfo.docCacheInfo;
                        adapter.status(info.getfId(), info.getVersion(), info.getServerCode(), 1);
                        start(info);
                    }
                });
                dialog.show();
            } else {
                // Without the dialog, the row is updated right away by its position.
                adapter.status(position, 1);
                start(itemInfo.docCacheInfo);
            }
        } else if (itemInfo.status == 1 || itemInfo.status == 2) {
            // The row is shown as stopped before the stop request goes to IoService.
            adapter.status(position, 3);
            stop(itemInfo.docCacheInfo);
        }
    }

    @Override
    public void onReceive(@NonNull Context context, @NonNull Intent intent, @NonNull String action) {
        // adapter is null until onActivityCreated has run, so a broadcast that arrives earlier is
        // ignored.
        if (isDetached() || adapter == null) return;

        if (IoService.ACTION_BROADCAST_START.equals(action)) {
            // If the extra is missing, the file id defaults to 0.
            long fileId = intent.getLongExtra("data_fileId", 0);
            String version = intent.getStringExtra("data_version");
            String serverCode = intent.getStringExtra("data_code");
            adapter.status(fileId, version, serverCode, 2);
        } else if (IoService.ACTION_BROADCAST_STOP.equals(action)) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String version = intent.getStringExtra("data_version");
            String serverCode = intent.getStringExtra("data_code");
            adapter.status(fileId, version, serverCode, 3);
        } else if (IoService.ACTION_BROADCAST_PROGRESS.equals(action)) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String version = intent.getStringExtra("data_version");
            String serverCode = intent.getStringExtra("data_code");
            long progress = intent.getLongExtra("data_progress", 0);
            // The raw progress value is passed to the adapter unchanged.
            adapter.progress(fileId, version, serverCode, progress);
        } else if (IoService.ACTION_BROADCAST_COMPLETE.equals(action)) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String version = intent.getStringExtra("data_version");
            String serverCode = intent.getStringExtra("data_code");
            // A completed task leaves the list; if it was the last row, the empty text is shown.
            adapter.remove(fileId, version, serverCode);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            }
        } else if (IoService.ACTION_BROADCAST_ERROR.equals(action)) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String version = intent.getStringExtra("data_version");
            String serverCode = intent.getStringExtra("data_code");
            // Status -1 marks the row, and tapping its action button then starts it again.
            adapter.status(fileId, version, serverCode, -1);
        }
    }

    /**
     * Turns on selection with nothing checked, so delete starts disabled. The bar then slides in,
     * and the host's menu is disabled so that the bulk actions cannot run while rows are being
     * selected.
     */
    private void enterEdit() {
        adapter.setEdit(true);

        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));

        Animation in = AnimationUtils.moveToViewBottomLocation();
        layout_edit_bottom.startAnimation(in);
        layout_edit_bottom.setVisibility(View.VISIBLE);

        // The menu is only toggled when the host activity is an IoActivity.
        if (mActivity instanceof IoActivity) {
            ((IoActivity) mActivity).onMenuEnabled(false);
        }
    }

    /**
     * The mirror of enterEdit: it resets the delete button to disabled grey, slides the bar out
     * and turns the host's menu back on.
     */
    private void exitEdit() {
        adapter.setEdit(false);

        tv_delete.setEnabled(false);
        tv_delete.setTextColor(DimensionUtils.color(mActivity, R.color.color_ff999999));

        Animation out = AnimationUtils.moveToViewBottom();
        layout_edit_bottom.startAnimation(out);
        layout_edit_bottom.setVisibility(View.GONE);

        if (mActivity instanceof IoActivity) {
            ((IoActivity) mActivity).onMenuEnabled(true);
        }
    }

    /**
     * Loads unfinished tasks off the main thread into one list of rows.
     */
    private final class Init extends AsyncTask<Void, Void, ArrayList<TaskRunAdapter.ItemInfo>> {
        /**
         * Runs on a worker thread and converts each stored DocTaskInfo into a DocCacheInfo with
         * DocCacheDao.of, then into a row with adapter.make.
         */
        @Override
        protected ArrayList<TaskRunAdapter.ItemInfo> doInBackground(Void... type) {
            // IoService keeps its unfinished tasks in dao.SQLite's task table (a finished task
            // leaves it).
            ArrayList<DocTaskInfo> source = SQLite.instance(mActivity).getDocTaskDao().list();

            ArrayList<TaskRunAdapter.ItemInfo> result = new ArrayList<>();
            for (DocTaskInfo task : source) {
                result.add(adapter.make(DocCacheDao.of(task)));
            }
            return result;
        }

        @Override
        protected void onPostExecute(ArrayList<TaskRunAdapter.ItemInfo> list) {
            // With no rows, the empty text is shown and the auto-start below is skipped.
            if (list.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
                return;
            }

            adapter.add(list);
            tv_empty.setVisibility(View.GONE);

            // Automatically starts all tasks in the running task list.
            Bundle bundle = getArguments();
            if (bundle == null) return;
            // If the data_start argument is missing, getBoolean returns false and nothing starts.
            boolean start = bundle.getBoolean("data_start");
            if (!start) return;

            // Uses the same Wi-Fi check and dialog as the start-all menu action.
            if (UIHelper.isWiFiOn(mActivity)) {
                MessageDialog dialog = new MessageDialog(mActivity);
                dialog.setMessage(R.string.dialog_un_wifi_msg);
                dialog.setOnPositiveListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        for (DocCacheInfo docCacheInfo : adapter.startAll()) {
                            start(docCacheInfo);
                            adapter.status(docCacheInfo.getfId(), docCacheInfo.getVersion(), docCacheInfo.getServerCode(), 1);
                        }
                    }
                });
                dialog.show();
            } else {
                for (DocCacheInfo docCacheInfo : adapter.startAll()) {
                    start(docCacheInfo);
                    adapter.status(docCacheInfo.getfId(), docCacheInfo.getVersion(), docCacheInfo.getServerCode(), 1);
                }
            }
        }
    }

    // Start the queue task.
    private void start(@NonNull DocCacheInfo docCacheInfo) {
        // Sends the task's file id, version and server code to IoService.start, with the host
        // activity as the context.
        long fileId = docCacheInfo.getfId();
        String version = docCacheInfo.getVersion();
        String serverCode = docCacheInfo.getServerCode();
        IoService.start(fileId, version, serverCode, mActivity);
    }

    // Stop the queued task.
    private void stop(@NonNull DocCacheInfo docCacheInfo) {
        // Same identity fields as start, sent to IoService.stop.
        long fileId = docCacheInfo.getfId();
        String version = docCacheInfo.getVersion();
        String serverCode = docCacheInfo.getServerCode();
        IoService.stop(fileId, version, serverCode, mActivity);
    }

    // Delete queued tasks.
    private void delete(@NonNull DocCacheInfo docCacheInfo) {
        // Same identity fields as start, sent to IoService.delete; the row itself is removed
        // separately by the caller.
        long fileId = docCacheInfo.getfId();
        String version = docCacheInfo.getVersion();
        String serverCode = docCacheInfo.getServerCode();
        IoService.delete(fileId, version, serverCode, mActivity);
    }
}
