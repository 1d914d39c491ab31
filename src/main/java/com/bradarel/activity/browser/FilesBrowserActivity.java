/*
 * Lets the user browse external storage from its root and either pick up to MAX files or pick the
 * folder currently shown. The `data` list acts as a stack of visited directories: a LoadTask
 * created with attach set pushes its directory, and onBack pops the top entry and reloads the new
 * top without pushing it again. Each LoadTask lists one directory on a background thread, sorts
 * folders and files by a Chinese-locale collator, and hands FileInfo rows to FilesBrowserAdapter.
 * The adapter keeps selections in a map keyed by path, so they survive moving between directories.
 * On commit the chosen paths are returned to the caller or queued as upload workers.
 */
package com.bradarel.activity.browser;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.app.Logger;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.ExternalStorage;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.widget.RecyclerViewAdapter;
import com.bradarel.widget.RecyclerViewDecoration;

import java.io.File;
import java.io.FilenameFilter;
import java.text.Collator;
import java.text.RuleBasedCollator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;

/**
 * 文件浏览器
 */
public class FilesBrowserActivity extends AppCompatActivity implements View.OnClickListener, RecyclerViewAdapter.OnItemListener {
    /**
     * Tag for the log lines that dump the directory stack each time a directory is loaded.
     */
    static final String TAG = FilesBrowserActivity.class.getName();
    /** 最大选中数量 */
    static final int MAX = 50;
    /** 文件模式, 多选文件 */
    public static final int MODE_FILE = 1;
    /** 文件夹模式, 选择当前文件夹 */
    public static final int MODE_FOLDER = 2;
    /** 数据参数, mode, int */
    public static final String DATA_MODE = "data_mode";
    /** 数据参数, operate, int */
    public static final String DATA_OPERATE = "data_operate";
    /** 数据参数, folderId, long */
    public static final String DATA_FOLDER_ID = "data_folderId";
    /** 数据参数, code, String */
    public static final String DATA_CODE = "data_code";
    /** 操作, 上传对话文件 */
    public static final int OPERATE_UPLOAD_TALK = 0x2;
    /** 操作, 上传归档文件 */
    public static final int OPERATE_UPLOAD_FILE = 0x1;

