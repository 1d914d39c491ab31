/*
 * Reacts to the device being unlocked by calling ClouDoc.keepAlive, and to the app's state
 * broadcast by running Initializer three times on the receiver's Handler. Each run registers a
 * listener that calls keepAlive again when initialization reports back.
 */
package com.bradarel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.bradarel.ClouDoc;
import com.bradarel.log.Log;
import com.bradarel.webservice.Initializer;

import java.lang.ref.WeakReference;

/**
 * Keeps the connection alive on unlock and re-runs initialization on the state broadcast.
 */
public class StateBroadcastReceiver extends BroadcastReceiver {
    /**
     * The no-argument Handler binds to the Looper of the thread that creates the receiver, so the
     * scheduled runs execute on that thread.
     */
    private final Handler mHandler = new Handler();

    private final static int delay_5000 = 5000;
    private final static int delay_10000 = 10000;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action == null) return;
        Log.w(StateBroadcastReceiver.class.getName(), action);
        if (action.equals(Intent.ACTION_USER_PRESENT)) {
            ClouDoc.keepAlive(context);
        } else if (action.equals("com.bradarel.broadcast.state")) {
            // Initialize now, then retry after 5 and 10 seconds.
            mHandler.post(new InitializerRunnable(context));
            mHandler.postDelayed(new InitializerRunnable(context), delay_5000);
            mHandler.postDelayed(new InitializerRunnable(context), delay_10000);
        }
    }

    private static class InitializerRunnable implements Runnable {
        Context context;

        InitializerRunnable(Context context) {
            this.context = context;
        }

        @Override
        public void run() {
            // A new listener is registered before every initialize() call, so each of the three
            // runs that reports back triggers its own keepAlive.
            Initializer.instance(context)
                    .OnInitializeListener(new OnInitializeListener(context))
                    .initialize();
        }
    }

    private static class OnInitializeListener implements Initializer.OnInitializeListener {
        /**
         * The context is held weakly so a pending initialization does not keep it alive; get() can
         * therefore return null by the time keepAlive is called.
         */
        WeakReference<Context> context;

        OnInitializeListener(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void onInitialize(int initState) {
            ClouDoc.keepAlive(context.get());
        }
    }
}
