package com.bradarel.core.services.worker;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.R;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.PrepareResult;
import com.bradarel.model.UploadBiz;
import com.bradarel.model.UploadScanningInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Generator;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TimeUtils;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Response;

/**
 * <pre>
 * 上传扫描服务
 *
 * 目录：
 * 设置中的同步目录
 *
 * 微信：
 * sdcard/Android/data/com.tencent.mm/MicroMsg/Download
 * sdcard/Tencent/MicroMsg/Download
 * sdcard/Pictures/WeiXin
 * sdcard/Pictures/WeChat
 * sdcard/Download/WeiXin
 * sdcard/Download/WeChat
 * sdcard/DCIM/WeiXin
 * sdcard/DCIM/WeChat
 *
 * QQ:
 * sdcard/Android/data/com.tencent.mobileqq/Tencent/QQfile_recv
 * sdcard/Tencent/QQfile_recv
 * sdcard/tencent/QQ_Images
 *
 * 钉钉：
 * sdcard/DingTalk
 * </pre>
 */
public class UploadScanningWorker extends Worker {

    /**
     * Tag used for Logger output; the bracketed LOG_TAG_* values below only prefix lines written
     * into the scanning log.
     */
    private final static String TAG = UploadScanningWorker.class.getName();  // 调试标识

    //
    // 日志标识
    //
    private static final String LOG_TAG_START = "[START]";
    private static final String LOG_TAG_WORK = "[WORK]";
    private static final String LOG_TAG_STOP = "[STOP]";
    private static final String LOG_TAG_END = "[END]";
    private static final String LOG_TAG_HANDLE = "[HANDLE]";
    private static final String LOG_TAG_PREPARE = "[PREPARE]";
    private static final String LOG_TAG_TRANSFER = "[TRANSFER]";
    private static final String LOG_TAG_SERVICES = "[SERVICES]";
    private static final String LOG_TAG_ERROR = "[ERROR]";
    private static final String LOG_TAG_DATA = "[DATA]";
    private static final String LOG_TAG_SEND = "[SEND]";

    //
    // 文件目录
    //
    private static final String DIR_WECHAT_MEDIA_WX = "WeiXin";
    private static final String DIR_WECHAT_MEDIA_WC = "WeChat";
    private static final String DIR_WECHAT = "Tencent/MicroMsg/Download";
    private static final String DIR_QQ = "Tencent/QQfile_recv";
    private static final String DIR_QQ_IMAGE = "tencent/QQ_Images";
    private static final String DIR_DING_TALK = "DingTalk";
    public static final String URI_WECHAT_TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";
    public static final String URI_WECHAT = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mm%2FMicroMsg%2FDownload";
    public static final String URI_QQ_TREE = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";
    public static final String URI_QQ = "content://com.android.externalstorage.documents/tree/primary%3AAndroid%2Fdata/document/primary%3AAndroid%2Fdata%2Fcom.tencent.mobileqq%2FTencent%2FQQfile_recv";

    //
    // 文件后缀
    //
    public static final String[] ARRAY_DOC = {".pdf", ".doc", ".docx", ".xls", ".xlsx", ".ppt", ".pptx", ".vsd", ".txt"};
    public static final String[] ARRAY_DESIGN = {".psd", ".ai", ".eps", ".cdr", ".dwg", ".exb",
            ".dxf", ".prt", ".asm", ".drw"};
    public static final String[] ARRAY_IMAGE = {".png", ".jpg", ".jpeg", ".gif", ".bmp", ".ico",
            ".tiff", ".heif", ".svg", ".wbmp"};
    public static final String[] ARRAY_MEDIA = {".mp3", ".aac", ".ogg", ".wav", ".wma", ".3gp",
            ".mp4", ".flv", ".avi", ".mpg", ".mov", ".wmv", ".mkv", ".webm"};


    //
    // 广播参数
    public static final String DATA_TYPE = "data_type";                 // 目录类型，null-全部,DIR-目录、WECHAT-微信、QQ-QQ、DING-钉钉。
    public static final String DATA_SCANNING = "data_scanning";         // 扫描文件数量
    public static final String DATA_PROGRESS = "data_progress";         // 完成进度
    public static final String DATA_FOLDER_ID = "data_folderId";        // 目标目录
    public static final String DATA_TIME = "data_time";                 // 同步开始时间

    //
    // 广播动作
    public static final String BROADCAST_ACTION_SCANNING = "com.bradarel.core.broadcast.action.sync.scanning";
    public static final String BROADCAST_ACTION_PROGRESS = "com.bradarel.core.broadcast.action.sync.progress";
    public static final String BROADCAST_ACTION_COMPLETE = "com.bradarel.core.broadcast.action.sync.complete";
    public static final String BROADCAST_ACTION_RUNNING = "com.bradarel.core.broadcast.action.sync.running";

    public static final String TYPE_DIR = "DIR";
    public static final String TYPE_WECHAT = "WECHAT";
    public static final String TYPE_QQ = "QQ";
    public static final String TYPE_DING = "DING";

    /**
     * Holds the files of the source currently being uploaded. initialize() replaces it for each
     * source, so only one source's files are ever queued at a time.
     */
    private ConcurrentLinkedQueue<SyncInfo> mQueue;
    /**
     * Blocks doWork() until the upload chain for the current source ends. A new latch is created
     * per source, sized to the number of prepare() calls that chain will make.
     */
    private CountDownLatch mLatch;

