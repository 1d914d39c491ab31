/*
 * Wraps Android runtime-permission and special-access checks that an activity calls before using a
 * feature. Most checks follow the same pattern: return early on older API levels where the check
 * doesn't apply, return true if access is already held, and otherwise start a system request or
 * settings screen under one of the request codes below and return false. The notification and sync
 * checks show a MessageDialog instead, and its buttons lead to the settings screen or the sync
 * screen. The result of each request comes back to the calling activity, so the caller has to
 * handle it and check again.
 */
package com.bradarel.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bradarel.R;
import com.bradarel.activity.setting.SyncActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.widget.dialog.MessageDialog;

/** 安全性及申请其他权限的 */
public class PermissionUtils {
    /**
     * Each request passes one of these codes, and the result comes back to the activity with that
     * code, so the values 1 to 9 must stay distinct.
     */
    public static final int CODE_REQUEST_STORAGE = 1;
    public static final int CODE_REQUEST_NETWORK_STATE = 2;
    public static final int CODE_REQUEST_WIFI_STATE = 3;
    public static final int CODE_REQUEST_VIBRATE = 4;
    public static final int CODE_REQUEST_CAMERA = 5;
    public static final int CODE_REQUEST_CALL_PHONE = 6;
    public static final int CODE_REQUEST_INSTALL_PACKAGES = 7;
    public static final int CODE_REQUEST_OVERLAY = 8;
    public static final int CODE_REQUEST_NOTIFICATION = 9;