    /**
     * Directory stack whose last entry is the directory on screen; for example root, then
     * root/DCIM, then root/DCIM/Camera, where going back removes Camera and reloads root/DCIM.
     */
    final LinkedList<String> data = new LinkedList<>();
    FilesBrowserAdapter adapter;
    TextView tv_title;
    RecyclerView mList;
    TextView tv_empty;
    TextView tv_send;
    /**
     * Root path of external storage, compared in LoadTask to pick the fixed title for the top
     * level.
     */
    String sd;
    int mMode;
    /**
     * Read from the intent only in file mode, so in folder mode it stays 0 and matches neither
     * operate constant.
     */
    int mOperate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_files);
        findViewById(R.id.iv_back).setOnClickListener(this);
        tv_title = (TextView) findViewById(R.id.tv_title);
        tv_send = (TextView) findViewById(R.id.tv_send);
        mList = (RecyclerView) findViewById(R.id.list);
        tv_empty = (TextView) findViewById(R.id.tv_empty);

        tv_send.setOnClickListener(this);
        // In file mode the button stays disabled until a file is checked; folder mode enables it
        // below, because the current folder is itself the answer.
        tv_send.setEnabled(false);
        tv_empty.setVisibility(View.GONE);

        Intent intent = getIntent();
        mMode = intent.getIntExtra(DATA_MODE, MODE_FILE);
        if (mMode == MODE_FOLDER) {
            tv_send.setText(R.string.browser_commit);
            tv_send.setEnabled(true);
        } else {
            // Falls back to OPERATE_UPLOAD_TALK when the caller passes no operate extra.
            mOperate = intent.getIntExtra(DATA_OPERATE, OPERATE_UPLOAD_TALK);
            if (mOperate == OPERATE_UPLOAD_TALK) {
                tv_send.setText(R.string.browser_send);
            } else if (mOperate == OPERATE_UPLOAD_FILE) {
                tv_send.setText(R.string.browser_upload);
            }
        }

        adapter = new FilesBrowserAdapter();
        adapter.setOnItemListener(this);
        mList.setLayoutManager(new LinearLayoutManager(this));
        RecyclerViewDecoration decoration = new RecyclerViewDecoration(mList, DimensionUtils.color(this, R.color.color_ffe4e4e4), 0.5f);
        mList.addItemDecoration(decoration);
        mList.setAdapter(adapter);

        // The root is loaded with attach set, so it becomes the first and bottom entry of the
        // stack.
        data.clear();
        sd = ExternalStorage.getExternalStorageDirectory().getPath();
        new LoadTask(sd, true).execute();
    }

    /**
     * 处理返回事件.
     */
    void onBack() {
        // With one entry only the root is showing, and with none nothing has loaded, so back
        // closes the screen instead of navigating.
        if (data.isEmpty() || data.size() == 1) {
            finish();
        } else {
            // The second-to-last entry is the parent; the top is removed and the parent loaded
            // with attach false, so the parent is not pushed a second time.
            String path = data.get(data.size() - 2);
            data.removeLast();
            new LoadTask(path, false).execute();
        }
    }

    /**
     * 返回上传文件路径集合.
     */
    private void onResult() {
        // Paths come from the adapter's selection map, so their order follows HashMap iteration,
        // not the order the user tapped them.
        ArrayList<String> arrayList = new ArrayList<>();
        Collection<File> collection = adapter.checked().values();
        for (File file : collection) {
            arrayList.add(file.getPath());
        }

        // An archive upload needs both a code and a non-zero folder id; if either is missing,
        // nothing is queued and the method returns before finish().
        if (mOperate == OPERATE_UPLOAD_FILE) {
            String code = getIntent().getStringExtra(DATA_CODE);
            long folderId = getIntent().getLongExtra(DATA_FOLDER_ID, 0);
            if (folderId == 0 || code == null) {
                return;
            }
            // 文件上传任务，归档文件
            for (String pathname : arrayList) {
                // One upload worker is queued for each selected path.
                ServicesManager manager = ServicesManager.newInstance(getApplicationContext());
                manager.enqueueUploadWorker(code, folderId, pathname);
            }
        } else {
            // In other operations the paths go back to the caller under the key "data" with result
            // code 1.
            Intent intent = new Intent();
            intent.putStringArrayListExtra("data", arrayList);
            setResult(1, intent);
        }
        finish();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            onBack();
        } else if (v.getId() == R.id.tv_send) {
            // In folder mode the result is the top of the stack, which is the directory currently
            // displayed.
            if (mMode == MODE_FOLDER) {
                if (!data.isEmpty()) {
                    String pathname = data.getLast();
                    Intent intent = new Intent();
                    intent.putExtra("data", pathname);
                    setResult(1, intent);
                    finish();
                }
            } else {
                onResult();
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key goes through the same stack navigation, and returning true stops
        // the default finish.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onItemClick(View view, int position) {
        final FileInfo fileInfo = adapter.getItem(position);
        // Tapping a directory pushes it and loads it; tapping a file in folder mode does nothing,
        // because files are not selectable there.
        if (fileInfo.file.isDirectory()) {
            new LoadTask(fileInfo.file.getPath(), true).execute();
        } else {
            if (mMode == MODE_FOLDER) {
                return;
            }
            // The toggle can be refused once MAX is reached, so the count is read back from the
            // map. With 3 files checked, the label is formatted with 3 and 50.
            adapter.checked(position);
            int i = adapter.checked().size();
            if (i == 0) {
                tv_send.setEnabled(false);
                if (mOperate == OPERATE_UPLOAD_TALK) {
                    tv_send.setText(R.string.browser_send);
                } else if (mOperate == OPERATE_UPLOAD_FILE) {
                    tv_send.setText(R.string.browser_upload);
                }
            } else {
                tv_send.setEnabled(true);
                if (mOperate == OPERATE_UPLOAD_TALK) {
                    String string = getString(R.string.browser_send_selected, i, MAX);
                    tv_send.setText(string);
                } else if (mOperate == OPERATE_UPLOAD_FILE) {
                    String string = getString(R.string.browser_upload_selected, i, MAX);
                    tv_send.setText(string);
                }
            }
        }
    }

    @Override
    public boolean onItemLongClick(View view, int position) {
        // Long presses are consumed and do nothing.
        return true;
    }

    /**
     * 扫描文件, 文件夹, 添加文件
     *
     */
    private final class LoadTask extends AsyncTask<Void, Void, ArrayList<FileInfo>> {
        /**
         * Sorts entries by name using the collator for Locale.CHINA, not by plain String order.
         */
        final Comparator<File> comparator = new Comparator<File>() {
            RuleBasedCollator collator = (RuleBasedCollator) Collator.getInstance(Locale.CHINA);
            @Override
            public int compare(File o1, File o2) {
                return collator.compare(o1.getName(), o2.getName());
            }
        };
        String dir;
        boolean attach;
        File mFile;

        /**
         * attach decides whether this path is pushed onto the directory stack in onPreExecute.
         */
        LoadTask(String path, boolean attach) {
            this.dir = path;
            this.mFile = new File(path);
            this.attach = attach;
        }

        @Override
        protected void onPreExecute() {
            // The push happens on the UI thread before the listing starts, so the stack already
            // names the new directory while it loads.
            if (attach) {
                data.add(dir);
            }
            // The root shows a fixed title string; any other directory shows its own name.
            if (dir.equals(sd)) {
                tv_title.setText(R.string.browser_files_title);
            } else {
                tv_title.setText(mFile.getName());
            }
            for (String s : data) {
                Logger.i(TAG, "Queue Path > " + s);
            }
        }

        @Override
        protected ArrayList<FileInfo> doInBackground(Void... params) {
            ArrayList<FileInfo> files = new ArrayList<>();
            ArrayList<File> docList = new ArrayList<>();
            ArrayList<File> allList = new ArrayList<>();

            // listFiles returns null for an unreadable path or a non-directory, which yields no
            // rows and brings up the empty view.
            File[] array = mFile.listFiles();
            if (array == null) {
                return files;
            }

            // Folder mode lists only non-hidden directories; file mode lists non-hidden
            // directories and regular files separately.
            if (mMode == MODE_FOLDER) {
                for (File file : array) {
                    if (!file.isHidden() && file.isDirectory()) {
                        docList.add(file);
                    }
                }
            } else {
                for (File file : array) {
                    if (!file.isHidden()) {
                        if (file.isDirectory()) {
                            docList.add(file);
                        } else if (file.isFile()) {
                            allList.add(file);
                        }
                    }
                }
            }

            Collections.sort(docList, comparator);
            Collections.sort(allList, comparator);

            // Folders come first, then files, each group in collator order. A folder's size text
            // shows the counts from check(), file count first and folder count second.
            for (File file : docList) {
                int[] fileCount = check(file);
                FileInfo fileInfo = new FileInfo();
                fileInfo.icon = R.drawable.icon_folder_normal;
                fileInfo.name = file.getName();
                fileInfo.size = getString(R.string.browser_files_count, fileCount[0], fileCount[1]);
                fileInfo.isChecked = false;
                fileInfo.file = file;
                files.add(fileInfo);
            }

            for (File file : allList) {
                long fileLength = file.length();
                // Zero-length files are left out of the list entirely.
                if (fileLength == 0) {
                    continue;
                }
                FileInfo fileInfo = new FileInfo();
                fileInfo.icon = MimeResource.get(file.getName());
                fileInfo.name = file.getName();
                fileInfo.size = FileUtils.formatSize(fileLength);
                // The checked state is restored from the adapter's path map, so files chosen
                // earlier show as checked again when their directory is revisited.
                fileInfo.isChecked = adapter.checked().get(file.getPath()) != null;
                fileInfo.file = file;
                files.add(fileInfo);
            }
            return files;
        }

        @Override
        protected void onPostExecute(ArrayList<FileInfo> fileInfos) {
            // Replaces all rows and shows the empty view only when the new list has no rows.
            adapter.set(fileInfos);
            if (adapter.isEmpty()) {
                tv_empty.setVisibility(View.VISIBLE);
            } else {
                tv_empty.setVisibility(View.GONE);
            }
        }

        /**
         * 扫描当前 {@code file} 文件和文件夹数量.
         *
         * @param file {@link File}
         * @return 返回数组，第一个下标表示文件数量，第二个下标表示文件夹数量
         */
        final int[] check(File file) {
            // Counts only immediate, non-hidden children, not recursively; a folder with 2 files,
            // 1 subfolder and 1 hidden file yields {2, 1}.
            File[] array = file.listFiles();
            int[] count = new int[]{0, 0};
            if (array == null) {
                return count;
            }

            for (File f1 : array) {
                if (!f1.isHidden()) {
                    if (f1.isDirectory()) {
                        count[1] += 1;
                    } else if (f1.isFile()) {
                        count[0] += 1;
                    }
                }
            }
            return count;
        }
    }

    /**
     * Row model for one list entry; size holds display text, either a formatted byte size or a
     * folder's child counts.
     */
    static final class FileInfo {
        int icon;
        boolean isChecked;
        String name;
        String size;
        File file;
    }

    /**
     * Holds the visible rows and a path-to-File selection map; count mirrors the row list size and
     * is what getCount reports.
     */
    final class FilesBrowserAdapter extends RecyclerViewAdapter<FilesBrowserAdapter.ViewHolder> {
        LayoutInflater inflater;
        ArrayList<FileInfo> data;
        /**
         * Keyed by full path and never cleared by set(), so selections persist across directory
         * changes.
         */
        HashMap<String, File> checked;
        int count;

        FilesBrowserAdapter() {
            inflater = LayoutInflater.from(FilesBrowserActivity.this);
            data = new ArrayList<>();
            checked = new HashMap<>();
        }

        public void set(ArrayList<FileInfo> array) {
            data.clear();
            data.addAll(array);
            count = array.size();
            notifyDataSetChanged();
        }

        /**
         *
         * 更新已选中对象.
         *
         * @param position 位置
         */
        public void checked(int position) {
            // Unchecking always succeeds; checking is silently skipped once the map holds MAX
            // entries, leaving the row unchanged.
            FileInfo fileInfo = getItem(position);
            if (fileInfo.isChecked) {
                checked.remove(fileInfo.file.getPath());
                fileInfo.isChecked = false;
                data.set(position, fileInfo);
                notifyItemChanged(position);
            } else {
                if (checked.size() >= MAX) {
                    return;
                }
                checked.put(fileInfo.file.getPath(), fileInfo.file);
                fileInfo.isChecked = true;
                data.set(position, fileInfo);
                notifyItemChanged(position);
            }
        }

        /**
         * 获取选中对象.
         *
         * @return 返回 {@link File} 集合
         */
        public HashMap<String, File> checked() {
            return checked;
        }

        @Override
        public FileInfo getItem(int position) {
            return data.get(position);
        }

        @Override
        public ViewHolder onCreateView(ViewGroup parent, int viewType) {
            View inflate = inflater.inflate(R.layout.layout_browser_files_item, parent, false);
            return new ViewHolder(inflate);
        }

        @Override
        public void onBindView(ViewHolder holder, int position) {
            FileInfo f = getItem(position);
            holder.iv_icon.setImageResource(f.icon);
            holder.tv_name.setText(f.name);
            holder.tv_size.setText(f.size);

            // The selection marker is shown only for files in file mode and is hidden for
            // directories and in folder mode.
            if (mMode != MODE_FOLDER && !f.file.isDirectory()) {
                if (f.isChecked) {
                    holder.iv_selected.setSelected(true);
                } else {
                    holder.iv_selected.setSelected(false);
                }
                holder.iv_selected.setVisibility(View.VISIBLE);
            } else {
                holder.iv_selected.setVisibility(View.GONE);
            }
        }

        @Override
        public int getCount() {
            return count;
        }

        /**
         * Caches the row's child views so binding does not look them up again.
         */
        final class ViewHolder extends RecyclerView.ViewHolder {
            ImageView iv_icon;
            TextView tv_name;
            TextView tv_size;
            ImageView iv_selected;

            ViewHolder(View itemView) {
                super(itemView);
                iv_icon = (ImageView) itemView.findViewById(R.id.iv_icon);
                tv_name = (TextView) itemView.findViewById(R.id.tv_name);
                tv_size = (TextView) itemView.findViewById(R.id.tv_size);
                iv_selected = (ImageView) itemView.findViewById(R.id.iv_selected);
            }
        }
    }

    /**
     * 根据扩展名过滤文件.
     */
    static final class ImageFilter implements FilenameFilter {
        /**
         * Always accepts directories, and accepts files whose lowercased name ends in .png, .jpg,
         * .jpeg, .gif or .bmp; "Photo.JPG" lowercases to "photo.jpg" and passes.
         */
        @Override
        public boolean accept(File dir, String filename) {
            File file = new File(dir, filename);
            if (file.isDirectory()) {
                return true;
            }
            return isPng(filename) || isJpg(filename) || isJpeg(filename)
                    || isGif(filename) || isBmp(filename);
        }

        public boolean isPng(String filename) {
            // Lowercasing uses the device's default locale before the suffix check.
            return filename.toLowerCase(Locale.getDefault()).endsWith(".png");
        }

        public boolean isJpg(String filename) {
            return filename.toLowerCase(Locale.getDefault()).endsWith(".jpg");
        }

        public boolean isJpeg(String filename) {
            return filename.toLowerCase(Locale.getDefault()).endsWith(".jpeg");
        }

        public boolean isGif(String filename) {
            return filename.toLowerCase(Locale.getDefault()).endsWith(".gif");
        }

        public boolean isBmp(String filename) {
            return filename.toLowerCase(Locale.getDefault()).endsWith(".bmp");
        }
    }
}
