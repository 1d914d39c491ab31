/*
 * Takes files handed over by other apps (view, single send and multiple send) or a document id
 * from a custom action, and either opens the referenced document or folder at once or shows an
 * upload screen. onCreate sorts the intent by action. Link files and the custom action leave
 * through OpenDoc, while ordinary files are gathered into mFileList. The target folder comes from
 * the saved AssistConfig, from the folder browser's result, or from a personal folder that
 * createFolder makes on demand. Uploads run as ServicesManager workers, and their progress,
 * completion and error broadcasts are matched back to this screen through contains, adding the
 * per-file byte counts in mProgress and comparing them with mLength.
 */
package com.bradarel.activity.assist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.StartActivity;
import com.bradarel.activity.browser.DocBrowserActivity;
import com.bradarel.activity.files.ShareLinkDocActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.FolderNameUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.CreateFolderBiz;
import com.bradarel.model.folder.FileInfoResult;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.NumberProgressBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Implements OnClickListener so that one onClick handles every button, choosing the action by view
 * id: back, upload, folder choice, open and both share buttons.
 */
public class AssistToFileActivity extends AppCompatActivity implements View.OnClickListener {

    static final String TAG = AssistToFileActivity.class.getName();

    /**
     * Files chosen for upload. Only onCreate fills this list; it is used later both to enqueue
     * workers and to tell which broadcasts belong to this screen.
     */
    private final ArrayList<File> mFileList = new ArrayList<>();
    /**
     * Bytes uploaded so far, keyed by file path. Each progress broadcast replaces the value for
     * its path, so the sum holds the latest count per file, e.g. path a at 300 and path b at 500
     * give 800.
     */
    private final ConcurrentHashMap<String, Long> mProgress = new ConcurrentHashMap<>();
    private ImageView iv_icon;
    private TextView tv_result;
    private TextView tv_path;
    private RelativeLayout layout_choice;
    private Button btn_upload;
    private LinearLayout layout_upload;
    private LinearLayout layout_result;
    private NumberProgressBar mProgressBar;

    /**
     * Id of the uploaded file as reported by a matching completion broadcast; it is 0 until then,
     * and both share buttons do nothing while it is 0.
     */
    private long mFileId;
    /**
     * Target folder id. 0 means no usable folder yet, which makes the upload button create one
     * first and makes checkFolderRights return at once.
     */
    private long mFolderId;
    /**
     * Connection code passed with the folder id to the web services, the upload workers and
     * OpenDoc.
     */
    private String mCode;
    /**
     * Sum of the byte lengths of all files in mFileList, set once in onCreate; onReceive uses it
     * for the progress percentage and for the check that every file is done.
     */
    private long mLength;

    /**
     * Request codes for startActivityForResult; onActivityResult handles only request_code_dir.
     */
    static final int request_code_login = 1;
    static final int request_code_dir = 2;

