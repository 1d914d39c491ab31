/*
 * Shows the signed-in user's settings page: name, group path, server name, notification switch,
 * file-open mode, sync hints and storage use, all read from Preferences and SettingsUtils.
 * onCreateView inflates the layout and binds every view field, then onActivityCreated attaches
 * click listeners. Each onResume re-reads the stored values through initView, so changes made in
 * the launched settings screens show on return. Taps start other activities or the exit dialog,
 * and the notification switch is the one control that writes a preference here. Storage use is
 * fetched asynchronously through UserWebService and written into tv_space when the callback
 * arrives.
 */
package com.bradarel.activity.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;

import com.bradarel.R;
import com.bradarel.activity.AppCompatFragment;
import com.bradarel.activity.LoginScanActivity;
import com.bradarel.activity.MonitorActivity;
import com.bradarel.activity.setting.AboutActivity;
import com.bradarel.activity.setting.AccountSecurityActivity;
import com.bradarel.activity.setting.GeneralActivity;
import com.bradarel.activity.setting.OpenModelActivity;
import com.bradarel.activity.setting.ServerSettingActivity;
import com.bradarel.activity.setting.SyncActivity;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.core.http.api.UserWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.UseSpaceInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.PermissionUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.widget.dialog.ExitDialog;
import com.google.zxing.android.CaptureActivity;

import java.util.ArrayList;

/**
 * @info 设置
 */
