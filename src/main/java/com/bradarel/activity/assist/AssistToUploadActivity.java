/*
 * Takes a single file that another app shares (ACTION_SEND) or opens (ACTION_VIEW), turns it into
 * a local File, and uploads it to a folder on the current server. Missing files and files inside
 * the app's own data directory are rejected before any UI is filled in. The target folder comes
 * either from an automatically created "mine" folder (load, after a valid login) or from the
 * folder picker. Pressing the button reuses a cached server file id or asks the server to prepare
 * one, then hands the upload to UIHelper.upload. Progress, error, stop and completion broadcasts
 * are matched on server code and file id; after completion the same button opens the folder.
 */
package com.bradarel.activity.assist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.h.CustomNames;
import com.bradarel.activity.h.MenuImpl;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.CreateFolderBiz;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.utils.AppUtils;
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
 * 上传分享文件(单个文件).
 */
public class AssistToUploadActivity extends ClouDocActivity implements View.OnClickListener {
    static final String TAG = AssistToUploadActivity.class.getName();
    @ViewInject.id(R.id.layout_back)
    RelativeLayout layout_back;
    @ViewInject.id(R.id.layout_choice)
    RelativeLayout layout_choice;
    @ViewInject.id(R.id.btn_operate)
    Button btn_operate;

    @ViewInject.id(R.id.tv_path)
    TextView tv_path;
    @ViewInject.id(R.id.tv_name)
    TextView tv_name;
    @ViewInject.id(R.id.tv_size)
    TextView tv_size;
    @ViewInject.id(R.id.iv_icon)
    ImageView iv_icon;
    @ViewInject.id(R.id.progressBar)
    NumberProgressBar progressBar;

    /**
     * Server connection resolved in onCreate; onCreate finishes if it is null, so the handlers
     * below use it without checks. Its code keys the cache lookup, the broadcast filters and the
     * cookie expiry.
     */
    ConnectInfo mConnect;

    /**
     * Target folder id on the server; 0 means none is chosen yet, and onClick then refuses both to
     * upload and to open the folder.
     */
    long mFolderId;

    /**
     * Server-side id of the file being uploaded, taken from the cache or the prepare response;
     * broadcasts whose data_fileId differs are ignored.
     */
    long mFileId;

    /**
     * Set only by a matching complete broadcast; it switches the button from "upload" to "open
     * folder".
     */
    boolean mComplete;

