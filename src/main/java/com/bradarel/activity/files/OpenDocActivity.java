/*
 * Opens a server-side document: it reads the file id, server code and name from the launching
 * intent, fetches the file's metadata, then downloads the file into a local cache and hands it to
 * OpenDocTask. Control runs from onCreate through open(), which checks the network and the
 * download setting, to the metadata request. OnFileCallback validates the reply and adjusts
 * rights. It may stop at an authorize, lock or APK-permission dialog; otherwise it calls
 * download(). download() either opens a complete cached copy or streams the file.
 * OnDownloadCallback reports progress and, when done, calls download() again, which now finds the
 * finished file. mDownloadFileInfo and mCall are shared by these steps, and every error dialog
 * closes the screen.
 */
package com.bradarel.activity.files;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.OpenDocTask;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.api.EditWebService;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.JResult;
import com.bradarel.model.ResultToObject;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileInfoResult;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.NumberProgressBar;
import com.bradarel.widget.dialog.EditorLockDialog;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.PositiveDialog;
import com.bradarel.widget.dialog.UnlockApplyDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class OpenDocActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Intent extra keys. DATA_FILE_ID and DATA_CODE are required; onCreate finishes at once when
     * either is absent. DATA_EDIT and DATA_READ only change how rights are overridden after the
     * metadata arrives.
     */
    public static final String DATA_FILE_ID = "data_fileId";
    public static final String DATA_NAME = "data_name";
    public static final String DATA_CODE = "data_code";
    public static final String DATA_EDIT = "data_edit";
    public static final String DATA_READ = "data_read";
    private ImageView iv_icon;
    private TextView tv_name;
    private TextView tv_size;
    private NumberProgressBar progressBar;
    private Button btn_open;
    /**
     * Created only after a successful unlock request. onReceive dismisses it when a lock-refresh
     * broadcast for the loaded file arrives.
     */
    private UnlockApplyDialog mApplyEditorLockDialog;
    private long mFileId;
    private String mCode;
    private String mName;

    /**
     * The in-flight download. download() returns early while it is non-null and executed, which
     * prevents a second parallel transfer. It is reset to null on success and cancelled in
     * onDestroy.
     */
    private Call<ResponseBody> mCall;
    /**
     * Null until initView stores the first successful metadata reply. download() and onProgress
     * dereference it, so they must only run after that point.
     */
    private FileInfo mDownloadFileInfo;
    private boolean mOnlyEdit;
    private boolean mOnlyRead;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_open);

        findViewById(R.id.iv_back).setOnClickListener(this);
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        tv_size = findViewById(R.id.tv_size);
        progressBar = findViewById(R.id.progressBar);
        btn_open = findViewById(R.id.btn_open);
        btn_open.setOnClickListener(this);

        Intent intent = getIntent();
        // A missing extra yields the default 0L, which the check below treats the same as an
        // absent id.
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0L);
        mName = intent.getStringExtra(DATA_NAME);
        mCode = intent.getStringExtra(DATA_CODE);
        mOnlyEdit = intent.getBooleanExtra(DATA_EDIT, false);
        mOnlyRead = intent.getBooleanExtra(DATA_READ, false);

        // finish() does not end onCreate by itself, so the return is needed to keep open() from
        // firing a request for an invalid file.
        if (mFileId == 0L || mCode == null) {
            finish();
            return;
        }

        // The name from the intent is only a placeholder for the icon and title; initView replaces
        // both with the server's name.
        if (mName != null) {
            iv_icon.setImageResource(MimeResource.huge(mName));
            tv_name.setText(mName);
        }
        // The request starts automatically. btn_open re-runs the same path, for example after the
        // user dismisses nothing and retries.
        open();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isExecuted becomes true once enqueue has been called, so this only cancels a download
        // that was actually started.
        if (mCall != null && mCall.isExecuted()) {
            mCall.cancel();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.btn_open) {
            open();
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        // Subscribes this screen to the single lock-refresh action handled in onReceive.
        return ReceiveInfo.get(new String[]{"com.bradarel.broadcast.action.refresh.edit.lock"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock")) {
            long fileId = intent.getLongExtra("fileId", 0);
            int type = intent.getIntExtra("type", 0);
            // The broadcast is ignored until metadata has loaded and unless it names the same
            // file. Type 13 resumes the download; any other type only closes the pending unlock
            // dialog.
            if (mDownloadFileInfo != null && mDownloadFileInfo.fId == fileId) {
                if (mApplyEditorLockDialog != null) mApplyEditorLockDialog.dismiss();
                if (type == 13) download();
            }
        }
    }

    private void open() {
        // The checks run in this order: network, then the download-disabled setting. Each failure
        // shows a dialog that ends the activity, so no request is made.
        if (!NetWorkValidator.isConnected(getApplicationContext())) {
            showError(ErrorEnum.network);
            return;
        }
        if (SettingsUtils.isDisabledDownload(getApplicationContext())) {
            showError(ErrorEnum.disabled);
            return;
        }
        open(mFileId, mName, mCode);
    }

    /**
     * 获取文件信息
     */
    private void open(long fileId, String filename, String code) {
        // A null service means no client could be built for this server code, which is reported as
        // a connection error.
        FolderListWebService service = Retrofit.create(code, FolderListWebService.class, getApplicationContext());
        if (service == null) {
            showError(ErrorEnum.connect);
            return;
        }
        // The request id is derived from the server code, the numeric file id and the file-type
        // constant, not from the file id alone.
        String id = ActivityUtils.getItemId(code, fileId, Constant.Doc.DOC_TYPE_FILE, getApplicationContext());
        Call<ResponseBody> request = service.getItem(id);
        request.enqueue(new OnFileCallback(fileId, filename, code));
    }

    /**
     * Publishes fileInfo as the shared state used by download(), onReceive and onProgress. The
     * progress bar is hidden when OpenDoc already has a cached copy matching id, size, version and
     * code; otherwise it is reset to zero and shown.
     */
    private void initView(FileInfo fileInfo) {
        mDownloadFileInfo = fileInfo;
        mName = fileInfo.fName;
        iv_icon.setImageResource(MimeResource.huge(mName));
        tv_name.setText(mName);
        tv_size.setText(FileUtils.formatSize(fileInfo.fileSize));

        long fileId = fileInfo.fId;
        long fileSize = fileInfo.fileSize;
        String version = fileInfo.version;
        String code = mCode;

        if (OpenDoc.isExistFile(fileId, fileSize, version, code, getApplicationContext())) {
            progressBar.setVisibility(View.GONE);
        } else {
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    private void download() {
        long fileId = mDownloadFileInfo.fId;
        long parentFolderId = mDownloadFileInfo.parentFolderId;
        String fileName = mDownloadFileInfo.fName;
        String version = mDownloadFileInfo.version;
        // The server code comes from serveCode, which OnFileCallback sets before initView, rather
        // than from mCode.
        String code = mDownloadFileInfo.serveCode;
        int rights = mDownloadFileInfo.rights;

        /*如果本地已存在则不再重新下载*/
        Context context = getApplicationContext();
        File downFile = Cache.getDownloadFile(context, fileId, version, code);
        // A cached file counts only if its length equals the metadata size. For example, a
        // 1024-byte partial file for a 2048-byte document falls through and is downloaded again.
        // This branch is also how a finished download gets opened.
        if (downFile.exists() && downFile.length() == mDownloadFileInfo.fileSize) {
            OpenDocTask.newInstance(code, fileId, parentFolderId, fileName, version, rights, this).execute();
            return;
        }
        // Blocks a duplicate start from a repeated broadcast or a dialog callback while a transfer
        // is running.
        if (mCall != null && mCall.isExecuted()) {
            return;
        }
        // The same callback object is given both to the service factory and to enqueue, and it
        // writes into downFile.
        OnDownloadCallback callback = new OnDownloadCallback(downFile);
        StreamingWebService service = Retrofit.create(code, StreamingWebService.class, getApplicationContext(), callback);
        if (service == null) {
            showError(ErrorEnum.connect);
            return;
        }
        mCall = service.download(fileId);
        mCall.enqueue(callback);
    }

    private void showError(ErrorEnum errorEnum) {
        // A dialog cannot be shown on a finishing or destroyed activity, so the error is dropped
        // in that state.
        if (isFinishing() || isDestroyed()) {
            return;
        }

        // Every enum value has a case below, so this default is only the initial value.
        String message = getString(R.string.toast_open_file_error);

        switch (errorEnum) {
            case fail:
                message = getString(R.string.toast_open_file_error);
                break;
            case support:
                message = getString(R.string.toast_open_file_error_support);
                break;
            case rights:
                message = getString(R.string.toast_open_error_rights);
                break;
            case connect:
                message = getString(R.string.toast_open_error_connect);
                break;
            case exception:
                message = getString(R.string.toast_open_error_exception);
                break;
            case exist:
                message = getString(R.string.toast_open_file_error_exist);
                break;
            case network:
                message = getString(R.string.toast_open_error_network);
                break;
            case disabled:
                message = getString(R.string.file_download_disabled);
                break;
        }

        PositiveDialog dialog = new PositiveDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        // Confirming the only button always closes the screen, which makes every error in this
        // activity terminal.
        dialog.setOnPositiveListener(view -> finish());
        dialog.show();
    }

    /**
     * Returns true when APKs may be installed; below Android O this is always true. On false it
     * shows a dialog and the caller must not download. Continue still calls download() from the
     * dialog, while the other button opens the install settings through OpenDoc.
     */
    private boolean installsPermission() {
        if (isDestroyed()) {
            return false;
        }

        boolean installAllowed = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (!getPackageManager().canRequestPackageInstalls()) {
                installAllowed = false;
            }
        }

        if (installAllowed) {
            /*APK Installation permission*/
            return true;
        }

        /*APK Installation Permission Prompt Box*/
        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.dialog_apk_installs_error);
        dialog.setNegative(R.string.dialog_edit_continue);
        dialog.setPositive(R.string.dialog_apk_setting);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                download();
            }

            @Override
            public void onPositive() {
                OpenDoc.installsSetting(OpenDocActivity.this);
            }
        });
        dialog.show();
        return false;
    }

    /**
     * The positive button starts an authorization application for this file; the negative button
     * closes the activity.
     */
    private void showAuthorizeDialog(long fileId, String filename, String code) {
        if (isDestroyed()) {
            return;
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setMessage(R.string.toast_open_error_rights);
        dialog.setPositive(R.string.menu_authorize_apply);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                finish();
            }

            @Override
            public void onPositive() {
                MenuViewListenerImpl.newInstance(OpenDocActivity.this).openAuthorizeApply(fileId, 1, 1, filename, code);
            }
        });
        dialog.show();
    }

    /**
     * Shows the edit lock dialog when the file is locked by another user.
     * */
    private boolean showLockedDialog(long fileId, long itemStatus, int fileOwnerId, ArrayList<FileInfo.Editor> editorList, String code) {
        if (isDestroyed()) {
            return false;
        }

        // Only the first editor supplies the name and user id, while count is the full list size.
        // For example, editors [A, B, C] give A's name and a count of 3.
        int count = 0;
        if (editorList != null && editorList.size() > 0) {
            count = editorList.size();
        }
        FileInfo.Editor editor = null;
        if (count > 0) {
            editor = editorList.get(0);
        }
        int userId = 0;
        if (editor != null) {
            userId = editor.userId;
        }
        // Compared with the first editor to detect a lock held by the current user.
        int accessUserId = Preferences.Auth.getAccessUserId(code, getApplicationContext());
        String username = "";
        if (editor != null) {
            username = editor.name + '(' + editor.groupName + ')';
        }
        /*Already lock self*/
        if (accessUserId == userId) {
            // Returning false makes OnFileCallback continue straight to download().
            return false;
        }
        /*Beyond lock self*/
        String message;
        // The itemStatus flag selects the message template; the multi-editor template also
        // receives the editor count.
        if (ActivityUtils.isMultipleEditor(itemStatus)) {
            message = getString(R.string.edit_lock_menu_title_2, username, count);
        } else {
            message = getString(R.string.edit_lock_menu_title_1, username);
        }
        // Force unlock is offered only when the setting is enabled and the user is the file owner,
        // a company document manager, or marked as document manager by itemStatus.
        boolean isEnableManage = SettingsUtils.isEnableForceUnlock(code, getApplicationContext());
        boolean isUnlockManage = false;
        if (isEnableManage) {
            if (accessUserId == fileOwnerId || ActivityUtils.isCompanyDocumentManager(code, getApplicationContext())) {
                isUnlockManage = true;
            } else if (ActivityUtils.isDocumentManager(itemStatus)) {
                isUnlockManage = true;
            }
        }
        EditorLockDialog dialog = new EditorLockDialog(this, message, true, isUnlockManage);
        dialog.setOnItemClickListener(new EditorLockDialog.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int type) {
                // Type 1 requests an unlock, type 2 asks for confirmation before forcing one, and
                // type 5 overrides rights and downloads. Other types do nothing.
                if (type == 1) requestUnlock(fileId, code);
                else if (type == 2) {
                    MessageDialog messageDialog = new MessageDialog(OpenDocActivity.this);
                    messageDialog.setMessage(R.string.edit_lock_force_message);
                    messageDialog.setPositive(R.string.edit_lock_menu_force);
                    messageDialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                        @Override
                        public void onPositive() {
                            forceUnlock(fileId, code);
                        }

                        @Override
                        public void onNegative() {
                        
                        }
                    });
                    messageDialog.show();
                } else if (type == 5) {
                    /*Open with read-only rights*/
                    mDownloadFileInfo.rights = 270;
                    // download() reads mDownloadFileInfo, so the rights set just above are what
                    // OpenDocTask receives.
                    download();
                }
            }
        });
        dialog.show();
        return true;
    }

    /**
     * If no service can be built, the request is skipped without any feedback.
     */
    private void requestUnlock(long fileId, String code) {
        EditWebService service = Retrofit.create(code, EditWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        Call<ResponseBody> request = service.sendUnlockFileRequest(fileId);
        request.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String content) {
                if (!Json.check(content)) {
                    onFailure();
                } else {
                    JResult response = Json.fromJson(content, JResult.class);
                    // Success requires a non-null nested result equal to -1; anything else,
                    // including a null result, shows the failure toast. On success the apply
                    // dialog waits for the lock-refresh broadcast.
                    if (response.getResult() == null || response.getResult().getResult() != -1) {
                        onFailure();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.toast_apply_success_lock, Toast.LENGTH_SHORT).show();
                        mApplyEditorLockDialog = new UnlockApplyDialog(OpenDocActivity.this);
                        mApplyEditorLockDialog.show();
                    }
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.toast_apply_fail_lock, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void forceUnlock(long fileId, String code){
        EditWebService service = Retrofit.create(code, EditWebService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        Call<ResponseBody> request = service.forceUnlockFile(fileId);
        request.enqueue(new StringCallback() {
            @Override
            protected void onResponse(String content) {
                // Unlike requestUnlock, this reads the top-level result field of ResultToObject.
                if (Json.isNotJson(content)) {
                    onFailure();
                    return;
                }
                ResultToObject object = Json.fromJson(content, ResultToObject.class);
                if (object.result != -1) {
                    onFailure();
                    return;
                }
                Toast.makeText(getApplicationContext(), R.string.edit_lock_un_lock_success, Toast.LENGTH_SHORT).show();
                // After a successful force unlock the download starts with the rights already
                // stored in mDownloadFileInfo.
                download();
            }

            @Override
            protected void onFailure() {
                Toast.makeText(getApplicationContext(), R.string.edit_lock_un_lock_fail, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 获取文件信息回调
     */
    private final class OnFileCallback extends StringCallback {
        /**
         * Carries the request arguments so that the authorize dialog can be opened with the same
         * file, name and code.
         */
        long fileId;
        String filename;
        String code;

        OnFileCallback(long fileId, String filename, String code) {
            this.fileId = fileId;
            this.filename = filename;
            this.code = code;
        }

        @Override
        protected void onResponse(String content) {
            if (Json.isNotJson(content)) {
                showError(ErrorEnum.exception);
                return;
            }
            FileInfoResult v = Json.fromJson(content, FileInfoResult.class);
            // Result codes are checked in order: -3 shows the exist error, -4 the authorize
            // dialog, and any other value except -1 the exception error.
            if (v.result == -3) {
                showError(ErrorEnum.exist);
                return;
            }
            if (v.result == -4) {
                showAuthorizeDialog(fileId, filename, code);
                return;
            }
            if (v.result != -1) {
                showError(ErrorEnum.exception);
                return;
            }
            FileInfo fileInfo = v.data;
            // A deleted item is reported as an exception even though the request itself succeeded.
            if (ActivityUtils.isDelete(fileInfo.itemStatus)) {
                showError(ErrorEnum.exception);
                return;
            }
            // Without download rights the user is offered the authorization application instead of
            // an error.
            if (!ActivityUtils.isExistDownloadRights(fileInfo.rights)) {
                showAuthorizeDialog(fileId, filename, code);
                return;
            }
            /*Files in a workflow get edit rights only when opened for editing*/
            if (ActivityUtils.isProcess(fileInfo.processId, code, getApplicationContext())) {
                // The overrides below are applied in sequence, so later ones win. For example, a
                // workflow file opened with DATA_EDIT gets 510, but becomes 270 if it is also
                // being signed.
                if (mOnlyEdit) {
                    fileInfo.rights = 510;
                } else {
                    fileInfo.rights = 270;
                }
            }
            if (ActivityUtils.isSigning(fileInfo.itemStatus)) {
                fileInfo.rights = 270;
            }
            if (mOnlyRead || ActivityUtils.isOnlyDownloadRights(fileInfo.fName)) {
                fileInfo.rights = 270;
            }

            // Must be set before initView and download(), which take the server code from this
            // field.
            fileInfo.serveCode = code;
            initView(fileInfo);

            // The server's file name shadows the constructor field and decides the APK branch.
            String filename = fileInfo.fName;
            /*Installation package needs install permission before download*/
            if (filename.toLowerCase(Locale.getDefault()).endsWith(".apk")) {
                // For APKs the edit-lock check is skipped entirely. The download waits for
                // permission or for the user's choice in the dialog.
                if (installsPermission()) {
                    download();
                }
                return;
            }
            boolean isEdit = ActivityUtils.isExistEditRights(fileInfo.rights);
            boolean isEditOpen = SettingsUtils.isEditOn(code, getApplicationContext());
            // The lock dialog is considered only when rights still include editing after the
            // overrides, editing is enabled for this server, and the file has at least one editor.
            boolean isShowEditDialog = isEdit && isEditOpen && fileInfo.editorList != null && fileInfo.editorList.size() > 0;
            /*Show lock dialog*/
            if (isShowEditDialog) {
                // True means a dialog is now waiting for the user, so the download is left to its
                // buttons.
                if (showLockedDialog(fileId, fileInfo.itemStatus, fileInfo.ownerId, fileInfo.editorList, code)) {
                    return;
                }
            }
            download();
        }

        @Override
        protected void onFailure() {
            // Transport failures of the metadata request are reported as connection errors.
            showError(ErrorEnum.connect);
        }
    }

    /**
     * 下载文件回调
     */
    private final class OnDownloadCallback extends ProgressCallback {

        public OnDownloadCallback(File file) {
            // Download mode makes the base callback write the response body into the given file.
            super(file, Mode.download);
        }

        @Override
        protected void onProgress(final long contentLength, final long bytesWritten) {
            double result = bytesWritten * 100.0;
            // Percentages use the metadata size, not contentLength. For example, 512 bytes written
            // of 2048 gives 51200.0 / 2048 = 25.
            int percent = (int) (result / mDownloadFileInfo.fileSize);
            /*downloading progress*/
            progressBar.setProgress(percent);
        }

        @Override
        protected void onResponse(String response) {
            // Clearing mCall first keeps the duplicate guard in download() from returning.
            // download() then finds the full-length file and opens it, or starts again if the
            // length differs.
            mCall = null;
            download();
        }

        @Override
        protected void onFailure(int error) {
            // Any download error code ends the screen with the connection message.
            showError(ErrorEnum.connect);
        }
    }

    /**
     * Each value selects one message string in showError.
     */
    enum ErrorEnum {fail, support, rights, connect, exception, exist, network, disabled}
}
