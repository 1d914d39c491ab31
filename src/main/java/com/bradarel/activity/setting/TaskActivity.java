/*
 * Lists the documents recorded in the local download cache and lets the user open them or delete
 * several at once. onCreate binds the views through ViewInject, sets up the RecyclerView with a
 * TaskAdapter and starts Init. Init reads the download records on a background thread, then adds
 * the built items and shows or hides the empty hint. A long press enters edit mode and reveals the
 * delete button, taps in edit mode toggle selection, and delete removes the checked records from
 * the database and their files from disk. Back, from the key or the on-screen button, first leaves
 * edit mode and finishes the activity only when not editing.
 */
package com.bradarel.activity.setting;

import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.adapter.TaskAdapter;
import com.bradarel.activity.base.SwipeBackActivity;
import com.bradarel.activity.utils.DocHelper;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.widget.PullToRefreshView;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;
import com.bradarel.widget.ViewInject;

import java.io.File;
import java.util.ArrayList;

public class TaskActivity extends SwipeBackActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    static final String TAG = TaskActivity.class.getName();
    TaskAdapter adapter;

    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;
    @ViewInject.id(R.id.layout_delete)
    RelativeLayout layout_delete;
    @ViewInject.id(R.id.iv_delete)
    ImageView iv_delete;
    @ViewInject.id(R.id.refresh)
    PullToRefreshView mRefresh;
    @ViewInject.id(R.id.tv_empty)
    TextView tv_empty;
    @ViewInject.id(R.id.list)
    RecyclerView mList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task);
        ViewInject.inject(this);

        tv_empty.setText(R.string.task_empty);
        layout_back.setOnClickListener(this);
        layout_delete.setOnClickListener(this);
        // Pull-to-refresh is turned off; the list is filled once, by Init.
        mRefresh.setEnabled(false);
        ViewCompat.setRotation(iv_delete, 45);
        // The delete button stays hidden until a long press switches the adapter into edit mode.
        layout_delete.setVisibility(View.GONE);

        // The adapter must exist before Init starts, because Init's background step calls
        // adapter.make.
        adapter = new TaskAdapter(getApplicationContext());
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, getResources().getColor(R.color.color_ffcccccc), 0.5f));
        mList.setAdapter(adapter);

        // From Honeycomb on, plain execute() runs AsyncTasks one at a time on a single thread, so
        // the thread pool executor keeps this load from waiting behind other tasks.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            new Init().execute();
        } else {
            new Init().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        Log.v(TAG, "onCreate()");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.v(TAG, "onDestroy()");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            onBack();
        } else if (v.getId() == R.id.layout_delete) {
            // With nothing checked, pressing delete only leaves edit mode.
            ArrayList<DocCacheInfo> ablums = adapter.checked();
            if (ablums.isEmpty()) {
                adapter.setEdit(false);
                layout_delete.setVisibility(View.GONE);
            } else {
                // Each checked document loses its cache record, matched by file ID, version and
                // server code, and then the file at its stored path.
                for (DocCacheInfo docCacheInfo : ablums) {
                    long fileId = docCacheInfo.getfId();        // 文件ID
                    String version = docCacheInfo.getVersion(); // 文件版本号
                    String code = docCacheInfo.getServerCode();    // 服务器编码(区分服务器)
                    SQLiteHelper.instance(getApplicationContext()).getDocCacheDao().deleteDownload(fileId, version, code);
                    FileUtils.delete(new File(docCacheInfo.getPath()));
                }
                // Rows are removed from the adapter only after every record and file deletion has
                // run, and edit mode is then closed.
                adapter.removeChecked();
                adapter.setEdit(false);
                layout_delete.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.toast_delete_success, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result;
        switch (keyCode) {
            // The back key is always consumed here, so the system's default back handling never
            // runs.
            case KeyEvent.KEYCODE_BACK:    // 返回(拦截)
                onBack();
                result = true;
                break;
            default:
                result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    public void onItemClick(View view, int position) {
        // The item is looked up before the branch but is used only when not in edit mode.
        TaskAdapter.ItemInfo item =  adapter.getItem(position);
        if (adapter.isEdit()) {
            adapter.checked(position);
        } else {
            DocCacheInfo docCacheInfo = item.docCacheInfo;
            long fileId = docCacheInfo.getfId();        // 文件ID
            long folderId = docCacheInfo.getFolderId(); // 文件夹ID
            int action = 1;                            // 操作参数
            long size = docCacheInfo.getSize();            // 文件大小
            String code = docCacheInfo.getServerCode();    // 服务器编码(区分服务器)
            String name = docCacheInfo.getName();        // 文件名
            String version = docCacheInfo.getVersion(); // 文件版本号
            DocHelper.open(fileId, folderId, action, size, code, name, version, this, false);
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // A long press only switches into edit mode; it does not check the pressed row, and
        // repeated long presses change nothing.
        if (!adapter.isEdit()) {
            adapter.setEdit(true);
            layout_delete.setVisibility(View.VISIBLE);
        }
        return true;
    }

    /**
     * Shared by the back button and the back key so both leave edit mode before closing the
     * screen.
     */
    private void onBack() {
        if (adapter.isEdit()) {
            adapter.setEdit(false);
            layout_delete.setVisibility(View.GONE);
        } else {
            finish();
        }
    }

    private final class Init extends AsyncTask<Void, Void, ArrayList<TaskAdapter.ItemInfo>> {

        @Override
        protected ArrayList<TaskAdapter.ItemInfo> doInBackground(Void... params) {
            ArrayList<DocCacheInfo> docCacheInfos = SQLiteHelper.instance(getApplicationContext()).getDocCacheDao().getDownload();
            ArrayList<TaskAdapter.ItemInfo> items = new ArrayList<>();
            for (DocCacheInfo docCacheInfo : docCacheInfos) {
                items.add(adapter.make(docCacheInfo));
            }
            return items;
        }

        @Override
        protected void onPostExecute(ArrayList<TaskAdapter.ItemInfo> result) {
            adapter.add(result);
            // The empty hint depends on the adapter's contents after the add, so zero download
            // records show the task_empty text.
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }
    }
}
