/*
 * Gives every activity that extends it a receiver, registered in onCreate and unregistered in
 * onDestroy, that handles three broadcasts. On each ACTION_TIME_TICK it brings PushService back if
 * it is not running and, while the user is online, re-logs any secondary server that has no
 * visible user. Every fifth tick it also dumps cookie and state info to the log. The exit
 * broadcast finishes the activity, and the exception-exit broadcast logs the user out. Because
 * each instance registers its own receiver, every live subclass activity runs this work.
 */
package com.bradarel.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.service.ReLoginOtherService;
import com.bradarel.service.push.PushService;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.CookieStore;

public class BaseActivity extends FragmentActivity {
    public static final int REQUESTCODE_IMAGE = 0x001;// 照片
    public static final int REQUESTCODE_LOCALFILE = 0x002;// 本地文件
    public static final int REQUESTCODE_CLOUDFILE = 0x003;// 云盘文件
    public static final int REQUESTCODE_CAMERA = 0x004;// 拍照
    static final String TAG = BaseActivity.class.getName();
    /**
     * Each activity instance has its own receiver and counter, so with two activities alive the
     * tick work runs twice per tick.
     */
    final BroadcastReceiver baseReceiver = new BroadcastReceiver() {
        // Counts ticks since the last dump. It is reset at 5, so the dump runs 5, 10, 15… ticks
        // after registration.
        int count = 0;

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (action != null) {
                if (action.equals(Intent.ACTION_TIME_TICK)) {
                    Logs.i(TAG, "ACTION_TIME_TICK");

                    // If PushService is not found among running services, the online state is
                    // restored from the saved login.
                    boolean run = AppUtils.isRuningService(BaseActivity.this, PushService.class.getName());
                    Logs.v(TAG, "PushService isRuning=" + run);
                    if (!run) {
                        StateManager.onLineFromLogin(getApplication());
                    }
                    Logs.write("PushService isRuning=" + run, getApplicationContext());

                    // 非主服务器未登录时重新登录
                    if (StateManager.isOnline(getApplicationContext())) {
                        List<ServerInfo> serverList = HostUtils.getServerList(getApplicationContext());
                        for (ServerInfo si : serverList) {
                            // The main server is skipped, so only secondary servers are re-logged
                            // here.
                            if (!si.getServerCode().equals(StateManager.getMainCode(getApplicationContext()))) {
                                int visibleUserId = StateManager.getVisibleUserId(si.getServerCode(), getApplicationContext());
                                Logs.d(TAG, "VisibleUserId  ServerCode=" + si.getServerCode() + "  userId=" + visibleUserId);
                                // A zero id counts as not logged in. ReLoginOtherService is
                                // started again on every tick until the id becomes non-zero.
                                if (visibleUserId == 0) {
                                    Intent _Intent = new Intent(context, ReLoginOtherService.class);
                                    _Intent.putExtra("serverInfo", si);
                                    startService(_Intent);
                                }
                            }
                        }
                    }

                    count++;
                    if (count == 5) {
                        count = 0;
                        ConcurrentHashMap<String, CookieStore> cookiemap = PreferencesUtils.getCookieList(getApplicationContext());
                        for (Map.Entry<String, CookieStore> map : cookiemap.entrySet()) {
                            Logs.i(TAG, map.getKey() + " CookieStore : " + map.getValue().getCookies().size() + " cookies");
                        }

                        String msg = PreferencesUtils.getSateString(getApplicationContext());
                        Logs.write(msg, getApplicationContext());
                    }
                    System.gc();
                }
                // Every registered BaseActivity gets this broadcast, so all of them finish.
                if (action.equals("com.bradarel.BROADCAST_EXIT")) {
                    Logs.e(TAG, "APP EXIT : " + BaseActivity.this);
                    BaseActivity.this.finish();
                }
                if (action.equals("com.bradarel.BROADCAST_EXCEPTION_EXIT")) {
                    Logs.e(TAG, "APP EXCEPTION EXIT");
                    StateManager.offLineFromLoginOut(BaseActivity.this.getApplication(), true);
                }
            }

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logs.v(TAG, "onCreate = " + this);

        // This runs inside super.onCreate, so subclass layouts inflated afterwards use the saved
        // locale.
        String language = PreferencesUtils.getLanguage(getApplication());
        if (language != null) {
            AppUtils.settingLanguage(language, getResources());
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.bradarel.BROADCAST_EXIT");
        filter.addAction("com.bradarel.BROADCAST_EXCEPTION_EXIT");
        filter.addAction(Intent.ACTION_TIME_TICK);
        AppUtils.registerReceiver(this, baseReceiver, filter, Context.RECEIVER_NOT_EXPORTED);// 注册广播
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Logs.v(TAG, "onDestroy = " + this);
        // Pairs with the registration in onCreate. Each instance unregisters only its own
        // receiver.
        unregisterReceiver(baseReceiver);// 注销广播
    }


}