    /**
     * The four groups of counters below are kept per source because upload callbacks run off the
     * worker thread and read them through sendProgress(), sendComplete() and outScanningLog(). A
     * time of 0 means that source was not started in this run.
     */
    private final AtomicLong mDirTime = new AtomicLong();
    private final AtomicInteger mDirCount = new AtomicInteger();
    private final AtomicInteger mDirScanning = new AtomicInteger();
    private final AtomicInteger mDirProgress = new AtomicInteger();
    private final AtomicLong mDirFolderId = new AtomicLong();

    private final AtomicLong mWechatTime = new AtomicLong();
    private final AtomicInteger mWechatCount = new AtomicInteger();
    private final AtomicInteger mWechatScanning = new AtomicInteger();
    private final AtomicInteger mWechatProgress = new AtomicInteger();
    private final AtomicLong mWechatFolderId = new AtomicLong();

    private final AtomicLong mQQTime = new AtomicLong();
    private final AtomicInteger mQQCount = new AtomicInteger();
    private final AtomicInteger mQQScanning = new AtomicInteger();
    private final AtomicInteger mQQProgress = new AtomicInteger();
    private final AtomicLong mQQFolderId = new AtomicLong();

    private final AtomicLong mDingTime = new AtomicLong();
    private final AtomicInteger mDingCount = new AtomicInteger();
    private final AtomicInteger mDingScanning = new AtomicInteger();
    private final AtomicInteger mDingProgress = new AtomicInteger();
    private final AtomicLong mDingFolderId = new AtomicLong();

    /**
     * StringBuffer rather than StringBuilder because the log is appended from doWork(), from
     * network callbacks and from onStopped() on different threads.
     */
    private final StringBuffer mOutLog = new StringBuffer();

    public UploadScanningWorker(@NonNull Context context,  //
                                @NonNull WorkerParameters params) {
        super(context, params);
    }

    /**
     * Runs each enabled source in turn: directory, WeChat, QQ, then DingTalk. Each source moves
     * its status field through 1 (queued), 2 (scanning started), 3 (scan counted) and 4
     * (finished). The whole status object is saved after each change so the settings screen can
     * show the last state. The result is always success, and another sync worker is always
     * enqueued, whether or not sync is enabled.
     */
    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.i(TAG, LOG_TAG_START);

        // Broadcast before the setting check, so listeners see a RUNNING followed by the bare
        // COMPLETE at the end even when sync is switched off.
        sendRunning();

