/*
 * An IntentService that logs back in to the main server when the app is marked offline. It
 * resolves the main server's code to a ServerInfo and checks it with NetworkVerify, and only a
 * non-zero result goes on to a login with the saved login data and this device's name and serial.
 * A successful reply stores the account with the saved password and marks the app online. A failed
 * login, a zero check or missing data changes no state.
 */
package com.bradarel.service;

import android.app.IntentService;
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

public class ReLoginService extends IntentService {

    public ReLoginService() {
        super("ReLoginService");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logs.v("ReLoginService", "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.v("ReLoginService", "onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An app already marked online needs no login, so the service ends here.
        boolean online = StateManager.isOnline(this.getApplicationContext());
        Logs.v("ReLoginService", "onHandleIntent()   mainOnline:" + online);
        if (online == false) {
            String mainCode = StateManager.getMainCode(this.getApplicationContext());
            ServerInfo serverInfo = HostUtils.getServerInfo(this.getApplicationContext(), mainCode);
            // With no ServerInfo for the main code there is nothing to verify against, so nothing
            // is done.
            if (serverInfo != null) {
                int mainOnline = NetworkVerify.verifyMainServer(this.getApplicationContext(), serverInfo);
                if (mainOnline != 0) {
                    // Declared final so the anonymous listener below can read the saved password
                    // through it.
                    final String loginMsg[] = PreferencesUtils.getLoginedMsg(this.getApplicationContext());
                    if (loginMsg != null) {
                        WebServiceManager mWebserviceManager = WebServiceManager.getInstance(this.getApplicationContext());
                        String mMachineName = AppUtils.getDeviceName();
                        String deviceId = AppUtils.getSerialNumber(this.getApplicationContext());
                        // The main code is read again here, and the login uses this value rather
                        // than mainCode from above.
                        String code = StateManager.getMainCode(this.getApplicationContext());

                        mWebserviceManager.login(loginMsg[0], loginMsg[1], mMachineName, deviceId, code, new WebServiceManager.WebServiceListener<AccountInfo>() {
                            @Override
                            public void onPost(String serverCode, AccountInfo parameter) {
                                // Only a non-null account with an id above 0 counts as a
                                // successful login; other replies are ignored.
                                if (parameter != null && parameter.getAccountID() > 0) {
                                    // Puts the saved password into the returned account before it
                                    // is stored as the logged-in account.
                                    parameter.setPassword(loginMsg[1]);
                                    StateManager.setLoginAccount(parameter, ReLoginService.this.getApplicationContext());
                                    // Runs after setLoginAccount, so the new account is already
                                    // stored when the app is marked online.
                                    StateManager.onLineFromLogin(ReLoginService.this.getApplicationContext());
                                }
                            }
                        });
                    }
                }
            }
        }
    }
}
