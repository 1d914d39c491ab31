/*
 * Lets the user pick up to nine audio files from the device's media store. Depending on the
 * operate extra, it either hands their paths back to the caller or queues each one for upload.
 * onCreate reads the mode, wires up the list and fills it once from loadMusic. Each row tap goes
 * through onItemClick into the adapter's checked(int), which flips the row flag and a path-keyed
 * map. The send button's state and label are then recomputed from that map's size, and onResult
 * reads the same map when the button is pressed.
 */
package com.bradarel.activity.browser;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class MusicBrowserActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    /**
     * Upper bound on selected files. checked(int) refuses new selections once the map holds this
     * many, and it is also passed as the second format argument of the selected-count labels.
     */
    static final int MAX = 9;

    public static final String DATA_CODE = "data_code";
    /** 上传 */
    public static final int OPERATE_UPLOAD_FILE = 1;
    /** 发送消息 */
    public static final int OPERATE_UPLOAD_TALK = 2;
    public static final String DATA_OPERATE = "data_operate";
    public static final String DATA_FOLDER_ID = "data_folderId";

    MusicBrowserAdapter adapter;
    RecyclerView mList;
    TextView tv_send;
    TextView tv_empty;
    int mOperate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_music);

        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_send = findViewById(R.id.tv_send);
        mList = findViewById(R.id.list);
        tv_empty = findViewById(R.id.tv_empty);

        tv_send.setOnClickListener(this);
        tv_send.setEnabled(false);
        tv_empty.setVisibility(View.GONE);

        // A missing extra means the talk mode. A value that is neither constant keeps the label
        // from the layout and is treated like talk in onResult, which returns the paths as a
        // result.
        mOperate = getIntent().getIntExtra(DATA_OPERATE, OPERATE_UPLOAD_TALK);
        if (mOperate == OPERATE_UPLOAD_TALK) {
            tv_send.setText(R.string.browser_send);
        } else if (mOperate == OPERATE_UPLOAD_FILE) {
            tv_send.setText(R.string.browser_upload);
        }

        RequestOptions options = new RequestOptions();
        options.diskCacheStrategy(DiskCacheStrategy.NONE);
        options.placeholder(R.drawable.image_default);
        options.error(R.drawable.image_default);
        options.centerCrop();

        adapter = new MusicBrowserAdapter();
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(this));
        mList.addItemDecoration(new RecyclerViewDecoration(mList, DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f));
        mList.setAdapter(adapter);

        // The list is loaded synchronously on creation. When nothing survives the filters in
        // loadMusic, the empty view is shown and the adapter keeps its count of zero.
        ArrayList<FileInfo> infoArrayList = loadMusic();
        if (infoArrayList.isEmpty()) {
            tv_empty.setVisibility(View.VISIBLE);
            return;
        }
        adapter.set(infoArrayList);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops Glide's in-memory image cache as the screen goes away.
        Glide.get(this).clearMemory();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.tv_send) {
            onResult();
        }
    }

    @Override
    public void onItemClick(View view, int position) {
        // Toggles the row. When MAX items are already chosen, an unselected row stays unselected,
        // so the count read below may be unchanged.
        adapter.checked(position);
        int count = adapter.checked().size();
        // With nothing selected, the button is disabled and its plain label restored. Otherwise it
        // shows the count and the cap; for example, the third pick formats the string with 3 and
        // 9.
        if (count == 0) {
            tv_send.setEnabled(false);
            if (mOperate == OPERATE_UPLOAD_TALK) {
                tv_send.setText(R.string.browser_send);
            } else if (mOperate == OPERATE_UPLOAD_FILE) {
                tv_send.setText(R.string.browser_upload);
            }
        } else {
            tv_send.setEnabled(true);
            if (mOperate == OPERATE_UPLOAD_TALK) {
                tv_send.setText(getString(R.string.browser_send_selected, count, MAX));
            } else if (mOperate == OPERATE_UPLOAD_FILE) {
                tv_send.setText(getString(R.string.browser_upload_selected, count, MAX));
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed and do nothing.
        return true;
    }

    void onResult() {
        ArrayList<String> arrayList = new ArrayList<>();
        // Paths come from the map's values, so their order follows HashMap iteration rather than
        // tap order or list order.
        for (File file : adapter.checked().values()) {
            arrayList.add(file.getPath());
        }
        if (mOperate == OPERATE_UPLOAD_FILE) {
            String code = getIntent().getStringExtra(DATA_CODE);
            long folderId = getIntent().getLongExtra(DATA_FOLDER_ID, 0L);
            // Upload mode needs both the code and a non-zero folder id. Without them the method
            // returns before finish, so the screen stays open and nothing is queued.
            if (folderId == 0L || code == null) {
                return;
            }
            for (String path : arrayList) {
                // One enqueue call is made per selected path, each with the same code and folder
                // id.
                ServicesManager.newInstance(getApplicationContext()).enqueueUploadWorker(code, folderId, path);
            }
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("data", arrayList);
            // Result code 1 equals Activity.RESULT_FIRST_USER, not RESULT_OK, so the caller has to
            // compare against 1 to read the "data" list.
            setResult(1, intent);
        }
        finish();
    }

    /**
     * Adapter owning the row list and the selection map. count mirrors the size passed to set and
     * is what getCount reports.
     */
    final class MusicBrowserAdapter extends RecyclerViewAdapter<MusicBrowserAdapter.ViewHolder> {

        LayoutInflater inflater;
        int count;
        ArrayList<FileInfo> data;
        /**
         * Selected files keyed by path, so a path can be selected only once. checked(int) keeps
         * this map in step with each FileInfo's isChecked flag.
         */
        HashMap<String, File> checked;

        MusicBrowserAdapter() {
            this.inflater = LayoutInflater.from(MusicBrowserActivity.this);
            this.data = new ArrayList<>();
            this.checked = new HashMap<>();
        }

        public void set(ArrayList<FileInfo> infoArrayList) {
            data.clear();
            data.addAll(infoArrayList);
            count = infoArrayList.size();
            notifyDataSetChanged();
        }

        /**
         * Flips one row. A selected row is removed from the map by its path; an unselected row is
         * added only while the map holds fewer than MAX entries. The FileInfo is changed in place
         * and the row is rebound through notifyItemChanged.
         */
        public void checked(int position) {
            FileInfo info = getItem(position);
            if (info.isChecked) {
                checked.remove(info.file.getPath());
                info.isChecked = false;
                data.set(position, info);
                notifyItemChanged(position);
            } else {
                if (checked.size() >= MAX) {
                    return;
                }
                checked.put(info.file.getPath(), info.file);
                info.isChecked = true;
                data.set(position, info);
                notifyItemChanged(position);
            }
        }

        public HashMap<String, File> checked() {
            return this.checked;
        }

        @Override
        public FileInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.layout_browser_music_item, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            FileInfo info = getItem(position);
            holder.iv_icon.setImageResource(info.icon);
            holder.tv_name.setText(info.name);
            holder.tv_size.setText(info.size);
            if (info.isChecked) {
                holder.iv_selected.setSelected(true);
            } else {
                holder.iv_selected.setSelected(false);
            }

            // Directory rows hide the selection marker; other rows show it with the checked state
            // set just above.
            if (info.file.isDirectory()) {
                holder.iv_selected.setVisibility(View.GONE);
            } else {
                holder.iv_selected.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        final class ViewHolder extends RecyclerView.ViewHolder {

            ImageView iv_icon;
            ImageView iv_selected;
            TextView tv_name;
            TextView tv_size;

            public ViewHolder(View itemView) {
                super(itemView);
                iv_icon = itemView.findViewById(R.id.iv_icon);
                tv_name = itemView.findViewById(R.id.tv_name);
                tv_size = itemView.findViewById(R.id.tv_size);
                iv_selected = itemView.findViewById(R.id.iv_selected);
            }
        }
    }

    /**
     * Plain row model built by loadMusic. Size and duration are stored as already formatted text,
     * and isChecked is the selection flag the adapter toggles.
     */
    static final class FileInfo {

        boolean isChecked;
        int id;
        int icon;
        String name;
        String size;
        String mime;
        String duration;
        long modified;
        File file;
    }

    /**
     * Queries the external audio media table for three MIME types, newest modification first, and
     * turns each usable row into a FileInfo.
     */
    private ArrayList<FileInfo> loadMusic() {
        ArrayList<FileInfo> arrayList = new ArrayList<>();
        try {
            String projection[] = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.MIME_TYPE, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};
            String selection = MediaStore.Audio.Media.MIME_TYPE + " in(?, ?, ?)";
            String selectionArgs[] = {"audio/3gpp", "audio/amr", "audio/mpeg"};
            Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            String order = MediaStore.Audio.Media.DATE_MODIFIED + " DESC";
            Cursor cursor = getContentResolver().query(uri, projection, selection, selectionArgs, order);
            // A null cursor ends the loop at once, giving an empty list.
            while (cursor != null && cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                String path = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA));
                String mime = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.MIME_TYPE));
                long modified = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DATE_MODIFIED));
                long size = cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.SIZE));
                long duration = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION));
                File file = new File(path);
                // Rows whose file is missing from disk, or whose recorded size is zero or
                // negative, are skipped, so such entries never reach the list.
                if (!file.exists() || size <= 0) {
                    continue;
                }
                FileInfo info = new FileInfo();
                info.id = id;
                // Every row gets the same icon regardless of its MIME type.
                info.icon = R.drawable.icon_file_mp3;
                info.name = file.getName();
                info.size = FileUtils.formatSize(size);
                info.mime = mime;
                info.duration = TimeUtils.formatDuration(duration);
                info.modified = modified;
                info.isChecked = false;
                info.file = file;
                arrayList.add(info);
            }
            if (cursor != null) cursor.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return arrayList;
    }
}
