/*
 * Shows one chat file attachment, identified by the extras of the starting Intent, and opens it
 * from a local cache or downloads it first. Opening is tried once automatically 200 ms after
 * creation, and again from the open button. When no cached file exists, a download call is
 * enqueued and the inner callback updates the progress bar. On success the callback calls open
 * again, which now finds the cached file and opens it. The call is kept in a field so it can be
 * cancelled with the screen.
 */
package com.bradarel.activity.im;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.utils.OpenDocTask;
import com.bradarel.app.Cache;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.NumberProgressBar;

import java.io.File;

import okhttp3.ResponseBody;
import retrofit2.Call;

public class FileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Intent extra keys a caller sets before starting this screen; the code, file id and message
     * id select the download and the cache file.
     */
    public static final String DATA_CODE = "data_code";
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_MESSAGE_ID = "data_messageId";
    public static final String DATA_FILE_NAME = "data_fileName";
    public static final String DATA_FILE_SIZE = "data_fileSize";
    public static final String DATA_SOURCE_GROUP = "data_source_group";

    /**
     * Filled once in onCreate from the extras; the longs default to 0 when an extra is absent.
     */
    private String mCode;
    private long mFileId;
    private long mFileSize;
    private String mMessageId;
    private String mFileName;

    /************************************************** Variable *************************************************/
    private NumberProgressBar progressBar;
    private Button btn_open;
    /**
     * Set only when a download starts; null means nothing to cancel in onDestroy.
     */
    private Call<ResponseBody> mCall;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_im_file);
        findViewById(R.id.iv_back).setOnClickListener(this);

        TextView tv_title = findViewById(R.id.tv_title);
        ImageView iv_icon = findViewById(R.id.iv_icon);
        TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_size = findViewById(R.id.tv_size);
        progressBar = findViewById(R.id.progressBar);
        btn_open = findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);

        Intent intent = getIntent();
        mCode = intent.getStringExtra(DATA_CODE);
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0L);
        mMessageId = intent.getStringExtra(DATA_MESSAGE_ID);
        mFileName = intent.getStringExtra(DATA_FILE_NAME);
        mFileSize = intent.getLongExtra(DATA_FILE_SIZE, 0L);
        boolean source = intent.getBooleanExtra(DATA_SOURCE_GROUP, false);

        tv_title.setText(source ? R.string.im_chat_file_title2 : R.string.im_chat_file_title);
        iv_icon.setImageResource(MimeResource.huge(mFileName));
        tv_name.setText(mFileName);
        tv_size.setText(FileUtils.formatSize(mFileSize));
        // Runs open on this thread's looper after the views are filled, so a cached file opens, or
        // a download starts, without a tap.
        new Handler(Looper.myLooper()).postDelayed(this::open, 200);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A download still running is cancelled with the screen.
        if (mCall != null) {
            mCall.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        }

        if (v.getId() == R.id.btn_open) {
            open();
        }
    }

    private void open() {
        // The settings check comes before the cache lookup, so with downloads disabled even an
        // already cached file is not opened.
        if (SettingsUtils.isDisabledDownload(getApplicationContext())) {
            DialogUtils.showDisabledDownloadDialog(this);
            return;
        }

        // The cache path is derived from the message id, so a second open of the same message
        // reuses the downloaded file.
        File file = new File(Cache.getImDownloadFilePath(getApplicationContext(), mMessageId));

        if (file.exists()) {
            progressBar.setProgress(100);
            OpenDocTask.newInstance(mFileName, file, this)
                    .execute();
            return;
        }

        OnDownloadCallback callback = new OnDownloadCallback(file);
        // A null service ends the attempt silently, leaving the button enabled for another try.
        IMWebService service = Retrofit.create(mCode, IMWebService.class, getApplicationContext(), callback);
        if (service == null) {
            return;
        }
        mCall = service.downloadFile(mFileId);
        mCall.enqueue(callback);
        // Prevents a second concurrent download from the button; onResponse or onFailure enables
        // it again.
        btn_open.setEnabled(false);
    }

    private final class OnDownloadCallback extends ProgressCallback {
        /**
         * Highest percentage shown so far, starting at 0, so the bar never moves backward and
         * repeated equal percentages skip the view update.
         */
        int mScale;

        public OnDownloadCallback(File file) {
            super(file, ProgressCallback.Mode.download);
        }

        @Override
        protected void onProgress(long total, long progress) {
            // The percentage uses the size from the Intent, not total; for example 512 bytes of
            // 2048 gives (512 / 2048.0) * 100 = 25.
            int scale = (int) ((progress / (double) mFileSize) * 100);
            if (scale > mScale) {
                mScale = scale;
                progressBar.setProgress(scale);
            }
        }

        @Override
        protected void onResponse(String key) {
            // A download that ends after the screen was left opens nothing; the file stays cached.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            progressBar.setProgress(100);
            btn_open.setEnabled(true);
            // Calling open again finds the file now on disk and opens it through the cached path.
            open();
        }

        @Override
        protected void onFailure(int errorCode) {
            // A partly written file is removed, so the cache never opens it as the whole file.
            getFile().delete();
            if (isFinishing() || isDestroyed()) {
                return;
            }
            btn_open.setEnabled(true);
            Toast.makeText(getApplicationContext(), R.string.toast_open_file_error, Toast.LENGTH_SHORT)
                    .show();
        }
    }
}
