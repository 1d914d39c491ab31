/*
 * Listens for system broadcasts. Closing system dialogs and boot completion are only logged. A
 * connectivity change is logged and written to the local log file, and when the network is up and
 * a user is logged in, ReLoginService is started to restore the session.
 */
package com.bradarel.logic.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.service.ReLoginService;
import com.bradarel.core.http.NetWorkValidator;

public class SystemReceiver extends BroadcastReceiver {

    /**
     * 关闭系统对话框广播的 reason 参数及取值
     */
    static final String SYSTEM_HOME_KEY = "homekey";
    static final String SYSTEM_HOME_KEY_LONG = "recentapps";
    static final String SYSTEM_REASON = "reason";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The action is logged before the null check, so a null action is still logged.
        Logs.e("SystemReceiver", action);
        if (action == null) return;
        // The reason extra tells a Home press apart from the recent-apps key; both cases are only
        // logged.
        if (action.equals(Intent.ACTION_CLOSE_SYSTEM_DIALOGS)) {    // 长按Home键或者 activity切换键
            String reason = intent.getStringExtra(SYSTEM_REASON);
            if (SYSTEM_HOME_KEY.equals(reason)) {
                Logs.v("SystemReceiver", "SYSTEM_HOME_KEY");
            }
            if (SYSTEM_HOME_KEY_LONG.equals(reason)) {
                Logs.v("SystemReceiver", "SYSTEM_HOME_KEY_LONG");
            }
        } else if (action.equals(Intent.ACTION_BOOT_COMPLETED)) {// 开机启动完成
            Logs.v("SystemReceiver", "SYSTEM_BOOT_COMPLETED");
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {// 网络连接
            boolean netWork = NetWorkValidator.isConnected(context);
            String text = "BroadcastReceiver  netWork:" + netWork;
            Logs.v("SystemReceiver", text);
            Logs.write(text, context);           // log 保存本地
            // Losing the connection is only logged. Relogin happens only when the network is
            // connected and the stored login still matches the stored account.
            if (netWork) {
                if (LoginedUser.isLogined(context)) {/// 已经登录了
                    Intent reLoginService = new Intent(context, ReLoginService.class);
                    context.startService(reLoginService);
                }
            }
        }
    }


}
