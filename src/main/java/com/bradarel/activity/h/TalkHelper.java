/*
 * Stores a talk's read time for a server code through the message DAO on a background thread, then
 * on the main thread cancels that talk's chat notification and broadcasts
 * ACTION_BROADCAST_REFRESH_MESSAGE.
 */
package com.bradarel.activity.h;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.utils.NotificationUtils;

public class TalkHelper {
    public static void modifyState(final String code, final TalkMessageBizReadInfo info, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                SQLiteHelper.instance(context).getMessageDao().modify(code, info.getTalkId(), info.getReadTime());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // Runs after the database write, so receivers of the refresh broadcast can already
                // read the new read time.
                NotificationUtils.cancelChat(context, info.getTalkId());
                context.sendBroadcast(new Intent("ACTION_BROADCAST_REFRESH_MESSAGE"));
            }
        }.execute();
    }
}
