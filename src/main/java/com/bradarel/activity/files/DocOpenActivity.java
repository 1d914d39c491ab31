/*
 * Opens one server-hosted document. It fetches the file's metadata through DocService, checks
 * existence, rights and edit lock, then either hands a complete cached copy to OpenDoc or starts
 * an IoService download whose progress comes back as broadcasts. Control runs from onCreate to
 * open(), which checks the network, then to open(fileId, name, code, flag), whose OnFileCallback
 * picks one outcome: an error dialog, ignore, the authorize dialog, the APK install check, the
 * lock dialog, or openFile. initView stores the reply in mDownloadFile. openFile and onReceive do
 * nothing until that field is set.
 */
package com.bradarel.activity.files;

import android.content.Context;
import android.content.DialogInterface;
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
import com.bradarel.activity.base.ClouDocActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.JResult;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.IoService;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeResource;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.api.DocService;
import com.bradarel.webservice.api.EditService;
import com.bradarel.widget.ApplySuccessDialog;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.NumberProgressBar;
import com.bradarel.widget.PositiveDialog;

import java.io.File;
import java.util.ArrayList;

public class DocOpenActivity extends ClouDocActivity implements View.OnClickListener {
    static final String TAG = DocOpenActivity.class.getName();

    /**
     * 用于在线文档打开
     */
    public final static String DATA_FILE_ID = "data_fileId";
    /**
     * Intent extra keys. DATA_FILE_ID and DATA_CODE are required, and onCreate finishes without
     * them. DATA_JSON is forwarded to IoService.download and enables the workshop-share path.
     * DATA_EDIT is read only for files whose processId is positive.
     */
    public final static String DATA_NAME = "data_name";
    public final static String DATA_CODE = "data_code";
    public final static String DATA_JSON = "data_json";
    public final static String DATA_EDIT = "data_edit";

    /**
     * Holds the dialog shown after an unlock request succeeds, so that a later unlock reply or an
     * edit-lock broadcast can dismiss it before opening again.
     */
    private ApplySuccessDialog mUnlockDialog;

    private ImageView iv_icon;
    private TextView tv_name;
    private TextView tv_size;
    private NumberProgressBar progressBar;
    private Button btn_open;

    /**
     * mFileId and mCode identify the document, and every broadcast in onReceive is matched against
     * both.
     */
    private long mFileId;
    /**
     * Starts as the name from the intent and is replaced by the server's name in initView.
     */
    private String mName;
    private String mCode;
    private String mJson;