    /**
     * Branches that open a link or report an error return before setContentView, so the layout is
     * set only when no branch has returned early.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();

        Logger.v(TAG, "action:" + action + " type:" + type);

        // With a null action the intent cannot be routed, so the activity closes with a toast.
        if (action == null) {
            Toast.makeText(getApplicationContext(), "Not found action exception", Toast.LENGTH_SHORT).show();
            finish();
            return;
        } else if (action.equals("com.bradarel.action.files.open")) {
            // Custom open action: the document id and name arrive as extras, and a missing id
            // defaults to 0, which openFileFromProtocol rejects.
            long fId = intent.getLongExtra("data_id", 0);
            String fName = intent.getStringExtra("data_name");
            openFileFromProtocol(fId, fName);
            return;
        } else if (action.equals(Intent.ACTION_VIEW)) {
            Uri uri = intent.getData();
            Logger.i(TAG, String.valueOf(uri));
            if (uri == null) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // OpenDoc.toPath turns the Uri into a filesystem path; null means it could not, and
            // the screen closes.
            String filePath = OpenDoc.toPath(uri, getApplicationContext());
            Logger.i(TAG, filePath);
            if (filePath == null) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // For these two MIME types, a file whose name has no link suffix is transferred to a
            // sibling with .cld appended, e.g. shared.bin becomes shared.bin.cld, so the
            // isLinkFile check below sends it to openFileFromCLD.
            if ("application/cld".equals(type) || "application/dmcd".equals(type)) {
                File temp = new File(filePath);
                if (!isLinkFile(temp.getName())) {
                    File _temp = new File(temp.getParentFile(), temp.getName() + ".cld");
                    FileUtils.transferTo(temp, _temp);
                    filePath = _temp.getPath();
                }
            }

            // Existence is checked after the possible rename, so the path tested is the one used
            // from here on.
            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            // Link files are opened as references and never uploaded.
            if (isLinkFile(file.getName())) {
                openFileFromCLD(file);
                return;
            }

            mFileList.add(file);
        } else if (action.equals(Intent.ACTION_SEND)) {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            Logger.i(TAG, String.valueOf(uri));

            if (uri == null) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            String filePath = OpenDoc.toPath(uri, getApplicationContext());
            Logger.i(TAG, filePath);

            if (filePath == null) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            File file = new File(filePath);
            if (!file.exists()) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            mFileList.add(file);
        } else if (action.endsWith(Intent.ACTION_SEND_MULTIPLE)) {
            ArrayList<Uri> uriPath = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);

            if (uriPath == null || uriPath.isEmpty()) {
                Toast.makeText(getApplicationContext(), R.string.view_activity_uri_error, Toast.LENGTH_SHORT).show();
                finish();
                return;
            }

            for (Uri u : uriPath) {
                String filePath = OpenDoc.toPath(u, getApplicationContext());
                Logger.i(TAG, filePath);
                if (filePath == null) continue;
                File file = new File(filePath);
                if (!file.exists()) continue;
                mFileList.add(file);
            }
        }

        setContentView(R.layout.activity_assist);
        findViewById(R.id.iv_back).setOnClickListener(this);
        TextView tv_title = findViewById(R.id.tv_title);

        iv_icon = findViewById(R.id.iv_icon);
        tv_result = findViewById(R.id.tv_result);
        com.bradarel.widget.TextView tv_name = findViewById(R.id.tv_name);
        TextView tv_size = findViewById(R.id.tv_size);
        layout_upload = findViewById(R.id.layout_upload);
        mProgressBar = findViewById(R.id.progressBar);
        tv_path = findViewById(R.id.tv_path);
        layout_choice = findViewById(R.id.layout_choice);
        btn_upload = findViewById(R.id.btn_upload);
        layout_result = findViewById(R.id.layout_result);
        Button btn_open = findViewById(R.id.btn_open);
        LinearLayout layout_share_to = findViewById(R.id.layout_share_to);
        Button share_cld = findViewById(R.id.btn_share_cld);
        Button btn_share_link = findViewById(R.id.btn_share_link);

        tv_title.setText(getString(R.string.view_activity_upload_title, getString(R.string.app_name)));
        // One file shows its own name, size and type icon. With several, the sizes are summed into
        // mLength and the names joined by commas, e.g. a.txt (10 B) and b.png (20 B) give 30 B and
        // "a.txt,b.png" with a generic icon.
        final int len = mFileList.size();
        if (len > 0) {
            if (len == 1) {
                File file = mFileList.get(0);
                mLength = file.length();
                tv_size.setText(FileUtils.formatSize(mLength));
                tv_name.split(file.getName());
                int icon = MimeResource.huge(file.getName());
                iv_icon.setImageResource(icon);
            } else {
                StringBuilder sb = new StringBuilder();
                for (File file : mFileList) {
                    mLength += file.length();
                    sb.append(file.getName()).append(",");
                }

                // Drops the trailing comma that the loop leaves after the last name.
                if (sb.length() > 0) {
                    sb.deleteCharAt(sb.length() - 1);
                }

                tv_size.setText(FileUtils.formatSize(mLength));
                tv_name.split(sb);
                iv_icon.setImageResource(R.drawable.icon_file_unknown_180);
            }

            // A saved destination from an earlier folder choice wins. It is shown at once and then
            // checked again in the background by checkFolderRights. Without one, mFolderId stays 0
            // and only the personal-files path is shown, so the upload step will create that
            // folder.
            String value = Preferences.Basic.getAssistConfig(getApplicationContext());
            if (Json.check(value)) {
                AssistConfig config = Json.fromJson(value, AssistConfig.class);
                mFolderId = config.folderId;
                mCode = config.code;
                tv_path.setText(config.path);
                checkFolderRights();
            } else if (SettingsUtils.isMineFilesOn(getApplicationContext())) {
                mCode = Preferences.Connect.code(getApplicationContext());
                String path = FolderNameUtils.mine(getApplicationContext()) + "/" + getString(R.string.doc_dir_mine_m);
                tv_path.setText(path);
            }

            // Starts in the upload state; the result layout and text appear only after all bytes
            // are reported complete.
            layout_upload.setVisibility(View.VISIBLE);
            layout_result.setVisibility(View.GONE);
            layout_choice.setOnClickListener(this);
            btn_upload.setOnClickListener(this);
            tv_result.setVisibility(View.GONE);
            mProgressBar.setVisibility(View.GONE);
            btn_open.setOnClickListener(this);
            share_cld.setOnClickListener(this);
            btn_share_link.setOnClickListener(this);
            btn_share_link.setText(getString(R.string.view_activity_share_link, FolderNameUtils.linkName(getApplicationContext())));
            // The external link button depends on a setting. The share row is offered only for a
            // single file, because mFileId holds one id.
            btn_share_link.setVisibility(SettingsUtils.isExternalOn(getApplicationContext()) ? View.VISIBLE : View.GONE);
            layout_share_to.setVisibility(len == 1 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_upload) {
            // When the storage permission check fails, the click is ignored.
            if (!PermissionUtils.checkStoragePermission(this)) {
                return;
            }

            // An invalid token sends the user to login; onActivityResult does not act on that
            // request code, so the user must tap upload again.
            if (Preferences.Auth.isInvalidToken(getApplicationContext())) {
                ActivityUtils.startLoginActivity(this, request_code_login);
                Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid, Toast.LENGTH_SHORT).show();
                return;
            }

            // With no folder chosen, the personal-files folder is created first, which needs that
            // setting on; createFolder then enqueues the uploads once it has an id.
            if (mFolderId == 0) {
                if (!SettingsUtils.isMineFilesOn(getApplicationContext())) {
                    Toast.makeText(getApplicationContext(), R.string.browser_doc_message_1, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The controls are disabled and the progress bar shown before the asynchronous
                // work starts, to show that an upload is under way.
                layout_upload.setEnabled(false);
                layout_choice.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                createFolder();
            } else {
                layout_upload.setEnabled(false);
                layout_choice.setEnabled(false);
                mProgressBar.setVisibility(View.VISIBLE);
                // One upload worker per file, all into the same folder; the progress of each comes
                // back through onReceive.
                for (File file : mFileList) {
                    ServicesManager.newInstance(getApplicationContext())
                            .enqueueUploadWorker(mCode, mFolderId, file.getPath());
                }
            }
        } else if (id == R.id.layout_choice) {
            Intent intent = new Intent(getApplicationContext(), DocBrowserActivity.class);
            // Operate mode 5 is passed to the folder browser, and the chosen folder comes back to
            // onActivityResult.
            intent.putExtra("data_operate", 5);
            startActivityForResult(intent, request_code_dir);
        } else if (id == R.id.btn_open) {
            OpenDoc.openFolder(mFolderId, mCode, getApplicationContext());
        } else if (id == R.id.btn_share_cld) {
            // Sharing needs the uploaded file's id, which is set only after a completion
            // broadcast.
            if (mFileId > 0) {
                share(true);
            }
        } else if (id == R.id.btn_share_link) {
            if (mFileId > 0) {
                share(false);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful folder pick is handled. The picked path, code and id replace the
        // current destination and are saved as AssistConfig JSON, so the next launch starts in the
        // same folder. If the id extra is missing, the current mFolderId is kept.
        if (requestCode == request_code_dir && resultCode == RESULT_OK) {
            String path = data.getStringExtra("data_path");
            String code = data.getStringExtra("data_code");
            long fId = data.getLongExtra("data_folderId", mFolderId);
            tv_path.setText(path);
            mCode = code;
            mFolderId = fId;

            AssistConfig config = new AssistConfig();
            config.folderId = fId;
            config.code = code;
            config.path = path;
            Preferences.Basic.setAssistConfig(Json.toJson(config), getApplicationContext());
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes to the upload service's progress, completion and error broadcasts, which
        // onReceive below handles.
        ReceiveInfo info = ReceiveInfo.get(new String[]{
                "com.bradarel.core.broadcast.action.progress",
                "com.bradarel.core.broadcast.action.complete",
                "com.bradarel.core.broadcast.action.error"
        });
        return info;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        Logger.i(TAG, action);

        if (action.equals("com.bradarel.core.broadcast.action.progress")) {
            long progress = intent.getLongExtra("data_progress", 0);
            long folderId = intent.getLongExtra("data_folderId", 0);
            String filepath = intent.getStringExtra("data_filepath");

            // Broadcasts for other folders or files are ignored. The percentage is the total bytes
            // over mLength, e.g. 800 of 2000 bytes gives 40.
            if (contains(folderId, filepath)) {
                mProgress.put(filepath, progress);
                long progressLength = getProgressLength();
                int percent = (int) (((double) progressLength / mLength) * 100);
                mProgressBar.setProgress(percent);
            }
        } else if (action.equals("com.bradarel.core.broadcast.action.complete")) {
            long folderId = intent.getLongExtra("data_folderId", 0);
            String filepath = intent.getStringExtra("data_filepath");
            long fId = intent.getLongExtra("data_fileId", 0);

            // Each matching completion records its file id, but the result view appears only when
            // the summed progress equals mLength exactly. With several files, mFileId keeps the id
            // from the last completion received.
            if (contains(folderId, filepath)) {
                mFileId = fId;
                long len = getProgressLength();
                if (mLength == len) {
                    iv_icon.setImageResource(R.drawable.icon_result_upload);
                    tv_result.setVisibility(View.VISIBLE);
                    mProgressBar.setVisibility(View.GONE);
                    layout_upload.setVisibility(View.GONE);
                    layout_result.setVisibility(View.VISIBLE);
                }
            }
        } else if (action.equals("com.bradarel.core.broadcast.action.error")) {
            long folderId = intent.getLongExtra("data_folderId", 0);
            String filepath = intent.getStringExtra("data_filepath");

            // A failure of any one file re-enables the controls and hides the progress bar;
            // workers for the other files are not cancelled here.
            if (contains(folderId, filepath)) {
                Toast.makeText(this, R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                layout_upload.setEnabled(true);
                layout_choice.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Destination kept between launches, stored as JSON in preferences through Json.toJson and
     * Json.fromJson.
     */
    private static class AssistConfig {
        private String code;
        private long folderId;
        private String path;
    }

