/*
 * An IntentService that tries to restore the user's presence on a single non-main server named in
 * the "serverInfo" extra of the start Intent. If that server is already marked online, or the
 * extra is absent, the work ends at once. Otherwise NetworkVerify checks the server: a zero result
 * records visible user id 0 for it, and any other result sends the saved login with this device's
 * name and serial to verifyVisible. The LoginLiener callback then turns the returned account id
 * into the stored visible user id for that server code.
 */
package com.bradarel.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.NetworkVerify;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.AccountInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

/**
 * 它并不会像普通Service一样长期在后台运行，任务执行完毕后会自动停止，
 * 不用处理线程的创建、销毁问题。
 */
public class ReLoginOtherService extends IntentService {

    /**
     * The string names the IntentService's worker thread.
     */
    public ReLoginOtherService() {
        super("ReLoginOtherService");
    }

    /**
     * Returns null because the service is only started, not bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logs.v("ReLoginOtherService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.v("ReLoginOtherService", "onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A missing extra leaves the method with nothing done, and the service stops.
        ServerInfo serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
        if (serverInfo != null) {
            boolean online = StateManager.getServerState(serverInfo.getServerCode(), this.getApplicationContext());
            Logs.v("ReLoginOtherService", "onHandleIntent()  isOnline: " + serverInfo.getServerCode() + "-" + online);
            // Only an offline server is retried; an online one needs no new login.
            if (online == false) {
                int res = NetworkVerify.verifyMainServer(this.getApplicationContext(), serverInfo);
                // A zero result is handled as the server not being reachable, and the else branch
                // clears the visible user id to 0.
                if (res != 0) {
                    // Without saved login data no verify call is made and the state is left as it
                    // was.
                    String loginMsg[] = PreferencesUtils.getLoginedMsg(this.getApplicationContext());
                    if (loginMsg != null) {
                        WebServiceManager mWebserviceManager = WebServiceManager.getInstance(this.getApplicationContext());
                        String mMachineName = AppUtils.getDeviceName();
                        String deviceId = AppUtils.getSerialNumber(this.getApplicationContext());

                        ServerInfo mainInfo = HostUtils.getServerInfo(this, PreferencesUtils.getMainCode(this.getApplicationContext()));
                        // Stays 0 when no ServerInfo is found for the stored main code, and 0 is
                        // then sent as the main server id.
                        long mainSeverId = 0;
                        if (mainInfo != null) {
                            mainSeverId = mainInfo.getServerId();
                        }
                        mWebserviceManager.verifyVisible(loginMsg[0], loginMsg[1], mMachineName, deviceId, serverInfo.getServerCode(), mainSeverId, new LoginLiener(this.getApplicationContext()));
                    }
                } else {
                    StateManager.setVisibleUserId(serverInfo.getServerCode(), 0, this.getApplicationContext());
                }
            }
        }
    }

    /**
     * Takes the application context, so holding it does not keep the finished service alive.
     */
    static final class LoginLiener extends WebServiceManager.WebServiceListener<AccountInfo> {

        Context context;

        public LoginLiener(Context context) {
            this.context = context;
        }

        @Override
        public void onPost(String serverCode, AccountInfo account) {
            // Three outcomes: an id above 0 is stored and push is restarted for that server, -2
            // becomes -1, and anything else, 0 or another negative, becomes 0.
            if (account.getAccountID() > 0) {
                StateManager.setVisibleUserId(serverCode, account.getAccountID(), context);

                // 同时重新开启推送服务
                ServerInfo serverInfo = HostUtils.getServerInfo(context, serverCode);
                StateManager.startPushService(context, serverInfo);
            } else if (account.getAccountID() == -2) {
                StateManager.setVisibleUserId(serverCode, -1, context);
            } else {
                StateManager.setVisibleUserId(serverCode, 0, context);
            }
        }
    }
}