    /**
     * Null until initView runs with a valid server reply, and openFile and onReceive return early
     * while it is null.
     */
    private BaseBizExInfo mDownloadFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doc_open);
        ImageView iv_back = findViewById(R.id.iv_back);
        iv_icon = findViewById(R.id.iv_icon);
        tv_name = findViewById(R.id.tv_name);
        tv_size = findViewById(R.id.tv_size);
        progressBar = findViewById(R.id.progressBar);
        btn_open = findViewById(R.id.btn_open);

        iv_back.setOnClickListener(this);
        btn_open.setOnClickListener(this);

        Intent intent = getIntent();
        // An id of 0 is the default when the extra is missing, so it counts as missing together
        // with a null code.
        mFileId = intent.getLongExtra(DATA_FILE_ID, 0);
        mName = intent.getStringExtra(DATA_NAME);
        mCode = intent.getStringExtra(DATA_CODE);
        mJson = intent.getStringExtra(DATA_JSON);
        if (mFileId == 0 || mCode == null) {
            finish();
            return;
        }

        if (mName != null) {
            iv_icon.setImageResource(MimeResource.huge(mName));
            tv_name.setText(mName);
        }

        // For names FileUtils reports as WPS-capable, a true result from PermissionUtils.overlays
        // opens at once. Otherwise the listener decides: positive goes to the overlay settings,
        // and negative fetches the file info directly, skipping the network and Wi-Fi checks in
        // open().
        if (mName != null && FileUtils.isSupportWPS(mName)) {
            if (PermissionUtils.overlays(this, new MessageDialog.OnItemClickListener() {
                @Override
                public void onPositive() {
                    PermissionUtils.settingOverlays(DocOpenActivity.this);
                }

                @Override
                public void onNegative() {
                    open(mFileId, mName, mCode, true);
                }
            })) {
                open();
            }
        } else {
            open();
        }

        Log.v(TAG, "onCreate");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "onDestroy");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A RESULT_OK under request 10001 opens the already loaded file in mode 1. Request 8
        // reruns the whole open() flow, but only on Marshmallow and later.
        if (requestCode == 10001) {
            if (resultCode == RESULT_OK) {
                openFile(1);
            }
        } else if (requestCode == 8) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                open();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The permission result for request 8 goes through onActivityResult with a forced
        // RESULT_OK, so it takes the same reopen path whatever grantResults holds.
        if (requestCode == 8) {
            onActivityResult(requestCode, RESULT_OK, getIntent());
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_back) {
            finish();
        } else if (v.getId() == R.id.btn_open) {
            open();
        }
    }

    @Override
    protected ArrayList<String> onFilters() {
        ArrayList<String> filters = new ArrayList<>();
        filters.add("com.bradarel.service.io.action.broadcast.progress");
        filters.add("com.bradarel.service.io.action.broadcast.complete");
        filters.add("com.bradarel.service.io.action.broadcast.error");
        filters.add("com.bradarel.broadcast.action.refresh.edit.lock");
        filters.add("com.bradarel.broadcast.action.refresh.rights");
        return filters;
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        // Broadcasts that arrive before the metadata is loaded are dropped. Every branch below
        // also ignores broadcasts whose code or file id differs from this activity's.
        if (isDestroyed() || mDownloadFile == null) {
            return;
        }
        if (action.equals("com.bradarel.service.io.action.broadcast.progress")) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String code = intent.getStringExtra("data_code");
            if (mCode.equals(code) && mFileId == fileId) {
                long progress = intent.getLongExtra("data_progress", 0);
                // Dividing as a double keeps the fraction. For example, 600 of 2400 bytes gives
                // 0.25, so the bar shows 25. The button stays disabled until a complete or error
                // broadcast for the same file enables it again.
                double percentage = progress / (double) mDownloadFile.getFileSize();
                int value = (int) (percentage * 100);
                progressBar.setProgress(value);
                btn_open.setEnabled(false);
            }
        } else if (action.equals("com.bradarel.service.io.action.broadcast.complete")) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String code = intent.getStringExtra("data_code");
            if (mCode.equals(code) && mFileId == fileId) {
                btn_open.setEnabled(true);
            }
        } else if (action.equals("com.bradarel.service.io.action.broadcast.error")) {
            long fileId = intent.getLongExtra("data_fileId", 0);
            String code = intent.getStringExtra("data_code");
            if (mCode.equals(code) && mFileId == fileId) {
                btn_open.setEnabled(true);
                Toast.makeText(this, R.string.toast_download_error, Toast.LENGTH_SHORT).show();
            }
        } else if (action.equals("com.bradarel.broadcast.action.refresh.edit.lock")) {
            String code = intent.getStringExtra("code");
            long fileId = intent.getLongExtra("fileId", 0);
            int type = intent.getIntExtra("type", 0);
            if (mCode.equals(code) && mFileId == fileId) {
                // Type 13 closes the unlock dialog and runs the full open() flow again. Type 15
                // shows the reject message in a dialog that cannot be cancelled and finishes the
                // activity when it is dismissed.
                if (type == 13) {
                    if (mUnlockDialog != null) {
                        mUnlockDialog.dismiss();
                    }
                    open(); // 再次执行打开操作
                } else if (type == 15) {
                    if (mUnlockDialog != null) {
                        mUnlockDialog.dismiss();
                    }
                    PositiveDialog dialog = new PositiveDialog(this);
                    dialog.setMessage(R.string.edit_lock_apply_reject_message);
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                    dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    });
                    dialog.show();
                }
            }
        } else if (action.equals("com.bradarel.broadcast.action.refresh.rights")) {
            String code = intent.getStringExtra("code");
            long fileId = intent.getLongExtra("fileId", 0);
            if (mCode.equals(code) && mFileId == fileId) {
                // A rights change fetches the file info again, without the network and Wi-Fi
                // checks, so rights and lock are evaluated afresh.
                open(mFileId, mName, mCode, false);
            }
        }
    }

    /**
     * 打开文档操作
     */
    private void open() {
        // Without a connection, the network error dialog finishes the activity. When
        // UIHelper.isWiFiOn returns true, the fetch waits for the user's positive answer, and a
        // negative answer does nothing.
        if (!NetWorkValidator.isConnected(getApplicationContext())) {
            showError(error.network);
            return;
        }
        if (UIHelper.isWiFiOn(getApplicationContext())) {
            MessageDialog dialog = new MessageDialog(this);
            dialog.setMessage(R.string.dialog_un_wifi_msg);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onNegative() {
                }

                @Override
                public void onPositive() {
                    open(mFileId, mName, mCode, true);
                }
            });
            dialog.show();
        } else {
            open(mFileId, mName, mCode, true);
        }
    }

    /**
     * 打开文档操作
     * 获取在线文件信息
     */
    private void open(long fileId, String name, String code, boolean showUnlockDialog) {
        // A null service shows the connect error. Otherwise the reply is handled asynchronously by
        // OnFileCallback.
        DocService service = Retrofit.create(code, DocService.class, getApplicationContext());
        if (service == null) {
            showError(error.connect);
            return;
        }
        service.getFileInfo(fileId).enqueue(new OnFileCallback(fileId, name, code, showUnlockDialog));
    }

    /**
     * 已经成功获得文件信息
     */
    private void initView(BaseBizExInfo file) {
        // Stores the reply for openFile and onReceive and shows the server's name, icon and
        // formatted size.
        mDownloadFile = file;

        this.mName = file.getfName();

        iv_icon.setImageResource(MimeResource.huge(mName));
        tv_name.setText(mName);
        tv_size.setText(FileUtils.formatSize(file.getFileSize()));

        long fileId = file.getFid();
        String version = file.getVersion();
        String code = mCode;
        long contentSize = file.getFileSize();
        // A complete download (IoService's, in log.Cache's folder) for this id, size, version and
        // code fills the bar to 100. A partial download shows its byte share instead, for example
        // 300 of 1200 bytes shows 25.
        File downFile = Cache.download(getApplicationContext(), fileId, version, code);
        if (downFile.exists() && downFile.length() == contentSize) {
            progressBar.setProgress(100);
        } else {
            if (downFile.exists()) {
                long progress = downFile.length();
                double percentage = progress / (double) contentSize;
                int value = (int) (percentage * 100);
                progressBar.setProgress(value);
            }
        }
    }

    /**
     * 忽略权限检查，直接以只读方式打开文件
     */
    private void ignore(BaseBizExInfo file, long fileId, String name, String code) {
        // The no-rights error marker carries no real identity, so the requested id and name are
        // written back with version "1.0". Rights are then fixed at 270, which includes bit 8, the
        // bit the save check tests, and the file opens in mode 1.
        long _fileId = file.getFid();
        int _fileType = file.getfType();
        if (_fileId == Constant.Doc.DOC_ERROR_NO_RIGHTS && _fileType == Constant.Doc.DOC_TYPE_ERROR) {
            file.setFid(fileId);
            file.setfName(name);
            file.setVersion("1.0");
        }
        file.setServerCode(code);
        file.setRights(270);

        initView(file);
        openFile(1);
    }

    /**
     * 判断编辑锁是否开启
     */
    private boolean isEditOpen(String code) {
        // Bit 4 of the server's file features enables the edit lock. For example, features 6 gives
        // 6 & 4 = 4, so it is on, while 3 gives 0.
        return (Servers.getSettings(code, getApplicationContext()).getFeature().getFileFeatures() & 4) == 4;
    }

    /**
     * 打开文件事件
     */
    private void openFile(int mode) {
        // A complete cached file opens directly with the given mode. Otherwise the button is
        // disabled and IoService downloads the file, which drives the progress broadcasts.
        if (mDownloadFile == null) {
            return;
        }

        String code = mDownloadFile.getServerCode();
        long fileId = mDownloadFile.getFid();
        long parentId = mDownloadFile.getParentFolderId();
        String name = mDownloadFile.getfName();
        String version = mDownloadFile.getVersion();
        long contentSize = mDownloadFile.getFileSize();
        int rights = mDownloadFile.getRights();

        File downFile = Cache.download(getApplicationContext(), fileId, version, code);
        // A cached file counts as complete only when its length equals the server's file size
        // exactly.
        if (downFile.exists() && downFile.length() == contentSize) {
            OpenDoc.openFile(code, fileId, parentId, name, version, mode, rights, this);
        } else {
            btn_open.setEnabled(false);
            IoService.download(mode, fileId, parentId, contentSize, name, version, code, 1, mJson, getApplicationContext());
        }
    }

    /**
     * Each value selects one message in showError.
     */
    enum error {
        fail,           // 打开失败
        support,        // 不支持WPS打开
        rights,         // 缺少"保存"权限
        connect,        // 未连接
        exception,      // 服务器异常
        exist,          // 文件已不存在
        network         // 无网络
    }

    /**
     * 显示错误
     *
     * @param type 错误类型
     */
    private void showError(error type) {
        if (isDestroyed()) {
            return;
        }
        // The fail message is the default. The dialog cannot be cancelled, and its positive button
        // finishes the activity, so every error ends this screen.
        String message = getString(R.string.toast_open_file_error);
        switch (type) {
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
        }
        PositiveDialog dialog = new PositiveDialog(this);
        dialog.setMessage(message);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnPositiveListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 判断是否有安装未知来源应用权限（Android O兼容），没有则弹窗提示
     */
    private boolean installsPermission() {
        if (isDestroyed()) {
            return false;
        }

        // Before Android O there is no per-app install permission, so the check passes. When the
        // check fails, the dialog's negative button still opens the file in mode 1, and its
        // positive button opens the install settings. Returning false keeps the caller from
        // opening.
        boolean result = Build.VERSION.SDK_INT < Build.VERSION_CODES.O || getPackageManager().canRequestPackageInstalls();
        if (result) {
            return true;
        }

        MessageDialog dialog = new MessageDialog(this);
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.dialog_apk_installs_error);
        dialog.setNegative(R.string.dialog_edit_continue);
        dialog.setPositive(R.string.dialog_apk_setting);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {

            @Override
            public void onNegative() {
                openFile(1);
            }

            @Override
            public void onPositive() {
                OpenDoc.installsSetting(DocOpenActivity.this);
            }
        });
        dialog.show();
        return false;
    }

    /**
     * 显示权限不足对话框
     */
    private void showAuthorizeDialog(long fileId, String name, String code) {
        // The negative button only finishes the activity. The positive button first starts an
        // authorization request for this file through MenuViewListenerImpl and then finishes.
        if (isDestroyed()) {
            return;
        }
        final MessageDialog dialog = new MessageDialog(this);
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
                MenuViewListenerImpl listener = MenuViewListenerImpl.newInstance(DocOpenActivity.this);
                listener.openAuthorizeApply(fileId, 1, 1, name, code);
                finish();
            }
        });
        dialog.show();
    }

    /**
     * 显示文件锁定对话框
     */
    private boolean showLockedDialog(final long fileId, final int editor, String userName, String groupName, final String code) {
        if (isDestroyed()) {
            return false;
        }

        // The dialog appears only when another user holds the lock. For example, editor 42 with
        // userId 7 shows it, while editor 0 or 7 returns false, and the caller then opens in mode
        // 2.
        int userId = AuthorizationConfig.userId(code, getApplicationContext());

        if (editor > 0 && editor != userId) {
            // The locking user is shown as group name, underscore, user name.
            final String user = groupName + "_" + userName;

            MessageDialog dialog = new MessageDialog(this);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setMessage(getString(R.string.dialog_edit_message, user));
            dialog.setNegative(R.string.dialog_edit_continue);
            dialog.setPositive(R.string.dialog_edit_locked);
            dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                @Override
                public void onNegative() {
                    openFile(1);
                }

                @Override
                public void onPositive() {
                    unlock(fileId);
                }
            });
            dialog.show();
            return true;
        } else {
            return false;
        }
    }

    /**
     * 申请解锁
     */
    private void unlock(long fileId) {
        // The service is built from mCode, and when it is null the request is silently skipped.
        EditService service = Retrofit.create(mCode, EditService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        service.sendUnlockFileRequest(fileId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String value) {
                if (!Json.check(value)) {
                    onFailure();
                    return;
                }
                JResult r = Json.fromJson(value, JResult.class);
                // A result of -1 is the success value here, as in the metadata replies. Any older
                // dialog is dismissed first, so only one is shown, and Cache.lock records this
                // file.
                if (r.getResult() != null && r.getResult().getResult() == -1) {
                    if (mUnlockDialog != null) {
                        mUnlockDialog.dismiss();
                    }
                    mUnlockDialog = new ApplySuccessDialog(DocOpenActivity.this);
                    mUnlockDialog.OnCloseListener(new ApplySuccessDialog.OnCloseListener() {
                        @Override
                        public void close() {
                            finish();
                        }
                    });
                    mUnlockDialog.show();
                    Cache.lock(getApplicationContext(), mFileId);
                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                Toast.makeText(DocOpenActivity.this, R.string.toast_apply_fail_lock, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * 发送编辑锁通知
     */
    public static void sendEditLockNotification(final long fileId, final String code, final int type, final Context context) {
        DocService service = Retrofit.create(code, DocService.class, context);
        if (service == null) {
            return;
        }
        service.getFileInfo(fileId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String value) {
                if (!Json.check(value)) {
                    return;
                }
                BaseBizEx base = Json.fromJson(value, BaseBizEx.class);
                if (base == null || base.getResult().getResult() != -1) {
                    return;
                }
                BaseBizExInfo downloadFile = base.getInfo();
                if (downloadFile == null) {
                    return;
                }

                String name = downloadFile.getfName();
                NotificationUtils.editLockByRequest(code, name, fileId, type, context);
                Cache.removeLock(context, fileId);
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * Keeps the requested id, name and code, because a server error reply carries marker values in
     * place of them.
     */
    private final class OnFileCallback extends StringCallback {
        long fileId;
        String filename;
        String code;
        boolean showUnlockDialog;

        OnFileCallback(long fileId, String filename, String code, boolean showUnlockDialog) {
            this.fileId = fileId;
            this.filename = filename;
            this.code = code;
            this.showUnlockDialog = showUnlockDialog;
        }

        @Override
        protected void onResponse(String value) {
            // Malformed JSON, a result other than -1, or missing info all show the exception
            // error, which finishes the activity.
            if (!Json.check(value)) {
                showError(error.exception);
                return;
            }
            BaseBizEx base = Json.fromJson(value, BaseBizEx.class);
            if (base == null || base.getResult() == null || base.getResult().getResult() != -1) {
                showError(error.exception);
                return;
            }

            BaseBizExInfo file = base.getInfo();
            if (file == null) {
                showError(error.exception);
                return;
            }
            // This local fileId shadows the field and holds the server's value, which may be an
            // error marker. It is also the id passed to showLockedDialog.
            long fileId = file.getFid();
            int fileType = file.getfType();

            if (fileId == Constant.Doc.DOC_ERROR_NOT_EXIST && fileType == Constant.Doc.DOC_TYPE_ERROR) {
                showError(error.exist);
                return;
            }

            // 开启协同共享时，忽略“权限不足”的提示
            Context context = getApplicationContext();
            // The workshop-share path runs before any rights check, so both the no-rights marker
            // and a missing save bit are bypassed there.
            if (UIHelper.isWorkshopShareFile(context) && mJson != null) {
                ignore(file, this.fileId, this.filename, this.code);
                return;
            }

            if (fileId == Constant.Doc.DOC_ERROR_NO_RIGHTS && fileType == Constant.Doc.DOC_TYPE_ERROR) {
                showAuthorizeDialog(this.fileId, this.filename, this.code);
                return;
            }

            int rights = UIHelper.makeRights(file.getRights(), this.code, getApplicationContext());
            // Either the exact value 2048 or bit 8 counts as save rights. For example, 12 passes
            // because 12 & 8 = 8, while 4 fails.
            boolean canSave = (rights == 2048) || (rights & 8) == 8;
            if (!canSave) {
                showAuthorizeDialog(this.fileId, this.filename, this.code);
                return;
            }

            // Files with a positive processId get fixed rights of 510 when DATA_EDIT is true,
            // otherwise 270. This override happens after the save check.
            if (file.getProcessId() > 0) {
                boolean edit = getIntent().getBooleanExtra(DATA_EDIT, false);
                rights = edit ? 510 : 270;
            }
            file.setRights(rights);
            file.setServerCode(this.code);

            initView(file);

            // APK files skip the lock check and open in mode 1 only when the install permission
            // check passes.
            if (file.getfName().toLowerCase().endsWith(".apk")) {
                if (installsPermission()) {
                    openFile(1);
                }
                return;
            }

            // 如果有编辑权限，判断是否已锁定
            if (UIHelper.isEditRights(rights) && isEditOpen(this.code)) {
                final int editor = file.getEditorId();
                final String userName = file.getEditorName();
                final String groupName = file.getEditorGroupName();
                if (showLockedDialog(fileId, editor, userName, groupName, this.code)) {
                    return;
                }
                openFile(2);
            } else {
                openFile(1);
            }
        }

        @Override
        protected void onFailure() {
            // A failed request shows the connect error.
            showError(error.connect);
        }
    }
}