    /**
     * Case-insensitive suffix check in the default locale, e.g. REPORT.CLD matches.
     */
    private boolean isLinkFile(String name) {
        String file = name.toLowerCase(Locale.getDefault());
        return file.endsWith(".cld") || file.endsWith(".dmcd") || file.endsWith(".slink");
    }

    /**
     * Checks a restored destination asynchronously. A non-JSON reply, a result other than -1, a
     * deleted folder or missing upload rights all clear mFolderId and fall back to the
     * personal-files path; success leaves the choice as it is.
     */
    private void checkFolderRights() {
        if (mFolderId == 0) {
            return;
        }

        // When Retrofit.create returns null, the saved destination is kept without being checked.
        FolderListWebService service = Retrofit.create(mCode, FolderListWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }

        service.getItem(ActivityUtils.getItemId(mCode, mFolderId, Constant.Doc.DOC_TYPE_FOLDER, getApplicationContext())).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String s) {
                if (Json.isNotJson(s)) {
                    onFailure();
                    return;
                }

                FileInfoResult result = Json.fromJson(s, FileInfoResult.class);
                // Only a result of -1 counts as success, as in createFolder.
                if (result.result != -1) {
                    onFailure();
                    return;
                }

                if (ActivityUtils.isDelete(result.data.itemStatus)) {
                    onFailure();
                    return;
                }

                long folderId = mFolderId;
                String code = mCode;
                if (!ActivityUtils.isExistUploadRights(folderId, result.data.rights, code, getApplicationContext())) {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                // Clearing mFolderId makes the next upload create the personal folder. If personal
                // files are off, the old path text stays while the id is 0, so tapping upload
                // shows the folder message.
                mFolderId = 0;
                if (SettingsUtils.isMineFilesOn(getApplicationContext())) {
                    mCode = Preferences.Connect.code(getApplicationContext());
                    String path = FolderNameUtils.mine(getApplicationContext()) + "/" + getString(R.string.doc_dir_mine_m);
                    tv_path.setText(path);
                }
            }
        });
    }

    /**
     * 创建'我的文件'
     */
    private void createFolder() {
        // Asks the server to create the personal folder by name under parent id -2. A failure at
        // any stage restores the controls and shows the upload error toast.
        DocWebService service = Retrofit.create(mCode, DocWebService.class, getApplicationContext());
        if (service == null) {
            Toast.makeText(this, R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
            layout_choice.setEnabled(true);
            btn_upload.setEnabled(true);
            mProgressBar.setVisibility(View.GONE);
            return;
        }

        service.createFolderByPathList(-2L, getString(R.string.doc_dir_mine_m)).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String s) {
                if (!Json.check(s)) {
                    onFailure();
                    return;
                }

                CreateFolderBiz biz = Json.fromJson(s, CreateFolderBiz.class);
                // Success needs a non-null nested result equal to -1 and at least one folder id.
                // ids[0] becomes the destination for every file and for the broadcast matching
                // that follows.
                if (biz.getResult() == null || biz.getResult().getResult() != -1) {
                    onFailure();
                    return;
                }

                long[] ids = biz.getFolderIdArray();
                if (ids == null || ids.length == 0) {
                    onFailure();
                    return;
                }

                mFolderId = ids[0];
                for (File file : mFileList) {
                    ServicesManager.newInstance(getApplicationContext())
                            .enqueueUploadWorker(mCode, mFolderId, file.getPath());
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(AssistToFileActivity.this, R.string.task_file_uploading_fail, Toast.LENGTH_SHORT).show();
                layout_choice.setEnabled(true);
                btn_upload.setEnabled(true);
                mProgressBar.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 是否为当前目录下正在上传的文件
     */
    private boolean contains(long folderId, String fileAbsolutePath) {
        // Matching checks the folder first, then the exact path string, since the workers were
        // enqueued with file.getPath().
        if (mFolderId != folderId) {
            return false;
        }

        for (File file : mFileList) {
            if (file.getPath().equals(fileAbsolutePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds up the latest byte counts of all files, finished or not; a file with no broadcast yet
     * counts as 0.
     */
    private long getProgressLength() {
        final Collection<Long> values = mProgress.values();
        long total = 0;
        for (long v : values) {
            total += v;
        }
        return total;
    }

    /**
     * 分享
     *
     * @param cld true 分享电子档案，false 分享外部链接
     */
    private void share(boolean cld) {
        // File details are fetched by id before sharing. true builds a local link file through
        // Cache and passes it to ActivityUtils.shareLink; false opens the share-link screen with
        // the file's id, name and rights.
        OpenDoc.getFileInfo(mFileId, mCode, getApplicationContext(), file -> {
            if (cld) {
                String filePath = Cache.getLinkFilePath(file.fId, 1, file.fName, mCode, getApplicationContext());
                if (filePath == null) {
                    return;
                }
                ActivityUtils.shareLink(getApplicationContext(), new File(filePath));
            } else {
                long fId = file.fId;
                String fName = file.fName;
                int rights = file.rights;
                Intent it = new Intent(getApplicationContext(), ShareLinkDocActivity.class);
                it.putExtra("data_fId", fId);
                it.putExtra("data_type", Constant.Doc.DOC_TYPE_FILE);
                it.putExtra("data_code", mCode);
                it.putExtra("data_name", fName);
                it.putExtra("data_rights", rights);
                startActivity(it);
            }
        });
    }

    /**
     * Opens a document by id after checking, in order, that the id is not zero, that a connection
     * exists for the current code, and that the login is valid with a non-zero user id. Each
     * failure finishes the activity after a redirect or a toast.
     */
    private void openFileFromProtocol(long fId, String fName) {
        if (fId == 0) {
            Toast.makeText(getApplicationContext(), R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        String code = Preferences.Connect.code(getApplicationContext());
        if (Preferences.Connect.getConnect(code, getApplicationContext()) == null) {
            startActivity(new Intent(getApplicationContext(), StartActivity.class));
            Toast.makeText(getApplicationContext(), R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        boolean invalidToken = Preferences.Auth.isInvalidToken(getApplicationContext());
        int userId = Preferences.Auth.getAccessUserId(getApplicationContext());
        if (invalidToken || userId == 0) {
            ActivityUtils.startLoginActivity(this, request_code_login);
            Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        OpenDoc.openDoc(fId, fName, code, this);
        finish();
    }

    private void openFileFromCLD(File file) {
        if (file == null || file.length() == 0) {
            return;
        }

        try {
            // Only the first line is read, and the readers are closed before parsing.
            FileInputStream inputStream = new FileInputStream(file);
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            String line = reader.readLine();
            reader.close();
            inputStream.close();

            // The line must begin and end with the same marker word and split on single spaces
            // into exactly eight fields, e.g. "ClouDoc a.txt 0 1 10 42 c1 ClouDoc". Fields 2 to 5
            // are parsed as numbers, and a parse failure falls into the catch.
            if ((line.startsWith("ClouDoc") && line.endsWith("ClouDoc"))
                    || (line.startsWith("YQDisk") && line.endsWith("YQDisk"))) {

                String[] sp = line.split(" ");
                if (sp.length != 8) {
                    return;
                }

                // The name used for opening comes from the link file's own name through
                // FileUtils.getFileName, not from field 1.
                String sName = FileUtils.getFileName(file.getName());
                String fName = sp[1];
                Integer szSubject = Integer.parseInt(sp[2]);
                int fType = Integer.parseInt(sp[3]);
                Long fSize = Long.parseLong(sp[4]);
                long fId = Long.parseLong(sp[5]);
                String code = sp[6];

                // 连接器
                if (Preferences.Connect.getConnect(code, getApplicationContext()) == null) {
                    Intent it = new Intent(getApplicationContext(), StartActivity.class);
                    startActivity(it);
                    Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid_cld, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                boolean invalidToken = Preferences.Auth.isInvalidToken(getApplicationContext());
                int userId = Preferences.Auth.getAccessUserId(getApplicationContext());

                if (invalidToken || userId == 0) {
                    // Unlike openFileFromProtocol, login starts here from the application context
                    // with no request code.
                    ActivityUtils.startLoginActivity(getApplicationContext());
                    Toast.makeText(getApplicationContext(), R.string.toast_login_cookie_invalid, Toast.LENGTH_SHORT).show();
                    finish();
                    return;
                }

                // Types 1 and 3 open as a document and types 2 and 4 as a folder; any other type
                // does nothing.
                if (fType == 1 || fType == 3) {
                    OpenDoc.openDoc(fId, sName, code, this);
                    finish();
                } else if (fType == 2 || fType == 4) {
                    OpenDoc.openFolder(fId, code, this);
                    finish();
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
                finish();
            }
        } catch (Exception e) {
            Logger.e(e);
            Toast.makeText(getApplicationContext(), R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            finish();
        }
    }
}
