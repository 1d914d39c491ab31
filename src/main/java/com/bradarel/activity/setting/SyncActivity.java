/*
 * Drives a settings screen that turns syncing on or off for four sources (a chosen directory, plus
 * the wechat, qq and ding sources) and shows each source's sync status. onCreate binds the views,
 * then initialize reads whether the sync worker is running and calls initializeSwitch(0), which
 * rebuilds every row from the saved switch preferences and a JSON status snapshot. Switch changes,
 * folder picks and storage-access grants write preferences and then refresh only the affected row.
 * Broadcasts from the worker keep mWorkRunning and the rows current while the screen is open. The
 * sync button starts or cancels the worker depending on mWorkRunning.
 */
package com.bradarel.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.R;
import com.bradarel.activity.AppCompatActivity;
import com.bradarel.activity.browser.FilesBrowserActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.UploadScanningInfo;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;
import com.bradarel.widget.dialog.MessageDialog;

import java.util.Date;

public class SyncActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Request codes that onActivityResult uses to tell results apart: the folder browser for the
     * dir source, and the document-tree pickers for the wechat and qq sources.
     */
    private static final int request_code_dir = 1;
    private static final int request_code_saf_w = 2;
    private static final int request_code_saf_q = 3;

    private SwitchCompat switch_sync_dir;
    private LinearLayout layout_sync_dir;
    private TextView tv_sync_dir;
    private LinearLayout layout_sync_dir_progress;
    private TextView tv_sync_dir_progress;
    private ImageView iv_sync_dir_folder;

    private SwitchCompat switch_sync_wechat;
    private LinearLayout layout_sync_wechat_progress;
    private TextView tv_sync_wechat_progress;
    private ImageView iv_sync_wechat_folder;

    private SwitchCompat switch_sync_qq;
    private LinearLayout layout_sync_qq_progress;
    private TextView tv_sync_qq_progress;
    private ImageView iv_sync_qq_folder;

    private SwitchCompat switch_sync_ding_talk;
    private LinearLayout layout_sync_ding_progress;
    private TextView tv_sync_ding_progress;
    private ImageView iv_sync_ding_folder;

    private Button btn_sync;

    /**
     * Mirrors whether the sync worker is active. It is read from ServicesManager in initialize,
     * set true by the running broadcast and set false only by a complete broadcast with no
     * data_type. It decides what btn_sync does and whether a stored status of 1 to 3 counts as
     * live in isRunning.
     */
    boolean mWorkRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sync);
        findViewById(R.id.iv_back).setOnClickListener(this);

        switch_sync_dir = findViewById(R.id.switch_sync_dir);
        layout_sync_dir = findViewById(R.id.layout_sync_dir);
        tv_sync_dir = findViewById(R.id.tv_sync_dir);
        layout_sync_dir_progress = findViewById(R.id.layout_sync_dir_progress);
        tv_sync_dir_progress = findViewById(R.id.tv_sync_dir_progress);
        iv_sync_dir_folder = findViewById(R.id.iv_sync_dir_folder);

        switch_sync_wechat = findViewById(R.id.switch_sync_wechat);
        layout_sync_wechat_progress = findViewById(R.id.layout_sync_wechat_progress);
        tv_sync_wechat_progress = findViewById(R.id.tv_sync_wechat_progress);
        iv_sync_wechat_folder = findViewById(R.id.iv_sync_wechat_folder);

        switch_sync_qq = findViewById(R.id.switch_sync_qq);
        layout_sync_qq_progress = findViewById(R.id.layout_sync_qq_progress);
        tv_sync_qq_progress = findViewById(R.id.tv_sync_qq_progress);
        iv_sync_qq_folder = findViewById(R.id.iv_sync_qq_folder);

        switch_sync_ding_talk = findViewById(R.id.switch_sync_ding_talk);
        layout_sync_ding_progress = findViewById(R.id.layout_sync_ding_progress);
        tv_sync_ding_progress = findViewById(R.id.tv_sync_ding_progress);
        iv_sync_ding_folder = findViewById(R.id.iv_sync_ding_folder);

        btn_sync = findViewById(R.id.btn_sync);

        findViewById(R.id.btn_log).setOnClickListener(this);
        findViewById(R.id.iv_setting).setOnClickListener(this);

        // All view fields must be bound before initialize runs, because initialize and
        // initializeSwitch touch every one of them.
        initialize();
    }

    /**
     * Puts the screen into a known state: every optional row and folder icon is hidden, then
     * initializeSwitch(0) reveals what the saved settings and status call for.
     */
    private void initialize() {
        Context context = getApplicationContext();
        // This is read before initializeSwitch(0), because isRunning depends on it when deciding
        // how to show each stored status.
        mWorkRunning = ServicesManager.newInstance(context).isRunningSyncWorker();

        layout_sync_dir.setVisibility(View.GONE);
        layout_sync_dir_progress.setVisibility(View.GONE);

        layout_sync_wechat_progress.setVisibility(View.GONE);

        layout_sync_qq_progress.setVisibility(View.GONE);

        layout_sync_ding_progress.setVisibility(View.GONE);

        // Only this method and the running broadcast hide the folder icons. initializeSwitch only
        // ever makes them visible, so an icon shown for one run stays shown until one of those two
        // hides it.
        iv_sync_dir_folder.setVisibility(View.GONE);
        iv_sync_wechat_folder.setVisibility(View.GONE);
        iv_sync_qq_folder.setVisibility(View.GONE);
        iv_sync_ding_folder.setVisibility(View.GONE);

        // Switches are set checked here before any listener is attached. As a result, restoring
        // the saved state does not call onCheckedChanged, which would otherwise rewrite
        // preferences or open the permission dialogs on every launch.
        initializeSwitch(0);

        switch_sync_dir.setOnCheckedChangeListener(this);
        switch_sync_wechat.setOnCheckedChangeListener(this);
        switch_sync_qq.setOnCheckedChangeListener(this);
        switch_sync_ding_talk.setOnCheckedChangeListener(this);

        btn_sync.setOnClickListener(this);
        // The label reflects only the state at launch. Later changes come from onReceive, and
        // onClick does not set the label when it starts a run.
        btn_sync.setText(mWorkRunning ? R.string.setting_sync_stop : R.string.setting_sync_start);
    }

    /**
     * Rebuilds one source row from its preferences, or all four rows when id is 0. A specific
     * switch id refreshes only that row and leaves the switch alone, because the caller has just
     * changed it. The snapshot is parsed once per call, and it stays null if Json.check rejects
     * the stored text. Each row picks one of three forms. A missing snapshot, or a status or time
     * of 0, shows the normal text with a count of 0. A live status shows await, scanning or
     * progress. Any other status shows the stored count and the formatted finish time.
     */
    private void initializeSwitch(int id) {
        Context context = getApplicationContext();
        String info = Preferences.Sync.getSyncStatus(context);
        UploadScanningInfo scanningInfo = null;
        if (Json.check(info)) {
            scanningInfo = Json.fromJson(info, UploadScanningInfo.class);
        }

        // Only the dir row also has a path line (tv_sync_dir) and a clickable layout that opens
        // the folder browser. That is why only this block sets a click listener and toggles
        // layout_sync_dir.
        if (id == 0 || id == R.id.switch_sync_dir) {
            if (Preferences.Sync.isSettingSync("sync_dir", context)) {
                if (id == 0) {
                    switch_sync_dir.setChecked(true);
                }

                layout_sync_dir.setOnClickListener(this);

                String folder = Preferences.Sync.getSettingSyncDir(context);
                tv_sync_dir.setText(folder);

                // The time check matters as well as the status: a status left at its default 0, or
                // a time never recorded, must not be formatted as a real date.
                if (scanningInfo == null || scanningInfo.dir_status == 0 || scanningInfo.dir_time == 0) {
                    String status = getString(R.string.setting_sync_normal, 0);
                    tv_sync_dir_progress.setText(status);
                } else if (isRunning(scanningInfo.dir_status)) {
                    // These three separate ifs rely on isRunning having already limited the status
                    // to 1, 2 or 3, so exactly one of them sets the text.
                    if (scanningInfo.dir_status == 1) {
                        tv_sync_dir_progress.setText(R.string.setting_sync_await);
                    }
                    if (scanningInfo.dir_status == 2) {
                        tv_sync_dir_progress.setText(R.string.setting_sync_scanning);
                    }
                    if (scanningInfo.dir_status == 3) {
                        int scanning = scanningInfo.wechat_scanning;
                        // The stored progress is shown one-based. A stored dir_progress of 4 with
                        // a scanning count of 10 is passed to setting_sync_progress as (10, 5).
                        int progress = scanningInfo.dir_progress + 1;
                        String status = getString(R.string.setting_sync_progress, scanning, progress);
                        tv_sync_dir_progress.setText(status);

                        // A folderId of 0 or below means no target folder is known, so the icon
                        // stays hidden rather than opening nothing.
                        if (scanningInfo.dir_folderId > 0) {
                            iv_sync_dir_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.dir_folderId));
                            iv_sync_dir_folder.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String progress = getString(R.string.setting_sync_normal, scanningInfo.dir_progress);
                    // The count and the formatted dir_time are joined with two spaces. For
                    // example, a normal text for 12 is followed by two spaces and the date and
                    // time that TimeUtils.formatYearDayTime gives for that epoch-millisecond
                    // value.
                    progress = progress + "  " + TimeUtils.formatYearDayTime(new Date(scanningInfo.dir_time));
                    tv_sync_dir_progress.setText(progress);

                    if (scanningInfo.dir_folderId > 0) {
                        iv_sync_dir_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.dir_folderId));
                        iv_sync_dir_folder.setVisibility(View.VISIBLE);
                    }
                }

                layout_sync_dir.setVisibility(View.VISIBLE);
                layout_sync_dir_progress.setVisibility(View.VISIBLE);
            } else {
                layout_sync_dir.setVisibility(View.GONE);
                layout_sync_dir_progress.setVisibility(View.GONE);
            }
        }

        if (id == 0 || id == R.id.switch_sync_wechat) {
            // From here down, the wechat, qq and ding blocks follow the same three-way status
            // logic as the dir block, using their own prefixed snapshot fields and views. They
            // have no path line.
            if (Preferences.Sync.isSettingSync("sync_wechat", context)) {
                if (id == 0) {
                    switch_sync_wechat.setChecked(true);
                }

                if (scanningInfo == null || scanningInfo.wechat_status == 0 || scanningInfo.wechat_time == 0) {
                    String status = getString(R.string.setting_sync_normal, 0);
                    tv_sync_wechat_progress.setText(status);
                } else if (isRunning(scanningInfo.wechat_status)) {
                    if (scanningInfo.wechat_status == 1) {
                        tv_sync_wechat_progress.setText(R.string.setting_sync_await);
                    }
                    if (scanningInfo.wechat_status == 2) {
                        tv_sync_wechat_progress.setText(R.string.setting_sync_scanning);
                    }
                    if (scanningInfo.wechat_status == 3) {
                        int scanning = scanningInfo.wechat_scanning;
                        int progress = scanningInfo.wechat_progress + 1;
                        String status = getString(R.string.setting_sync_progress, scanning, progress);
                        tv_sync_wechat_progress.setText(status);

                        if (scanningInfo.wechat_folderId > 0) {
                            iv_sync_wechat_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.wechat_folderId));
                            iv_sync_wechat_folder.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String progress = getString(R.string.setting_sync_normal, scanningInfo.wechat_progress);
                    progress = progress + "  " + TimeUtils.formatYearDayTime(new Date(scanningInfo.wechat_time));
                    tv_sync_wechat_progress.setText(progress);

                    if (scanningInfo.wechat_folderId > 0) {
                        iv_sync_wechat_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.wechat_folderId));
                        iv_sync_wechat_folder.setVisibility(View.VISIBLE);
                    }
                }
                layout_sync_wechat_progress.setVisibility(View.VISIBLE);
            } else {
                layout_sync_wechat_progress.setVisibility(View.GONE);
            }
        }

        if (id == 0 || id == R.id.switch_sync_qq) {
            if (Preferences.Sync.isSettingSync("sync_qq", context)) {
                if (id == 0) {
                    switch_sync_qq.setChecked(true);
                }

                if (scanningInfo == null || scanningInfo.qq_status == 0 || scanningInfo.qq_time == 0) {
                    String status = getString(R.string.setting_sync_normal, 0);
                    tv_sync_qq_progress.setText(status);
                } else if (isRunning(scanningInfo.qq_status)) {
                    if (scanningInfo.qq_status == 1) {
                        tv_sync_qq_progress.setText(R.string.setting_sync_await);
                    }
                    if (scanningInfo.qq_status == 2) {
                        tv_sync_qq_progress.setText(R.string.setting_sync_scanning);
                    }
                    if (scanningInfo.qq_status == 3) {
                        int scanning = scanningInfo.qq_scanning;
                        int progress = scanningInfo.qq_progress + 1;
                        String status = getString(R.string.setting_sync_progress, scanning, progress);
                        tv_sync_qq_progress.setText(status);

                        if (scanningInfo.qq_folderId > 0) {
                            iv_sync_qq_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.qq_folderId));
                            iv_sync_qq_folder.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String progress = getString(R.string.setting_sync_normal, scanningInfo.qq_progress);
                    progress = progress + "  " + TimeUtils.formatYearDayTime(new Date(scanningInfo.qq_time));
                    tv_sync_qq_progress.setText(progress);

                    if (scanningInfo.qq_folderId > 0) {
                        iv_sync_qq_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.qq_folderId));
                        iv_sync_qq_folder.setVisibility(View.VISIBLE);
                    }
                }
                layout_sync_qq_progress.setVisibility(View.VISIBLE);
            } else {
                layout_sync_qq_progress.setVisibility(View.GONE);
            }
        }

        if (id == 0 || id == R.id.switch_sync_ding_talk) {
            if (Preferences.Sync.isSettingSync("sync_ding_talk", context)) {
                if (id == 0) {
                    switch_sync_ding_talk.setChecked(true);
                }

                if (scanningInfo == null || scanningInfo.ding_status == 0 || scanningInfo.ding_time == 0) {
                    String status = getString(R.string.setting_sync_normal, 0);
                    tv_sync_ding_progress.setText(status);
                } else if (isRunning(scanningInfo.ding_status)) {
                    if (scanningInfo.ding_status == 1) {
                        tv_sync_ding_progress.setText(R.string.setting_sync_await);
                    }
                    if (scanningInfo.ding_status == 2) {
                        tv_sync_ding_progress.setText(R.string.setting_sync_scanning);
                    }
                    if (scanningInfo.ding_status == 3) {
                        int scanning = scanningInfo.ding_scanning;
                        int progress = scanningInfo.ding_progress + 1;
                        String status = getString(R.string.setting_sync_progress, scanning, progress);
                        tv_sync_ding_progress.setText(status);

                        if (scanningInfo.ding_folderId > 0) {
                            iv_sync_ding_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.ding_folderId));
                            iv_sync_ding_folder.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    String progress = getString(R.string.setting_sync_normal, scanningInfo.ding_progress);
                    progress = progress + "  " + TimeUtils.formatYearDayTime(new Date(scanningInfo.ding_time));
                    tv_sync_ding_progress.setText(progress);

                    if (scanningInfo.ding_folderId > 0) {
                        iv_sync_ding_folder.setOnClickListener(new OnFolderClickListener(scanningInfo.ding_folderId));
                        iv_sync_ding_folder.setVisibility(View.VISIBLE);
                    }
                }
                layout_sync_ding_progress.setVisibility(View.VISIBLE);
            } else {
                layout_sync_ding_progress.setVisibility(View.GONE);
            }
        }
    }

    // statuses 1..3 (await, scanning, progress) only count while the worker runs
    private boolean isRunning(int status) {
        return mWorkRunning && (status == 1 || status == 2 || status == 3);
    }

    /**
     * Handles the back arrow, the dir-folder row, the start and stop button, and the log and
     * settings links, all by view id.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.iv_back) {
            finish();
        } else if (id == R.id.layout_sync_dir) {
            Intent intent = new Intent(getApplicationContext(), FilesBrowserActivity.class);
            // data_mode 2 is passed to FilesBrowserActivity as is. The chosen path comes back as
            // the "data" extra in onActivityResult under request_code_dir.
            intent.putExtra("data_mode", 2);
            startActivityForResult(intent, request_code_dir);
        } else if (id == R.id.btn_sync) {
            // Stopping is shown right away: every row and the button switch to the cancel text,
            // and the button is disabled. It is enabled again only by the complete broadcast that
            // has no data_type, which prevents a second cancel or a restart while the worker winds
            // down.
            if (mWorkRunning) {
                tv_sync_dir_progress.setText(R.string.setting_sync_cancel);
                tv_sync_wechat_progress.setText(R.string.setting_sync_cancel);
                tv_sync_qq_progress.setText(R.string.setting_sync_cancel);
                tv_sync_ding_progress.setText(R.string.setting_sync_cancel);

                btn_sync.setText(R.string.setting_sync_cancel);
                btn_sync.setEnabled(false);
                ServicesManager.newInstance(getApplicationContext()).cancelSyncWorker();
            } else {
                // Starting changes nothing on screen. The button becomes "stop" and mWorkRunning
                // becomes true only when the running broadcast arrives.
                ServicesManager.newInstance(getApplicationContext()).enqueueSyncWorker(false);
            }
        } else if (id == R.id.btn_log) {
            Intent intent = new Intent(getApplicationContext(), SyncLogActivity.class);
            startActivity(intent);
        } else if (id == R.id.iv_setting) {
            Intent intent = new Intent(getApplicationContext(), SyncSettingActivity.class);
            startActivity(intent);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        final int id = buttonView.getId();

        Logger.w("onCheckedChanged id " + id + " isChecked " + isChecked);

        if (id == R.id.switch_sync_dir) {
            Preferences.Sync.setSettingSync("sync_dir", isChecked, getApplicationContext());

            initializeSwitch(id);
        } else if (id == R.id.switch_sync_wechat) {
            // On API 26 and above, turning on wechat sync first asks for access to a document
            // tree. Below that level, or when switching off, it falls through and saves the value
            // directly.
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String tips = getString(R.string.setting_sync_permission, getString(R.string.setting_sync_wechat));
                MessageDialog dialog = new MessageDialog(this);
                // The dialog cannot be dismissed by back or by an outside tap. It must end through
                // onNegative or onPositive, so the switch is never left checked with its
                // preference unsaved.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(tips);
                dialog.setPositive(R.string.setting);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onNegative() {
                        // Unchecking here calls onCheckedChanged again with false, which takes the
                        // else branch and saves false for sync_wechat.
                        switch_sync_wechat.setChecked(false);
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        // The persistable flag lets onActivityResult call
                        // takePersistableUriPermission on the returned tree, so access lasts
                        // beyond this process.
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        String uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";
                        // EXTRA_INITIAL_URI only sets where the picker opens. The user can still
                        // pick another tree, which onActivityResult then rejects.
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
                        startActivityForResult(intent, request_code_saf_w);
                    }
                });
                dialog.show();
            } else {
                Preferences.Sync.setSettingSync("sync_wechat", isChecked, getApplicationContext());

                initializeSwitch(id);
            }
        } else if (id == R.id.switch_sync_qq) {
            // Same flow as the wechat branch above, for the qq source: request_code_saf_q, its own
            // initial URI, and its own switch and preference key.
            if (isChecked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String tips = getString(R.string.setting_sync_permission, getString(R.string.setting_sync_qq));
                MessageDialog dialog = new MessageDialog(this);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage(tips);
                dialog.setPositive(R.string.setting);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onNegative() {
                        switch_sync_qq.setChecked(false);
                    }

                    @Override
                    public void onPositive() {
                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION | Intent.FLAG_GRANT_PREFIX_URI_PERMISSION);
                        String uri = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";
                        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, Uri.parse(uri));
                        startActivityForResult(intent, request_code_saf_q);
                    }
                });
                dialog.show();
            } else {
                Preferences.Sync.setSettingSync("sync_qq", isChecked, getApplicationContext());

                initializeSwitch(id);
            }
        } else if (id == R.id.switch_sync_ding_talk) {
            Preferences.Sync.setSettingSync("sync_ding_talk", isChecked, getApplicationContext());

            initializeSwitch(id);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not read. Any non-null result with a "data" extra is taken as the new
        // folder, both shown and saved.
        if (requestCode == request_code_dir && data != null) {
            String folder = data.getStringExtra("data");
            tv_sync_dir.setText(folder);
            Preferences.Sync.setSettingSyncDir(folder, getApplicationContext());
        } else if (requestCode == request_code_saf_w) {
            // A null Intent means the picker was dismissed. Unchecking the switch then runs
            // onCheckedChanged with false, which saves false and refreshes the row.
            if (data == null) {
                switch_sync_wechat.setChecked(false);
                return;
            }

            Uri uri = data.getData();

            String target = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";
            // Only a tree URI whose string matches target exactly is accepted. Any other folder,
            // or a null URI, unchecks the switch, so sync is never turned on for a tree it was not
            // meant to read.
            if (uri != null && target.equals(uri.toString())) {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // The switch is normally still checked from the user's tap, so this call usually
                // changes nothing and does not fire the listener. That is why the preference and
                // row refresh are done explicitly on the next two lines.
                switch_sync_wechat.setChecked(true);
                Preferences.Sync.setSettingSync("sync_wechat", true, getApplicationContext());
                initializeSwitch(R.id.switch_sync_wechat);
            } else {
                switch_sync_wechat.setChecked(false);
            }
        } else if (requestCode == request_code_saf_q) {
            // Same validation as the wechat branch above, for the qq tree and preference.
            if (data == null) {
                switch_sync_qq.setChecked(false);
                return;
            }

            Uri uri = data.getData();

            String target = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";
            if (uri != null && target.equals(uri.toString())) {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                switch_sync_qq.setChecked(true);
                Preferences.Sync.setSettingSync("sync_qq", true, getApplicationContext());
                initializeSwitch(R.id.switch_sync_qq);
            } else {
                switch_sync_qq.setChecked(false);
            }
        }
    }

    @Override
    protected ReceiveInfo onReceiveInfo() {
        return ReceiveInfo.get(new String[]{"com.bradarel.core.broadcast.action.sync.running", "com.bradarel.core.broadcast.action.sync.scanning",
                "com.bradarel.core.broadcast.action.sync.progress", "com.bradarel.core.broadcast.action.sync.complete"});
    }

    @Override
    protected void onReceive(Intent intent, String action) {
        if (action.equals("com.bradarel.core.broadcast.action.sync.running")) {
            // A new run starts, so the folder icons left over from the previous run are hidden
            // until progress broadcasts bring them back.
            mWorkRunning = true;
            btn_sync.setText(R.string.setting_sync_stop);

            iv_sync_dir_folder.setVisibility(View.GONE);
            iv_sync_wechat_folder.setVisibility(View.GONE);
            iv_sync_qq_folder.setVisibility(View.GONE);
            iv_sync_ding_folder.setVisibility(View.GONE);
        } else if (action.equals("com.bradarel.core.broadcast.action.sync.scanning")) {
            final String type = intent.getStringExtra("data_type");
            if (type == null) {
                return;
            }

            // These blocks assume sources are scanned in the order DIR, WECHAT, QQ, DING. When one
            // source starts scanning, every later source is marked as awaiting and earlier ones
            // keep their text. For example, "QQ" sets the qq row to scanning and the ding row to
            // await, and leaves dir and wechat unchanged.
            if (type.equals("DIR")) {
                tv_sync_dir_progress.setText(R.string.setting_sync_scanning);
                tv_sync_wechat_progress.setText(R.string.setting_sync_await);
                tv_sync_qq_progress.setText(R.string.setting_sync_await);
                tv_sync_ding_progress.setText(R.string.setting_sync_await);
            }

            if (type.equals("WECHAT")) {
                tv_sync_wechat_progress.setText(R.string.setting_sync_scanning);
                tv_sync_qq_progress.setText(R.string.setting_sync_await);
                tv_sync_ding_progress.setText(R.string.setting_sync_await);
            }

            if (type.equals("QQ")) {
                tv_sync_qq_progress.setText(R.string.setting_sync_scanning);
                tv_sync_ding_progress.setText(R.string.setting_sync_await);
            }

            if (type.equals("DING")) {
                tv_sync_ding_progress.setText(R.string.setting_sync_scanning);
            }
        } else if (action.equals("com.bradarel.core.broadcast.action.sync.progress")) {
            final String type = intent.getStringExtra("data_type");
            if (type == null) {
                return;
            }

            final int scanning = intent.getIntExtra("data_scanning", 0);
            // data_progress is shown one-based, as in initializeSwitch: a broadcast with
            // data_scanning 8 and data_progress 0 displays (8, 1).
            final int progress = intent.getIntExtra("data_progress", 0) + 1;
            // If the extra is missing, folderId is 0. The icon is still shown, but
            // OnFolderClickListener does nothing for 0.
            final long folderId = intent.getLongExtra("data_folderId", 0);
            final String status = getString(R.string.setting_sync_progress, scanning, progress);

            if (type.equals("DIR")) {
                tv_sync_dir_progress.setText(status);

                iv_sync_dir_folder.setOnClickListener(new OnFolderClickListener(folderId));
                iv_sync_dir_folder.setVisibility(View.VISIBLE);
            }

            if (type.equals("WECHAT")) {
                tv_sync_wechat_progress.setText(status);

                iv_sync_wechat_folder.setOnClickListener(new OnFolderClickListener(folderId));
                iv_sync_wechat_folder.setVisibility(View.VISIBLE);
            }

            if (type.equals("QQ")) {
                tv_sync_qq_progress.setText(status);

                iv_sync_qq_folder.setOnClickListener(new OnFolderClickListener(folderId));
                iv_sync_qq_folder.setVisibility(View.VISIBLE);
            }

            if (type.equals("DING")) {
                tv_sync_ding_progress.setText(status);

                iv_sync_ding_folder.setOnClickListener(new OnFolderClickListener(folderId));
                iv_sync_ding_folder.setVisibility(View.VISIBLE);
            }
        } else if (action.equals("com.bradarel.core.broadcast.action.sync.complete")) {
            final String type = intent.getStringExtra("data_type");
            // A complete broadcast with no type marks the end of the whole run. It clears
            // mWorkRunning, resets and re-enables the button that a cancel may have disabled, and
            // rebuilds all rows. Because mWorkRunning is now false, the stored statuses are shown
            // as finished.
            if (type == null) {
                mWorkRunning = false;
                btn_sync.setText(R.string.setting_sync_start);
                btn_sync.setEnabled(true);

                initializeSwitch(0);
                return;
            }

            // A typed completion refreshes only that source's row from the saved snapshot while
            // the run goes on for the other sources.
            if (type.equals("DIR")) {
                initializeSwitch(R.id.switch_sync_dir);
            }
            if (type.equals("WECHAT")) {
                initializeSwitch(R.id.switch_sync_wechat);
            }
            if (type.equals("QQ")) {
                initializeSwitch(R.id.switch_sync_qq);
            }
            if (type.equals("DING")) {
                initializeSwitch(R.id.switch_sync_ding_talk);
            }
        }
    }

    /**
     * Opens a sync target folder by id when a folder icon is tapped. Each listener keeps the
     * folderId it was created with, so an icon opens whatever folder was current when its listener
     * was last set.
     */
    private final class OnFolderClickListener implements View.OnClickListener {
        private final long folderId;

        OnFolderClickListener(long folderId) {
            this.folderId = folderId;
        }

        @Override
        public void onClick(View v) {
            // An id of 0 or below, such as the default from a progress broadcast without
            // data_folderId, is ignored.
            if (folderId > 0) {
                // The id is passed on together with the current value of Preferences.Connect.code,
                // which is read at tap time rather than when the listener was built.
                OpenDoc.openFolder(folderId, Preferences.Connect.code(getApplicationContext()), getApplicationContext());
            }
        }
    }
}
