/*
 * Takes a file given to this activity as the intent data URI and uploads it to the user's document
 * folder on the configured server. onCreate stops when the URI is missing, when the file lies in
 * the app's own data directory, or when there is no server connection. It then posts
 * createFolderByPathList, or first opens LoginActivity when no valid cookie is stored. The folder
 * id from that reply enables upload: a cached entry reuses its file id, otherwise a prepare
 * request obtains one, and DocHelper.upload starts the transfer. Upload-service broadcasts
 * matching this server code and file id drive the progress bar and buttons.
 */
package com.bradarel.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Response;
import com.android.volley.StringRequest;
import com.android.volley.VolleyError;
import com.bradarel.R;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.utils.DocHelper;
import com.bradarel.activity.utils.MenuImpl;
import com.bradarel.cache.AuthManager;
import com.bradarel.cache.ServerConfig;
import com.bradarel.cache.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.CreateFolderBiz;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.NumberProgressBar;
import com.bradarel.widget.ViewInject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 第三方分享的文件
 */
public class AssistActivity extends ClouDocActivity implements View.OnClickListener {

    static final String TAG = AssistActivity.class.getName();

    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;

    @ViewInject.id(R.id.iv_icon)
    ImageView iv_icon;

    @ViewInject.id(R.id.tv_name)
    TextView tv_name;

    @ViewInject.id(R.id.tv_size)
    TextView tv_size;

    @ViewInject.id(R.id.progressBar)
    NumberProgressBar progressBar;

    @ViewInject.id(R.id.btn_upload)
    Button btn_upload;

    @ViewInject.id(R.id.btn_open_folder)
    Button btn_open_folder;

