/*
 * Keeps a periodic job going for as long as the stored login has backup enabled. Each run first
 * queues the next run, then starts the web-service Initializer. When initialization reports back,
 * the listener calls ClouDoc.keepAlive. startJobScheduler and stopJobScheduler both work on the
 * same job id, so each call replaces or clears the single pending job.
 */
package com.bradarel.service;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

import com.bradarel.ClouDoc;
import com.bradarel.log.Log;
import com.bradarel.model.LoginConfig;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.webservice.Initializer;

import java.lang.ref.WeakReference;

public class KeepAliveService extends JobService {

    /**
     * Shared by schedule and cancel, so at most one job of this service is pending at a time.
     */
    static final int id = 0x1;

    @Override
    public boolean onStartJob(JobParameters params) {
        Log.v(KeepAliveService.class.getName(), "keep alive start job service");
        LoginConfig login = AuthorizationConfig.login(getApplicationContext());
        // With no login, or with backup off, the job is not re-queued, so the chain ends until
        // startJobScheduler is called again.
        if (login == null || !login.backup) {
            return false;
        }
        // Re-queued before initializing, so the next run is pending even if the initializer never
        // calls back.
        startJobScheduler(getApplicationContext());
        Initializer.instance(getApplicationContext())
                .OnInitializeListener(new OnInitializeListener(getApplicationContext()))
                .initialize();
        // False marks the job as finished at once; the initializer carries on by itself.
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }

    public static void startJobScheduler(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.cancel(id);
        JobInfo.Builder builder = new JobInfo.Builder(id, new ComponentName(context, KeepAliveService.class));
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        // 5 * 60 * 1000 = 300000 ms before it may run, and a deadline of 330000 ms, which gives a
        // 30-second window.
        builder.setMinimumLatency(5 * 60 * 1000);
        builder.setOverrideDeadline(5 * 60 * 1000 + 30 * 1000);
        scheduler.schedule(builder.build());
    }

    public static void stopJobScheduler(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) return;
        scheduler.cancel(id);
    }

    private static class OnInitializeListener implements Initializer.OnInitializeListener {

        /**
         * Held weakly, so keepAlive gets null if the context has been collected by the time of the
         * callback.
         */
        WeakReference<Context> context;

        OnInitializeListener(Context context) {
            this.context = new WeakReference<>(context);
        }

        @Override
        public void onInitialize(int response) {
            ClouDoc.keepAlive(context.get());
        }
    }
}
