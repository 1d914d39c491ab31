/*
 * Watches a file while it is being edited and sends a copy of it whenever it changes. doWork
 * parses an OpenFileInfo, starts a FileObserver on its path and a timer that re-hashes the file
 * each minute, then blocks on a latch, because a Worker finishes when doWork returns. Change
 * events and hash mismatches both go through handle(), which debounces them and runs
 * Task.onHandler on the timer thread. Task copies the file into the decrypt cache, enqueues an
 * editing upload, cancels the old lock work and enqueues a new unlock worker. mOpenFileInfo is
 * read by the observer and timer threads and is replaced after each send.
 */
package com.bradarel.core.services.worker;

import android.content.Context;
import android.os.FileObserver;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.utils.OpenDocTask;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.OpenFileInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Generator;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 监听编辑中的文件，文件变更时发送编辑
 */
public class ObserverWorker extends Worker {

    public static final String KEY_DATA = "key_data";
    /**
     * Used as both the first delay and the period of the hash check, in milliseconds: 60000 ms is
     * one minute.
     */
    private static final long sha1_delay_time = 60000L;

    private final Timer mSHA1Timer = new Timer();
    /**
     * True while a send is scheduled or running. Events that arrive in that window are dropped,
     * not queued.
     */
    private final AtomicBoolean mVelocityState = new AtomicBoolean();
    private OpenFileInfo mOpenFileInfo;
    private OnFileObserver mFileObserver;
    private CountDownLatch mObserverLatch;

    public ObserverWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        String json = getInputData().getString(KEY_DATA);
        Logger.i(String.valueOf(json));
        if (Json.isNotJson(json)) return Result.failure();
        mOpenFileInfo = Json.fromJson(json, OpenFileInfo.class);
        try {
            mSHA1Timer.scheduleAtFixedRate(new OnTimerTask(), sha1_delay_time, sha1_delay_time);
            mFileObserver = new OnFileObserver(mOpenFileInfo.filepath);
            mFileObserver.startWatching();
            // Only onStopped counts this latch down, so the worker holds its thread until
            // WorkManager stops it. An InterruptedException from await is caught below and becomes
            // a failure.
            mObserverLatch = new CountDownLatch(1);
            mObserverLatch.await();
        } catch (Exception e) {
            Logger.e(e);
            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
        // Cancelling the Timer stops the minute checks and any send still waiting out its 500 ms
        // delay.
        mSHA1Timer.cancel();
        if (mFileObserver != null) mFileObserver.stopWatching();
        if (mObserverLatch != null) mObserverLatch.countDown();
    }

