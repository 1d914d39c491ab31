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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bumptech.glide.Glide;

import java.io.File;
import java.util.ArrayList;

/**
 * Picks up to MAX pictures from the device's gallery (MediaStore), newest first. With
 * data_operate 1 the picked pictures are uploaded into data_folderId on data_code; with 2 they are
 * handed back as result 1 with "data" (the paths) and "isVideoList" (0 for each, all pictures).
 */
public class ImageBrowserActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {

    static final int MAX = 9;
    public static final int OPERATE_UPLOAD_FILE = 1;
    public static final int OPERATE_UPLOAD_TALK = 2;

    private final ArrayList<File> mImages = new ArrayList<>();
    private final ArrayList<File> mChecked = new ArrayList<>();
    private ImageAdapter mAdapter;
    private TextView tv_send;
    private int mOperate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_image);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_send = findViewById(R.id.tv_send);
        tv_send.setOnClickListener(this);
        TextView tv_empty = findViewById(R.id.tv_empty);
        mOperate = getIntent().getIntExtra("data_operate", OPERATE_UPLOAD_TALK);
        refreshSend();

        RecyclerView list = findViewById(R.id.list);
        list.setLayoutManager(new GridLayoutManager(this, 3));
        mAdapter = new ImageAdapter();
        mAdapter.setOnItemListener(this);
        list.setAdapter(mAdapter);
        loadImages();
        tv_empty.setVisibility(mImages.isEmpty() ? View.VISIBLE : View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    private void loadImages() {
        String[] projection = {MediaStore.Images.Media.DATA, MediaStore.Images.Media.SIZE};
        Uri uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        try (Cursor cursor = getContentResolver().query(uri, projection, null, null,
                MediaStore.Images.Media.DATE_MODIFIED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA));
                long size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE));
                File file = path == null ? null : new File(path);
                if (file != null && file.exists() && size > 0) mImages.add(file);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void refreshSend() {
        int count = mChecked.size();
        boolean upload = mOperate == OPERATE_UPLOAD_FILE;
        tv_send.setEnabled(count > 0);
        if (count == 0) tv_send.setText(upload ? R.string.browser_upload : R.string.browser_send);
        else tv_send.setText(getString(upload ? R.string.browser_upload_selected : R.string.browser_send_selected, count, MAX));
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) finish();
        else if (v.getId() == R.id.tv_send) onResult();
    }

    @Override
    public void onItemClick(@NonNull View view, int position) {
        File file = mImages.get(position);
        if (mChecked.contains(file)) mChecked.remove(file);
        else if (mChecked.size() < MAX) mChecked.add(file);
        mAdapter.notifyItemChanged(position);
        refreshSend();
    }

    @Override
    public boolean onItemLongClick(@NonNull View view, int position) {
        return true;
    }

    private void onResult() {
        ArrayList<String> paths = new ArrayList<>();
        ArrayList<Integer> types = new ArrayList<>();
        for (File file : mChecked) {
            paths.add(file.getPath());
            types.add(0);
        }
        if (mOperate == OPERATE_UPLOAD_FILE) {
            String code = getIntent().getStringExtra("data_code");
            long folderId = getIntent().getLongExtra("data_folderId", 0L);
            if (folderId == 0L || code == null) return;
            for (String path : paths) {
                ServicesManager.newInstance(getApplicationContext()).enqueueUploadWorker(code, folderId, path);
            }
        } else {
            Intent intent = new Intent();
            intent.putStringArrayListExtra("data", paths);
            intent.putIntegerArrayListExtra("isVideoList", types);
            setResult(1, intent);
        }
        finish();
    }

    private final class ImageAdapter extends RecyclerViewAdapter<ImageAdapter.ViewHolder> {

        @Override
        public File getItem(int position) {
            return mImages.get(position);
        }

        @Override
        public int getCount() {
            return mImages.size();
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_browser_image_item, parent, false));
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            File file = getItem(position);
            Glide.with(ImageBrowserActivity.this).load(file).placeholder(R.drawable.image_default).centerCrop().into(holder.iv_icon);
            holder.iv_selected.setSelected(mChecked.contains(file));
        }

        final class ViewHolder extends RecyclerView.ViewHolder {
            final ImageView iv_icon;
            final ImageView iv_selected;

            ViewHolder(View view) {
                super(view);
                iv_icon = view.findViewById(R.id.iv_icon);
                iv_selected = view.findViewById(R.id.iv_selected);
            }
        }
    }
}
