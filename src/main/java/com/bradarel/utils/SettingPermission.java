/*
 * Checks Android runtime permissions, the draw-over-other-apps grant and notification status for
 * an Activity, and prompts the user for whatever is missing. Missing runtime permissions are
 * requested through ActivityCompat, and the answers reach the activity's permission-result
 * callback keyed by request code. A missing overlay or notification grant instead shows a
 * MessageDialog. Its positive button runs one of the two nested listeners, which open a system
 * settings screen. Below API 23 the runtime checks return at once, and overlay status is read by
 * reflection on the app ops service.
 */
package com.bradarel.utils;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.view.View;

import com.bradarel.R;
import com.bradarel.config.BasicConfig;
import com.bradarel.widget.MessageDialog;

import java.lang.reflect.Method;

public class SettingPermission {
    /**
     * Requests only what is not yet granted, with one requestPermissions call per group. Nothing
     * waits for an answer, so results arrive later, outside this method.
     */
    public static void checkSelfPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return;

        boolean needPhone = ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE)
            != PackageManager.PERMISSION_GRANTED;
        boolean needStorage = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED;
        if (needStorage) {
            // Each permission group uses its own request code, 2 to 6; camera uses 1, so results
            // can be told apart. Only one request may be pending at a time, so phone state is
            // asked for together with storage under code 2 when both are missing.
            ActivityCompat.requestPermissions(activity,
                    needPhone ? new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.READ_PHONE_STATE
                    } : new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    }, 2);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_NETWORK_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 3);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_WIFI_STATE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_WIFI_STATE}, 4);
        }
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.VIBRATE)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.VIBRATE}, 5);
        }
        // Phone state is requested alone under code 6 only when storage was already granted.
        // Otherwise it joined the storage request above.
        if (needPhone && !needStorage) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, 6);
        }
    }

    /**
     * 检测系统alert权限
     *
     * @param activity 检测内容
     * @param delay 引导对话框延时显示时间。不大于0则立即显示
     * @return true没有权限，false有权限
     */
    public static boolean overlays(Activity activity, long delay) {
        // From API 23 the platform check is used. Older versions fall back to the reflective
        // app-ops check, which reports false on any error and so shows the dialog.
        boolean isOverlays = Build.VERSION.SDK_INT >= 23
                ? Settings.canDrawOverlays(activity)
                : canDrawOverlays(activity);
        if (isOverlays) return false;

        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(R.string.dialog_system_alert_un_open_msg);
        dialog.setPositive(R.string.dialog_permission_open);
        dialog.setOnPositiveListener(new OnOverlayListener(activity));
        if (delay > 0) {
            dialog.showDelayed(delay);
        } else {
            dialog.show();
        }
        // True tells the caller that a dialog is now showing.
        return true;
    }

    /**
     * 检测系统alert权限
     *
     * @param activity 检测内容
     * @param listener 未安装权限响应事件
     * @return true没有权限，false有权限
     */
    public static boolean overlays(Activity activity, View.OnClickListener listener) {
        // Same check as the delayed overload, but the dialog adds a negative button that runs the
        // caller's listener, and it is always shown without delay.
        boolean isOverlays = Build.VERSION.SDK_INT >= 23
                ? Settings.canDrawOverlays(activity)
                : canDrawOverlays(activity);
        if (isOverlays) return false;

        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(R.string.dialog_system_alert_un_open_msg);
        dialog.setNegative(R.string.dialog_edit_continue);
        dialog.setPositive(R.string.dialog_permission_open);
        dialog.setOnNegativeListener(listener);
        dialog.setOnPositiveListener(new OnOverlayListener(activity));
        dialog.show();
        return true;
    }

    public static void notification(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return;

        boolean enabled = NotificationManagerCompat.from(activity).areNotificationsEnabled();
        // The prompt appears only when notifications are off and BasicConfig.isSettingMessage
        // returns true. The dialog is then passed to showDelayed with 2000.
        if (!enabled && BasicConfig.isSettingMessage(activity)) {
            MessageDialog dialog = new MessageDialog(activity);
            dialog.setMessage(R.string.dialog_notification_un_open_msg);
            dialog.setPositive(R.string.dialog_permission_open);
            dialog.setOnPositiveListener(new OnNotificationListener(activity));
            dialog.showDelayed(2000L);
        }
    }

    /**
     * Calls checkOp(int, int, String) by reflection with the calling uid and this package, and
     * reports true only for MODE_ALLOWED. A null service or any reflection or invocation error
     * yields false.
     */
    @TargetApi(19)
    private static boolean canDrawOverlays(Context context) {
        try {
            final Object manager = context.getSystemService(Context.APP_OPS_SERVICE);
            if (manager == null) return false;
            Class clazz = manager.getClass();
            final Class type[] = new Class[]{ int.class, int.class, String.class };
            Method checkMode = clazz.getMethod("checkOp", type);
            final Object args[] = new Object[]{
                    24, // op code of SYSTEM_ALERT_WINDOW (hidden in the SDK)
                    Binder.getCallingUid(),
                    context.getPackageName()
            };
            int mode = (Integer) checkMode.invoke(manager, args);
            return mode == AppOpsManager.MODE_ALLOWED;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the camera may be used now. Otherwise it starts a request under code 1 and
     * returns false, so the caller must wait for the permission result before opening the camera.
     */
    public static boolean camera(Activity activity) {
        if (Build.VERSION.SDK_INT < 23) return true;

        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
            != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.CAMERA}, 1);
            return false;
        }
        return true;
    }

    /**
     * On API 23 and above, opens the overlay settings screen for this package through
     * startActivityForResult with code 1, which arrives in onActivityResult, apart from permission
     * codes. Older versions open the general settings screen, and no result comes back.
     */
    private static class OnOverlayListener implements View.OnClickListener {
        Activity activity;

        OnOverlayListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            if (Build.VERSION.SDK_INT >= 23) {
                Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivityForResult(intent, 1);
            } else {
                Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Opens this app's details screen in system settings through startActivityForResult with code
     * 2.
     */
    private static class OnNotificationListener implements View.OnClickListener {
        Activity activity;

        OnNotificationListener(Activity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
            Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
            intent.setData(uri);
            activity.startActivityForResult(intent, 2);
        }
    }
}
