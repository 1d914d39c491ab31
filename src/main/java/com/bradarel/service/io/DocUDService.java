/*
 * Runs document downloads and uploads as an unbound background service that is driven by start
 * intents. Each direction has its own FIFO queue and its own single-thread executor.
 * onStartCommand reads an action and a flag from the intent, writes the task's status to the
 * download or upload database, and then either queues a key and submits one worker run, or pulls a
 * task out of the queue or stops its live transfer. Each worker run takes the queue head, builds a
 * Downloader or Uploader for the target server, registers it in the shared maps and starts it;
 * listeners turn its callbacks into status writes and broadcasts. checkQueue stops the service
 * once queues and maps are all empty, and onDestroy stops everything left and broadcasts an exit
 * when that normal stop was not flagged.
 */
package com.bradarel.service.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;
import android.util.SparseArray;

import com.bradarel.api.WebServiceImpl;
import com.bradarel.cache.AttachmentUtils;
import com.bradarel.utils.ExternalStorage;
import com.bradarel.cache.FileManager;
import com.bradarel.db.DownloadDao;
import com.bradarel.db.LocalFileDao;
import com.bradarel.db.UploadDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.DocDownInfo;
import com.bradarel.model.DocUpInfo;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Changes to the future and transfer maps happen under this service's monitor, either in
 * synchronized methods or in synchronized blocks inside the worker runs, because executor threads
 * and the main thread both touch them.
 */
public class DocUDService extends Service {
    static final String TAG = "DocUDService";

    /** 下载队列 */
    ConcurrentLinkedQueue<String> downQueue;
    /** 上传队列 */
    ConcurrentLinkedQueue<Integer> upQueue;

    /** 任务线程 */
    ExecutorService downExecutorService;
    /**
     * Both executors are single-threaded, so the queued runs of one direction execute one after
     * another. onStartCommand replaces either executor with a new one when checkQueue or onDestroy
     * has already shut it down.
     */
    ExecutorService upExecutorService;

    /** 任务对象 */
    HashMap<String, Future<?>> downFutures;
    /**
     * A future is filed under the download key or the upload task id it was submitted for. This
     * lets STOP and DELETE cancel a run whose transfer is not registered yet; removeDownQueue and
     * removeUpQueue drop the entry when the transfer completes or fails.
     */
    SparseArray<Future<?>> upFutures;

    /** 下载任务对象集合 */
    HashMap<String, Downloader> downloaders;
    /** 上传任务对象集合 */
    SparseArray<Uploader> uploaders;

    /**
     * Both DAOs are assigned only in onCreate, so they keep the user id and main code that were
     * read when the service was created.
     */
    DownloadDao downloadDao;

    UploadDao uploadDao;

    /**
     * Starts false. checkQueue sets it just before stopSelf, and an ADD that rebuilds a shut-down
     * executor clears it again; onDestroy skips its cleanup and the exit broadcast while it is
     * true.
     */
    boolean isNormalExit;

    int downExecutorCount = 1;
    int upExecutorCount = 3;

    /**
     * DATA_ACTION chooses between download and upload in incoming commands and is echoed in every
     * outgoing broadcast; DATA_FLAG chooses add, stop or delete only in incoming commands.
     */
    public final static String DATA_FLAG = "DATA_FLAG";
    public final static String DATA_ACTION = "DATA_ACTION";
    /**
     * Carries one of the negative DATA_ERROR_CODE_* values on BROADCAST_TASK_ERROR.
     */
    public final static String DATA_ERROR_CODE = "ERROR_CODE";

    // FLAG
    /** 停止参数 */
    public final static String DATA_FLAG_STOP = "FLAG_STOP";
    /** 添加下载任务 */
    public final static String DATA_FLAG_ADD = "FLAG_ADD";
    /** 删除下载任务 */
    public final static String DATA_FLAG_DELETE = "FLAG_DELETE";

    // ACTION
    /** 上传动作 */
    public final static String DATA_ACTION_UPLOAD = "ACTION_UPLOAD";
    /** 下载动作 */
    public final static String DATA_ACTION_DOWNLOAD = "ACTION_DOWNLOAD";

    // 服务器
    public final static String DATA_SERVERCODE = "DATA_SERVERCODE";
    // 版本
    public final static String DATA_VERSION = "DATA_VERSION";
    // 文件ID
    public final static String DATA_FILEID = "DATA_FILEID";
    // 文件名称
    public final static String DATA_FILENAME = "DATA_FILENAME";
    /** 文件夹ID */
    public final static String DATA_FOLDERID = "DATA_FOLDERID";
    /** 上传下载一条记录ID */
    public final static String DATA_TASKID = "DATA_TASKID";
    /** 上传下载文件信息 */
    public final static String DATA_DOCINFO = "DATA_DOCINFO";
    /** 上传下载进度 */
    public final static String DATA_PROGRESS = "DATA_PROGRESS";

