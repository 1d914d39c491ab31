/*
 * Lists the current user's recent scanning log files and lets the user share one. onCreate gets
 * the files from Logger and keeps those modified in the last 15 days, newest first and capped at
 * 200. It then either shows the empty view or hands the files to LoadRunnable on a background
 * thread. LoadRunnable reads each file's first line, parses it as UploadScanningInfo when it
 * starts with "[DATA]" and holds JSON, and turns it into a row with LogAdapter.make. It posts the
 * whole list to the main thread in one update. Tapping a row shares that file through FileProvider
 * as text/plain.
 */
package com.bradarel.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.model.UploadScanningInfo;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class SyncLogActivity extends AppCompatActivity implements RecyclerViewAdapter.OnItemListener {

    private LogAdapter mAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync_log);
        findViewById(R.id.iv_back).setOnClickListener(v -> finish());

        RecyclerView list = findViewById(R.id.list);
        TextView empty = findViewById(R.id.tv_empty);

        mAdapter = new LogAdapter(getApplicationContext());
        mAdapter.setOnItemListener(this);
        list.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        list.addItemDecoration(new RecyclerViewDecoration(list,
                DimensionUtils.color(getApplicationContext(), R.color.color_ffe4e4e4), 0.5f));
        list.setAdapter(mAdapter);

        // Listing, sorting and filtering happen on the main thread; only reading file contents is
        // moved to a worker thread.
        ArrayList<File> files = getLogList();
        Logger.d("load log file list " + files.size());

        // tv_empty is made visible only here, when no file passes the filter. Files that yield no
        // rows after parsing leave it untouched.
        if (files.isEmpty()) {
            empty.setVisibility(View.VISIBLE);
        } else {
            new Thread(new LoadRunnable(files)).start();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // position indexes the list most recently passed to LogAdapter.notifyDataSetChanged(list).
        LogAdapter.ItemInfo item = mAdapter.getItem(position);
        File file = new File(item.filepath);
        // The authority must match the one the FileProvider is registered under, and the file must
        // lie within its configured paths, otherwise getUriForFile throws
        // IllegalArgumentException.
        Uri contentUri = FileProvider.getUriForFile(getApplicationContext(), "com.bradarel.provider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, contentUri);
        intent.setType("text/plain");
        // The read grant lets the app picked in the chooser open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(Intent.createChooser(intent, ""));
    }

    private ArrayList<File> getLogList() {
        final int accessUserId = Preferences.Auth.getAccessUserId(getApplicationContext());
        ArrayList<File> list = Logger.newInstance().getScanningLogList(accessUserId);

        if (list.isEmpty()) {
            return list;
        }

        // Sorts in descending order of lastModified, so the cap of 200 below keeps the newest
        // files.
        Collections.sort(list, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        ArrayList<File> copy = new ArrayList<>();
        // only files modified within the last 15 days
        long now = System.currentTimeMillis() - (15 * 24 * 3600 * 1000L);

        for (File item : list) {
            // A file modified exactly at the cutoff is kept.
            if (item.lastModified() < now) continue;
            copy.add(item);
        }

        if (copy.size() > 200) {
            // Copies the sublist so the returned list does not share storage with copy.
            return new ArrayList<>(copy.subList(0, 200));
        }

        return copy;
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Consumes the long press without doing anything.
        return true;
    }

    /**
     * The Handler is bound to the main looper so the finished list can be handed back to the UI
     * thread.
     */
    private final class LoadRunnable implements Runnable {
        private final ArrayList<File> mList;
        private final Handler mHandler;

        LoadRunnable(ArrayList<File> list) {
            mList = list;
            mHandler = new Handler(Looper.getMainLooper());
        }

        @Override
        public void run() {
            ArrayList<LogAdapter.ItemInfo> list = new ArrayList<>();
            for (File file : mList) {
                // try-with-resources closes each reader. Any exception for a file is logged, that
                // file is skipped, and the loop goes on.
                try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                    String data = reader.readLine();
                    Logger.w("data-line = " + data);

                    // Only the first line is examined, and files whose first line lacks the prefix
                    // add no row. replace removes every "[DATA]" in the line, not just the leading
                    // one.
                    if (data != null && data.startsWith("[DATA]")) {
                        String json = data.replace("[DATA]", "");
                        if (Json.isNotJson(json)) {
                            continue;
                        }
                        UploadScanningInfo info = Json.fromJson(json, UploadScanningInfo.class);
                        list.add(mAdapter.make(info, file.getPath()));
                    }
                } catch (Exception e) {
                    Logger.e(e);
                }
            }
            // Rows are delivered once, after all files are read, replacing the adapter's data on
            // the main thread.
            mHandler.post(() -> mAdapter.notifyDataSetChanged(list));
        }
    }

    /**
     * count mirrors data.size() and changes only in notifyDataSetChanged(list), so getCount stays
     * consistent with data.
     */
    private final class LogAdapter extends RecyclerViewAdapter<LogAdapter.ViewHolder> {
        private final LayoutInflater inflater;
        private final ArrayList<ItemInfo> data;
        private int count;

        public LogAdapter(Context context) {
            inflater = LayoutInflater.from(context);
            data = new ArrayList<>();
            count = 0;
        }

        /**
         * Clears and refills data, updates count, then calls the base notifyDataSetChanged so the
         * view rebinds.
         */
        public synchronized void notifyDataSetChanged(ArrayList<ItemInfo> list) {
            data.clear();
            data.addAll(list);
            count = data.size();
            notifyDataSetChanged();
        }

        /**
         * Adds one line for each source whose *_time is above 0, in the order dir, wechat, qq,
         * ding. Each line is the source label followed by setting_sync_log_msg, formatted with
         * that source's count, scanning and progress values, in parentheses. For example, if only
         * wechat and qq times are set, the text is two lines. If none is set, the text is empty.
         * info.time is read as epoch milliseconds.
         */
        public ItemInfo make(UploadScanningInfo info, String filepath) {
            StringBuilder sb = new StringBuilder();

            if (info.dir_time > 0) {
                sb.append(getString(R.string.setting_sync_dir));
                sb.append("(");
                sb.append(getString(R.string.setting_sync_log_msg,
                        info.dir_count, info.dir_scanning, info.dir_progress));
                sb.append(")");
            }
            if (info.wechat_time > 0) {
                // A newline is added only when something precedes it, so the text never starts
                // with one.
                if (sb.length() > 0) sb.append("\n");
                sb.append(getString(R.string.setting_sync_wechat));
                sb.append("(");
                sb.append(getString(R.string.setting_sync_log_msg,
                        info.wechat_count, info.wechat_scanning, info.wechat_progress));
                sb.append(")");
            }
            if (info.qq_time > 0) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(getString(R.string.setting_sync_qq));
                sb.append("(");
                sb.append(getString(R.string.setting_sync_log_msg,
                        info.qq_count, info.qq_scanning, info.qq_progress));
                sb.append(")");
            }
            if (info.ding_time > 0) {
                if (sb.length() > 0) sb.append("\n");
                sb.append(getString(R.string.setting_sync_ding_talk));
                sb.append("(");
                sb.append(getString(R.string.setting_sync_log_msg,
                        info.ding_count, info.ding_scanning, info.ding_progress));
                sb.append(")");
            }

            ItemInfo item = new ItemInfo();
            item.time = TimeUtils.formatYearDayTime(new Date(info.time));
            item.text = sb.toString();
            item.filepath = filepath;
            return item;
        }

        @Override
        public ItemInfo getItem(int position) {
            // There is no bounds check, so a position outside data throws
            // IndexOutOfBoundsException.
            return data.get(position);
        }

        @Override
        public int getCount() {
            return count;
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_sync_log_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder vh, int position) {
            ItemInfo item = getItem(position);
            vh.tv_time.setText(item.time);
            vh.tv_log.setText(item.text);
        }

        /**
         * filepath is what onItemClick turns into the shared content URI.
         */
        final class ItemInfo {
            public String time;
            public String text;
            public String filepath;
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            private final TextView tv_time, tv_log;

            public ViewHolder(View itemView) {
                super(itemView);
                tv_time = itemView.findViewById(R.id.tv_time);
                tv_log = itemView.findViewById(R.id.tv_log);
            }
        }
    }
}