    File mFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist);
        ViewInject.inject(this);

        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        Log.v(TAG, "action:" + action + " type:" + type);
        // A launch without an action has nothing to upload, so the activity closes before any view
        // or connection setup.
        if (action == null) {
            finish();
            Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        if (action.equals(Intent.ACTION_SEND)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM); //获得文件uri.
            Log.v(TAG, "uri:" + uri);
            if (uri == null) {
                finish();
                Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            // 根据文件从URI解析路径
            String path = UIHelper.toPath(uri, this);

            // UIHelper.toPath gives null when the shared URI cannot be mapped to a file path; the
            // activity then closes.
            if (path == null) {
                finish();
                Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            mFile = new File(path);

        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri uri = getIntent().getData();

            if (uri == null) {
                finish();
                Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                return;
            }

            // For ACTION_VIEW the URI's own path is used, percent-decoded, so "%20" in the path
            // becomes a space. Any other action leaves mFile null and is caught by the check
            // below.
            String path = Uri.decode(uri.getPath());
            mFile = new File(path);
        }

        // isPrivateFile keeps files from the app's own data directory from being uploaded through
        // this screen.
        if (mFile == null || !mFile.exists() || isPrivateFile(mFile)) {
            finish();
            Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        tv_size.setText(FileUtils.formatSize(mFile.length()));
        tv_name.setText(mFile.getName());
        iv_icon.setImageResource(MimeResource.huge(mFile.getName()));

        // When the "mine" folder feature is on, the default target path is shown at once;
        // mFolderId itself is filled in later by OnFolderListener.
        if (UIHelper.isMineFilesOn(getApplicationContext())) {
            String mine = CustomNames.mine(getApplicationContext()) + "/" + getString(R.string.doc_dir_mine_m);
            tv_path.setText(mine);
        }

        layout_back.setOnClickListener(this);

        progressBar.setVisibility(View.GONE);

        layout_choice.setOnClickListener(this);
        btn_operate.setOnClickListener(this);

        mConnect = ServerManager.getConnect(ServerConfig.code(getApplicationContext()), getApplicationContext());
        if (mConnect == null) {
            finish();
            Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
            return;
        }

        // With an expired cookie the login screen is shown under request code 1, and
        // onActivityResult calls load only when login returns RESULT_OK.
        if (isValidCookie()) {
            load();
        } else {
            Intent loginIntent = new Intent(getApplicationContext(), LoginActivity.class);
            loginIntent.putExtra("data_login_in", false);
            this.startActivityForResult(loginIntent, 1);
            this.overridePendingTransition(0, 0);
            Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid, Toast.LENGTH_SHORT).show();
        }
        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.layout_back) {
            finish();
        } else if (v.getId() == R.id.btn_operate) {
            // After completion the button opens the folder the file went to instead of starting
            // another upload.
            if (mComplete) {
                if (mFolderId == 0) {
                    Toast.makeText(getApplicationContext(), R.string.toast_folder_open_error, Toast.LENGTH_SHORT).show();
                    return;
                }

                int userId = AuthorizationConfig.userId(getApplicationContext());
                MenuImpl impl = MenuImpl.instance(this);
                // The folder id is passed twice, together with the server code of the current
                // connection.
                impl.openFolder(userId, mFolderId, mFolderId, Constant.Doc.DOC_TYPE_FOLDER, false, mConnect.getCode(), 9);
            } else {
                // Without storage permission the click does nothing, and the button and progress
                // bar stay as they were.
                if (!AppUtils.checkStoragePermission(this)) {
                    return;
                }

                // The message differs because with "mine" folders on a zero id means folder
                // creation has not succeeded yet, not that no folder was picked.
                if (mFolderId == 0) {
                    if (UIHelper.isMineFilesOn(getApplicationContext())) {
                        Toast.makeText(getApplicationContext(), R.string.browser_doc_message_1, Toast.LENGTH_SHORT).show();
                    } else
                        Toast.makeText(getApplicationContext(), R.string.file_uploading_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                // Cache entries are keyed by folder id, local path and server code; a hit reuses
                // the stored file id and skips the prepare request.
                DocCacheInfo cacheInfo = SQLiteHelper.instance(getApplicationContext()).getDocCacheDao().get(mFolderId, mFile.getPath(), mConnect.getCode());
                if (cacheInfo != null) {
                    mFileId = cacheInfo.getfId();
                    UIHelper.upload(mConnect.getCode(), mFolderId, mFileId, mFile.getPath(), getApplicationContext());
                } else {
                    // The prepare request sends folder id, file name and byte length;
                    // OnPrepareFileListener receives the new file id.
                    StringRequest request = StringRequest.get(URL.url(mConnect, "/services/rest/operate/prepareFileUpload", mFolderId, mFile.getName(), mFile.length()),
                            new OnPrepareFileListener(), new OnErrorListener());
                    VolleyHelper.instance().auth(request, getApplicationContext());
                }
                // The button stays disabled until a complete, error or stop broadcast, or a failed
                // prepare request, enables it again.
                btn_operate.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.layout_choice) {
            // Request code 2 returns the picked folder's path and id to onActivityResult.
            startActivityForResult(new Intent(getApplicationContext(), AssistChoiceFolderActivity.class), 2);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled login or folder picking changes nothing; mFolderId keeps its previous value.
        if (resultCode != RESULT_OK) {
            return;
        }

        switch (requestCode) {
            case 1:
                load();
                break;
            case 2:
                // A result without data_folderId yields 0, which later blocks the upload in
                // onClick.
                String path = data.getStringExtra("data_path");
                long folderId = data.getLongExtra("data_folderId", 0);
                tv_path.setText(path);
                mFolderId = folderId;
                break;
        }
    }

    @Override
    protected ArrayList<String> makeReceiverActions() {
        // The prepare and start broadcasts are subscribed to, but onReceive only acts on progress,
        // complete, error and stop.
        ArrayList<String> actions = new ArrayList<>();
        actions.add("com.bradarel.service.io.action.broadcast.prepare");
        actions.add("com.bradarel.service.io.action.broadcast.start");
        actions.add("com.bradarel.service.io.action.broadcast.stop");
        actions.add("com.bradarel.service.io.action.broadcast.error");
        actions.add("com.bradarel.service.io.action.broadcast.progress");
        actions.add("com.bradarel.service.io.action.broadcast.complete");
        return actions;
    }

    @Override
    protected void onReceive(@NonNull Intent intent, @NonNull String action) {
        if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
            String code = intent.getStringExtra("data_code");
            long fileId = intent.getLongExtra("data_fileId", 0L);
            // Broadcasts from uploads of other files or servers are ignored by comparing both code
            // and file id.
            boolean equal = code.equals(mConnect.getCode()) && fileId == mFileId;
            if (!equal) return;

            long progress = intent.getLongExtra("data_progress", 0L);
            long size = intent.getLongExtra("data_size", 0L);
            // Percentage from bytes: progress 512 of size 2048 gives 512 / 2048 * 100 = 25.
            progressBar.setProgress((int) ((double) progress / (double) size * 100));
        } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            String code = intent.getStringExtra("data_code");
            long fileId = intent.getLongExtra("data_fileId", 0L);
            boolean equal = code.equals(mConnect.getCode()) && fileId == mFileId;
            if (!equal) return;

            progressBar.setVisibility(View.GONE);
            // Once done, the target folder can no longer be changed, so the "open folder" action
            // stays tied to mFolderId.
            layout_choice.setEnabled(false);
            btn_operate.setEnabled(true);
            btn_operate.setText(R.string.view_activity_open_folder);
            mComplete = true;
        } else if (action.equals("com.bradarel.service.io.action.broadcast.error")
                || action.equals("com.bradarel.service.io.action.broadcast.stop")) {
            String code = intent.getStringExtra("data_code");
            long fileId = intent.getLongExtra("data_fileId", 0L);
            // Error and stop both end the attempt; the button is re-enabled so the user can retry,
            // while mComplete stays false.
            boolean equal = code != null && code.equals(mConnect.getCode()) && fileId == mFileId;
            if (!equal) return;

            progressBar.setVisibility(View.GONE);
            btn_operate.setEnabled(true);
        }
    }

    /**
     * 获取本地配置cookie是否有效.
     *
     * @return true有效.
     */
    private boolean isValidCookie() {
        // Expiry is stored per server code as a millisecond timestamp and compared with the
        // current wall-clock time.
        long expires = AuthorizationConfig.expires(mConnect.getCode(), getApplicationContext());
        return System.currentTimeMillis() < expires;
    }

    /**
     * 文件是否位于应用私有数据目录内.
     *
     * @return true位于私有目录内.
     */
    private boolean isPrivateFile(File file) {
        try {
            // Canonical paths resolve links and "..", so a path such as dataDir/../dataDirName/x
            // still counts as private. The separator suffix keeps a sibling directory whose name
            // merely starts with the data directory name from matching. If either path cannot be
            // resolved, the file is treated as private and rejected.
            String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
            String path = file.getCanonicalPath();
            return path.equals(dataDir) || path.startsWith(dataDir + File.separator);
        } catch (IOException e) {
            return true;
        }
    }

    /**
     * 加载数据.
     */
    private void load() {
        // With "mine" folders off, nothing is created and the user must pick a folder through
        // layout_choice.
        if (!UIHelper.isMineFilesOn(getApplicationContext())) {
            return;
        }

        HashMap<String, String> params = new HashMap<>();
        // The server creates, or finds, the folder named by the path list under the given parent
        // and returns its id.
        params.put("parentId", String.valueOf(-2));
        params.put("pathListString", getString(R.string.doc_dir_mine_m));
        StringRequest request = StringRequest.post(URL.url(mConnect, "/services/json/operate/createFolderByPathList"),
                new OnFolderListener(), new OnErrorListener(), params);
        VolleyHelper.instance().auth(request, getApplicationContext());
    }

    /**
     * 新建文件夹请求监听器.
     */
    private final class OnFolderListener implements Response.Listener<String> {
        @Override
        public void onResponse(String url, String json) {
            Log.i(TAG, "post create folder url:" + url + " json:" + json);
            // An invalid response is dropped silently; mFolderId stays 0 and the upload click
            // shows browser_doc_message_1.
            if (!Converter.check(json)) {
                return;
            }

            CreateFolderBiz biz = Converter.fromJson(json, CreateFolderBiz.class);
            // Only a result code of -1 is accepted here; the first returned folder id becomes the
            // target.
            if (biz.getResult() == null || biz.getResult().getResult() != -1) {
                return;
            }

            long[] folderIdArray = biz.getFolderIdArray();
            if (folderIdArray == null || folderIdArray.length == 0) return;
            mFolderId = folderIdArray[0];
        }
    }

    /**
     * 准备文件上传监听器.
     */
    private final class OnPrepareFileListener implements Response.Listener<String> {
        @Override
        public void onResponse(String url, String json) {
            Log.i(TAG, "get prepare upload file url:" + url + "  json=" + json);
            // An empty prepare response undoes the UI changes made in onClick so the user can try
            // again.
            if (TextUtils.isEmpty(json)) {
                btn_operate.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // Converter.toResult yields the new file id; any value of 0 or below is treated as
            // failure.
            mFileId = Converter.toResult(json);
            if (mFileId <= 0) {
                btn_operate.setEnabled(true);
                progressBar.setVisibility(View.GONE);
                Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                return;
            }
            // Once the upload is handed off, progress and completion arrive only through the
            // broadcasts handled in onReceive.
            UIHelper.upload(mConnect.getCode(), mFolderId, mFileId, mFile.getPath(), getApplicationContext());
        }
    }

    /**
     * 请求错误监听器.
     */
    private final class OnErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            // Shared by the folder-creation and prepare requests, so a failed folder creation also
            // re-enables the button and shows the upload failure toast.
            error.printStackTrace();
            btn_operate.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            Toast.makeText(getApplicationContext(), R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
        }
    }
}
