/*
 * Decides what happens to an edit lock when its check fires. It reads an OpenFileInfo snapshot
 * from the JSON input, hashes the file on disk and compares the hash and the modification time
 * with the snapshot. If the file changed, it enqueues a new unlock worker with the fresh values
 * and stores the new lock id under the same observer id. Otherwise it unlocks the file through
 * OpenDocTask, clears the stored editing record, cancels the observer work and posts a
 * notification.
 */
package com.bradarel.core.services.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.R;
import com.bradarel.activity.utils.OpenDocTask;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.OpenFileInfo;
import com.bradarel.utils.Generator;
import com.bradarel.utils.NotificationUtils;

import java.io.File;
import java.util.UUID;

/**
 * 检查文件是否已变更：已变更则重新开启解锁任务，否则解锁文件并推送通知。
 */
public class LockWorker extends Worker {

    public static final String KEY_DATA = "key_data";

    public LockWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Logger.d(LockWorker.class.getName(), "start worker id " + getId());
        String json = getInputData().getString(KEY_DATA);
        Logger.i(LockWorker.class.getName(), json);
        if (Json.isNotJson(json)) return Result.failure();
        OpenFileInfo info = Json.fromJson(json, OpenFileInfo.class);
        File file = new File(info.filepath);
        String sha1 = Generator.sha1(file);
        long lastTime = file.lastModified();
        OpenFileInfo.EditorInfo editorInfo = Preferences.Basic
                .getFileEditing(info.code, info.fileId, getApplicationContext());
        // The observer id comes from the stored editing record. Without a record a random id is
        // made so that setFileEditing still gets a value, and in that case no observer work is
        // cancelled below.
        String observerId = (editorInfo != null) ? editorInfo.observerId : UUID.randomUUID().toString();
        String s = info.sha1 + " " + info.lastTime + "\n" + sha1 + " " + lastTime
                + "\n" + observerId;
        Logger.w(LockWorker.class.getName(), s);
        // Both the hash and the modification time must differ for the file to count as changed.
        // For example, a new hash with an unchanged lastModified falls through to the unlock path.
        if (!sha1.equals(info.sha1) && (lastTime != info.lastTime)) {
            // 1.文件已变更，重新开启解锁任务
            info.sha1 = sha1;
            info.lastTime = lastTime;
            ServicesManager manager = ServicesManager.newInstance(getApplicationContext());
            String lockId = manager.enqueueUnLockWorker(info);
            Preferences.Basic.setFileEditing(info.code, info.fileId, observerId, lockId, getApplicationContext());
            return Result.success();
        }
        // 2.解锁并移除缓存数据
        OpenDocTask.unlock(info.code, info.fileId, getApplicationContext());
        // The record is removed before the observer is cancelled, but observerId was read into a
        // local above, so the cancel still has its id.
        Preferences.Basic.removeFileEditing(info.code, info.fileId, getApplicationContext());
        // 3.取消监听任务
        if (editorInfo != null) ServicesManager.newInstance(getApplicationContext()).cancel(observerId);
        // 4.推送通知
        String text = getApplicationContext().getString(R.string.task_file_editing_fail_unlock);
        NotificationUtils.pushEditing(getApplicationContext(), info.fileId, info.filename, text);
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        Logger.d(LockWorker.class.getName(), "stop worker id " + getId());
    }
}
