/*
 * Runs one keep-alive pass from WorkManager. It fails at once when the stored login status is
 * missing or says the user is not logged in. Otherwise it optionally runs the HTTP initializer
 * first, refreshes the login when the stored token is marked invalid, and then asks
 * ServicesManager to keep its services alive.
 */
package com.bradarel.core.services.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Initializer;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.services.ServicesManager;

/**
 * 保活任务
 */
public class AliveWorker extends Worker {

    public static final String KEY_INITIALIZE = "key_initialize";

    public AliveWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        if (Preferences.Auth.getLoginStatus(getApplicationContext()) == null
                || Preferences.Auth.isNotLogged(getApplicationContext())) {
            Logger.e(AliveWorker.class.getName(), "execute keep alive worker task check token error");
            return Result.failure();
        }
        // When the input sets KEY_INITIALIZE, alive() runs only from the initializer callback and
        // only for status 0. Success is returned whatever that status is.
        if (getInputData().getBoolean(KEY_INITIALIZE, false)) {
            Initializer.instance(getApplicationContext()).OnInitializeListener(status -> {
                if (status == 0) alive();
            }).initialize();
        } else alive();
        return Result.success();
    }

    private void alive() {
        // The refresh runs only for a token marked invalid; keepAlive runs in both cases.
        if (Preferences.Auth.isInvalidToken(getApplicationContext()))
            KeepAliveLogin.newInstance(getApplicationContext()).refresh();
        ServicesManager.newInstance(getApplicationContext()).keepAlive();
    }
}
