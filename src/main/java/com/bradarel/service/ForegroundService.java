package com.bradarel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.bradarel.R;

/**
 * Keeps the middle generation's services in the foreground with one shared notification (id
 * 10000 on the "com.bradarel.foreground" channel, as the program's PushService.Foreground does):
 * a service calls startForeground, and start brings up this companion, which raises the same
 * notification and stops itself on its first command.
 */
public class ForegroundService extends Service {
    static final int ID = 10000;
    static final String CHANNEL = "com.bradarel.foreground";

    public static void start(Context context) {
        Intent intent = new Intent(context, ForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    public static void startForeground(Service service) {
        // Below API 26 there is no foreground notification, so the service runs without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(service, CHANNEL);
        builder.setContentTitle(service.getString(R.string.app_name));
        builder.setContentText(service.getString(R.string.app_running));
        builder.setSmallIcon(R.mipmap.icon);
        builder.setAutoCancel(true);
        service.startForeground(ID, builder.build());
    }

    public static void stopForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.stopForeground(true);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopForeground(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
