/*
 * Static helpers that build and show the app's dialogs and anchored pop-up windows for a calling
 * Activity. The message dialogs (rights request, no network) wire button callbacks that act on
 * that activity. The pop-up helpers convert fixed sp offsets to pixels, show the window as a
 * drop-down beside an anchor view and return it so the caller can dismiss it later. The two
 * showMenu overloads only fill in the current server code and fixed flags before handing off to
 * MenuView, and showLoginResult delegates to KeepAliveLogin.
 */
package com.bradarel.utils;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;
import android.view.View;

import com.bradarel.R;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.KeepAliveLogin;
import com.bradarel.widget.ChatDetailWindow;
import com.bradarel.widget.DocNotifyDetailWindow;
import com.bradarel.widget.EmailWindow;
import com.bradarel.widget.MenuView;
import com.bradarel.widget.MessageDialog;
import com.bradarel.widget.OptionDialog;
import com.bradarel.widget.TaskWindow;

public class DialogManager {

    /**
     * 申请权限确认对话框
     *
     * @param finish 对话框不可取消，且按钮点击后关闭当前页面
     */
    public static void showRights(final long fId, final int fType, final String fName, final String code, final Activity activity, final boolean finish) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(R.string.toast_open_error_rights);
        dialog.setPositive(R.string.menu_authorize_apply);

        // With finish set, back press and outside touch are both disabled, so the dialog closes
        // only through its buttons, and each button path then ends the activity.
        if (finish) {
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onNegative() {
                if (finish) {
                    activity.finish();
                }
            }

            @Override
            public void onPositive() {
                // Passes the item's id, type, name and server code on to the authorize-apply flow
                // before the activity may be finished.
                MenuViewListenerImpl.newInstance(activity).openAuthorizeApply(fId, fType, 1, fName, code);
                if (finish) {
                    activity.finish();
                }
            }
        });
        dialog.show();
    }

    public static OptionDialog showMenuOption(View anchor, Activity activity, View.OnClickListener listener, boolean create, boolean sort, int viewMode) {
        // 96 sp and 6 sp become pixels for the current display; -width moves the window that far
        // left of the anchor and height drops it below, so the drop-downs here share one placement
        // except the wider email window.
        int width = DimensionUtils.sp2px(96, activity.getApplicationContext());
        int height = DimensionUtils.sp2px(6, activity.getApplicationContext());

        // create, sort and viewMode go straight to the OptionDialog constructor, and listener
        // receives its clicks.
        OptionDialog dialog = new OptionDialog(activity, listener, create, sort, viewMode);
        dialog.showAsDropDown(anchor, -width, height);

        return dialog;
    }

    public static ChatDetailWindow showChatDetailWindow(View anchor, Activity activity, boolean join, ChatDetailWindow.OnItemClickListener listener) {
        int width = DimensionUtils.sp2px(96, activity.getApplicationContext());
        int height = DimensionUtils.sp2px(6, activity.getApplicationContext());

        ChatDetailWindow window = new ChatDetailWindow(activity, join);
        // The item listener is set before the window is shown.
        window.OnItemClickListener(listener);
        window.showAsDropDown(anchor, -width, height);

        return window;
    }

    public static TaskWindow showTaskWindow(View anchor, Activity activity, View.OnClickListener listener) {
        int width = DimensionUtils.sp2px(96, activity.getApplicationContext());
        int height = DimensionUtils.sp2px(6, activity.getApplicationContext());

        TaskWindow window = new TaskWindow(activity, listener);
        window.showAsDropDown(anchor, -width, height);

        return window;
    }

    public static DocNotifyDetailWindow showDocNotifyWindow(View anchor, Activity activity, View.OnClickListener listener) {
        int width = DimensionUtils.sp2px(96, activity.getApplicationContext());
        int height = DimensionUtils.sp2px(6, activity.getApplicationContext());

        DocNotifyDetailWindow window = new DocNotifyDetailWindow(activity, listener);
        window.showAsDropDown(anchor, -width, height);

        return window;
    }

    public static EmailWindow showEmailWindow(View anchor, Activity activity, View.OnClickListener listener, int noticeSize, boolean exist) {
        // Offset by 133 sp instead of 96, a wider shift than the other drop-downs.
        int width = DimensionUtils.sp2px(133, activity.getApplicationContext());
        int height = DimensionUtils.sp2px(6, activity.getApplicationContext());

        EmailWindow window = new EmailWindow(activity, listener, noticeSize, exist);
        window.showAsDropDown(anchor, -width, height);

        return window;
    }

    /**
     * The file action menu for an item of the current server; no secret flag and no running
     * process.
     */
    public static void showMenu(int fType, int rights, int interest, boolean favorite, String fName, int position, MenuView.Mode mode, Activity activity, MenuView.OnMenuListener listener) {
        MenuView.showMenu(Servers.code(activity), fType, fName, rights, interest, favorite, false, false, position, mode, listener, activity);
    }

    /** The same menu where the item's secret level may be changed (secret). */
    public static void showMenu(int fType, int rights, int interest, boolean favorite, boolean secret, String fName, int position, MenuView.Mode mode, Activity activity, MenuView.OnMenuListener listener) {
        // Differs from the overload above only in passing secret through; the running-process flag
        // stays false in both.
        MenuView.showMenu(Servers.code(activity), fType, fName, rights, interest, favorite, secret, false, position, mode, listener, activity);
    }

    /** 网络无连接提示框，确定后打开系统无线设置 */
    public static void showNetWorkMessage(final Activity activity) {
        MessageDialog dialog = new MessageDialog(activity);
        dialog.setMessage(R.string.dialog_un_network_msg);
        dialog.setPositive(R.string.setting);
        dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
            @Override
            public void onPositive() {
                // FLAG_ACTIVITY_NEW_TASK starts the settings screen in its own task rather than on
                // top of this activity's stack.
                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }

            @Override
            public void onNegative() {
            }
        });
        dialog.show();
    }

    /** 登录结果提示（登录接口的结果码） */
    public static void showLoginResult(Activity activity, int result) {
        // The result code is interpreted and shown entirely by KeepAliveLogin.showToast; this
        // method adds nothing of its own.
        KeepAliveLogin.showToast(activity, result);
    }
}