    /** 提前退出错误码 */
    public final static int DATA_ERROR_CODE_COLSE = -1;
    /** 服务器不存在此文件 */
    public final static int DATA_ERROR_CODE_NOFILE = -2;
    /** 磁盘空间不足 */
    public final static int DATA_ERROR_CODE_NOSPACE = -3;
    /** 没有文件权限 */
    public final static int DATA_ERROR_CODE_NORIGHTS = -4;
    /** 超过单个文件大小 */
    public final static int DATA_ERROR_CODE_LIMIT_FILE_SIZE = -5;
    /** 超出空间总量 */
    public final static int DATA_ERROR_CODE_LIMIT_TOTAL_SIZE = -6;

    // 广播提示信息
    /** 开始下载上传广播 */
    public static final String BROADCAST_TASK_START = "DocUDService.BROADCAST_TASK_START";
    /** 停止下载上传广播 */
    public static final String BROADCAST_TASK_STOP = "DocUDService.BROADCAST_TASK_STOP";
    /** 等待下载上传广播 */
    public static final String BROADCAST_TASK_WAIT = "DocUDService.BROADCAST_TASK_WAIT";
    /** 状态更新广播 */
    public static final String BROADCAST_TASK_PROGRESS = "DocUDService.BROADCAST_TASK_PROGRESS";
    /** 完成下载上传广播 */
    public static final String BROADCAST_TASK_COMPLETED = "DocUDService.BROADCAST_TASK_COMPLETED";
    /** 任务终止错误广播 */
    public static final String BROADCAST_TASK_ERROR = "DocUDService.BROADCAST_TASK_ERROR";
    /** 服务意外退出广播 */
    public static final String BROADCAST_TASK_EXIT = "DocUDService.BROADCAST_TASK_EXIT";

