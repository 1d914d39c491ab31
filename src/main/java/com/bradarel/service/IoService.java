/*
 * Runs file uploads and downloads as an Android service, with each task kept as a DocTaskInfo row
 * in the task table and keyed by file id, version and service code. Static helpers send action
 * intents, and onStartCommand turns each one into table updates and calls to dispatcher().
 * dispatcher() starts a socket or WebSocket Dispatcher on a two-thread pool, or a Retrofit
 * download for shared workshop files. A live transfer sits in one of two concurrent maps under the
 * task key, and that entry is what marks the task as running. Listener and callback classes report
 * start, progress, stop, completion and errors, update the row and broadcast the change. They then
 * call dispatcher() to start the next waiting task, and failures go through onClosed, which
 * retries on a 30-second timer up to a limit.
 */
package com.bradarel.service;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.DocCacheDao;
import com.bradarel.dao.DocTaskDao;
import com.bradarel.dao.SQLite;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.LoginConfig;
import com.bradarel.model.PrepareResult;
import com.bradarel.model.UploadFileIdentity;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.core.ByteUtils;
import com.bradarel.service.core.Connector;
import com.bradarel.service.core.Dispatcher;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.service.core.State;
import com.bradarel.service.core.comm.file.DownloadResumeInfo;
import com.bradarel.service.core.comm.file.EditInfo;
import com.bradarel.service.core.comm.file.RequestInfo;
import com.bradarel.service.core.comm.file.UploadResumeInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Generator;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.DocService;
import com.bradarel.webservice.api.FileService;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * 上传下载服务
 */
public class IoService extends Service {
    static final String TAG = "com.bradarel.service.IoService";
    /**
     * Size of the fixed executor pool. At most two Dispatcher runnables transfer at once, and
     * further ones wait in the executor's queue even though they are already entered in
     * mDispatcherList.
     */
    private static final int thread_pool = 2;                   // Number of threads.
    /**
     * Delay before mRetryRunnable runs after a failed transfer: 30000 ms is 30 seconds.
     */
    private static final int INTERVAL = 30000;                  // 任务异常重试间隔(毫秒)
    //============================================================== 服务执行任务
    public final static String ACTION_START = "com.bradarel.service.io.action.start";                  // 开始:新增一个任务列表
    /**
     * Differs from ACTION_START_ALL only in that tasks whose status is 3 are skipped, so tasks the
     * user paused stay paused.
     */
    public final static String ACTION_START_AUTO = "com.bradarel.service.io.action.start.auto";        // 开始:重启所有任务(启动时)
    public final static String ACTION_START_ALL = "com.bradarel.service.io.action.start.all";          // 开始:重启所有任务
    public final static String ACTION_STOP = "com.bradarel.service.io.action.stop";                    // 停止:暂停所有任务
    public final static String ACTION_START_SINGLE = "com.bradarel.service.io.action.start.single";    // 开始:指定传输线程
    /**
     * Besides stopping the service, this also sets every row to status 3 and sends one stop
     * broadcast without task extras.
     */
    public final static String ACTION_STOP_ALL = "com.bradarel.service.io.action.stop.all";            // 停止:暂停所有任务并销毁服务
    public final static String ACTION_STOP_SINGLE = "com.bradarel.service.io.action.stop.single";      // 停止:暂停指定传输线程
    public final static String ACTION_DELETE_SINGLE = "com.bradarel.service.io.action.delete.single";  // 删除:删除指定的任务记录
    //============================================================== 广播数据传递
    public final static String ACTION_BROADCAST_START = "com.bradarel.service.io.action.broadcast.start";          // 开始传输
    public final static String ACTION_BROADCAST_PROGRESS = "com.bradarel.service.io.action.broadcast.progress";    // 任务传输
    public final static String ACTION_BROADCAST_STOP = "com.bradarel.service.io.action.broadcast.stop";            // 任务暂停
    public final static String ACTION_BROADCAST_COMPLETE = "com.bradarel.service.io.action.broadcast.complete";    // 任务完成
    public final static String ACTION_BROADCAST_ERROR = "com.bradarel.service.io.action.broadcast.error";          // 任务异常
    //============================================================== 广播数据传递Key
    public final static String DATA_CODE = "data_code";                     // 服务编码
    public final static String DATA_FILE_ID = "data_fileId";                // 文件Id
    public final static String DATA_VERSION = "data_version";               // 文件版本号
    public final static String DATA_FOLDER_ID = "data_folderId";            // 文件父节点Id
    public final static String DATA_INFO = "data_info";                     // 任务信息
    /**
     * Holds a byte count, not a percentage, and only progress broadcasts carry it.
     */
    public final static String DATA_PROGRESS = "data_progress";             // 任务传输进度(说明：上传下载时才会使用)