    /** 检查权限  */
    public static void checkSelfPermission(Activity activity) {
        // Below API 23 (M), permissions are granted at install time, so there is nothing to ask
        // for at runtime.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        int result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE);  // 访问网络状态.
        if (result != PackageManager.PERMISSION_GRANTED) {
            // The two permissions are requested in separate calls, so when both are missing the
            // activity gets two requests, with codes 2 and 3.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, CODE_REQUEST_NETWORK_STATE);
        }
        result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE);  // 检查WiFi状态.
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_WIFI_STATE}, CODE_REQUEST_WIFI_STATE);
        }
    }

    /** 检查 读写 sdcard 存储权限 */
    public static boolean checkStoragePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        String writePermission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        String readPermission = Manifest.permission.READ_EXTERNAL_STORAGE;
        int success = PackageManager.PERMISSION_GRANTED;
        // Only write access is checked, but when it is missing, read and write are requested
        // together under CODE_REQUEST_STORAGE.
        int result = ActivityCompat.checkSelfPermission(activity, writePermission);
        if (result != success) {
            String[] permissions = {writePermission, readPermission};
            ActivityCompat.requestPermissions(activity, permissions, CODE_REQUEST_STORAGE);
            // False means a request is pending, not that the user refused; the caller must wait
            // for the result and check again.
            return false;
        }
        return true;
    }

    /** 检查操作通知权限 */
    public static void checkNotificationPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        NotificationManagerCompat manager = NotificationManagerCompat.from(activity);
        // If the system already allows notifications, no dialog is shown.
        if (manager.areNotificationsEnabled()) return;
        // The dialog appears only when the app's own setting has notifications turned on, so users
        // who turned them off in the app are not asked.
        boolean flag = Preferences.Basic.isNotificationEnabled(activity);
        if (flag) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(R.string.dialog_notification_msg);
            dialog.setPositive(R.string.dialog_permission_open);
            dialog.OnItemClickListener(new OnPermissionDialogListener(activity, "notification"));
            dialog.showDelayed(2000L);
        }
    }

    /**
     * Dispatches on the type string; only "notification" does anything, and any other type makes
     * the positive button a no-op.
     */
    private static class OnPermissionDialogListener implements MessageDialog.OnItemClickListener {
        Activity activity;
        String type;

        OnPermissionDialogListener(Activity activity, String type) {
            this.activity = activity;
            this.type = type;
        }

        @Override
        public void onPositive() {
            if (type.equals("notification")) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(AppUtils.getPackageUri(activity));
                // Opens this app's details page in system settings, and the return is reported
                // under CODE_REQUEST_NOTIFICATION.
                activity.startActivityForResult(intent, CODE_REQUEST_NOTIFICATION);
            }
        }

        @Override
        public void onNegative() {}
    }

    /** 检查同步权限 */
    public static void checkSyncPermission(Activity activity) {
        // Starts true, and either failed grant below sets it false; the second check still runs
        // after the first one fails.
        boolean success = true;
        if (Preferences.Sync.isSettingSync("sync_wechat", activity)) {
            try {
                Uri url = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload");
                // takePersistableUriPermission throws when no grant for this tree was given
                // earlier; the exception is logged and counted as a failure.
                activity.getContentResolver().takePersistableUriPermission(url, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                Logger.e(e);
                success = false;
            }
        }
        if (Preferences.Sync.isSettingSync("sync_qq", activity)) {
            try {
                Uri url = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv");
                activity.getContentResolver().takePersistableUriPermission(url, Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            } catch (Exception e) {
                Logger.e(e);
                success = false;
            }
        }

        // The dialog is shown only when at least one enabled sync could not keep its grant.
        if (success) return;
        MessageDialog dialog = new MessageDialog(activity);
        // The dialog can't be dismissed by back or by an outside tap, so the user must pick a
        // button.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setMessage(R.string.setting_sync_permission_error);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                // Both sync settings are switched off whichever one failed, and then SyncActivity
                // is opened so the user can choose again.
                Preferences.Sync.setSettingSync("sync_wechat", false, activity);
                Preferences.Sync.setSettingSync("sync_qq", false, activity);
                activity.startActivity(new Intent(activity, SyncActivity.class));
            }

            @Override
            public void onNegative() {}
        });
        dialog.show();
    }

    /** 检查拍照权限 */
    public static boolean checkCamera(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CODE_REQUEST_CAMERA);
            return false;
        }
        return true;
    }

    /** The camera permission as the middle generation asks for it (checkCamera). */
    public static boolean camera(Activity activity) {
        // Same result and same request as checkCamera.
        return checkCamera(activity);
    }

    /** 检查呼叫电话权限 */
    public static boolean checkPhonePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        // Same pattern as checkCamera, with CALL_PHONE and CODE_REQUEST_CALL_PHONE.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CALL_PHONE}, CODE_REQUEST_CALL_PHONE);
            return false;
        }
        return true;
    }

    /** 检查震动权限-通知振动. */
    public static void checkVibratePermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // Same pattern, with VIBRATE and CODE_REQUEST_VIBRATE, but no result is returned.
        int result = ActivityCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE);
        if (result != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.VIBRATE}, CODE_REQUEST_VIBRATE);
        }
    }

    /** 是否已忽略电池优化. */
    public static boolean checkPowerPermission(Context context) {
        try {
            // Unlike the other checks, returns false below API 23; it also returns false when the
            // service is null or any call throws.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return false;
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (powerManager != null) {
                return powerManager.isIgnoringBatteryOptimizations(context.getPackageName());
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 是否允许该应用安装其他应用：<br/>
     * {@link android.os.Build.VERSION_CODES#O 8.0 之上}: 允许安装Apk<br/>
     * */
    public static boolean canRequestPackageInstalls(Activity activity) {
        // Before API 26 (O) there is no per-app install permission to check, so the answer is
        // true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        if (activity.getPackageManager().canRequestPackageInstalls()) return true;
        // When installs are not allowed, the result is false and the unknown-sources settings page
        // is opened for this app under CODE_REQUEST_INSTALL_PACKAGES.
        Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.fromParts("package", activity.getPackageName(), null));
        // Opens the unknown-sources settings page for this package, with the result under
        // CODE_REQUEST_INSTALL_PACKAGES.
        activity.startActivityForResult(intent, CODE_REQUEST_INSTALL_PACKAGES);
        return false;
    }

    /**
     * 是否允许在其他应用上层显示(编辑后上传的对话框需要)：允许时为真；否则显示提示并返回假，
     * 提示的"确定"由调用者转去设置({@link #settingOverlays})，"取消"由调用者继续。
     */
    public static boolean overlays(Activity activity, com.bradarel.widget.MessageDialog.OnItemClickListener listener) {
        // The || short-circuits, so canDrawOverlays (API 23 and later) is called only on devices
        // where it exists.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(activity)) return true;
        // Uses com.bradarel.widget.MessageDialog, which is a different class from the
        // com.bradarel.widget.dialog.MessageDialog used by the other dialogs here.
        com.bradarel.widget.MessageDialog dialog = new com.bradarel.widget.MessageDialog(activity);
        dialog.setMessage(R.string.dialog_system_alert_un_open_msg);
        dialog.setPositive(R.string.dialog_permission_open);
        // Both buttons act only through the caller's listener; the dialog itself opens no settings
        // screen.
        dialog.OnItemClickListener(listener);
        dialog.show();
        return false;
    }

    /** 打开本应用的悬浮窗权限设置, 结果以 {@link #CODE_REQUEST_OVERLAY} 返回. */
    public static void settingOverlays(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.fromParts("package", activity.getPackageName(), null));
        // The caller should call overlays again when CODE_REQUEST_OVERLAY returns, to find out
        // whether access was given.
        activity.startActivityForResult(intent, CODE_REQUEST_OVERLAY);
    }
}
