/*
 * Filters broadcasts from the office app and passes its save and close events to WpsService. It
 * does so only when the "ThirdPackage" extra starts with this app's package name, so documents
 * opened by other apps are ignored. Back-key and home-key events are received but nothing is done
 * with them.
 */
package com.bradarel.wps;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradarel.log.Log;

public class WpsBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.v(WpsBroadcastReceiver.class.getName(), "action = " + action);
        if (action == null) {
            return;
        }

        if (action.equals("com.kingsoft.writer.back.key.down") || action.equals("com.kingsoft.writer.home.key.down")) {
            // 返回键、主页键事件不处理
        } else if (action.equals("cn.wps.moffice.file.save") || action.equals("cn.wps.moffice.file.close")) {
            String wpsData = intent.getStringExtra("ThirdPackage");
            Log.v(WpsBroadcastReceiver.class.getName(), wpsData);
            if (wpsData == null) {
                return;
            }

            // The check is on the prefix rather than equality, so extra text after the package
            // name still matches. That extra is forwarded unchanged.
            if (wpsData.startsWith(context.getPackageName())) {  /* 处理我们启动的 */
                Intent svc = new Intent(context, WpsService.class);
                svc.setAction(action);
                svc.putExtra("ThirdPackage", wpsData);
                context.startService(svc);
            }
        }
    }
}