    /**
     * Connection for the current server code; its code also tags cache lookups and upload
     * broadcasts.
     */
    ConnectInfo mConnect;
    String mPath;
    /**
     * Stays 0 until OnFolderListener stores an id; upload and open-folder clicks do nothing while
     * it is 0.
     */
    long mFolderId;
    /**
     * Server file id taken from the cache or the prepare reply; broadcasts carrying any other id
     * are ignored.
     */
    long mFileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist);
        ViewInject.inject(this);

        Intent intent = getIntent();
        Uri uri = intent.getData();
        if (uri == null) {
            finish();
            Log.v(TAG, "uri is null");
            return;
        }

        // Only the path part of the URI is used. Decoding turns escapes back into characters, so
        // %20 becomes a space.
        mPath = Uri.decode(uri.getPath());
        File file = new File(mPath);
        Log.i(TAG, "uri: " + mPath + "  mimeType=" + getIntent().getType());
        // The check compares canonical paths, so a path that resolves into the data directory
        // through .. segments or symbolic links is rejected too.
        if (isPrivateFile(file)) {
            finish();
            Log.v(TAG, "file is in private data dir");
            return;
        }

        layout_back.setOnClickListener(this);
        // File.length() is 0 for a missing file, so a bad path still shows a size rather than
        // failing.
        tv_size.setText(FileUtils.formatSize(file.length()));
        tv_name.setText(file.getName());
        iv_icon.setImageResource(MimeResource.huge(file.getName()));
        progressBar.setVisibility(View.GONE);
        btn_upload.setVisibility(View.VISIBLE);
        btn_open_folder.setVisibility(View.GONE);
        btn_upload.setOnClickListener(this);
        btn_open_folder.setOnClickListener(this);

        mConnect = ServerManager.getConnect(ServerConfig.getCode(getApplicationContext()), getApplicationContext());
        if (mConnect == null) {
            finish();
            Log.v(TAG, "connect is null");
            return;
        }

        // load(true) skips the request when the stored cookie is not valid. Login then runs with
        // request code 1, and onActivityResult repeats the request without the cookie check.
        if (!load(true)) {
            Intent data = new Intent(getApplicationContext(), LoginActivity.class);
            data.putExtra("data_start", false);
            startActivityForResult(data, 1);
            // Zeros turn off the transition animation.
            overridePendingTransition(0, 0);
        } else {
            Log.v(TAG, "onCreate()");
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.layout_back) {
            finish();
        } else if (view.getId() == R.id.btn_upload) {
            if (mFolderId != 0) {
                DocCacheInfo cache = SQLiteHelper.instance(getApplicationContext()).getDocCacheDao()
                        .get(mFolderId, mPath, mConnect.getCode());
                if (cache != null) {
                    // A cached entry for this folder, path and server supplies the file id, so no
                    // prepare request is sent.
                    mFileId = cache.getfId();
                    DocHelper.upload(mConnect.getCode(), mFolderId, mFileId, mPath, getApplicationContext());
                } else {
                    File file = new File(mPath);
                    // The prepare request carries the folder id, the file name and the size.
                    String url = URL.url(mConnect, "/services/rest/operate/prepareFileUpload", mFolderId, file.getName(), file.length());
                    StringRequest request = StringRequest.get(url, new OnPrepareFileListener(), new OnErrorListener());
                    VolleyHelper.get(getApplicationContext()).add(request);
                }
                // Disabled to avoid double submission; a failed prepare request or an error or stop
                // broadcast enables it again.
                btn_upload.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (view.getId() == R.id.btn_open_folder) {
            if (mFolderId != 0) {
                int userId = AuthManager.userId(getApplicationContext());
                MenuImpl.instance(getApplicationContext()).openFolder(userId, mFolderId, mConnect.getCode(), 9);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful login retries. After a cancel the folder id stays 0, so both buttons
        // keep doing nothing.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            load(false);
        }
    }

    @Override protected ArrayList<String> onFilters() {
        ArrayList<String> list = new ArrayList<>();
        // Upload service events; prepare and start are not acted on in onReceive.
        list.add("com.bradarel.service.io.action.broadcast.prepare");
        list.add("com.bradarel.service.io.action.broadcast.start");
        list.add("com.bradarel.service.io.action.broadcast.stop");
        list.add("com.bradarel.service.io.action.broadcast.error");
        list.add("com.bradarel.service.io.action.broadcast.progress");
        list.add("com.bradarel.service.io.action.broadcast.complete");
        return list;
    }

    @Override protected void onReceive(Intent data, String action) {

        if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
            String code = data.getStringExtra("data_code");
            long docId = data.getLongExtra("data_fileId", 0L);
            // Broadcasts arrive for every upload, so each one is matched on server code and file
            // id before any view changes.
            boolean equal = code.equals(mConnect.getCode()) && docId == mFileId;
            if (equal) {
                long size = data.getLongExtra("data_progress", 0L);
                long total = data.getLongExtra("data_size", 0L);
                // 2.5 MB sent of 10 MB gives 0.25 * 100 = 25. The int cast truncates, so 99.9
                // percent shows as 99.
                int progress = (int) ((double) size / total * 100);
                progressBar.setProgress(progress);
            }
        } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            String code = data.getStringExtra("data_code");
            long fileId = data.getLongExtra("data_fileId", 0L);
            boolean equal = code.equals(mConnect.getCode()) && fileId == mFileId;
            if (equal) {
                progressBar.setVisibility(View.GONE);
                btn_upload.setVisibility(View.GONE);
                // After completion the upload button is replaced by the open-folder button.
                btn_open_folder.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("com.bradarel.service.io.action.broadcast.error")
                || action.equals("com.bradarel.service.io.action.broadcast.stop")) {
            String code = data.getStringExtra("data_code");
            long fileId = data.getLongExtra("data_fileId", 0L);
            if (code != null && code.equals(mConnect.getCode()) && fileId == mFileId) {
                progressBar.setVisibility(View.GONE);
                btn_upload.setEnabled(true);
            }
        }
    }

    /**
     * The separator in the prefix test stops a sibling directory from matching: with a data
     * directory of /data/data/x, the path /data/data/xy/f is not private. If canonicalization
     * fails, the file is treated as private and the activity finishes.
     */
    private boolean isPrivateFile(File file) {
        try {
            String path = file.getCanonicalPath();
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * Posts the folder path from doc_dir_mine_m with parentId -2. With checkCookie true, it sends
     * nothing and returns false when the stored cookie is not valid.
     */
    private boolean load(boolean checkCookie) {
        boolean result = false;
        // “我的文档”路径获取
        HashMap<String, String> params = new HashMap<>();
        params.put("parentId", String.valueOf(-2));
        params.put("pathListString", getString(R.string.doc_dir_mine_m));

        String url = URL.url(mConnect, "/services/json/operate/createFolderByPathList");
        StringRequest request = StringRequest.post(url,
                new OnFolderListener(), new OnErrorListener(), params);
        if (!checkCookie || VolleyHelper.isValidCookie(url, getApplicationContext())) {
            VolleyHelper.get(getApplicationContext()).add(request);
            result = true;
        }
        return result;
    }

    /**
     * Shared by the folder and prepare requests; it restores the button and hides the progress
     * bar.
     */
    private final class OnErrorListener implements Response.ErrorListener {
        @Override public void onErrorResponse(VolleyError volleyError) {
            volleyError.printStackTrace();
            btn_upload.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }

    private final class OnFolderListener implements Response.Listener<String> {
        @Override public void onResponse(String url, String json) {
            Log.i(TAG, "post create folder url:" + url + " json:" + json);
            if (Converter.check(json)) {
                CreateFolderBiz biz = Converter.fromJson(json, CreateFolderBiz.class);
                // Only a result of -1 is accepted; any other reply leaves mFolderId unchanged.
                if (biz.getResult() != null && biz.getResult().getResult() == -1) {
                    long[] mFolderIdArray = biz.getFolderIdArray();
                    // “我的文档”路径获取
                    if (mFolderIdArray != null && mFolderIdArray.length != 0) {
                        // Only the first returned id is used as the upload folder.
                        mFolderId = mFolderIdArray[0];
                        Log.d(TAG, "mFolderId > " + mFolderId);
                    }
                }
            }
        }
    }

    private final class OnPrepareFileListener implements Response.Listener<String> {
        @Override public void onResponse(String url, String json) {
            Log.i(TAG, "get prepare upload file url:" + url + "  json=" + json);
            if (!TextUtils.isEmpty(json)) {
                // mFileId is overwritten even when the value is not positive; in that case no
                // upload starts and the button is enabled again.
                mFileId = Converter.toResult(json);
                if (mFileId > 0) {
                    DocHelper.upload(mConnect.getCode(), mFolderId, mFileId, mPath, getApplicationContext());
                    return;
                }
            }
            btn_upload.setEnabled(true);
            progressBar.setVisibility(View.GONE);
        }
    }
}