    /**
     * Debounces change events. The first call sets the flag and schedules a send 500 ms later on
     * the shared timer thread. Later calls return early until that send finishes and clears the
     * flag, so for example MODIFY followed by ATTRIB within a few milliseconds leads to one
     * upload. synchronized keeps the check and the set together across the observer and timer
     * threads.
     */
    private synchronized void handle() {
        if (mVelocityState.get()) return;
        mVelocityState.set(true);
        mSHA1Timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Keeps tracking the edited file but takes the hash of the copy just sent, so later
                // hash checks compare against it.
                OpenFileInfo handled = Task.newInstance(getApplicationContext(), mOpenFileInfo).onHandler();
                mOpenFileInfo = new OpenFileInfo(handled, mOpenFileInfo.filepath, handled.sha1,
                        new File(mOpenFileInfo.filepath).lastModified(), handled.length);
                mVelocityState.set(false);
            }
        }, 500);
    }


    private final class OnFileObserver extends FileObserver {
        private final String filepath;

        private OnFileObserver(String path) {
            super(path);
            this.filepath = path;
        }

        @Override
        public void onEvent(int event, String path) {
            // Only MODIFY, ATTRIB and MOVE_SELF trigger a send; the other events are only logged.
            // The switch compares the whole event value, so an event carrying extra flag bits
            // lands in the default branch.
            switch (event) {
                case FileObserver.ACCESS:
                    Logger.i(ObserverWorker.class.getName(), "访问文件:" + filepath);
                    break;
                case FileObserver.MODIFY:
                    Logger.d(ObserverWorker.class.getName(), "文件修改[编辑]:" + filepath);
                    handle();
                    break;
                case FileObserver.ATTRIB:
                    Logger.d(ObserverWorker.class.getName(), "文件属性修改[编辑]:" + filepath);
                    handle();
                    break;
                case FileObserver.CLOSE_NOWRITE:
                    Logger.i(ObserverWorker.class.getName(), "关闭不可写文件:" + filepath);
                    break;
                case FileObserver.CLOSE_WRITE:
                    Logger.i(ObserverWorker.class.getName(), "关闭可写文件:" + filepath);
                    break;
                case FileObserver.OPEN:
                    Logger.i(ObserverWorker.class.getName(), "打开文件:" + filepath);
                    break;
                case FileObserver.DELETE_SELF:
                    Logger.i(ObserverWorker.class.getName(), "文件删除:" + filepath);
                    break;
                case FileObserver.MOVE_SELF:
                    Logger.d(ObserverWorker.class.getName(), "文件移动[编辑]:" + filepath);
                    handle();
                    break;
                case 32768: // IN_IGNORED
                    Logger.i(ObserverWorker.class.getName(), "关闭Observer:" + filepath);
                    break;
                default:
                    Logger.w(ObserverWorker.class.getName(), "Observer Event " + event + " " + filepath);
                    break;
            }
        }
    }

    /**
     * Catches changes the observer missed. Each minute it hashes the file and calls handle() only
     * when that hash differs from the one in mOpenFileInfo, which is updated after each send, so
     * an unchanged file triggers nothing.
     */
    private final class OnTimerTask extends TimerTask {

        @Override
        public void run() {
            File newFile = new File(mOpenFileInfo.filepath);
            String sha1 = Generator.sha1(newFile);
            if (sha1.equals(mOpenFileInfo.sha1)) return;
            handle();
        }
    }

    /**
     * Performs one send for a given OpenFileInfo snapshot. The context is held weakly, so once it
     * has been collected, null is passed to the callees.
     */
    public static final class Task {

        private final OpenFileInfo mFileInfo;
        private final WeakReference<Context> mContext;

        public static Task newInstance(final Context context, final OpenFileInfo info) {
            return new Task(context, info);
        }

        /**
         * With newTask true, onHandler runs on a new thread. Otherwise, for a file with edit
         * rights and a stored editing record, the lock work is cancelled, the record removed and
         * the file unlocked.
         */
        public synchronized void onWpsEvent(boolean newTask) {
            if (newTask) new Thread(this::onHandler).start();
            else {
                if (!ActivityUtils.isExistEditRights(mFileInfo.rights)) return;
                OpenFileInfo.EditorInfo editorInfo = Preferences.Basic
                        .getFileEditing(mFileInfo.code, mFileInfo.fileId, mContext.get());
                if (editorInfo == null) return;
                ServicesManager.newInstance(mContext.get()).cancel(editorInfo.lockId);
                Preferences.Basic.removeFileEditing(mFileInfo.code, mFileInfo.fileId, mContext.get());
                OpenDocTask.unlock(mFileInfo.code, mFileInfo.fileId, mContext.get());
            }
        }

        Task(Context context, OpenFileInfo origin) {
            this.mContext = new WeakReference<>(context);
            this.mFileInfo = origin;
        }

        OpenFileInfo onHandler() {
            // Without edit rights nothing is sent and the same snapshot is returned, so the caller
            // keeps its old hash.
            if (!ActivityUtils.isExistEditRights(mFileInfo.rights)) return mFileInfo;
            File cache = Cache.getDecryptDirectory(mContext.get());
            // The cache directory is emptied before the copy, so only the latest copy stays. Each
            // copy is named by its hash, so its path changes whenever the content does.
            Cache.deleteCacheList(cache);
            File file = new File(mFileInfo.filepath);
            String sha1 = Generator.sha1(file);
            long lastTime = file.lastModified();
            long length = file.length();
            File destFile = new File(cache, sha1);
            String path = destFile.getPath();
            Logger.w("edit handler , the file if exists " + destFile.exists()
                    + " of path " + path
                    + "\ninfo.sha1 " + mFileInfo.sha1 + " file.sha1 " + sha1
                    + " info.size " + mFileInfo.length + " file.size " + length
                    + " file.lastTime " + lastTime);
            FileUtils.transferTo(file, destFile);
            OpenFileInfo newInfo = new OpenFileInfo(mFileInfo, path, sha1, lastTime, length);
            // 1.发送编辑
            ServicesManager.newInstance(mContext.get())
                    .enqueueEditingWorker(newInfo.code, newInfo.fileId, newInfo.filename, newInfo.filepath);
            // 2.移除当前锁
            OpenFileInfo.EditorInfo editorInfo = Preferences.Basic
                    .getFileEditing(newInfo.code, newInfo.fileId, mContext.get());
            // The old unlock work is cancelled before a new one is enqueued, so the unlock
            // countdown restarts from this send. Without a record, a random observer id is stored
            // with the new lock id.
            if (editorInfo != null) ServicesManager.newInstance(mContext.get()).cancel(editorInfo.lockId);
            // 3.重新开启解锁流程
            String observerId = (editorInfo != null) ? editorInfo.observerId : UUID.randomUUID().toString();
            String lockId = ServicesManager.newInstance(mContext.get()).enqueueUnLockWorker(newInfo);
            Preferences.Basic.setFileEditing(newInfo.code, newInfo.fileId, observerId, lockId, mContext.get());
            return newInfo;
        }
    }
}