    /**
     * Returning null means no client can bind, so all work arrives through start intents handled
     * in onStartCommand.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Builds the empty queues, maps and executors before any command arrives, because
     * onStartCommand and onDestroy use all of them without null checks.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate()");

        downQueue = new ConcurrentLinkedQueue<String>();
        upQueue = new ConcurrentLinkedQueue<Integer>();

        // 初始化线程池
        downExecutorService = Executors.newSingleThreadExecutor();
        upExecutorService = Executors.newSingleThreadExecutor();

        // 初始化任务存储列表
        downFutures = new HashMap<String, Future<?>>();
        downloaders = new HashMap<String, Downloader>();

        upFutures = new SparseArray<Future<?>>();
        uploaders = new SparseArray<Uploader>();

        downloadDao = DownloadDao.getInstance(this, LoginedUser.getId(getApplication()), PreferencesUtils.getMainCode(getApplication()));
        uploadDao = UploadDao.getInstance(this, LoginedUser.getId(getApplication()), PreferencesUtils.getMainCode(getApplication()));
    }

    /**
     * Cleans up only when checkQueue did not request the stop. For each direction that still has
     * work, it first stops every live transfer and drops that transfer's future, so the later
     * cancel loop only hits runs that have no registered transfer yet. It then shuts the executor
     * down and rewrites stored statuses.
     */
    @Override
    public synchronized void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy()");
        if (!isNormalExit) {
            if (!downQueue.isEmpty() || !downloaders.isEmpty()) {
                Set<Map.Entry<String, Downloader>> downloaderEntries = downloaders.entrySet();
                for (Map.Entry<String, Downloader> entry : downloaderEntries) {
                    String key = entry.getKey();
                    entry.getValue().stop();
                    downFutures.remove(key);
                }
                downloaders.clear();

                Set<Map.Entry<String, Future<?>>> futureEntries = downFutures.entrySet();
                for (Map.Entry<String, Future<?>> entry : futureEntries) {
                    entry.getValue().cancel(true);
                }
                downFutures.clear();
                downExecutorService.shutdown();

                // The two calls pass 2, the code this class writes on stop, together with 1 and
                // with 3, the codes it writes when a transfer starts and when a task is added.
                downloadDao.initStatus(2, 1);
                downloadDao.initStatus(2, 3);
            }
            if (!upQueue.isEmpty() || uploaders.size() > 0) {
                int upLen = uploaders.size();
                for (int i = 0; i < upLen; i++) {
                    Integer key = uploaders.keyAt(i);
                    uploaders.valueAt(i).stop();
                    upFutures.remove(key);
                }
                uploaders.clear();

                int futureLen = upFutures.size();
                for (int i = 0; i < futureLen; i++) {
                    upFutures.valueAt(i).cancel(true);
                }
                upFutures.clear();
                upExecutorService.shutdown();

                uploadDao.initStatus(2, 1);
                uploadDao.initStatus(2, 3);
            }
            // The exit broadcast carries no extras and is sent even when neither queue had work
            // left.
            Intent intent = new Intent(BROADCAST_TASK_EXIT);
            sendBroadcast(intent);
        }
    }

    /**
     * A null intent, which Android delivers when it restarts a sticky service, makes the service
     * stop itself. Otherwise the action extra picks the download or upload branch, and an action
     * matching neither does nothing. The super call's return value is returned in every case.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startid) {
        if (intent==null){ // intent = null,直接关闭此服务
            stopSelf();
        } else { //intent ！= null时
            String action = intent.getStringExtra(DATA_ACTION);
            if (action.equals(DATA_ACTION_DOWNLOAD)) { //下载
                String flag = intent.getStringExtra(DATA_FLAG);
                // A missing file id reads as 0.
                long fileId = intent.getLongExtra(DATA_FILEID, 0);
                String version = intent.getStringExtra(DATA_VERSION);
                String serverCode = intent.getStringExtra(DATA_SERVERCODE);
                // For file id 42, version "3" and server code "A", the key is 42_3_A; the same
                // string identifies the task in downQueue, downFutures and downloaders.
                String key = getDownQueueKey(fileId, version, serverCode);
                Log.v(TAG, "ACTION_DOWNLOAD" + " fileId:" + fileId + " version:" + version + " flag:" + flag);
                if (DATA_FLAG_ADD.equals(flag)) {
                    // Status 3 is written on every ADD, even when the key is already queued or
                    // running and nothing else changes.
                    downloadDao.updateFileStatus(3, fileId, version, serverCode);

                    // A key that is already waiting in the queue or already has a live downloader
                    // is not queued a second time.
                    if (!downQueue.contains(key) && downloaders.get(key) == null) {
                        // The record is saved only when the extra is a BaseBizExInfo; otherwise
                        // the worker run reads the file size from whatever record already exists
                        // for this key.
                        Serializable serializable = intent.getSerializableExtra(DATA_DOCINFO);
                        if (serializable instanceof BaseBizExInfo) {
                            BaseBizExInfo bizInfo = (BaseBizExInfo) serializable;
                            saveDocDownInfo(bizInfo, serverCode);
                        }
                        downQueue.offer(key);

                        // checkQueue or onDestroy may have shut the executor down while this
                        // instance keeps receiving commands. A shut-down executor rejects submit,
                        // so a new one is made, and the flag is cleared so that a later onDestroy
                        // cleans up.
                        if (downExecutorService.isShutdown()) {
                            downExecutorService = Executors.newSingleThreadExecutor();
                            isNormalExit = false;
                        }
                        // Each run polls whatever key is at the head of the queue, which is not
                        // necessarily this one. The future is still filed under this key so that
                        // STOP and DELETE can cancel a run that has not started.
                        Future<?> future = downExecutorService.submit(new DownloadThread(serverCode));
                        downFutures.put(key, future);
                        sendDownloadWaitBroadcast(fileId, version, serverCode);
                    }
                } else if (DATA_FLAG_STOP.equals(flag)) {
                    // A live downloader is told to stop and is dropped from both maps without
                    // cancelling its future. When no downloader is registered, the key is taken
                    // out of the queue and its waiting run is cancelled with interruption.
                    Downloader downloader = downloaders.get(key);
                    if (downloader != null) {
                        downloader.stop(); //停止下载
                        downloaders.remove(key);
                        Future<?> future = downFutures.get(key);
                        if (future != null) {
                            downFutures.remove(key);
                        }
                    } else {
                        boolean isExist = downQueue.contains(key);
                        if (isExist) {
                            downQueue.remove(key);
                        }
                        Future<?> future = downFutures.get(key);
                        if (future != null) {
                            future.cancel(true);
                            downFutures.remove(key);
                        }
                    }
                    // The stop broadcast goes out whether or not the key was found anywhere.
                    sendDownloadStopBroadcast(fileId, version, serverCode);
                } else if (DATA_FLAG_DELETE.equals(flag)) {
                    // DELETE removes the database row before stopping anything and sends no
                    // broadcast; the stopping steps that follow match the STOP branch.
                    downloadDao.delete(fileId, version, serverCode);
                    Downloader downloader = downloaders.get(key);
                    if (downloader != null) {
                        downloader.stop(); // 停止下载
                        downloaders.remove(key);
                        Future<?> future = downFutures.get(key);
                        if (future != null) {
                            downFutures.remove(key);
                        }
                    } else {
                        boolean isExist = downQueue.contains(key);
                        if (isExist) {
                            downQueue.remove(key);
                        }
                        Future<?> future = downFutures.get(key);
                        if (future != null) {
                            future.cancel(true);
                            downFutures.remove(key);
                        }
                    }
                }
            } else if (action.equals(DATA_ACTION_UPLOAD)) { //上传
                String flag = intent.getStringExtra(DATA_FLAG);
                String serverCode = intent.getStringExtra(DATA_SERVERCODE);
                // A missing task id reads as 0.
                int taskId = intent.getIntExtra(DATA_TASKID, 0);
                Log.v(TAG, "ACTION_UPLOAD" + " taskId:" + taskId + " flag:" + flag);

                if (DATA_FLAG_ADD.equals(flag)) {
                    uploadDao.updateStauts(taskId, 3);
                    // This skips a task id that is already waiting or running, so repeated ADD
                    // intents never queue the same task twice.
                    if (!upQueue.contains(taskId) && uploaders.get(taskId) == null) {
                        upQueue.offer(taskId);

                        if (upExecutorService.isShutdown()) {
                            upExecutorService = Executors.newSingleThreadExecutor();
                            isNormalExit = false;
                        }
                        // Upload futures go into a SparseArray keyed by the int task id, and each
                        // run again polls the queue head rather than this id.
                        Future<?> future = this.upExecutorService.submit(new UploadTread(serverCode));
                        upFutures.put(taskId, future);
                        sendUploadWaitBroadcast(taskId, serverCode);
                    }
                } else if (DATA_FLAG_STOP.equals(flag)) {
                    // A live uploader is stopped and removed from uploaders only, and its
                    // upFutures entry is left in place; without a live uploader, the id is taken
                    // out of the queue and its waiting run is cancelled.
                    Uploader uploader = this.uploaders.get(taskId);
                    if (uploader != null) {
                        uploader.stop(); // 停止上传
                        this.uploaders.remove(taskId);
                    } else {
                        boolean isExist = this.upQueue.contains(taskId);
                        if (isExist) {
                            // Integer.valueOf makes the argument match the queue's Integer
                            // elements for remove(Object).
                            this.upQueue.remove(Integer.valueOf(taskId));
                        }
                        Future<?> future = this.upFutures.get(taskId);
                        if (future != null) {
                            future.cancel(true);
                            this.upFutures.remove(taskId);
                        }
                    }
                    sendUploadStopBroadcast(taskId, serverCode);
                } else if (DATA_FLAG_DELETE.equals(flag)) {
                    // DELETE removes the upload row first and sends no broadcast; the stopping
                    // steps match the STOP branch.
                    this.uploadDao.delete(taskId);
                    Uploader uploader = this.uploaders.get(taskId);
                    if (uploader != null) {
                        uploader.stop(); // 停止上传
                        this.uploaders.remove(taskId);
                    } else {
                        boolean isExist = this.upQueue.contains(taskId);
                        if (isExist) {
                            this.upQueue.remove(Integer.valueOf(taskId));
                        }
                        Future<?> future = this.upFutures.get(taskId);
                        if (future != null) {
                            future.cancel(true);
                            this.upFutures.remove(taskId);
                        }
                    }
                }
            }
        }

        return super.onStartCommand(intent, flags, startid);
    }

    /**
     * Joins the three parts with underscores. DownloadThread splits the key on "_" and reads only
     * the first two parts, taking the server code from its own field instead.
     */
    String getDownQueueKey(long fileId, String version, String serverCode) {
        return String.valueOf(fileId) + "_" + version + "_" + serverCode;
    }

    /**
     * Builds a download record from the business info only when no record exists yet for that file
     * id, version and server; an existing record is left as it is. A new record starts in state 3
     * with download type 1, the doc directory of the main code from StateManager, and the current
     * time in milliseconds.
     */
    void saveDocDownInfo(BaseBizExInfo bizInfo, String serverCode) {
        String mainCode = StateManager.getMainCode(getApplicationContext());
        DocDownInfo downInfo = downloadDao.getDocDownInfo(bizInfo.getFid(), bizInfo.getVersion(), serverCode);
        if (downInfo == null) {
            downInfo = new DocDownInfo();
            downInfo.setFileId(bizInfo.getFid());
            downInfo.setFileName(bizInfo.getFName());
            downInfo.setFileSize(bizInfo.getFileSize());
            downInfo.setServicePath(bizInfo.getPathString());
            downInfo.setFolderId(bizInfo.getParentFolderId());
            downInfo.setVersion(bizInfo.getVersion());
            downInfo.setFilePath(FileManager.getDocDIR(mainCode));
            downInfo.setState(3);
            downInfo.setDownloadDate(System.currentTimeMillis());
            downInfo.setDownloadType(1);
            downInfo.setServerCode(serverCode);
            downloadDao.save(downInfo);
        }
    }


    /**
     * Returns while any queue or map still holds work; otherwise it flags a normal exit, shuts
     * both executors down and stops the service. Completion and error callbacks call it after
     * removing their own task, so the last of those to finish ends the service.
     */
    synchronized void checkQueue() {
        if (!(downQueue.isEmpty() && downloaders.isEmpty() && upQueue.isEmpty() && uploaders.size() == 0)) {
            return;
        }
        isNormalExit = true;
        // This shutdown lets submitted runs finish but refuses new ones. A new ADD that reaches a
        // stopping service before onDestroy gets a fresh executor in onStartCommand.
        downExecutorService.shutdown();
        upExecutorService.shutdown();
        stopSelf();
    }

    /**
     * Drops the key from downloaders and downFutures but leaves downQueue alone, since every
     * caller runs after the key has already been polled. It is synchronized because executor
     * threads call it.
     */
    synchronized void removeDownQueue(long fileId, String version, String serverCode) {
        String key = getDownQueueKey(fileId, version, serverCode);
        Downloader downloader = downloaders.get(key);
        Future<?> future = downFutures.get(key);
        if (downloader != null) {
            downloaders.remove(key);
        }
        if (future != null) {
            downFutures.remove(key);
        }
    }

    /**
     * Upload counterpart of removeDownQueue, keyed by task id; upQueue is likewise left alone.
     */
    synchronized void removeUpQueue(int taskId) {
        Uploader uploader = this.uploaders.get(taskId);
        Future<?> future = this.upFutures.get(taskId);

        if (uploader != null) {
            uploaders.remove(taskId);
        }
        if (future != null) {
            upFutures.remove(taskId);
        }
    }

    /**
     * The result is passed to Downloader and Uploader as their isWebSocket argument; only connect
     * mode 5 gives true.
     */
    boolean isWebSocket(String code) {
        return StateManager.getConnectMode(code, getApplicationContext()) == 5;
    }

    /**
     * Downloads and uploads share the same broadcast actions, so every broadcast carries
     * DATA_ACTION and DATA_SERVERCODE. Download broadcasts identify the task by file id and
     * version, and upload broadcasts identify it by task id.
     */
    void sendDownloadErrorBroadcast(int code, long fileId, String version, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_ERROR);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_ERROR_CODE, code);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendDownloadStartBroadcast(long fileId, String version, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_START);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendDownloadStopBroadcast(long fileId, String version, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_STOP);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendDownloadWaitBroadcast(long fileId, String version, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_WAIT);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    /**
     * DATA_PROGRESS carries the length reported by the Downloader, not the percentage that the
     * listener computes.
     */
    void sendDownloadProgressBroadcast(long lenght, long fileId, String version, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_PROGRESS);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_PROGRESS, lenght);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    /**
     * This is the only download broadcast that includes the file name, taken from the stored
     * record.
     */
    void sendDownloadCompletedBroadcast(long fileId, String version, String fileName, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_COMPLETED);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_DOWNLOAD);
        broadcase.putExtra(DATA_FILEID, fileId);
        broadcase.putExtra(DATA_VERSION, version);
        broadcase.putExtra(DATA_FILENAME, fileName);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendUploadErrorBroadcast(int code, int taskId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_ERROR);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_ERROR_CODE, code);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendUploadStartBroadcast(int taskId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_START);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendUploadStopBroadcast(int taskId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_STOP);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendUploadWaitBroadcast(int taskId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_WAIT);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    /**
     * Upload progress and completion broadcasts also carry the folder id from the task record.
     */
    void sendUploadProgressBroadcast(long lenght, int taskId, long folderId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_PROGRESS);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_FOLDERID, folderId);
        broadcase.putExtra(DATA_PROGRESS, lenght);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    void sendUploadCompletedBroadcast(int taskId, long folderId, String serverCode) {
        Intent broadcase = new Intent(BROADCAST_TASK_COMPLETED);
        broadcase.putExtra(DATA_ACTION, DATA_ACTION_UPLOAD);
        broadcase.putExtra(DATA_TASKID, taskId);
        broadcase.putExtra(DATA_FOLDERID, folderId);
        broadcase.putExtra(DATA_SERVERCODE, serverCode);
        sendBroadcast(broadcase);
    }

    /**
     * A run handles at most one download: it polls the queue head and does nothing if the queue is
     * already empty when it starts.
     */
    public final class DownloadThread implements Runnable {

        String serverCode;

        public DownloadThread(String serverCode) {
            this.serverCode = serverCode;
        }


        @Override
        public void run() {
            // 取出队列中第一条请求，并从队列中删除它
            if (!downQueue.isEmpty()) {
                // The key supplies the file id and the version, and the server code comes from the
                // field set at submit time.
                String key = downQueue.poll();
                String[] data = key.split("_");
                long fileId = Long.parseLong(data[0]);
                String version = data[1];

                // The record was either saved by saveDocDownInfo on ADD or already present; its
                // file size drives the space check below.
                DocDownInfo info = downloadDao.getDocDownInfo(fileId, version, serverCode);
                String mainCode = PreferencesUtils.getMainCode(getApplication());
                // The temp file depends on the file id, the version and the current main code, and
                // whether it exists decides the download mode below.
                File tempFile = FileManager.getDocFile_Temp(fileId, version, mainCode);

                long freeSize = ExternalStorage.getSDCardFreeSize();
                // Free space is checked against the whole file size, even when resuming a partial
                // temp file. If the space is too small, the task is marked failed and dropped
                // without registration.
                if (freeSize < info.getFileSize()) {
                    sendDownloadErrorBroadcast(DATA_ERROR_CODE_NOSPACE, fileId, version, serverCode);
                    downloadDao.updateFileStatus(0, fileId, version, serverCode);
                    // Removing the key and then calling checkQueue lets the service stop if this
                    // was the last task.
                    removeDownQueue(fileId, version, serverCode);
                    checkQueue();
                } else {
                    // serverId is 0 for the main server and otherwise the main id from
                    // StateManager, cast to int; userId is the visible user for the target server.
                    boolean isMain = serverCode.equals(mainCode);
                    boolean isWebSocket = isWebSocket(serverCode);
                    ServerInfo serverInfo = HostUtils.getServerInfo(getApplication(), serverCode);
                    int serverId = isMain ? 0 : (int) StateManager.getMainId(getApplicationContext());
                    int userId = StateManager.getVisibleUserId(serverCode, getApplicationContext());
                    Downloader downloader = new Downloader(serverId, userId, fileId, version, isWebSocket, getApplication());
                    // Socket host, socket port and the WebSocket proxy URL are all set from
                    // ServerInfo, regardless of isWebSocket.
                    downloader.setSocketHost(HostUtils.getHost(serverInfo, getApplicationContext()));
                    downloader.setSocketPort(serverInfo.getFilePort());
                    downloader.setWebsocketUrl(HostUtils.getPoxyURL(serverInfo.getServerCode(), serverInfo.getFilePortWs()));

                    // The listener keeps the database record, which supplies the server code,
                    // folder id and file name for later status writes and broadcasts.
                    downloader.setOnDownloadListener(new OnDownloadListener(info));

                    // Registering under the service monitor before the transfer starts lets STOP,
                    // DELETE and onDestroy find and stop it, and checkQueue counts it as work
                    // while it is registered.
                    synchronized (DocUDService.this) {
                        downloaders.put(key, downloader);
                    }
                    // An existing temp file is continued in RESUME mode; otherwise NORMAL mode
                    // writes a new one at the same path.
                    if (tempFile.exists()) {
                        downloader.download(Downloader.Mode.RESUME, tempFile.getPath());
                    } else {
                        downloader.download(Downloader.Mode.NORMAL, tempFile.getPath());
                    }
                }
            }
        }

    }

    /**
     * One listener exists per download. Its progress field remembers the last percentage that was
     * broadcast and starts at 0.
     */
    final class OnDownloadListener implements Downloader.OnDownloadListener {

        DocDownInfo info;
        int progress;

        public OnDownloadListener(DocDownInfo info) {
            this.info = info;
        }

        /**
         * Status 1 marks the download as running in the database before the start broadcast.
         */
        @Override
        public void onSatrt(long serverId, long fileId, String version) {
            downloadDao.updateFileStatus(1, fileId, version, info.getServerCode());
            sendDownloadStartBroadcast(fileId, version, info.getServerCode());
        }

        /**
         * Writes status 2 and calls checkQueue, but does not touch the maps or send a broadcast
         * itself.
         */
        @Override
        public void onStop(long serverId, long fileId, String version) {
            Log.v(TAG, "onStop    fileId:" + fileId + " version:" + version);
            downloadDao.updateFileStatus(2, fileId, version, info.getServerCode());

            checkQueue();
        }

        @Override
        public void onDownLength(long serverId, long lenght, long fileSize, long fileId, String version) {
            // Progress is a whole percentage: a lenght of 1500 out of a fileSize of 4000 gives
            // 37.5, which is truncated to 37. The broadcast and the database write happen only
            // when the value rises, so there is at most one per step and none at 0%. A fileSize of
            // 0 with a positive lenght divides to infinity, which casts to Integer.MAX_VALUE.
            int progress = (int) (((double) lenght / (double) fileSize) * 100);
            if (progress > this.progress) {
                sendDownloadProgressBroadcast(lenght, fileId, version, info.getServerCode());
                this.progress = progress;
                downloadDao.updateProgress(lenght, fileId, version, info.getServerCode());
            }
            Log.i(TAG, "fileId:" + fileId + " version:" + version + " lenght:" + lenght + " fileSize :" + fileSize + " progress:" + progress);
        }

        /**
         * Status -1 marks completion. The file is then recorded in LocalFileDao under the path
         * from FileManager.getDocFile, rather than the temp path passed to download, before the
         * completion broadcast. The key is removed before checkQueue so that it no longer counts
         * as work.
         */
        @Override
        public void onComplete(long serverId, long fileId, String version) {
            downloadDao.updateFileStatus(-1, fileId, version, info.getServerCode());
            String mainCode = PreferencesUtils.getMainCode(getApplication());
            LocalFileDao fileVersionDao = LocalFileDao.getInstance(getApplicationContext(), LoginedUser.getId(getApplication()), mainCode);
            long folderId = info.getFolderId();
            String filePath = FileManager.getDocFile(fileId, version, mainCode).getPath();
            fileVersionDao.insert(fileId, filePath, folderId, version);

            sendDownloadCompletedBroadcast(fileId, version, info.getFileName(), info.getServerCode());
            removeDownQueue(fileId, version, info.getServerCode());
            checkQueue();
        }

        /**
         * Only ERROR_CODE_COLSE resets the status to 0 and broadcasts an error; other codes leave
         * the status unchanged and send nothing. Every code still removes the task and calls
         * checkQueue.
         */
        @Override
        public void onError(long serverId, int code, long lenght, long fileId, String version) {
            switch (code) {
                case Downloader.ERROR_CODE_COLSE: // code == -1提前退出
                    downloadDao.updateFileStatus(0, fileId, version, info.getServerCode());
                    sendDownloadErrorBroadcast(DATA_ERROR_CODE_COLSE, fileId, version, info.getServerCode());
                    break;
                default:
                    break;
            }
            removeDownQueue(fileId, version, info.getServerCode());
            checkQueue();
        }
    }

    /**
     * A run polls one task id and loads its record. If the task has no server file id yet, it asks
     * the server for one, then registers and starts an Uploader; any exception thrown inside the
     * try block is reported as DATA_ERROR_CODE_COLSE.
     */
    final class UploadTread implements Runnable {
        String serverCode;

        public UploadTread(String serverCode) {
            this.serverCode = serverCode;
        }

        @Override
        public void run() {
            if (!upQueue.isEmpty()) {
                int taskId = upQueue.poll();
                DocUpInfo info = uploadDao.getDocUpInfoById(taskId);
                try {
                    String path = info.getLocalFilePath();
                    long fileId = info.getFileId();
                    String mainCode = PreferencesUtils.getMainCode(getApplication());
                    ServerInfo serverInfo = HostUtils.getServerInfo(getApplication(), serverCode);
                    // A file id of 0 means the server has not assigned one yet, so the web service
                    // reply to prepareFileUpload supplies the new id.
                    if (fileId == 0) { // 准备文件上传
                        String url = HostUtils.getWebServiceURL(serverInfo, getApplicationContext());

                        String resultXml = WebServiceImpl.prepareFileUpload(getApplicationContext(), serverCode, url,
                                info.getFolderId(), info.getFileName(), info.getFileSize());

                        // A non-numeric reply makes parseLong throw, which is handled by the catch
                        // below.
                        fileId = Long.parseLong(resultXml);
                        if (fileId == -11) { // 超过单个文件大小
                            sendUploadErrorBroadcast(DATA_ERROR_CODE_LIMIT_FILE_SIZE, taskId, serverCode);
                            // On either refusal the status is reset to 0 and the run returns
                            // before any uploader is registered.
                            uploadDao.updateStauts(taskId, 0);
                            return;
                        } else if (fileId == -12) { // 超出空间总量
                            sendUploadErrorBroadcast(DATA_ERROR_CODE_LIMIT_TOTAL_SIZE, taskId, serverCode);
                            uploadDao.updateStauts(taskId, 0);
                            return;
                        }

                        // Storing the id means a later run that reads this record skips the
                        // preparation step.
                        uploadDao.updateFileId(taskId, fileId);
                    }
                    Log.d(TAG, "上传文件 taskId:" + taskId + " fileId:" + fileId);

                    boolean isMain = serverCode.equals(mainCode);
                    boolean isWebSocket = isWebSocket(serverCode);
                    int serverId = isMain ? 0 : (int) StateManager.getMainId(getApplicationContext());
                    Uploader uploader = new Uploader(serverId, taskId, fileId, isWebSocket, getApplication());
                    // The version stored in the task record is handed to the uploader before it
                    // starts.
                    uploader.setVersion(info.getVersion());

                    uploader.setSocketHost(HostUtils.getHost(serverInfo, getApplicationContext()));
                    uploader.setSocketPort(serverInfo.getFilePort());
                    uploader.setWebsocketUrl(HostUtils.getPoxyURL(serverInfo.getServerCode(), serverInfo.getFilePortWs()));
                    uploader.setOnUploadListener(new OnUploadListener(info));
                    synchronized (DocUDService.this) {
                        uploaders.put(taskId, uploader);
                    }

                    // A positive upload size in the record selects RESUME mode; otherwise NORMAL
                    // mode sends the file from the start.
                    if (info.getUploadSize() > 0) {
                        uploader.upload(Uploader.Mode.RESUME, path);
                    } else {
                        uploader.upload(Uploader.Mode.NORMAL, path);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    // Every caught exception maps to DATA_ERROR_CODE_COLSE, whatever its cause.
                    sendUploadErrorBroadcast(DATA_ERROR_CODE_COLSE, taskId, serverCode);
                }
            }
        }
    }

    /**
     * One listener exists per upload and works like the download listener, with progress starting
     * at 0.
     */
    final class OnUploadListener implements Uploader.OnUploadListener {

        DocUpInfo info;
        int progress;

        OnUploadListener(DocUpInfo info) {
            this.info = info;
        }

        @Override
        public void onSatrt(int taskId, long serverId) {
            uploadDao.updateStauts(taskId, 1); // 上传中
            sendUploadStartBroadcast(taskId, info.getServerCode());
        }

        @Override
        public void onStop(int taskId, long serverId) {
            Log.v(TAG, "onStop    taskId:" + taskId);
            uploadDao.updateStauts(taskId, 2); // 暂停
            checkQueue();
        }

        @Override
        public void onUpLength(long lenght, long fileSize, int taskId, long serverId) {
            // The same whole-percentage rule as for downloads applies here, and the database write
            // stores the reported length through updateSendSize.
            int progress = (int) (((double) lenght / (double) fileSize) * 100);
            if (progress > this.progress) {
                sendUploadProgressBroadcast(lenght, taskId, info.getFolderId(), info.getServerCode());
                this.progress = progress;
                uploadDao.updateSendSize(taskId, lenght);
            }
            Log.i(TAG, "taskId:" + taskId + " lenght:" + lenght + " progress:" + progress);
        }

        /**
         * After status -1 and the server's file id and version are stored, the plain local file is
         * encrypted into the doc cache path for that id and version. The cache entry is inserted
         * into LocalFileDao only if the encrypted output exists, so it always points at the
         * encrypted copy.
         */
        @Override
        public void onComplete(int taskId, long fileId, String version, long serverId) {
            uploadDao.updateStauts(taskId, -1); // 文件上传结束
            uploadDao.modifyFileIdVersion(taskId, fileId, version);

            String mainCode = PreferencesUtils.getMainCode(getApplication());
            String savaPath = FileManager.getDocFile(fileId, version, mainCode).getPath(); // 上传文件加密文件存储路径
            File fileIn = new File(info.getLocalFilePath()); // 未加密的本地文件
            File fileOut = AttachmentUtils.encrypt(fileIn, savaPath);

            if (fileOut.exists()) {// 上传时插入新的本地缓存数据
                LocalFileDao fileVersionDao = LocalFileDao.getInstance(getApplicationContext(), LoginedUser.getId(getApplication()), mainCode);
                long folderId = info.getFolderId();
                String filePath = FileManager.getDocFile(fileId, version, mainCode).getPath();
                fileVersionDao.insert(fileId, filePath, folderId, version);
            }
            sendUploadCompletedBroadcast(taskId, info.getFolderId(), info.getServerCode());
            removeUpQueue(taskId);
            checkQueue();
        }

        /**
         * Status 0 is written for every code. ERROR_CODE_COLSE and ERROR_CODE_EXCEPTION both
         * broadcast DATA_ERROR_CODE_COLSE, ERROR_CODE_NOFILE broadcasts DATA_ERROR_CODE_NOFILE,
         * and other codes send nothing before the task is removed and checkQueue runs.
         */
        @Override
        public void onError(int code, long lenght, int taskId, long serverId) {
            uploadDao.updateStauts(taskId, 0); // 上传失败
            switch (code) {
                case Uploader.ERROR_CODE_COLSE: // code == -1提前退出
                case Uploader.ERROR_CODE_EXCEPTION:
                    sendUploadErrorBroadcast(DATA_ERROR_CODE_COLSE, taskId, info.getServerCode());
                    break;

                case Uploader.ERROR_CODE_NOFILE:
                    sendUploadErrorBroadcast(DATA_ERROR_CODE_NOFILE, taskId, info.getServerCode());
                    break;
            }
            removeUpQueue(taskId);
            checkQueue();
        }
    }
}
