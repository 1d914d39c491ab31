/*
 * Receives broadcasts, logs each action at warn level, and for the delete action removes the
 * notification whose id is given in the "notifyId" extra.
 */
package com.bradarel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bradarel.app.Logger;
import com.bradarel.utils.NotificationUtils;

public class ClouDocBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_DELETE = "com.bradarel.broadcast.delete";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Logger.w(ClouDocBroadcastReceiver.class.getName(), action);
        if (ACTION_DELETE.equals(action)) {
            // A missing extra reads as 0, and only positive ids are passed on for deletion.
            int notifyId = intent.getIntExtra("notifyId", 0);
            if (notifyId > 0) {
                NotificationUtils.Badger.newInstance(context).delete(notifyId);
            }
        }
    }
}
