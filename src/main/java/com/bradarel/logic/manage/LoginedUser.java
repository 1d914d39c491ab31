/*
 * Reads the current user from the account saved in preferences. Every getter reloads that account
 * on each call and falls back to 0 or null when none is saved, so callers need no prior setup.
 * isLogined also checks the account id against the stored login message. showMsg turns a negative
 * login result code into a toast, a dialog, or a cache wipe followed by closing the activity.
 */
package com.bradarel.logic.manage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.utils.DialogUtils;
import com.bradarel.utils.PreferencesUtils;

/**
 * 当前登录用户
 *
 */
public class LoginedUser {

    /// 当前是否登录
    public static boolean isLogined(Context context) {
        // Both values come from preferences on every call; nothing is cached in this class.
        AccountInfo accountInfo = getLoginUser(context);
        String[] loginedMsg = PreferencesUtils.getLoginedMsg(context);

        if (accountInfo == null || loginedMsg == null) {
            return false;
        }
        // The third entry of the stored login message is parsed as an integer and must equal the
        // account id. Example: account id 42 with ["x", "y", "42"] returns true, and with "43"
        // returns false. A non-numeric entry makes Integer.valueOf throw NumberFormatException.
        return accountInfo.getAccountID() == Integer.valueOf(loginedMsg[2]);
    }

    public static AccountInfo getLoginUser(Context context) {
        return PreferencesUtils.getLoginAccount(context);
    }

    /**
     * 0 stands for "no account saved", so callers keying DAOs by this id get user 0 when logged
     * out.
     */
    public static int getId(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getAccountID();
        } else {
            return 0;
        }
    }

    public static String getUserName(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getName();
        } else {
            return null;
        }
    }

    public static String getLoginName(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getAccount();
        } else {
            return null;
        }
    }

    public static int getGender(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getGender();
        } else {
            return 0;
        }
    }

    /**
     * Returns the password exactly as the saved account holds it; null when no account is saved.
     */
    public static String getLoginPassword(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getPassword();
        } else {
            return null;
        }
    }

    public static int getRight(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getRights();
        } else {
            return 0;
        }
    }

    public static int getVisibility(Context context) {
        AccountInfo accountInfo = getLoginUser(context);
        if (accountInfo != null) {
            return accountInfo.getVisibility();
        } else {
            return 0;
        }
    }

    /**
     * 登陆结果
     */
    public static void showMsg(Activity activity, int value) {
        // Only -1 through -7 are handled; zero, positive or other values fall to default and show
        // nothing.
        switch (value) {
            case -1:   // 服务器异常
                Toast.makeText(activity.getApplicationContext(), R.string.user_server_unusual, Toast.LENGTH_SHORT).show();
                break;
            case -2: // 用户信息异常
                Toast.makeText(activity.getApplicationContext(), R.string.user_info_error, Toast.LENGTH_SHORT).show();
                break;
            case -3: // 清除缓存目录
                // Local records are cleared for the main server code, then the activity is closed
                // after the toast.
                Application application = activity.getApplication();
                String mainCode = PreferencesUtils.getMainCode(application);
                FileManager.emptyLocalRecord(application, mainCode);

                Toast.makeText(activity.getApplicationContext(), R.string.user_clearCache, Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case -4:
                // Unlike -3 and -5, the expired case keeps the activity open and shows a dialog
                // instead of a toast.
                DialogUtils.showExpiredDialog(activity);
                break;
            case -5:// 机器码不对
                Toast.makeText(activity.getApplicationContext(), R.string.login_toast_device_error, Toast.LENGTH_SHORT).show();
                activity.finish();
                break;
            case -6:
                Toast.makeText(activity.getApplicationContext(), R.string.user_password_illegal, Toast.LENGTH_SHORT).show();
                break;
            case -7:
                Toast.makeText(activity.getApplicationContext(), R.string.user_account_lock, Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
    }
}