public class SettingFragment extends AppCompatFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * View references filled in onCreateView; they stay null until then, so onActivityCreated and
     * initView rely on that callback having run first.
     */
    TextView tv_name;
    TextView tv_department;
    TextView tv_space;
    ImageView iv_scanning;
    LinearLayout layout_server;
    TextView tv_serverName;
    LinearLayout layout_security;
    RelativeLayout layout_notification;
    SwitchCompat switch_message;
    RelativeLayout layout_open_model;
    TextView tv_open_model;
    RelativeLayout layout_sync;
    LinearLayout layout_main_setting_sync;
    TextView tv_sync;
    RelativeLayout layout_general;
    RelativeLayout layout_monitor;
    RelativeLayout layout_about;
    TextView tv_exit;

    @Override
    public void onReceive(Context context, Intent intent, String action) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Listeners are attached here because the views already exist once onCreateView has run;
        // switch_message is not registered here, since initView attaches its change listener
        // instead.
        iv_scanning.setOnClickListener(this);
        tv_exit.setOnClickListener(this);
        layout_server.setOnClickListener(this);
        layout_security.setOnClickListener(this);
        layout_open_model.setOnClickListener(this);
        layout_sync.setOnClickListener(this);
        layout_general.setOnClickListener(this);
        layout_monitor.setOnClickListener(this);
        layout_about.setOnClickListener(this);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.f_setting, container, false);
        tv_name = (TextView) view.findViewById(R.id.tv_name);
        tv_department = (TextView) view.findViewById(R.id.tv_department);
        tv_space = (TextView) view.findViewById(R.id.tv_space);
        iv_scanning = (ImageView) view.findViewById(R.id.iv_scanning);
        layout_server = (LinearLayout) view.findViewById(R.id.layout_server);
        tv_serverName = (TextView) view.findViewById(R.id.tv_serverName);
        layout_security = (LinearLayout) view.findViewById(R.id.layout_security);
        layout_notification = (RelativeLayout) view.findViewById(R.id.layout_notification);
        switch_message = (SwitchCompat) view.findViewById(R.id.switch_message);
        layout_open_model = (RelativeLayout) view.findViewById(R.id.layout_open_model);
        tv_open_model = (TextView) view.findViewById(R.id.tv_open_model);
        layout_sync = (RelativeLayout) view.findViewById(R.id.layout_sync);
        layout_main_setting_sync = (LinearLayout) view.findViewById(R.id.layout_main_setting_sync);
        tv_sync = (TextView) view.findViewById(R.id.tv_sync);
        layout_general = (RelativeLayout) view.findViewById(R.id.layout_general);
        layout_monitor = (RelativeLayout) view.findViewById(R.id.layout_monitor);
        layout_about = (RelativeLayout) view.findViewById(R.id.layout_about);
        tv_exit = (TextView) view.findViewById(R.id.tv_exit);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes every displayed value on each resume, so returning from a launched settings
        // screen shows any value it changed.
        initView();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.iv_scanning) {
            // Opens the QR capture screen only when the camera permission check passes; otherwise
            // this tap does nothing.
            if (PermissionUtils.checkCamera(mActivity)) {
                Intent intent = new Intent(mActivity, CaptureActivity.class);
                // LoginScanActivity.class goes in as a Serializable extra under the key
                // START_ACTIVITY.
                intent.putExtra("START_ACTIVITY", LoginScanActivity.class);
                startActivity(intent);
            }

        } else if (view.getId() == R.id.tv_exit) {
            new ExitDialog(mActivity).show();

        } else if (view.getId() == R.id.layout_server) {
            startActivity(new Intent(mActivity, ServerSettingActivity.class));

        } else if (view.getId() == R.id.layout_security) {
            startActivity(new Intent(mActivity, AccountSecurityActivity.class));

        } else if (view.getId() == R.id.layout_open_model) {
            startActivity(new Intent(mActivity, OpenModelActivity.class));

        } else if (view.getId() == R.id.layout_sync) {
            startActivity(new Intent(mActivity, SyncActivity.class));

        } else if (view.getId() == R.id.layout_general) {
            startActivity(new Intent(mActivity, GeneralActivity.class));

        } else if (view.getId() == R.id.layout_monitor) {
            startActivity(new Intent(mActivity, MonitorActivity.class));

        } else if (view.getId() == R.id.layout_about) {
            startActivity(new Intent(mActivity, AboutActivity.class));

        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        if (compoundButton.getId() == R.id.switch_message) {
            // Persists the new switch state at once; no server call is made for it.
            Preferences.Basic.setNotificationEnabled(isChecked, mActivity);
        }
    }

    private void initView() {
        String accessUserName = Preferences.Auth.getAccessUserName(mActivity);
        ArrayList<String> groupList = Preferences.Auth.getAccessUserGroupList(mActivity);
        long mineRootId = Preferences.Auth.getMineRootId(mActivity);

        tv_name.setText(accessUserName);
        // Joins the groups with "/" and drops the trailing separator, e.g. ["Sales", "East"]
        // becomes "Sales/East/" then "Sales/East"; a null or empty list leaves an empty label.
        StringBuilder groupBuilder = new StringBuilder();
        if (groupList != null) {
            for (String name : groupList) {
                groupBuilder.append(name).append("/");
            }
            int length = groupBuilder.length();
            if (length > 0) {
                groupBuilder.deleteCharAt(length - 1);
            }
        }
        tv_department.setText(groupBuilder);
        // The scan icon is shown only when QR-code login is enabled.
        iv_scanning.setVisibility(SettingsUtils.isLoginByQRCode(mActivity) ? View.VISIBLE : View.GONE);

        // Looks up the server entry for the current connection code; when none is found the label
        // keeps whatever text it already had.
        ServerInfo server = Preferences.Connect.getServer(Preferences.Connect.code(mActivity), mActivity);
        if (server != null) {
            tv_serverName.setText(server.serverName);
        }
        boolean isNotification = Preferences.Basic.isNotificationEnabled(mActivity);
        if (isNotification) {
            switch_message.setChecked(true);
        } else {
            switch_message.setChecked(false);
        }
        // Values 0 to 3 each pick a string resource; any other value leaves tv_open_model showing
        // its previous text.
        int fileOpenModel = Preferences.Basic.getFileOpenModel(mActivity);
        if (fileOpenModel == 0) {
            tv_open_model.setText(R.string.setting_open_preview);
        } else if (fileOpenModel == 1) {
            tv_open_model.setText(R.string.setting_open_wps);
        } else if (fileOpenModel == 2) {
            tv_open_model.setText(R.string.setting_open_yozo);
        } else if (fileOpenModel == 3) {
            tv_open_model.setText(R.string.setting_open_app);
        }

        // The sync panel appears only when mine files are on but no positive mine root id is
        // stored, e.g. mineRootId 0 with mine files on shows it, while 42 hides it.
        boolean hasMineRoot = mineRootId > 0;
        boolean enableMine = SettingsUtils.isMineFilesOn(mActivity);
        if (!hasMineRoot && enableMine) {
            layout_main_setting_sync.setVisibility(View.VISIBLE);
        } else {
            layout_main_setting_sync.setVisibility(View.GONE);
        }
        tv_sync.setVisibility(Preferences.Sync.isSettingSync(mActivity) ? View.VISIBLE : View.GONE);

        // Attached after the setChecked call above, so the first load does not trigger
        // onCheckedChanged; on later resumes a state change fires it, and it just stores the value
        // that was read.
        switch_message.setOnCheckedChangeListener(this);
        loadUseSpace();
    }

    private void loadUseSpace() {
        // With mine files off the storage label is hidden and no request is sent.
        if (!SettingsUtils.isMineFilesOn(mActivity)) {
            tv_space.setVisibility(View.GONE);
            return;
        }
        UserWebService userWebService = Retrofit.create(Preferences.Connect.code(mActivity), UserWebService.class, mActivity);
        // No service could be built for the connection code, so the request is skipped and
        // tv_space keeps its previous text.
        if (userWebService == null) {
            return;
        }
        // enqueue runs the request asynchronously; onResponse or onFailure updates tv_space when
        // it completes, not before initView returns.
        userWebService.getUseSpaceSizeInfo().enqueue(new StringCallback() {
            @Override
            protected void onResponse(String response) {
                // A response that fails Json.check is handled as a failure and shows "0/0".
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                UseSpaceInfo info = Json.fromJson(response, UseSpaceInfo.class);
                // A nested result code of -1 is the success case here; any other code, or a
                // missing result object, falls through to "0/0".
                if (info.getResult() != null && info.getResult().getResult() == -1) {
                    long useSpaceSize = info.getInfo().getUseSpaceSize();
                    long totalSpaceSize = info.getInfo().getTotalSpaceSize();
                    StringBuilder builder = new StringBuilder();
                    builder.append(FileUtils.formatSize(useSpaceSize)).append("/");
                    // A total of 0 shows the unlimited string instead of a size, e.g. used 1048576
                    // with total 0 becomes formatSize(1048576) + "/" + the unlimited text.
                    builder.append(totalSpaceSize == 0 ? mActivity.getString(R.string.setting_space_unlimited) :
                            FileUtils.formatSize(totalSpaceSize));
                    tv_space.setText(builder.toString());

                } else {
                    onFailure();
                }
            }

            @Override
            protected void onFailure() {
                // Shown for transport failures and for rejected responses alike.
                tv_space.setText("0/0");
            }
        });
    }
}
