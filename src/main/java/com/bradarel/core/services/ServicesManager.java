/*
 * Schedules and cancels the app's background jobs through WorkManager, and starts or stops the
 * push and IM services. Each enqueue method packs its arguments into a Data bundle under fixed
 * keys, builds a one-time request for a worker class and hands it to WorkManager. The unique names
 * for sync, alive and editing let a later call replace or append to work already queued under that
 * name. keepAlive starts push and schedules delayed scan and alive work, while stop halts both
 * services and cancels all work.
 */
package com.bradarel.core.services;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.bradarel.app.Logger;
import com.bradarel.core.http.Json;
import com.bradarel.core.services.service.IMService;
import com.bradarel.core.services.service.PushService;
import com.bradarel.core.services.worker.AliveWorker;
import com.bradarel.core.services.worker.LockWorker;
import com.bradarel.core.services.worker.LogOutWorker;
import com.bradarel.core.services.worker.ObserverWorker;
import com.bradarel.core.services.worker.UploadEditingWorker;
import com.bradarel.core.services.worker.UploadScanningWorker;
import com.bradarel.core.services.worker.UploadWorker;
import com.bradarel.model.OpenFileInfo;

import java.lang.ref.WeakReference;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class ServicesManager {
    /**
     * Held weakly so this manager does not keep the context alive; every method dereferences it
     * again when it needs WorkManager or a service.
     */
    private final WeakReference<Context> mContext;

    private ServicesManager(Context context) {
        this.mContext = new WeakReference<>(context);
    }

    /**
     * Each call builds a separate manager; instances hold no shared state beyond WorkManager
     * itself.
     */
    public static ServicesManager newInstance(Context context) {
        return new ServicesManager(context);
    }

    public void keepAlive() {
        PushService.start(mContext.get());

        // With delay true the upload scan starts in 10 minutes, and with firstStart false the
        // alive worker waits 5 minutes, so neither runs at once.
        enqueueSyncWorker(true);
        enqueueKeepAliveWorker(false);
    }

    public void stop() {
        PushService.stop(mContext.get());
        IMService.stop(mContext.get());

        WorkManager manager = WorkManager.getInstance(mContext.get());
        // Cancels every request this app has enqueued, including unique sync, alive and editing
        // work and any observer or unlock jobs whose ids callers still hold.
        manager.cancelAllWork();
    }

    public void enqueueUploadWorker(String code, long folderId, String filepath) {
        // These keys must match the names UploadWorker reads from its input data.
        Data data = new Data.Builder()
                .putString("data_code", code)
                .putLong("data_folderId", folderId)
                .putString("data_filepath", filepath)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadWorker.class)
                .setInputData(data).build();

        WorkManager manager = WorkManager.getInstance(mContext.get());
        manager.enqueue(request);
    }

    public void enqueueEditingWorker(String code, long fileId, String fileName, String filepath) {
        Data data = new Data.Builder()
                .putString("data_code", code)
                .putLong("data_fileId", fileId)
                .putString("data_fileName", fileName)
                .putString("data_filepath", filepath)
                .build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadEditingWorker.class)
                .setInputData(data).build();

        WorkManager manager = WorkManager.getInstance(mContext.get());
        // APPEND_OR_REPLACE chains editing uploads under one name so they run one after another;
        // if the existing chain has failed or been cancelled, the new request starts a fresh chain
        // instead of inheriting that failure.
        manager.enqueueUniqueWork("com.bradarel.worker.editing", ExistingWorkPolicy.APPEND_OR_REPLACE, request);
    }

    public String enqueueObserverWorker(OpenFileInfo info) {
        Data data = new Data.Builder().putString("key_data", Json.toJson(info)).build();

        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ObserverWorker.class)
                .setInputData(data).build();

        WorkManager manager = WorkManager.getInstance(mContext.get());
        manager.enqueue(request);

        // The id is returned so the caller can later stop this job with cancel(String).
        return request.getId().toString();
    }

    public String enqueueUnLockWorker(OpenFileInfo info) {
        Data data = new Data.Builder().putString("key_data", Json.toJson(info)).build();

        // LockWorker runs 10 minutes after enqueue; the returned id lets a caller cancel it before
        // it fires.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LockWorker.class)
                .setInputData(data).setInitialDelay(10, TimeUnit.MINUTES).build();

        WorkManager manager = WorkManager.getInstance(mContext.get());
        manager.enqueue(request);

        return request.getId().toString();
    }

    /**
     * Start a scan for files that need to be uploaded.
     *
     * @param delay whether to delay.
     */
    public void enqueueSyncWorker(boolean delay) {
        // Both branches use the same unique name with REPLACE, so each call discards any pending
        // or running scan; they differ only in the 10-minute delay.
        if (delay) {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadScanningWorker.class)
                    .setInitialDelay(10, TimeUnit.MINUTES).build();
            WorkManager manager = WorkManager.getInstance(mContext.get());
            manager.enqueueUniqueWork("com.bradarel.worker.sync", ExistingWorkPolicy.REPLACE, request);
        } else {
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(UploadScanningWorker.class).build();
            WorkManager manager = WorkManager.getInstance(mContext.get());
            manager.enqueueUniqueWork("com.bradarel.worker.sync", ExistingWorkPolicy.REPLACE, request);
        }
    }

    public void cancelSyncWorker() {
        cancelByWorkName("com.bradarel.worker.sync");
    }

    public boolean isRunningSyncWorker() {
        try {
            WorkManager manager = WorkManager.getInstance(mContext.get());
            // get() blocks the calling thread until WorkManager answers; only the first WorkInfo
            // under the name is checked.
            List<WorkInfo> workInfos = manager.getWorkInfosForUniqueWork("com.bradarel.worker.sync").get();
            if (workInfos.isEmpty()) {
                return false;
            } else {
                WorkInfo workInfo = workInfos.get(0);
                return workInfo.getState() == WorkInfo.State.RUNNING;
            }
        } catch (Exception e) {
            // Any failure, such as an interrupt or a failed query, is logged and reported as not
            // running.
            Logger.e(e);
            return false;
        }
    }

    /**
     * Start the keep-alive worker.
     */
    public synchronized void enqueueKeepAliveWorker(boolean firstStart) {
        Data data = new Data.Builder()
                .putBoolean("key_initialize", firstStart)
                .build();

        final OneTimeWorkRequest request;
        // A first start runs at once; later starts wait 5 minutes, and the flag also goes to the
        // worker as key_initialize.
        if (firstStart) {
            request = new OneTimeWorkRequest.Builder(AliveWorker.class)
                    .setInputData(data)
                    .build();
        } else {
            request = new OneTimeWorkRequest.Builder(AliveWorker.class)
                    .setInputData(data)
                    .setInitialDelay(5, TimeUnit.MINUTES)
                    .build();
        }

        WorkManager manager = WorkManager.getInstance(mContext.get());
        manager.enqueueUniqueWork("com.bradarel.worker.alive", ExistingWorkPolicy.REPLACE, request);
    }

    public void enqueueLogOutWorker(String code, int type) {
        Data data = new Data.Builder()
                .putString("key_code", code)
                .putInt("key_push_type", type)
                .build();

        // Plain enqueue with a 5-second delay, so repeated calls each queue a separate logout.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(LogOutWorker.class)
                .setInputData(data).setInitialDelay(5, TimeUnit.SECONDS).build();

        WorkManager manager = WorkManager.getInstance(mContext.get());
        manager.enqueue(request);
    }

    public void cancel(String requestId) {
        WorkManager manager = WorkManager.getInstance(mContext.get());
        // UUID.fromString throws IllegalArgumentException for text not in UUID form; pass ids
        // returned by the observer or unlock enqueue methods.
        manager.cancelWorkById(UUID.fromString(requestId));
    }

    public void cancelByWorkName(String worker) {
        WorkManager manager = WorkManager.getInstance(mContext.get());
        // Cancels every request queued under that unique name; cancelSyncWorker relies on this.
        manager.cancelUniqueWork(worker);
    }
}
