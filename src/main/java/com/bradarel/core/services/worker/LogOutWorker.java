/*
 * Posts a logout notification when the worker is enqueued with KEY_PUSH_TYPE equal to the
 * forced-offline push type. The notification carries the connection code and an identity built
 * from the stored access user id. Any other type, including the default 0 when the key is absent,
 * posts nothing and still reports success.
 */
package com.bradarel.core.services.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.app.Preferences;
import com.bradarel.core.socket.dispatch.PushType;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.utils.NotificationUtils;

/**
 * 注销登录通知
 */
public class LogOutWorker extends Worker {

    public static final String KEY_CODE = "key_code";
    public static final String KEY_PUSH_TYPE = "key_push_type";

    public LogOutWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        int type = getInputData().getInt(KEY_PUSH_TYPE, 0);
        if (type == PushType.PUSH_TYPE_FORCE_OFFLINE) {
            String code = Preferences.Connect.code(getApplicationContext());
            SendInfoIdentity identity = new SendInfoIdentity();
            identity.setIdentity(Preferences.Auth.getAccessUserId(getApplicationContext()));
            NotificationUtils.pushLogOut(getApplicationContext(), code, PushType.PUSH_TYPE_FORCE_OFFLINE, identity);
        }
        return Result.success();
    }
}