    /**
     * Built with no looper argument while Android constructs the service on the main thread, so
     * mRetryRunnable and its dispatcher() pass run on the main thread.
     */
    final private Handler mHandler = new Handler();
    /**
     * Set in onCreate; every method that reads the task table relies on onCreate having run first.
     */
    private DocTaskDao mDao;
    final private ExecutorService mExecutor = Executors.newFixedThreadPool(thread_pool);
    /**
     * Running socket and WebSocket transfers by task key. An entry is put just before its runnable
     * is queued and is removed by onStop, onComplete, onClosed or delete().
     */
    final private ConcurrentHashMap<String, Dispatcher> mDispatcherList = new ConcurrentHashMap<>();
    /**
     * Running Retrofit downloads of shared files by task key. OnDownloadCallback.isCanceled treats
     * a missing entry as canceled, so removing the key is part of how a download is stopped.
     */
    final private ConcurrentHashMap<String, RetrofitCall> mRetrofitCallList = new ConcurrentHashMap<>();
    /**
     * A single shared instance, so removeCallbacks in onClosed and close() can drop a pending
     * retry before another is posted. Several failures in a row therefore lead to one dispatcher()
     * pass, 30 seconds after the latest failure.
     */
    final private Runnable mRetryRunnable = new Runnable() {
        @Override
        public void run() {
            dispatcher();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return new IoBinder(this, intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called on creation because the helpers below start the service with
        // startForegroundService on Android 8 and later. Android then expects the service to enter
        // the foreground.
        ForegroundService.startForeground(this);
        ForegroundService.start(getApplicationContext());
        mDao = SQLite.instance(getApplicationContext()).getDocTaskDao();
        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        ForegroundService.stopForeground(this);
        close();
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent == null ? null : intent.getAction();
        Log.d(TAG, "onStartCommand action " + action);
        // A null intent, which Android can pass when it recreates a sticky service, or an intent
        // with no action is ignored. The default Service result is returned.
        if (action == null) {
            return super.onStartCommand(intent, flags, startId);
        }
        if (action.equals(ACTION_START)) {
            String json = intent.getStringExtra(DATA_INFO);
            // Json.check rejects a missing or malformed task before it is parsed.
            if (!Json.check(json)) {
                return super.onStartCommand(intent, flags, startId);
            }
            DocTaskInfo info = Json.fromJson(json, DocTaskInfo.class);
            // A task whose file id, version and code already have a row is not added again,
            // whether that row is running, waiting, stopped or failed.
            if (contains(info.fileId, info.version, info.code)) {
                return super.onStartCommand(intent, flags, startId);
            }
            // Downloads are saved and started at once. Uploads go through prepare(), which saves
            // the row only once the server accepts the upload, or at once for an edit of an
            // existing file; any other type is dropped.
            if (isDownload(info.type)) {
                mDao.save(info);
                dispatcher(info);
            } else if (isUpload(info.type)) {
                prepare(info);
            }
        } else if (action.equals(ACTION_START_AUTO) || action.equals(ACTION_START_ALL)) {
            final ArrayList<DocTaskInfo> dbList = mDao.list();
            // With no rows and a live map empty, the service stops itself instead of idling.
            if (dbList.isEmpty() && isEmpty()) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }
            // Rows that already have a live transfer are left out, so the loop below only restarts
            // idle tasks.
            final ArrayList<DocTaskInfo> list = filter(dbList);
            if (list.isEmpty()) {
                return super.onStartCommand(intent, flags, startId);
            }
            final boolean auto = action.equals(ACTION_START_AUTO);
            for (DocTaskInfo info : list) {
                if (auto && info.status == 3) { // 暂停
                    continue;
                }
                // Each restarted task gets status 1 and a retry count of 0, in both the object and
                // the table, so earlier failures do not count toward the limit in onClosed. Each
                // one is passed to dispatcher(info), which still applies its cap of 20 live
                // transfers.
                info.status = 1;
                mDao.status(info.fileId, info.version, info.code, info.status);
                info.retry = 0;
                mDao.retry(info.fileId, info.version, info.code, info.retry);
                dispatcher(info);
            }
        } else if (action.equals(ACTION_START_SINGLE)) {
            final long fileId = intent.getLongExtra(DATA_FILE_ID, 0L);
            final String version = intent.getStringExtra(DATA_VERSION);
            final String code = intent.getStringExtra(DATA_CODE);
            // A task that is already running is not started a second time.
            final String key = KeyUtils.toKey(fileId, version, code);
            if (mDispatcherList.containsKey(key) || mRetrofitCallList.containsKey(key)) {
                return super.onStartCommand(intent, flags, startId);
            }
            // A key with no row in the table does nothing.
            DocTaskInfo info = mDao.get(fileId, version, code);
            if (info == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            info.status = 1;
            mDao.status(info.fileId, info.version, info.code, info.status);
            info.retry = 0;
            mDao.retry(info.fileId, info.version, info.code, info.retry);
            dispatcher(info);
        } else if (action.equals(ACTION_STOP)) {
            // Only asks the service to stop. Live transfers are closed when onDestroy runs
            // close(), and table rows keep the status they had.
            stopSelf();
            super.onStartCommand(intent, flags, startId);
        } else if (action.equals(ACTION_STOP_ALL)) {
            // Live transfers are closed before the bulk update, so the table ends with every row
            // at status 3.
            close();
            mDao.status(3);
            sendStopBroadcast();
            stopSelf();
        } else if (action.equals(ACTION_STOP_SINGLE)) {
            final long fileId = intent.getLongExtra(DATA_FILE_ID, 0L);
            final String version = intent.getStringExtra(DATA_VERSION);
            final String code = intent.getStringExtra(DATA_CODE);
            DocTaskInfo info = mDao.get(fileId, version, code);
            if (info == null) {
                return super.onStartCommand(intent, flags, startId);
            }
            // The live transfer is closed and removed from the maps, then the row is marked 3.
            // dispatcher() then fills the freed slot with the next waiting task.
            delete(fileId, version, code);
            mDao.status(fileId, version, code, 3);
            sendStopBroadcast(info);
            dispatcher();
        } else if (action.equals(ACTION_DELETE_SINGLE)) {
            final long fileId = intent.getLongExtra(DATA_FILE_ID, 0L);
            final String version = intent.getStringExtra(DATA_VERSION);
            final String code = intent.getStringExtra(DATA_CODE);
            // Removing the row as well means a later onClosed for this key finds no record and
            // schedules no retry.
            delete(fileId, version, code);
            mDao.delete(fileId, version, code);
            dispatcher();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Closes every dispatcher and cancels every Retrofit call, then empties both maps and drops
     * any pending retry. It leaves the table as it is.
     */
    private synchronized void close() {
        for (Dispatcher dispatcher : mDispatcherList.values()) {
            dispatcher.close();
        }
        mDispatcherList.clear();
        for (RetrofitCall call : mRetrofitCallList.values()) {
            call.mCall.cancel();
        }
        mRetrofitCallList.clear();
        mHandler.removeCallbacks(mRetryRunnable);
    }

    private synchronized boolean isEmpty() {
        // True when either map is empty. Callers pair it with an empty task list before they stop
        // the service.
        return mDispatcherList.isEmpty() || mRetrofitCallList.isEmpty();
    }

    private synchronized boolean contains(long fileId, String version, String code) {
        // Checks the table only, not the live maps.
        return mDao.get(fileId, version, code) != null;
    }

    /**
     * Returns a new list of the rows that have no live dispatcher or Retrofit call under the same
     * key; the input list is left unchanged.
     */
    private synchronized ArrayList<DocTaskInfo> filter(ArrayList<DocTaskInfo> dbList) {
        final ArrayList<DocTaskInfo> list = new ArrayList<>();
        String key;
        for (DocTaskInfo item : dbList) {
            key = KeyUtils.toKey(item.fileId, item.version, item.code);
            if (mDispatcherList.containsKey(key) || mRetrofitCallList.containsKey(key)) {
                continue;
            }
            list.add(item);
        }
        return list;
    }

    /**
     * Keeps rows with status 1 or 2, the two statuses a task has before it stops, fails or
     * completes. A status-2 row with no live transfer, such as one left over after the service was
     * recreated, still counts as waiting.
     */
    private synchronized ArrayList<DocTaskInfo> wait(ArrayList<DocTaskInfo> dbList) {
        final ArrayList<DocTaskInfo> list = new ArrayList<>();
        for (DocTaskInfo item : dbList) {
            if (item.status == 1 || item.status == 2) {
                list.add(item);
            }
        }
        return list;
    }

    /**
     * Closes or cancels whatever runs under the key and removes it from both maps. A key with
     * nothing running leaves both maps unchanged.
     */
    private synchronized void delete(long fileId, String version, String code) {
        final String key = KeyUtils.toKey(fileId, version, code);
        Dispatcher dispatcher = mDispatcherList.get(key);
        if (dispatcher != null) {
            dispatcher.close();
        }
        mDispatcherList.remove(key);
        RetrofitCall call = mRetrofitCallList.get(key);
        if (call != null) {
            call.mCall.cancel();
        }
        mRetrofitCallList.remove(key);
    }

    /**
     * Builds the opening bytes for a download: the RequestInfo bytes followed by
     * DownloadResumeInfo bytes. length is the size of any partial local file, for example 4096 for
     * a 4096-byte file. A missing login or any exception yields an empty array, and dispatcher()
     * still starts the transfer with it.
     */
    private byte[] downloadBytes(long fileId, String version, long serverId, String code, int userId, long length) {
        try {
            LoginConfig config = AuthorizationConfig.loginBySocket(code, getApplicationContext());
            if (config == null) {
                return new byte[0];
            }
            RequestInfo info = new RequestInfo(2, serverId, config.account, config.password);
            DownloadResumeInfo resume = new DownloadResumeInfo(userId, 0, fileId, version, length);
            return ByteUtils.merge(ByteUtils.toBytes(info), ByteUtils.toBytes(resume));
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Builds the opening bytes for an upload. Type 3 pairs RequestInfo with UploadResumeInfo,
     * which carries the file's SHA-1. Type 4 pairs it with EditInfo. Any other type, a missing
     * login or an exception gives an empty array.
     */
    private byte[] uploadBytes(int type, long fileId, long fileSize, String version, String sha1, long serverId, String code, int userId) {
        try {
            LoginConfig config = AuthorizationConfig.loginBySocket(code, getApplicationContext());
            if (config == null) {
                return new byte[0];
            }
            byte[] buffer;
            if (type == 3) {
                RequestInfo info = new RequestInfo(20, serverId, config.account, config.password);
                UploadResumeInfo resume = new UploadResumeInfo(userId, 0, fileId, fileSize, version, sha1);
                buffer = ByteUtils.merge(ByteUtils.toBytes(info), ByteUtils.toBytes(resume));
            } else if (type == 4) {
                RequestInfo info = new RequestInfo(10, serverId, config.account, config.password);
                EditInfo edit = new EditInfo(userId, 0, fileId, fileSize, version);
                buffer = ByteUtils.merge(ByteUtils.toBytes(info), ByteUtils.toBytes(edit));
            } else {
                buffer = new byte[0];
            }
            return buffer;
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /**
     * Starts at most one task per call. It lists the rows, drops the ones already running, keeps
     * those with status 1 or 2 and starts the first, after marking it status 2 in the table.
     */
    private synchronized void dispatcher() {
        ArrayList<DocTaskInfo> dbList = mDao.list();
        // Same stop rule as in onStartCommand: no rows and an empty live map end the service.
        if (dbList.isEmpty() && isEmpty()) {
            stopSelf();
            return;
        }
        final ArrayList<DocTaskInfo> list = filter(dbList);
        dbList = wait(list);
        if (dbList.isEmpty()) {
            return;
        }
        DocTaskInfo info = dbList.get(0);
        mDao.status(info.fileId, info.version, info.code, 2);
        dispatcher(info);
    }

    /**
     * Starts one task, choosing its transport. The start broadcast goes out before the cap check,
     * so a task turned away by the cap is still announced. Example: 19 dispatchers and 1 call give
     * count 21, which is over 20, so nothing starts and the row keeps its status.
     */
    private synchronized void dispatcher(DocTaskInfo info) {
        sendStartBroadcast(info);
        final int count = mDispatcherList.size() + mRetrofitCallList.size() + 1;
        Log.d(TAG, "dispatcher pool " + count + " " + info);
        if (count > 20) {
            return;
        }
        // The shared-file path needs both the workshop share setting and a valid JSON extra on the
        // task, and only downloads take it.
        final boolean share = UIHelper.isWorkshopShareFile(getApplicationContext()) && Json.check(info.json);
        if (isDownload(info.type) && share) {
            downloadToShareFiles(info);
            return;
        }

        final ConnectInfo connect = Servers.getConnect(info.code, getApplicationContext());
        if (connect == null) {
            // With no connection for the service code, the row gets status -1 and nothing starts.
            // wait() skips status -1, so only an explicit start brings the task back.
            mDao.status(info.fileId, info.version, info.code, -1);
            return;
        }
        final String key = KeyUtils.toKey(info.fileId, info.version, info.code);  // 传输key
        final File file = new File(info.path);
        final long serverId = Servers.getServerId(getApplicationContext(), connect);
        final Dispatcher dispatcher;
        final byte[] buffer;
        final int userId = AuthorizationConfig.userId(info.code, getApplicationContext());
        if (isDownload(info.type)) {
            // A download resumes from the local file's current length, or 0 when the file does not
            // exist yet.
            final long length = file.exists() ? file.length() : 0L;
            buffer = downloadBytes(info.fileId, info.version, serverId, info.code, userId, length);
            // connect.proxy() chooses between a WebSocket through URL.proxy and a plain socket to
            // host and filePort. In every branch the dispatcher is put in the map before
            // execute(), so a callback that removes the key cannot run before the key is there.
            if (connect.proxy()) {
                dispatcher = Connector.newDownloadWebSocketDispatcher(key, URL.proxy(info.code, connect.filePort, getApplicationContext()), buffer, file, length, new OnFileListener(info));
                dispatcher.listener(new OnConnectListener());
                mDispatcherList.put(key, dispatcher);
                mExecutor.execute(dispatcher);
            } else {
                dispatcher = Connector.newDownloadSocketDispatcher(key, connect.host, connect.filePort, buffer, file, length, new OnFileListener(info));
                dispatcher.listener(new OnConnectListener());
                mDispatcherList.put(key, dispatcher);
                mExecutor.execute(dispatcher);
            }
        } else if (isUpload(info.type)) {
            // Uploads send the file's length at dispatch time and the SHA-1 that prepare() stored
            // in info.md5.
            buffer = uploadBytes(info.type, info.fileId, file.length(), info.version, info.md5, serverId, info.code, userId);
            if (connect.proxy()) {
                dispatcher = Connector.newUploadWebSocketDispatcher(key, URL.proxy(info.code, connect.filePort, getApplicationContext()), buffer, info.type, file, new OnFileListener(info));
                dispatcher.listener(new OnConnectListener());
                mDispatcherList.put(key, dispatcher);
                mExecutor.execute(dispatcher);
            } else {
                dispatcher = Connector.newUploadSocketDispatcher(key, connect.host, connect.filePort, buffer, info.type, file, new OnFileListener(info));
                dispatcher.listener(new OnConnectListener());
                mDispatcherList.put(key, dispatcher);
                mExecutor.execute(dispatcher);
            }
        }
    }

    /**
     * Starts a Retrofit download for a shared file. When more than two such calls are live it
     * returns without starting, so at most three run at once, and the row keeps its status until a
     * later dispatcher() pass.
     */
    private synchronized void downloadToShareFiles(DocTaskInfo info) {
        if (mRetrofitCallList.size() > 2) {
            return;
        }
        // The talk id and type from the task's JSON extra become part of the download URL.
        final DocTaskInfo.Talk talk = Json.fromJson(info.json, DocTaskInfo.Talk.class);
        final OnDownloadCallback callback = new OnDownloadCallback(info);
        final String pathname = URL.download(info.code, getApplicationContext(), info.fileId, talk.talkId, talk.type);
        final String token = Retrofit.accessToken(AuthorizationConfig.accessToken(info.code, getApplicationContext()));
        // The same callback is passed to Retrofit.download and to enqueue, so it gets both
        // progress and the response. It goes into the map before enqueue, so isCanceled finds the
        // entry once the response arrives.
        final Call<ResponseBody> call = Retrofit.download(getApplicationContext(), pathname, callback)
                .create(FileService.class)
                .download(token, pathname);
        mRetrofitCallList.put(KeyUtils.toKey(info.fileId, info.version, info.code), new RetrofitCall(call, callback));
        call.enqueue(callback);
    }

    /**
     * Gets an upload ready before it starts. A row that already has the same folder, local path
     * and service code stops it, so the same file is not queued twice for one folder.
     */
    private synchronized void prepare(DocTaskInfo info) {
        if (mDao.exist(info.folderId, info.path, info.code) != null) {
            return;
        }
        // An edit of a file that already exists (type 4 with a positive id) needs no server
        // preparation and is saved and started at once.
        if (info.type == 4 && info.fileId > 0) {
            mDao.save(info);
            dispatcher(info);
            return;
        }
        final DocService service = Retrofit.create(info.code, DocService.class, getApplicationContext());
        if (service == null) {
            return;
        }
        // The SHA-1 of the local file is kept in the md5 field. uploadBytes sends it, and the
        // identity check below compares it.
        info.md5 = Generator.sha1(new File(info.path));
        // When the server setting file_identity is on, the server is first asked for a file with
        // this content (IdentityCallback). Otherwise the upload is prepared directly.
        if (Servers.getSettings(info.code, getApplicationContext()).setting.file_identity) {
            service.uploadFileIdentity(info.folderId, info.fileName, info.md5, 0, 0, 1)
                    .enqueue(new IdentityCallback(info));
        } else {
            service.prepareFileUpload(info.folderId, info.fileName, info.size)
                    .enqueue(new PrepareCallback(info));
        }
    }

    /**
     * Common end of every closed or failed transfer. It removes the key from both maps, then
     * either stops there or counts a retry. It is not synchronized and relies on the maps being
     * concurrent, while dispatcher() takes the lock itself.
     */
    private void onClosed(String key, State state, int errorCode) {
        mDispatcherList.remove(key);
        mRetrofitCallList.remove(key);
        // State.normal marks a transfer the user stopped, so no retry follows.
        if (state == State.normal) { // 用户主动停止任务
            return;
        }

        // The key splits into file id, version and service code, in that order.
        final String[] array = KeyUtils.fromKey(key);
        final long fileId = Long.parseLong(array[0]);
        final String version = array[1];
        final String code = array[2];
        final DocTaskInfo info = mDao.get(fileId, version, code);
        if (info == null) { // 服务主动停止任务或任务不存在
            return;
        }
        // Example: a stored retry of 8 becomes 9, which is under 10, so the count is saved and a
        // dispatcher() pass runs in 30 seconds. A stored 9 becomes 10, which marks the task
        // failed.
        final int retry = info.retry + 1;
        if (retry < 10) {
            Log.e(TAG, "dispatcher task retry " + retry);
            mDao.retry(info.fileId, info.version, info.code, retry);
            mHandler.removeCallbacks(mRetryRunnable);
            mHandler.postDelayed(mRetryRunnable, INTERVAL);
        } else {
            Log.e(TAG, "dispatcher task error");
            mDao.retry(info.fileId, info.version, info.code, retry);
            // The task's status becomes the error code (-1, or -113 passed up from onError).
            // wait() skips these statuses, so the task stays failed until restarted.
            mDao.status(info.fileId, info.version, info.code, errorCode);
            sendErrorBroadcast(info, info.status);
            dispatcher();
        }
    }

    /**
     * Every per-task broadcast carries the key extras, the folder id and the whole task as JSON,
     * so receivers can update a row without a table lookup.
     */
    private void sendStartBroadcast(DocTaskInfo info) {
        final Intent intent = new Intent(ACTION_BROADCAST_START);
        intent.putExtra(DATA_CODE, info.code);
        intent.putExtra(DATA_FILE_ID, info.fileId);
        intent.putExtra(DATA_VERSION, info.version);
        intent.putExtra(DATA_FOLDER_ID, info.folderId);
        intent.putExtra(DATA_INFO, Json.toJson(info));
        sendBroadcast(intent);
    }

    private void sendProgressBroadcast(DocTaskInfo info, long progress) {
        final Intent intent = new Intent(ACTION_BROADCAST_PROGRESS);
        intent.putExtra(DATA_CODE, info.code);
        intent.putExtra(DATA_FILE_ID, info.fileId);
        intent.putExtra(DATA_VERSION, info.version);
        intent.putExtra(DATA_FOLDER_ID, info.folderId);
        intent.putExtra(DATA_INFO, Json.toJson(info));
        intent.putExtra(DATA_PROGRESS, progress);
        sendBroadcast(intent);
    }

    private void sendStopBroadcast(DocTaskInfo info) {
        final Intent intent = new Intent(ACTION_BROADCAST_STOP);
        intent.putExtra(DATA_CODE, info.code);
        intent.putExtra(DATA_FILE_ID, info.fileId);
        intent.putExtra(DATA_VERSION, info.version);
        intent.putExtra(DATA_FOLDER_ID, info.folderId);
        intent.putExtra(DATA_INFO, Json.toJson(info));
        sendBroadcast(intent);
    }

    private void sendStopBroadcast() {
        sendBroadcast(new Intent(ACTION_BROADCAST_STOP));
    }

    /**
     * The id and version extras are the ones passed in, while DATA_INFO holds the object's current
     * fields. After an upload completes these can differ, because onComplete has already written
     * the server's values into the object.
     */
    private void sendCompleteBroadcast(DocTaskInfo before, long fileId, String version) {
        final Intent intent = new Intent(ACTION_BROADCAST_COMPLETE);
        intent.putExtra(DATA_CODE, before.code);
        intent.putExtra(DATA_FILE_ID, fileId);
        intent.putExtra(DATA_VERSION, version);
        intent.putExtra(DATA_FOLDER_ID, before.folderId);
        intent.putExtra(DATA_INFO, Json.toJson(before));
        sendBroadcast(intent);
        // A finished download is kept in the middle generation's DocCache table (status 5), where
        // its list of downloads (activity.setting.TaskActivity) and its cache state look for it,
        // under the file's own id and version (onComplete has put the downloader's in before).
        if (isDownload(before.type)) {
            DocCacheInfo done = DocCacheDao.of(before);
            done.setfId(fileId);
            done.setVersion(version);
            done.setLength(before.size);
            done.setStatus(5);
            SQLiteHelper.instance(getApplicationContext()).getDocCacheDao().save(done);
        }
    }

    private void sendErrorBroadcast(DocTaskInfo info, int status) {
        // Only -113 is copied into the task before it is broadcast; any other status leaves
        // info.status as it was.
        if (status == -113) {
            info.status = status;
        }
        final Intent intent = new Intent(ACTION_BROADCAST_ERROR);
        intent.putExtra(DATA_CODE, info.code);
        intent.putExtra(DATA_FILE_ID, info.fileId);
        intent.putExtra(DATA_VERSION, info.version);
        intent.putExtra(DATA_FOLDER_ID, info.folderId);
        intent.putExtra(DATA_INFO, Json.toJson(info));
        sendBroadcast(intent);
    }
    //================================================================================ Helper Config

    /**
     * 创建下载任务执行下载请求
     *
     * @param type     类型
     * @param fileId   文件Id
     * @param folderId 父节点id
     * @param length   文件大小
     * @param name     文件名称
     * @param version  版本号
     * @param code     服务编码
     * @param open     是否自动打开
     * @param json     附加数据
     * @param context  上下文对象
     */
    public synchronized static void download(int type, long fileId, long folderId, long length, String name,
                                             String version, String code, int open, String json, Context context) {
        // Uses the cache path that Cache.download gives for this file, version and code.
        // UploadState copies uploaded files to the same place.
        final String pathname = Cache.download(context, fileId, version, code).getPath();
        download(type, fileId, folderId, length, name, version, code, open, json, context, pathname);
    }

    /**
     * 创建下载任务执行下载请求
     *
     * @param type     类型
     * @param fileId   文件Id
     * @param folderId 父节点id
     * @param length   文件大小
     * @param name     文件名称
     * @param version  版本号
     * @param code     服务编码
     * @param open     是否自动打开
     * @param json     附加数据
     * @param context  上下文对象
     * @param pathname 本地保存路径
     */
    public synchronized static void download(int type, long fileId, long folderId, long length, String name,
                                             String version, String code, int open, String json, Context context, String pathname) {
        // Builds a new task with status 1, retry 0, no bytes transferred yet and an empty hash.
        // Its id is generated from the same key that names it everywhere else.
        final DocTaskInfo info = new DocTaskInfo();
        info.id = Generator.generate(KeyUtils.toKey(fileId, version, code));
        info.code = code;
        info.fileId = fileId;
        info.folderId = folderId;
        info.fileName = name;
        info.version = version;
        info.rights = 0;
        info.size = length;
        info.length = 0;
        info.path = pathname;
        info.md5 = "";
        info.time = System.currentTimeMillis();
        info.type = type;
        info.status = 1;
        info.retry = 0;
        info.open = open;
        // A null extra is stored as an empty string, so Json.check fails in dispatcher(info) and
        // the shared-file path is not taken.
        info.json = (json != null) ? json : "";

        Intent intent = new Intent(context, IoService.class);
        intent.setAction(IoService.ACTION_START);
        intent.putExtra(IoService.DATA_INFO, Json.toJson(info));
        // From Android 8 (API 26) a background start must use startForegroundService; onCreate
        // then moves the service into the foreground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 创建上传任务执行上传请求
     *
     * @param folderId 父级文件夹Id
     * @param code     服务编码
     * @param path     本地文件绝对路径
     * @param context  上下文对象
     */
    public synchronized static void upload(long folderId, String code, String path, Context context) {
        // A new upload uses type 3, file id 0 and version "1.0".
        upload(3, 0, folderId, code, "1.0", path, context);
    }

    /**
     * 创建上传任务执行上传请求
     *
     * @param type     传输类型 3:文件上传  4:文档编辑
     * @param fileId   文件Id(文件上传时该值写0)
     * @param folderId 父级文件夹Id
     * @param code     服务编码
     * @param version  版本号
     * @param path     本地文件绝对路径
     * @param context  上下文对象
     */
    public synchronized static void upload(int type, long fileId, long folderId, String code, String version, String path, Context context) {
        final File file = new File(path);
        // When the local file is missing, no task is created and nothing is reported.
        if (!file.exists()) {
            return;
        }
        final DocTaskInfo info = new DocTaskInfo();
        info.id = Generator.generate(KeyUtils.toKey(fileId, version, code));
        info.code = code;
        info.fileId = fileId;
        info.folderId = folderId;
        info.fileName = file.getName();
        info.version = version;
        info.rights = 0;
        // The size is taken now for progress and prepareFileUpload; uploadBytes reads the length
        // again when the task is dispatched.
        info.size = file.length();
        info.length = 0;
        info.path = path;
        info.md5 = "";
        info.time = System.currentTimeMillis();
        info.type = type;
        info.status = 1;
        info.retry = 0;
        info.open = 0;
        info.json = "";

        Intent intent = new Intent(context, IoService.class);
        intent.setAction(IoService.ACTION_START);
        intent.putExtra(IoService.DATA_INFO, Json.toJson(info));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 开始指定传输线程
     *
     * @param fileId  文件Id
     * @param version 文件版本号
     * @param code    服务编码
     * @param context 请求上下文环境
     */
    public synchronized static void start(long fileId, String version, String code, Context context) {
        // In the service this does nothing if the task is already running or has no row. Otherwise
        // it resets the task's status and retry count and starts it.
        final Intent intent = new Intent(context, IoService.class);
        intent.setAction(ACTION_START_SINGLE);
        intent.putExtra(DATA_FILE_ID, fileId);
        intent.putExtra(DATA_VERSION, version);
        intent.putExtra(DATA_CODE, code);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 开始所有传输线程
     *
     * @param context 请求上下文环境
     */
    public synchronized static void start(Context context) {
        // Also resumes tasks the user paused, unlike the automatic restart action.
        final Intent intent = new Intent(context, IoService.class);
        intent.setAction(ACTION_START_ALL);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 停止指定传输线程
     *
     * @param fileId  文件Id
     * @param version 文件版本号
     * @param code    服务编码
     * @param context 请求上下文环境
     */
    public synchronized static void stop(long fileId, String version, String code, Context context) {
        // Stops one transfer and marks its row 3, keeping the row so it can be started again.
        final Intent intent = new Intent(context, IoService.class);
        intent.setAction(ACTION_STOP_SINGLE);
        intent.putExtra(DATA_FILE_ID, fileId);
        intent.putExtra(DATA_VERSION, version);
        intent.putExtra(DATA_CODE, code);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 停止所有传输线程
     *
     * @param context 请求上下文环境
     */
    public synchronized static void stop(Context context) {
        // Sends ACTION_STOP, which only stops the service; rows keep their status.
        final Intent intent = new Intent(context, IoService.class);
        intent.setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 删除指定传输任务
     *
     * @param fileId  文件Id
     * @param version 文件版本号
     * @param code    服务编码
     * @param context 请求上下文环境
     */
    public synchronized static void delete(long fileId, String version, String code, Context context) {
        // Removes the task's live transfer and its row, so nothing can resume or retry it.
        final Intent intent = new Intent(context, IoService.class);
        intent.setAction(ACTION_DELETE_SINGLE);
        intent.putExtra(DATA_FILE_ID, fileId);
        intent.putExtra(DATA_VERSION, version);
        intent.putExtra(DATA_CODE, code);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 判断任务是否是下载
     *
     * @param type 任务类型
     * @return {@code true} or {@code false}
     */
    public static boolean isDownload(int type) {
        // Types 1 and 2 are downloads and 3 and 4 are uploads; any other type is neither, and
        // onStartCommand and dispatcher(info) ignore it.
        return type == 1 || type == 2;
    }

    /**
     * 判断任务是否是上传
     *
     * @param type 任务类型
     * @return {@code true} or {@code false}
     */
    public static boolean isUpload(int type) {
        return type == 3 || type == 4;
    }

    //================================================================================ Callback

    private final class UploadState implements Runnable {
        DocTaskInfo info;
        long fileId;
        String version;

        UploadState(DocTaskInfo info, long fileId, String version) {
            this.info = info;
            this.fileId = fileId;
            this.version = version;
        }

        @Override
        public void run() {
            try {
                final String srcPathname = info.path;
                final File descFile = Cache.download(getApplicationContext(), fileId, version, info.code);
                FileUtils.copyFile(new FileInputStream(srcPathname), descFile);
            } catch (Exception e) {
                Log.e(TAG, Log.get(e));
            }
        }
    }

    /**
     * Passes connection events to onClosed with error code -1. An initialization result other than
     * State.exception is only logged.
     */
    private final class OnConnectListener implements com.bradarel.service.core.OnConnectListener {

        @Override
        public void onInitialized(String key, Dispatcher dispatcher, State state) {
            Log.w(TAG, "connect initialized listener key " + key + " state " + state);
            if (state == State.exception) { //  初始化异常
                IoService.this.onClosed(key, state, -1);
            }
        }

        @Override
        public void onClosed(String key, State state) {
            Log.w(TAG, "connect closed listener key " + key + " state " + state);
            IoService.this.onClosed(key, state, -1);
        }
    }

    /**
     * Created once for each dispatched task. mKey is fixed from the starting id and version, so it
     * still matches the map entry after onComplete writes the server's values into info.
     */
    private final class OnFileListener implements com.bradarel.service.core.OnFileListener {
        DocTaskInfo info;
        String mKey;
        /**
         * Last percentage reported. It starts at 0, so the first report comes at 1 percent.
         */
        int mScale;

        OnFileListener(DocTaskInfo info) {
            this.info = info;
            mKey = KeyUtils.toKey(info.fileId, info.version, info.code);
        }

        @Override
        public void onStart(String key, File file) {
            info.status = 2;
            mDao.status(info.fileId, info.version, info.code, 2);
            sendStartBroadcast(info);
            Log.i(TAG, "File Listener Start " + key);
        }

        @Override
        public void onProgress(String key, long progress, long length, File file) {
            // Only status 2, which onStart sets, lets progress through, so nothing is reported
            // before the transfer starts or after it is stopped.
            if (info.status != 2) { // 暂停状态不刷新UI
                return;
            }
            // Example: 512 of 2048 bytes gives 25, and a report goes out only when the value
            // rises. That makes at most about 100 reports per transfer, each also saving the byte
            // count to the table. If length is 0 while progress is positive, the division gives
            // Infinity, which the cast turns into Integer.MAX_VALUE.
            int scale = (int) (((double) progress / length) * 100);
            if (scale > mScale) {
                mScale = scale;
                sendProgressBroadcast(info, progress);
                mDao.update(info.fileId, info.version, info.code, progress);
                if (isDownload(info.type)) {
                    NotificationUtils.pushDownload(getApplicationContext(), -100, info.fileName, scale);
                } else if (isUpload(info.type)) {
                    NotificationUtils.pushUpload(getApplicationContext(), -101, info.fileName, scale);
                }
                Log.i(TAG, "File Listener " + key + " length " + length + " progress " + progress + " scale " + scale);
            }
        }

        @Override
        public void onStop(String key, File file) {
            // A transfer stopped by the transport gets status 3 and a retry count of 0. It leaves
            // the map, and dispatcher() starts the next waiting task.
            info.status = 3;
            mDispatcherList.remove(mKey);
            mDao.retry(info.fileId, info.version, info.code, 0);
            mDao.status(info.fileId, info.version, info.code, 3);
            sendStopBroadcast(info);
            Log.i(TAG, "File Listener Stop " + key);
            dispatcher();
        }

        @Override
        public void onComplete(String key, long fileId, String version, File file) {
            // The ids the task started with are kept to delete the row under its original key. The
            // transfer's reported id and version are then written into info before the complete
            // broadcast.
            long beforeId = info.fileId;
            String beforeVersion = info.version;
            String code = info.code;
            info.status = 4;
            info.fileId = fileId;
            info.version = version;
            mDispatcherList.remove(mKey);
            mDao.delete(beforeId, beforeVersion, code);
            sendCompleteBroadcast(info, beforeId, beforeVersion);
            if (isDownload(info.type)) {
                NotificationUtils.cancel(getApplicationContext(), -100);
            } else if (isUpload(info.type)) {
                NotificationUtils.cancel(getApplicationContext(), -101);
                // An upload's file is also copied into the download cache, on a separate thread.
                new Thread(new UploadState(info, fileId, version)).start();
            }
            Log.v(TAG, "File Listener Complete " + key);
            dispatcher();
        }

        @Override
        public void onError(String key, int code, File file) {
            // Only -113 is passed on as the error status; any other code becomes -1. Both take the
            // retry path in onClosed.
            if (code == -113) {
                onClosed(key, State.exception, -113);
            } else {
                onClosed(key, State.exception, -1);
            }
        }
    }

    /**
     * Handles shared-file downloads over Retrofit. It writes the body to info.path itself and uses
     * the map entry under mKey to tell whether it was canceled.
     */
    private final class OnDownloadCallback extends ProgressCallback {
        DocTaskInfo info;
        String mKey;
        int mScale;

        OnDownloadCallback(DocTaskInfo info) {
            super(new File(info.path), type.none);
            this.info = info;
            mKey = KeyUtils.toKey(info.fileId, info.version, info.code);
        }

        @Override
        public void onProgress(long length, long progress) {
            // Same percentage rule as OnFileListener.onProgress, but with no status check and no
            // table update.
            int scale = (int) (((double) progress / length) * 100);
            if (scale > mScale) {
                mScale = scale;
                sendProgressBroadcast(info, progress);
                NotificationUtils.pushDownload(getApplicationContext(), -100, info.fileName, scale);
                Log.i(TAG, "RetrofitCallback onProgress  length " + length + " progress " + progress + " scale " + mScale);
            }
        }

        @Override
        public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
            try {
                Log.i(TAG, call.request() + "");
                Log.i(TAG, response + "");
                if (response.isSuccessful()) {
                    final ResponseBody body = response.body();
                    if (body == null) {
                        onFailure(call, new NullPointerException("Response body is null"));
                    } else {
                        // The row becomes status 2 only once a successful response with a body has
                        // arrived.
                        info.status = 2;
                        mDao.status(info.fileId, info.version, info.code, 2);
                        sendStartBroadcast(info);

                        final InputStream stream = body.byteStream();
                        final File file = new File(info.path);
                        // The file is opened without append, so each response rewrites it from the
                        // start.
                        final BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(file));
                        final byte[] buffer = new byte[1024 * 100];
                        long total = 0;
                        int len;
                        // The loop checks for cancellation before each read, so delete() or
                        // close() ends it within one 100 KB buffer.
                        while (!isCanceled() && (len = stream.read(buffer)) != -1) {
                            total += len;
                            outputStream.write(buffer, 0, len);
                        }
                        stream.close();
                        outputStream.flush();
                        outputStream.close();
                        // A byte total that differs from the expected size is taken as a stop.
                        // Example: 6000 of 10000 bytes read before cancellation gives status 3 and
                        // a retry count of 0.
                        if (total != info.size) { // 暂停状态
                            mRetrofitCallList.remove(mKey);
                            mDao.status(info.fileId, info.version, info.code, 3);
                            mDao.retry(info.fileId, info.version, info.code, 0);
                            sendStopBroadcast(info);
                            dispatcher();
                            Log.i(TAG, "Retrofit Callback Stop " + mKey);
                        } else { // 下载完成
                            NotificationUtils.cancel(getApplicationContext(), -100);
                            mRetrofitCallList.remove(mKey);
                            mDao.delete(info.fileId, info.version, info.code);
                            sendCompleteBroadcast(info, info.fileId, info.version);
                            dispatcher();
                            Log.v(TAG, "Retrofit Callback Complete " + mKey);
                        }
                    }
                } else {
                    onFailure(call, new ConnectException("isSuccessful is false"));
                }
            } catch (Exception e) {
                onFailure(call, e);
            }
        }

        @Override
        public void onFailure(Call<ResponseBody> call, Throwable t) {
            Log.e(TAG, call.request() + "\n" + Log.get(t));
            // A canceled call also lands here; returning keeps a deliberate stop from being
            // retried.
            if (isCanceled()) {
                return;
            }
            onClosed(mKey, State.exception, -1);
        }

        /**
         * 判断该任务是否被取消
         *
         * @return {@code true} or {@code false}
         */
        private boolean isCanceled() {
            // No entry under mKey, or a call Retrofit reports as canceled, both count as canceled.
            RetrofitCall call = mRetrofitCallList.get(mKey);
            return call == null || call.mCall.isCanceled();
        }

        @Override
        protected void onResponse(String body) {
        }

        @Override
        protected void onFailure(int code) {
        }
    }

    /**
     * Reads the server's answer to prepareFileUpload. Only result code -1 continues the upload,
     * and the listed codes only show a toast.
     */
    private final class PrepareCallback extends StringCallback {
        DocTaskInfo info;

        PrepareCallback(DocTaskInfo info) {
            this.info = info;
        }

        @Override
        protected void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            final Activity activity = OpenDoc.activity(getApplication());
            final PrepareResult.File result = Json.fromJson(body, PrepareResult.File.class);
            int code = result.result.result;
            if (code == -23 || code == -24 || code == -25) {
                if (activity != null) {
                    Toast.makeText(activity, R.string.toast_upload_file_fail, Toast.LENGTH_SHORT).show();
                }
            } else if (code == -22) {
                String msg = getString(R.string.toast_upload_file_fail_limit, info.fileName);
                if (activity != null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            } else if (code == -20) {
                String msg = getString(R.string.browser_upload_error_limit, info.fileName);
                if (activity != null) {
                    Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                }
            } else if (code != -1) {
                onFailure();
            } else {
                // The id the server returned becomes the task's file id before the row is saved.
                info.fileId = result.fileId;
                // Saved and started under the service's lock, so a dispatcher() pass that a
                // finishing transfer runs meanwhile does not start it a second time.
                synchronized (IoService.this) {
                    mDao.save(info);
                    dispatcher(info);
                }
            }
        }

        @Override
        protected void onFailure() {
            // Any other failure shows a toast naming the file; the task is not saved, so it is not
            // retried.
            final Activity activity = OpenDoc.activity(getApplication());
            String msg = getString(R.string.browser_upload_error, info.fileName);
            if (activity != null) {
                Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Reads the answer to the file-identity check. It either finishes the upload without a
     * transfer or falls back to prepareFileUpload.
     */
    private final class IdentityCallback extends StringCallback {
        DocTaskInfo info;

        IdentityCallback(DocTaskInfo info) {
            this.info = info;
        }

        @Override
        protected void onResponse(String body) {
            if (!Json.check(body)) {
                onFailure();
                return;
            }
            long fileId = 0;
            UploadFileIdentity identity = Json.fromJson(body, UploadFileIdentity.class);
            if (identity.fileIdArray != null && identity.fileIdArray.length > 0) {
                fileId = identity.fileIdArray[0];
            }
            // A positive id means the server already holds this content. The upload is reported at
            // full size and complete under the task's earlier id (0 for a new upload), the file is
            // copied into the cache, and the next task is started. No row is ever saved for it.
            if (fileId > 0) {
                final long cacheId = info.fileId;
                info.fileId = fileId;
                sendProgressBroadcast(info, info.size);
                sendCompleteBroadcast(info, cacheId, info.version);
                new Thread(new UploadState(info, fileId, info.version)).start();
                dispatcher();
            } else {
                // With no id from the server, the file is uploaded normally, through the same
                // preparation step prepare() would use.
                final DocService service = Retrofit.create(info.code, DocService.class, getApplicationContext());
                if (service == null) {
                    return;
                }
                service.prepareFileUpload(info.folderId, info.fileName, info.size)
                        .enqueue(new PrepareCallback(info));
            }
        }

        @Override
        protected void onFailure() {
            // A failed identity check also falls back to normal preparation instead of dropping
            // the upload.
            final DocService service = Retrofit.create(info.code, DocService.class, getApplicationContext());
            if (service == null) {
                return;
            }
            service.prepareFileUpload(info.folderId, info.fileName, info.size)
                    .enqueue(new PrepareCallback(info));
        }
    }

    //================================================================================ Helper Class

    final static class RetrofitCall {
        Call<ResponseBody> mCall;
        OnDownloadCallback mCallback;

        RetrofitCall(Call<ResponseBody> call, OnDownloadCallback callback) {
            mCall = call;
            mCallback = callback;
        }
    }

    /**
     * Holds the service and the intent it was bound with; getService lets a bound client in the
     * same process call the service directly.
     */
    final static class IoBinder extends Binder {
        IoService mService;
        Intent mIntent;

        IoBinder(IoService service, Intent intent) {
            mService = service;
            mIntent = intent;
        }

        public IoService getService() {
            return mService;
        }
    }
}