        if (Preferences.Sync.isSettingSync(getApplicationContext())) {
            try {
                // Clears the previous run's log, because this instance's buffer is written out in
                // full by outScanningLog().
                mOutLog.setLength(0);
                mOutLog.append(LOG_TAG_START).append(TimeUtils.formatYearDayTime(new Date())).append("\n");
                UploadScanningInfo info = new UploadScanningInfo();
                // Every source starts at status 1 even if its own switch is off; a disabled source
                // keeps 1 in the saved status.
                info.dir_status = 1;
                info.wechat_status = 1;
                info.qq_status = 1;
                info.ding_status = 1;
                sendLastScanningInfo(info);

                // 目录
                if (Preferences.Sync.isSettingSync("sync_dir", getApplicationContext())) {
                    long dirTime = System.currentTimeMillis();
                    info.dir_time = dirTime;
                    info.dir_status = 2;
                    sendLastScanningInfo(info);
                    sendScanning(TYPE_DIR);
                    // Setting the time before the scan makes outScanningLog() report this source
                    // even if the run is stopped or fails part way.
                    mDirTime.set(dirTime);
                    if (isNotStopped()) {
                        long dirFolderId;
                        ArrayList<PathInfo> dirFilePathList;
                        ArrayList<FilePathInfo> fileList;
                        int dirCount, dirScanning;
                        String name = new File(Preferences.Sync.getSettingSyncDir(getApplicationContext())).getName();
                        // Creates or finds the remote folder named after the local sync directory.
                        // A failure gives 0, and the upload still proceeds with folder id 0.
                        dirFolderId = getFolderId(name, getApplicationContext());
                        dirFilePathList = getDirFilePathList(getApplicationContext());
                        // Content URIs are copied to the cache before the size counts are taken,
                        // so dirScanning counts only files that were copied successfully, not
                        // every file that passed the filter.
                        fileList = transferToFilePathList(handlePathList(TYPE_DIR, dirFilePathList, getApplicationContext()));
                        // dirCount is everything listed; dirScanning is what remains after
                        // history, ignore rules and copying. For example, 20 listed files with 5
                        // already uploaded and 3 ignored give count 20 and scanning 12.
                        dirCount = dirFilePathList.size();
                        dirScanning = fileList.size();
                        mDirFolderId.set(dirFolderId);
                        mDirCount.set(dirCount);
                        mDirScanning.set(dirScanning);
                        info.dir_status = 3;
                        info.dir_count = dirCount;
                        info.dir_scanning = dirScanning;
                        info.dir_folderId = dirFolderId;
                        sendLastScanningInfo(info);
                        sendProgress(TYPE_DIR, false);
                        if (dirScanning > 0) {
                            initialize(fileList, dirFolderId, TYPE_DIR);
                            if (isNotStopped()) {
                                // One countdown per prepare() call: the first call plus one after
                                // each file's callback. For example, 3 files give a latch of 4,
                                // and the fourth call, made after the last file, reaches 0. The
                                // upload chain must call prepare() exactly once per finished file,
                                // or await() never returns.
                                mLatch = new CountDownLatch(dirScanning + 1);
                                prepare();
                                // Waits here while uploads run asynchronously; onStopped() or a
                                // missing service releases it through stopLatchQueue().
                                mLatch.await();
                            }
                        }
                    }
                    // Marked finished even when stopped or when nothing was scanned; progress
                    // holds how many files were actually uploaded.
                    info.dir_status = 4;
                    info.dir_progress = mDirProgress.get();
                    sendLastScanningInfo(info);
                    sendComplete(TYPE_DIR);
                }
                // 微信
                if (Preferences.Sync.isSettingSync("sync_wechat", getApplicationContext())) {
                    long wechatTime = System.currentTimeMillis();
                    info.wechat_time = wechatTime;
                    info.wechat_status = 2;
                    sendLastScanningInfo(info);
                    sendScanning(TYPE_WECHAT);
                    mWechatTime.set(wechatTime);
                    if (isNotStopped()) {
                        long wechatFolderId;
                        ArrayList<PathInfo> wechatFilePathList;
                        ArrayList<FilePathInfo> fileList;
                        int wechatCount, wechatScanning;
                        // The remote folder for each chat source is named by a string resource,
                        // not by a local path.
                        String name = getApplicationContext().getString(R.string.doc_dir_mine_w);
                        wechatFolderId = getFolderId(name, getApplicationContext());

                        wechatFilePathList = getWechatFilePathList();
                        fileList = transferToFilePathList(handlePathList(TYPE_WECHAT, wechatFilePathList, getApplicationContext()));
                        wechatCount = wechatFilePathList.size();
                        wechatScanning = fileList.size();
                        mWechatFolderId.set(wechatFolderId);
                        mWechatCount.set(wechatCount);
                        mWechatScanning.set(wechatScanning);
                        info.wechat_status = 3;
                        info.wechat_count = wechatCount;
                        info.wechat_scanning = wechatScanning;
                        info.wechat_folderId = wechatFolderId;
                        sendLastScanningInfo(info);
                        sendProgress(TYPE_WECHAT, false);
                        if (wechatScanning > 0) {
                            initialize(fileList, wechatFolderId, TYPE_WECHAT);
                            if (isNotStopped()) {
                                mLatch = new CountDownLatch(wechatScanning + 1);
                                prepare();
                                mLatch.await();
                            }
                        }
                    }
                    info.wechat_status = 4;
                    info.wechat_progress = mWechatProgress.get();
                    sendLastScanningInfo(info);
                    sendComplete(TYPE_WECHAT);
                }
                // QQ
                if (Preferences.Sync.isSettingSync("sync_qq", getApplicationContext())) {
                    long qqTime = System.currentTimeMillis();
                    info.qq_time = qqTime;
                    info.qq_status = 2;
                    sendLastScanningInfo(info);
                    sendScanning(TYPE_QQ);
                    mQQTime.set(qqTime);
                    if (isNotStopped()) {
                        long qqFolderId;
                        ArrayList<PathInfo> qqFilePathList;
                        ArrayList<FilePathInfo> fileList;
                        int qqCount, qqScanning;
                        String name = getApplicationContext().getString(R.string.doc_dir_mine_q);
                        qqFolderId = getFolderId(name, getApplicationContext());

                        qqFilePathList = getQQFilePathList();
                        fileList = transferToFilePathList(handlePathList(TYPE_QQ, qqFilePathList, getApplicationContext()));
                        qqCount = qqFilePathList.size();
                        qqScanning = fileList.size();
                        mQQFolderId.set(qqFolderId);
                        mQQCount.set(qqCount);
                        mQQScanning.set(qqScanning);
                        info.qq_status = 3;
                        info.qq_count = qqCount;
                        info.qq_scanning = qqScanning;
                        info.qq_folderId = qqFolderId;
                        sendLastScanningInfo(info);
                        sendProgress(TYPE_QQ, false);
                        if (qqScanning > 0) {
                            initialize(fileList, qqFolderId, TYPE_QQ);
                            if (isNotStopped()) {
                                mLatch = new CountDownLatch(qqScanning + 1);
                                prepare();
                                mLatch.await();
                            }
                        }
                    }
                    info.qq_status = 4;
                    info.qq_progress = mQQProgress.get();
                    sendLastScanningInfo(info);
                    sendComplete(TYPE_QQ);
                }
                // 钉钉
                if (Preferences.Sync.isSettingSync("sync_ding_talk", getApplicationContext())) {
                    long dingTime = System.currentTimeMillis();
                    info.ding_time = dingTime;
                    info.ding_status = 2;
                    sendLastScanningInfo(info);
                    sendScanning(TYPE_DING);
                    mDingTime.set(dingTime);
                    if (isNotStopped()) {
                        long dingFolderId;
                        ArrayList<PathInfo> dingFilePathList;
                        ArrayList<FilePathInfo> fileList;
                        int dingCount, dingScanning;
                        String name = getApplicationContext().getString(R.string.doc_dir_mine_d);
                        dingFolderId = getFolderId(name, getApplicationContext());

                        dingFilePathList = getDingFilePathList();
                        fileList = transferToFilePathList(handlePathList(TYPE_DING, dingFilePathList, getApplicationContext()));
                        dingCount = dingFilePathList.size();
                        dingScanning = fileList.size();
                        mDingFolderId.set(dingFolderId);
                        mDingCount.set(dingCount);
                        mDingScanning.set(dingScanning);
                        info.ding_status = 3;
                        info.ding_count = dingCount;
                        info.ding_scanning = dingScanning;
                        info.ding_folderId = dingFolderId;
                        sendLastScanningInfo(info);
                        sendProgress(TYPE_DING, false);
                        if (dingScanning > 0) {
                            initialize(fileList, dingFolderId, TYPE_DING);
                            if (isNotStopped()) {
                                mLatch = new CountDownLatch(dingScanning + 1);
                                prepare();
                                mLatch.await();
                            }
                        }
                    }
                    info.ding_status = 4;
                    info.ding_progress = mDingProgress.get();
                    sendLastScanningInfo(info);
                    sendComplete(TYPE_DING);
                }
            } catch (Exception e) {
                Logger.e(TAG, e);
                mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_WORK).append(e.getMessage()).append("\n");
            } finally {
                mOutLog.append(LOG_TAG_END).append(TimeUtils.formatYearDayTime(new Date())).append("\n");
                // Written in finally so a partial run is still logged; after a stop this may run
                // after onStopped() has already written the log.
                outScanningLog();
            }
        }

        Logger.i(TAG, LOG_TAG_END);
        sendComplete();

        // Always schedules the next sync worker, so scanning repeats even after errors or when
        // sync is disabled.
        ServicesManager.newInstance(getApplicationContext()).enqueueSyncWorker(true);

        return ListenableWorker.Result.success();
    }

    /**
     * Releases the latch so doWork() can return, then writes the log as it stands. In-flight
     * network callbacks may still arrive afterwards.
     */
    @Override
    public void onStopped() {
        stopLatchQueue();
        mOutLog.append(LOG_TAG_STOP).append(TimeUtils.formatYearDayTime(new Date())).append("\n");
        outScanningLog();
    }

    private boolean isNotStopped() {
        return !isStopped();
    }

    /**
     * 初始化扫描结果队列。
     */
    private synchronized void initialize(ArrayList<FilePathInfo> fileList, long folderId, String type) {
        mQueue = new ConcurrentLinkedQueue<>();
        for (FilePathInfo info : fileList) {
            SyncInfo i = new SyncInfo();
            i.type = type;
            i.folderId = folderId;
            i.uri = info.uri;
            i.file = info.file;
            mQueue.offer(i);
        }
    }

    /**
     * 停止服务并释放队列线程。
     */
    private synchronized void stopLatchQueue() {
        if (mQueue != null) {
            mQueue.clear();
        }
        if (mLatch != null) {
            // The count is read once and counted down that many times; extra countDown() calls on
            // a latch at 0 have no effect.
            long count = mLatch.getCount();
            for (int i = 0; i < count; i++) {
                mLatch.countDown();
            }
        }
    }

    /**
     * 预上传流程
     */
    private synchronized void prepare() {
        // This countdown marks "one more call made"; it has to come before the empty check so that
        // the final call still counts.
        if (mLatch != null) {
            mLatch.countDown();
        }

        // A stop or an empty queue ends the chain. The second countdown only matters when the
        // latch was not yet at 0, for example when the run stopped part way through.
        if (isStopped() || mQueue.isEmpty()) {
            if (mLatch != null) {
                mLatch.countDown();
            }
            return;
        }

        SyncInfo info = mQueue.poll();
        if (info == null) {
            mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_PREPARE).append("null").append("\n");
            // A null entry is skipped by moving straight on, keeping one call per dequeued item.
            prepare();
            return;
        }

        String code = Preferences.Connect.code(getApplicationContext());
        String fileName = FileUtils.replaceFileName(info.file.getName());
        long fileSize = info.file.length();

        DocWebService service = Retrofit.create(code, DocWebService.class, getApplicationContext());
        if (service == null) {
            mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_SERVICES).append("null").append("\n");
            // Without a service no later file could be sent, so the whole source is abandoned and
            // the latch released.
            stopLatchQueue();
            return;
        }
        // The file name is sanitised by FileUtils before prepare and upload, so the server sees
        // the same name both times.
        service.prepareFileUpload(info.folderId, fileName, fileSize).enqueue(new OnPrepareListener(code, info));
    }

    //////////////////////////////////////////////////////////////////////////////////

    private synchronized void sendLastScanningInfo(UploadScanningInfo info) {
        // The last status is stored as JSON in preferences; sendProgressLastScanningInfo() reads
        // it back and patches it.
        Preferences.Sync.setSyncStatus(Json.toJson(info), getApplicationContext());
    }

    private synchronized void sendScanning(String type) {
        if (isStopped()) {
            return;
        }

        Intent intent = new Intent(BROADCAST_ACTION_SCANNING);
        intent.putExtra(DATA_TYPE, type);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * With add=false this only rebroadcasts the current totals, as after scanning; with add=true
     * it first counts one uploaded file. Nothing is sent after a stop, and counters are not
     * increased either.
     */
    private synchronized void sendProgress(String type, boolean add) {
        if (isStopped()) {
            return;
        }

        if (add) {
            if (type.equals(TYPE_DIR)) {
                mDirProgress.incrementAndGet();
            }
            if (type.equals(TYPE_WECHAT)) {
                mWechatProgress.incrementAndGet();
            }
            if (type.equals(TYPE_QQ)) {
                mQQProgress.incrementAndGet();
            }
            if (type.equals(TYPE_DING)) {
                mDingProgress.incrementAndGet();
            }
        }

        Intent intent = new Intent(BROADCAST_ACTION_PROGRESS);
        intent.putExtra(DATA_TYPE, type);

        if (type.equals(TYPE_DIR)) {
            intent.putExtra(DATA_SCANNING, mDirScanning.get());
            intent.putExtra(DATA_PROGRESS, mDirProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mDirFolderId.get());
        }
        if (type.equals(TYPE_WECHAT)) {
            intent.putExtra(DATA_SCANNING, mWechatScanning.get());
            intent.putExtra(DATA_PROGRESS, mWechatProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mWechatFolderId.get());
        }
        if (type.equals(TYPE_QQ)) {
            intent.putExtra(DATA_SCANNING, mQQScanning.get());
            intent.putExtra(DATA_PROGRESS, mQQProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mQQFolderId.get());
        }
        if (type.equals(TYPE_DING)) {
            intent.putExtra(DATA_SCANNING, mDingScanning.get());
            intent.putExtra(DATA_PROGRESS, mDingProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mDingFolderId.get());
        }

        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Updates only the progress of the given source in the stored status, leaving the status
     * written by doWork() otherwise unchanged. Nothing happens if the stored value is not valid
     * JSON.
     */
    private synchronized void sendProgressLastScanningInfo(String type) {
        String json = Preferences.Sync.getSyncStatus(getApplicationContext());
        if (Json.check(json)) {
            UploadScanningInfo info = Json.fromJson(json, UploadScanningInfo.class);
            if (type.equals(TYPE_DIR)) {
                info.dir_progress = mDirProgress.get();
            }
            if (type.equals(TYPE_WECHAT)) {
                info.wechat_progress = mWechatProgress.get();
            }
            if (type.equals(TYPE_QQ)) {
                info.qq_progress = mQQProgress.get();
            }
            if (type.equals(TYPE_DING)) {
                info.ding_progress = mDingProgress.get();
            }
            sendLastScanningInfo(info);
        }
    }

    /**
     * Per-source completion carries the start time, upload count and target folder. It is
     * suppressed after a stop.
     */
    private synchronized void sendComplete(String type) {
        if (isStopped()) {
            return;
        }

        Intent intent = new Intent(BROADCAST_ACTION_COMPLETE);
        intent.putExtra(DATA_TYPE, type);

        if (type.equals(TYPE_DIR)) {
            intent.putExtra(DATA_TIME, mDirTime.get());
            intent.putExtra(DATA_PROGRESS, mDirProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mDirFolderId.get());
        }
        if (type.equals(TYPE_WECHAT)) {
            intent.putExtra(DATA_TIME, mWechatTime.get());
            intent.putExtra(DATA_PROGRESS, mWechatProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mWechatFolderId.get());
        }
        if (type.equals(TYPE_QQ)) {
            intent.putExtra(DATA_TIME, mQQTime.get());
            intent.putExtra(DATA_PROGRESS, mQQProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mQQFolderId.get());
        }
        if (type.equals(TYPE_DING)) {
            intent.putExtra(DATA_TIME, mDingTime.get());
            intent.putExtra(DATA_PROGRESS, mDingProgress.get());
            intent.putExtra(DATA_FOLDER_ID, mDingFolderId.get());
        }
        getApplicationContext().sendBroadcast(intent);
    }

    private synchronized void sendRunning() {
        Intent intent = new Intent(BROADCAST_ACTION_RUNNING);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * Completion with no DATA_TYPE marks the end of the whole run, as opposed to the per-source
     * form above.
     */
    private synchronized void sendComplete() {
        Intent intent = new Intent(BROADCAST_ACTION_COMPLETE);
        getApplicationContext().sendBroadcast(intent);
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * 输出扫描日志。
     */
    private void outScanningLog() {
        UploadScanningInfo info = new UploadScanningInfo();
        info.time = System.currentTimeMillis();
        if (mDirTime.get() > 0) {
            info.dir_time = mDirTime.get();
            info.dir_count = mDirCount.get();
            info.dir_scanning = mDirScanning.get();
            info.dir_progress = mDirProgress.get();
            info.dir_status = 4;
            info.dir_folderId = mDirFolderId.get();
        }
        if (mWechatTime.get() > 0) {
            info.wechat_time = mWechatTime.get();
            info.wechat_count = mWechatCount.get();
            info.wechat_scanning = mWechatScanning.get();
            info.wechat_progress = mWechatProgress.get();
            info.wechat_status = 4;
            info.wechat_folderId = mWechatFolderId.get();
        }
        if (mQQTime.get() > 0) {
            info.qq_time = mQQTime.get();
            info.qq_count = mQQCount.get();
            info.qq_scanning = mQQScanning.get();
            info.qq_progress = mQQProgress.get();
            info.qq_status = 4;
            info.qq_folderId = mQQFolderId.get();
        }
        if (mDingTime.get() > 0) {
            info.ding_time = mDingTime.get();
            info.ding_count = mDingCount.get();
            info.ding_scanning = mDingScanning.get();
            info.ding_progress = mDingProgress.get();
            info.ding_status = 4;
            info.ding_folderId = mDingFolderId.get();
        }
        String s = LOG_TAG_DATA + Json.toJson(info) + "\n\n";

        // The summary goes in front of the line-by-line log, so the first line of the output is
        // the DATA record.
        mOutLog.insert(0, s);
        Logger.newInstance().outScanningLog(Preferences.Auth.getAccessUserId(getApplicationContext()), mOutLog.toString());
    }

    /**
     * Case-insensitive suffix match, so "A.PDF" counts as ".pdf". Lower-casing uses the default
     * locale.
     */
    private boolean contains(String[] suffix, String name) {
        String file = name.toLowerCase(Locale.getDefault());
        for (String s : suffix) {
            if (file.endsWith(s)) {
                return true;
            }
        }
        return false;
    }

    private boolean isContentUri(String uri) {
        return uri != null && uri.startsWith("content://");
    }

    /**
     * 检查文件扫描条件是否忽略。
     *
     * @param file 待检查文件。
     * @return true-忽略该文件，false-不忽略该文件。
     */
    private boolean isIgnoreFile(File file) {
        if (file.isHidden()) {
            return true;
        }

        String name;
        long length;

        length = file.length();
        name = file.getName();
        if (length == 0) {
            return true;
        }

        if (contains(ARRAY_DOC, name) && Preferences.Sync.isSettingLimit("doc", getApplicationContext())) {
            int[] limit = Preferences.Sync.getSettingSyncLimit("doc_limit", getApplicationContext());
            // A category with its limit on but no stored range accepts any size.
            if (limit == null) {
                return false;
            }

            // Limits are stored in KB. For example, [10, 2048] accepts 10240 to 2097152 bytes
            // inclusive.
            int limitMin = limit[0] * 1024;
            int limitMax = limit[1] * 1024;
            return length < limitMin || length > limitMax;
        }
        if (contains(ARRAY_DESIGN, name) && Preferences.Sync.isSettingLimit("design", getApplicationContext())) {
            int[] limit = Preferences.Sync.getSettingSyncLimit("design_limit", getApplicationContext());
            if (limit == null) {
                return false;
            }
            int limitMin = limit[0] * 1024;
            int limitMax = limit[1] * 1024;
            return length < limitMin || length > limitMax;
        }
        if (contains(ARRAY_IMAGE, name) && Preferences.Sync.isSettingLimit("image", getApplicationContext())) {
            int[] limit = Preferences.Sync.getSettingSyncLimit("image_limit", getApplicationContext());
            if (limit == null) {
                return false;
            }
            int limitMin = limit[0] * 1024;
            int limitMax = limit[1] * 1024;
            return length < limitMin || length > limitMax;
        }
        if (contains(ARRAY_MEDIA, name) && Preferences.Sync.isSettingLimit("media", getApplicationContext())) {
            int[] limit = Preferences.Sync.getSettingSyncLimit("media_limit", getApplicationContext());
            if (limit == null) {
                return false;
            }
            int limitMin = limit[0] * 1024;
            int limitMax = limit[1] * 1024;
            return length < limitMin || length > limitMax;
        }

        return true;
    }

    /**
     * 文件过滤和排序，并返回待上传文件列表。
     */
    private ArrayList<PathInfo> handlePathList(String type, ArrayList<PathInfo> all, Context context) {
        if (all.isEmpty()) {
            return all;
        }

        Collections.sort(all, (o1, o2) -> Long.compare(o1.time, o2.time));
        boolean sync;
        boolean ignore;
        ArrayList<PathInfo> filter = new ArrayList<>();
        // Upload history is keyed by the original uri string, content URI or path, matching what
        // OnUploadCallback stores after a successful upload.
        ArrayList<String> history = Preferences.Sync.getSyncFileList(context);

        File file;
        for (PathInfo info : all) {
            String uri;
            if (isContentUri(info.uri)) {
                // Content URIs are resolved to a file path only to check size, hidden state and
                // name. A URI that cannot be resolved is logged and skipped.
                uri = OpenDoc.toPath(Uri.parse(info.uri), getApplicationContext());
            } else {
                uri = info.uri;
            }

            if (uri != null) {
                file = new File(uri);
            } else {
                String msg = LOG_TAG_ERROR + LOG_TAG_HANDLE + info.uri;
                mOutLog.append(msg).append("\n");
                Logger.e(TAG, msg);
                continue;
            }

            //
            // 根据文件过滤条件检查是否满足上传条件。
            sync = history.contains(info.uri);
            ignore = isIgnoreFile(file);
            long length = file.length();
            String s = LOG_TAG_HANDLE + "[" + type + "][" + TimeUtils.formatYearDayTime(new Date(info.time)) + "][" + sync + "][" + ignore + "][" + length + "]" + file.getName();
            mOutLog.append(s).append("\n");
            Logger.i(TAG, s);
            if (!sync && !ignore) {
                filter.add(info);
            }
        }
        return filter;
    }

    /**
     * Content URIs are copied into external cache "tmp" under the resolved file name, and the copy
     * is what gets uploaded. Two sources with the same name overwrite the same copy. After a stop
     * the remaining entries are skipped, and the list returned is partial.
     */
    private ArrayList<FilePathInfo> transferToFilePathList(ArrayList<PathInfo> pathList) {
        ArrayList<FilePathInfo> list = new ArrayList<>();
        for (PathInfo info : pathList) {
            if (isStopped()) {
                continue;
            }

            if (isContentUri(info.uri)) {
                Uri uri = Uri.parse(info.uri);
                try (InputStream stream = getApplicationContext().getContentResolver().openInputStream(uri)) {
                    File file = new File(getApplicationContext().getExternalCacheDir(), "tmp");
                    // mkdirs() is true only when the directory was newly created, so this logs
                    // first creation, not a failure.
                    if (file.mkdirs()) {
                        Logger.w(TAG, "mkdirs " + file.getPath());
                    }
                    String path = OpenDoc.toPath(uri, getApplicationContext());
                    String name = new File(path).getName();
                    File tmp = new File(file, name);
                    FileUtils.transferTo(stream, tmp);
                    FilePathInfo p = new FilePathInfo();
                    p.uri = info.uri;
                    p.time = info.time;
                    p.file = tmp;
                    list.add(p);
                    String s = LOG_TAG_TRANSFER + name;
                    Logger.i(TAG, s);
                } catch (Exception e) {
                    Logger.e(TAG, e);
                    String msg = LOG_TAG_ERROR + LOG_TAG_TRANSFER + "[" + info.uri + "]" + e.getMessage();
                    mOutLog.append(msg).append("\n");
                }
            } else {
                FilePathInfo p = new FilePathInfo();
                p.uri = info.uri;
                p.time = info.time;
                p.file = new File(info.uri);
                list.add(p);
            }
        }
        return list;
    }

    /**
     * 获取同步目录下文件路径列表。
     */
    private ArrayList<PathInfo> getDirFilePathList(Context context) {
        String path = Preferences.Sync.getSettingSyncDir(context);
        if (path == null || path.isEmpty()) {
            return new ArrayList<>();
        }

        File file = new File(path);
        File[] files = file.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }

        ArrayList<PathInfo> list = new ArrayList<>();
        PathInfo info;
        for (File f : files) {
            info = new PathInfo();
            info.uri = f.getPath();
            info.time = f.lastModified();
            list.add(info);
        }
        return list;
    }

    /**
     * 获取钉钉文件路径列表。
     */
    private ArrayList<PathInfo> getDingFilePathList() {
        File file = new File(Environment.getExternalStorageDirectory(), DIR_DING_TALK);
        File[] files = file.listFiles();
        if (files == null) {
            return new ArrayList<>();
        }

        ArrayList<PathInfo> list = new ArrayList<>();
        PathInfo info;
        for (File f : files) {
            info = new PathInfo();
            info.uri = f.getPath();
            info.time = f.lastModified();
            list.add(info);
        }
        return list;
    }

    /**
     * 获取 QQ 文件路径列表，包括图片目录。
     */
    private ArrayList<PathInfo> getQQFilePathList() {
        ArrayList<PathInfo> list = new ArrayList<>();
        PathInfo info;
        DocumentFile file;

        //
        // 已授权的 Android/data 目录树
        Uri uri = Uri.parse(URI_QQ_TREE);
        file = DocumentFile.fromTreeUri(getApplicationContext(), uri);
        if (file != null) {
            for (DocumentFile f : file.listFiles()) {
                info = new PathInfo();
                info.uri = f.getUri().toString();
                info.time = f.lastModified();
                list.add(info);
            }
        }

        File f;
        File[] fs;
        // The shared-storage folders are added after the granted tree, so a file visible in both
        // places appears twice. Each copy has its own uri and its own history entry.
        f = new File(Environment.getExternalStorageDirectory(), DIR_QQ);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }
        f = new File(Environment.getExternalStorageDirectory(), DIR_QQ_IMAGE);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }

        return list;
    }

    /**
     * 获取微信文件路径列表，包括图片、相机和下载目录。
     */
    private ArrayList<PathInfo> getWechatFilePathList() {
        ArrayList<PathInfo> list = new ArrayList<>();
        PathInfo info;
        DocumentFile file;

        //
        // 已授权的 Android/data 目录树
        Uri uri = Uri.parse(URI_WECHAT_TREE);
        file = DocumentFile.fromTreeUri(getApplicationContext(), uri);
        if (file != null) {
            for (DocumentFile f : file.listFiles()) {
                info = new PathInfo();
                info.uri = f.getUri().toString();
                info.time = f.lastModified();
                list.add(info);
            }
        }

        File f;
        File[] fs;
        f = new File(Environment.getExternalStorageDirectory(), DIR_WECHAT);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }

        // Pictures, DCIM and Downloads are each checked under both folder names, WeiXin and
        // WeChat.
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_WECHAT_MEDIA_WX);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), DIR_WECHAT_MEDIA_WC);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }

        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIR_WECHAT_MEDIA_WX);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), DIR_WECHAT_MEDIA_WC);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }

        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR_WECHAT_MEDIA_WX);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }
        f = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), DIR_WECHAT_MEDIA_WC);
        if (f.exists() && (fs = f.listFiles()) != null) {
            for (File t : fs) {
                info = new PathInfo();
                info.uri = t.getPath();
                info.time = t.lastModified();
                list.add(info);
            }
        }

        return list;
    }

    /**
     * 创建目录并返回目录 ID，失败返回 0。
     */
    private long getFolderId(String name, Context context) {
        long folderId = 0;
        String cs = Preferences.Connect.code(context);
        DocWebService service = Retrofit.create(cs, DocWebService.class, context);
        if (service == null) {
            return folderId;
        }

        Call<ResponseBody> call = service.createFolderByPathList(-2L, name);
        try {
            Response<ResponseBody> response = call.execute();
            if (response.code() != 200) {
                return folderId;
            }

            ResponseBody body = response.body();
            if (body != null) {
                String json = new String(body.bytes(), StandardCharsets.UTF_8);
                if (Json.check(json)) {
                    PrepareResult.Folder r = Json.fromJson(json, PrepareResult.Folder.class);
                    if (r.result != null && r.result.result == -1) {
                        return r.folderIdArray[0];
                    }
                    return folderId;
                }
            }
        } catch (Exception e) {
            Logger.e(TAG, e);
        }
        return folderId;
    }

    //////////////////////////////////////////////////////////////////////////////////

    private static class PathInfo {
        String uri;
        long time;
    }

    /**
     * Adds the local file to upload: the path itself, or the cache copy of a content URI.
     */
    private static class FilePathInfo extends PathInfo {
        File file;
    }

    private static final class SyncInfo {
        String uri;         // 文件路径或 content URI
        String type;        // 类型 DIR-目录、WECHAT-微信、QQ-QQ、DING-钉钉
        long folderId;      // 目标目录 ID
        File file;          // 上传文件
    }

    //////////////////////////////////////////////////////////////////////////////////

    /**
     * 上传预校验回调。
     * 校验通过后上传文件，否则处理下一任务。
     */
    private final class OnPrepareListener extends StringCallback {
        private final String code;
        private final SyncInfo info;

        OnPrepareListener(String code, SyncInfo info) {
            this.code = code;
            this.info = info;
        }

        @Override
        protected void onResponse(String json) {
            if (Json.isNotJson(json)) {
                onFailure();
                return;
            }

            PrepareResult.File r = Json.fromJson(json, PrepareResult.File.class);
            // -1 means the server accepts the file; any other code is logged with the uri and the
            // file is skipped.
            if (r.result.result != -1) {
                mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_PREPARE).append("[").append(r.result.result).append("]").append(info.uri).append("\n");
                prepare();
                return;
            }

            StreamingWebService service = Retrofit.create(code, StreamingWebService.class, getApplicationContext());
            if (service == null) {
                mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_SERVICES).append("null").append("\n");
                prepare();
                return;
            }

            long fileId = r.fileId;
            OnUploadCallback callback = new OnUploadCallback(info);
            String name = FileUtils.replaceFileName(info.file.getName());
            // Sends the prepared fileId and the file's SHA-1 as text parts, then the file itself
            // under the URL-encoded name. The same callback both wraps the body for progress and
            // receives the response.
            service.upload(RequestBody.create(String.valueOf(fileId), MediaType.parse("text/plain")), //
                            RequestBody.create(Generator.sha1(info.file), MediaType.parse("text/plain")), //
                            MultipartBody.Part.createFormData("file", URL.encode(name), new com.bradarel.core.http.retrofit.RequestBody( //
                                    RequestBody.create(info.file, MediaType.parse("multipart/form-data")), callback))) //
                    .enqueue(callback);
        }

        @Override
        protected void onFailure() {
            // -2 in the log marks a prepare failure, as distinct from the -1 and 0 used by upload
            // failures.
            mOutLog.append(LOG_TAG_ERROR).append(LOG_TAG_PREPARE).append("[-2]").append(info.uri).append("\n");
            prepare();
        }
    }

    /**
     * 文件上传回调。
     * 完成后处理下一任务。
     */
    private final class OnUploadCallback extends ProgressCallback {
        private final SyncInfo mSyncInfo;

        OnUploadCallback(SyncInfo info) {
            super(info.file, ProgressCallback.Mode.upload);
            this.mSyncInfo = info;
        }

        /**
         * Per-byte progress is not reported; progress moves only per finished file.
         */
        @Override
        public void onProgress(long current, long total) {
        }

        @Override
        public void onResponse(String json) {
            if (Json.isNotJson(json)) {
                onFailure(-1);
                return;
            }

            UploadBiz.UploadResult result = Json.fromJson(json, UploadBiz.UploadResult.class);
            // A fileId of 0 means the upload was not accepted, so the uri is not recorded in
            // history and the file is retried on the next run.
            if (result.fileId != 0) {
                String msg = LOG_TAG_SEND + mSyncInfo.uri;
                Logger.i(TAG, msg);
                // The uri is recorded before moving on, so the next scan's history check skips
                // this file.
                Preferences.Sync.setSyncFilePath(mSyncInfo.uri, getApplicationContext());
                sendProgress(mSyncInfo.type, true);
                sendProgressLastScanningInfo(mSyncInfo.type);
                deleteOnExit();
                prepare();
            } else {
                onFailure(0);
            }
        }

        @Override
        public void onFailure(int code) {
            String msg = LOG_TAG_ERROR + LOG_TAG_SEND + "[" + code + "]" + mSyncInfo.uri;
            Logger.e(TAG, msg);
            mOutLog.append(msg).append("\n");
            prepare();
        }

        /**
         * Only cache copies made from content URIs are marked for deletion at JVM exit; files
         * uploaded directly from their own path are never touched.
         */
        private void deleteOnExit() {
            if (isContentUri(mSyncInfo.uri)) {
                mSyncInfo.file.deleteOnExit();
            }
        }
    }
}
