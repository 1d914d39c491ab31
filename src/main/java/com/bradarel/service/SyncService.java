/*
 * Mirrors files from three source folders on external storage into matching folders on the server,
 * pulling each source's files from its queue in turn. _ACTION_START, and a timer every
 * KEEP_ALIVE_INTERVAL, first ask the server to create each enabled source's target folder and
 * fetch that folder's file list. A later run scans the local folders on one background thread,
 * queues the files not yet recorded as synced, not filtered out and not already on the server by
 * name, and posts the first upload. Each upload either resumes a cached transfer through IoService
 * or asks the server for a file id and hands off to UIHelper.upload. IoService's complete and
 * error broadcasts pull the next item from the same queue. The folder ids, queues and cached
 * server lists are shared between handler callbacks and the scan thread.
 */
package com.bradarel.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.R;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.BasicConfig;
import com.bradarel.config.FilesSyncConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.CreateFolderBiz;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.DocTaskInfo;
import com.bradarel.utils.ExternalStorage;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Md5Generator;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncService extends Service {

    private static final String TAG = SyncService.class.getName();
    /**
     * Actions handled by onStartCommand. Only _ACTION_START goes to init(). Every other action
     * goes to execute(), which rescans or resumes the one source that the action names.
     */
    public static final String _ACTION_START = "com.bradarel.service.SyncService.action.start";
    public static final String _ACTION_WECHAT = "com.bradarel.service.SyncService.action.wechat";
    public static final String _ACTION_QQ = "com.bradarel.service.SyncService.action.qq";
    public static final String _ACTION_DING_TALK = "com.bradarel.service.SyncService.action.ding.talk";
    /**
     * Sent by NotifyRunnable with DATA_COUNT. The count is -1 when a source already had a pending
     * queue and no scan ran. It is 0 when the source is disabled, has no folder id yet, or nothing
     * passed the checks. Otherwise it is the number of files the scan queued.
     */
    public static final String SCAN_BROADCAST = "com.bradarel.service.SyncService.ScanBroadcast";
    public static final String DATA_COUNT = "data_count";
    /**
     * Paths relative to the SD card root, resolved by dir(). makeType compares a file's parent
     * against these exactly, and the first two both map to TYPE_WECHAT.
     */
    private static final String DIR_WECHAT = "tencent/MicroMsg/Download";
    private static final String DIR_WECHAT_WX = "tencent/MicroMsg/WeiXin";
    private static final String DIR_QQ = "tencent/QQfile_recv";
    private static final String DIR_DING_TALK = "DingTalk";
    /**
     * Source codes carried by SyncItem and returned by makeType. A path outside every source
     * folder yields 0, for which queue() does nothing.
     */
    private static final int TYPE_WECHAT = 1;
    private static final int TYPE_QQ = 2;
    private static final int TYPE_DING_TALK = 3;
    /** 同步时间间隔,单位毫秒 */
    private static final long KEEP_ALIVE_INTERVAL = 600 * 1000;

    /**
     * Bound to the looper of the thread that constructs the service, so UploadTask, NotifyRunnable
     * and the timed mSyncTask run there and not on the scan thread.
     */
    private Handler mHandler = new Handler();
    /**
     * A single thread, so scans submitted by execute() run one after another and never overlap
     * each other's clear-and-refill of the queues.
     */
    private ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    /** 微信存放路径创建成功的新文件夹id */
    private long mWeChatFolderId;
    /** QQ存放路径创建成功的新文件夹id */
    private long mQQFolderId;
    /** 钉钉存放路径创建成功的新文件夹id */
    private long mDingTalkFolderId;
    /** 连接对象 */
    private ConnectInfo mConnect;
    /** 微信待同步列表 */
    private ConcurrentLinkedQueue<SyncItem> mWeChat = new ConcurrentLinkedQueue<>();
    /** QQ待同步列表 */
    private ConcurrentLinkedQueue<SyncItem> mQQ = new ConcurrentLinkedQueue<>();
    /** 钉钉待同步列表 */
    private ConcurrentLinkedQueue<SyncItem> mDingTalk = new ConcurrentLinkedQueue<>();
    /** 各存放文件夹在服务器上已有的文件列表,以文件夹id为键 */
    private ConcurrentHashMap<Long, ArrayList<BaseBizExInfo>> mList = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // With a null connection init() does nothing, so no folder ids are ever set and every scan
        // stops at its folder-id check.
        mConnect = ServerManager.main(this.getApplicationContext());
        // This is the first timed run. Later runs are rescheduled by execute(), by the broadcast
        // handler and by UploadTask, each removing the pending run first so only one sits on the
        // handler.
        mHandler.postDelayed(mSyncTask, KEEP_ALIVE_INTERVAL);

        IntentFilter filter = new IntentFilter();
        filter.addAction(IoService.ACTION_BROADCAST_COMPLETE);
        filter.addAction(IoService.ACTION_BROADCAST_ERROR);
        // RECEIVER_NOT_EXPORTED asks for a receiver that other apps cannot send to, so only in-app
        // IoService broadcasts drive the upload chain.
        AppUtils.registerReceiver(this, mReceiver, filter, Context.RECEIVER_NOT_EXPORTED);

        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removing the pending timed run stops the periodic rescans for this instance.
        mHandler.removeCallbacks(mSyncTask);
        unregisterReceiver(mReceiver);
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without an action is ignored. START_REDELIVER_INTENT asks the system to
        // redeliver the last intent if the process is killed, which re-runs init() or execute().
        String action = intent.getAction();
        if (action == null) {
            return START_REDELIVER_INTENT;
        }
        // Here _ACTION_START only requests the target folders and their lists. Scanning waits for
        // execute(), which mSyncTask calls with the same action after KEEP_ALIVE_INTERVAL.
        if (action.equals(_ACTION_START)) {
            init();
        } else {
            // Any other action, known or not, goes through execute(). An unknown one still
            // triggers init() and restarts the timer.
            execute(action);
        }
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Sends a create-folder request for each source whose id is still 0. The id is only set later
     * by OnCreateFolderListener, so a second call made before the response arrives sends the
     * request again.
     */
    private void init() {
        if (mConnect == null) {
            return;
        }
        // Each source is requested on its own, and each loader returns early when its own sync
        // setting is off.
        if (mWeChatFolderId == 0) {
            loadWeChat();
        }
        if (mQQFolderId == 0) {
            loadQQ();
        }
        if (mDingTalkFolderId == 0) {
            loadDingTalk();
        }
    }

    /**
     * 处理结果接收广播
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            // On completion the path is recorded as synced under its MD5 key, which the scans
            // check so the file is not queued again. The next item of the same source is then
            // posted, and that folder's server list is reloaded so exist() sees the new file.
            if (action.equals(IoService.ACTION_BROADCAST_COMPLETE)) {
                String path = path(intent);
                FilesSyncConfig.put(key(path), getApplicationContext());

                // makeType maps the task path back to its queue. A file directly inside
                // dir(DIR_QQ) gives TYPE_QQ. A null path, or one in any other folder, gives 0, and
                // then neither queue() nor a reload happens.
                int type = makeType(path);
                queue(type);
                if (type == TYPE_WECHAT) {
                    load(mWeChatFolderId);
                } else if (type == TYPE_QQ) {
                    load(mQQFolderId);
                } else if (type == TYPE_DING_TALK) {
                    load(mDingTalkFolderId);
                }
                // Pushes the timed rescan back a full interval, so while transfers keep finishing
                // the periodic scan does not run.
                mHandler.removeCallbacks(mSyncTask);
                mHandler.postDelayed(mSyncTask, KEEP_ALIVE_INTERVAL);
            } else if (action.equals(IoService.ACTION_BROADCAST_ERROR)) {
                String path = path(intent);

                int type = makeType(path);
                queue(type);

                mHandler.removeCallbacks(mSyncTask);
                mHandler.postDelayed(mSyncTask, KEEP_ALIVE_INTERVAL);

                Log.e(TAG, "sync fail file path=" + path);
                Log.write("sync fail file path=" + path, getApplicationContext());
            }
        }
    };

    /** The local file of the transfer IoService reports (its task, as JSON). */
    private static String path(Intent intent) {
        // When the parsed task is null the returned path is null, and makeType then gives 0.
        DocTaskInfo task = Converter.fromJson(intent.getStringExtra(IoService.DATA_INFO), DocTaskInfo.class);
        return task == null ? null : task.path;
    }

    /**
     * The timed entry point. Because it calls execute() with _ACTION_START, each tick retries
     * folder creation and then scans or resumes every source.
     */
    private final Runnable mSyncTask = () -> {
        execute(_ACTION_START);
    };

    /**
     * Runs under the service lock. It first retries any missing folder ids. Then, for each source
     * the action covers, it submits a scan when that source's queue is empty, or posts the next
     * pending upload when it is not, so a source is never rescanned while items are still queued.
     */
    private synchronized void execute(String action) {
        init();

        if (_ACTION_START.equals(action)) {
            if (mWeChat.isEmpty()) {
                // The folder id is captured now. If the create-folder response has not arrived
                // yet, the scan queues nothing.
                mExecutor.submit(new WeChatScanTask(false, mWeChatFolderId));
            } else {
                // Items from an earlier scan are still waiting, so one more is posted instead of
                // rescanning, which keeps the order the scan sorted them into.
                queue(TYPE_WECHAT);
            }
            if (mQQ.isEmpty()) {
                mExecutor.submit(new QQScanTask(false, mQQFolderId));
            } else {
                queue(TYPE_QQ);
            }
            if (mDingTalk.isEmpty()) {
                mExecutor.submit(new DingTalkScanTask(false, mDingTalkFolderId));
            } else {
                queue(TYPE_DING_TALK);
            }
        }
        // A per-source action always reports back. A scan sends its own count, while a pending
        // queue is reported as -1 just before its next item is posted.
        if (_ACTION_WECHAT.equals(action)) {
            if (mWeChat.isEmpty()) {
                mExecutor.submit(new WeChatScanTask(true, mWeChatFolderId));
            } else {
                mHandler.post(new NotifyRunnable(-1));

                queue(TYPE_WECHAT);
            }
        }
        if (_ACTION_QQ.equals(action)) {
            if (mQQ.isEmpty()) {
                mExecutor.submit(new QQScanTask(true, mQQFolderId));
            } else {
                mHandler.post(new NotifyRunnable(-1));

                queue(TYPE_QQ);
            }
        }
        if (_ACTION_DING_TALK.equals(action)) {
            if (mDingTalk.isEmpty()) {
                mExecutor.submit(new DingTalkScanTask(true, mDingTalkFolderId));
            } else {
                mHandler.post(new NotifyRunnable(-1));

                queue(TYPE_DING_TALK);
            }
        }
        // Every call, including one with an unknown action, restarts the KEEP_ALIVE_INTERVAL
        // countdown, 600,000 ms or ten minutes, from now.
        mHandler.removeCallbacks(mSyncTask);
        mHandler.postDelayed(mSyncTask, KEEP_ALIVE_INTERVAL);
    }

    /**
     * Posts at most one upload for the given source, taking the head of its queue, which holds the
     * oldest file since scans insert in ascending lastModified order. An empty queue or type 0
     * posts nothing, which ends that source's chain until the next execute().
     */
    private void queue(int type) {
        switch (type) {
            case TYPE_WECHAT:
                if (mWeChat.isEmpty()) {
                    break;
                }
                mHandler.post(new UploadTask(mWeChat.poll()));
                break;
            case TYPE_QQ:
                if (mQQ.isEmpty()) {
                    break;
                }
                mHandler.post(new UploadTask(mQQ.poll()));
                break;
            case TYPE_DING_TALK:
                if (mDingTalk.isEmpty()) {
                    break;
                }
                mHandler.post(new UploadTask(mDingTalk.poll()));
                break;
            default:
                break;
        }
    }

    /**
     * Resolves a source folder under the root returned by ExternalStorage.getSdCardPath().
     * makeType builds its comparison paths the same way, so both sides match.
     */
    private File dir(String path) {
        return new File(ExternalStorage.getSdCardPath(), path);
    }

    /**
     * The MD5 of the full path is the key FilesSyncConfig records synced files under. The same
     * file at a different path gets a different key and counts as unsynced.
     */
    private String key(String path) {
        return Md5Generator.generate(path);
    }

    /**
     * Only the immediate parent directory is compared, as an exact string match against
     * dir(...).getPath().
     */
    private int makeType(String path) {
        if (path == null) {
            return 0;
        }
        String parent = new File(path).getParent();
        if (parent.equals(dir(DIR_WECHAT).getPath())) {
            return TYPE_WECHAT;
        } else if (parent.equals(dir(DIR_WECHAT_WX).getPath())) {
            return TYPE_WECHAT;
        } else if (parent.equals(dir(DIR_QQ).getPath())) {
            return TYPE_QQ;
        } else if (parent.equals(dir(DIR_DING_TALK).getPath())) {
            return TYPE_DING_TALK;
        }
        return 0;
    }

    /**
     * 加载微信存放目录
     */
    private void loadWeChat() {
        // When this setting is off the source never gets a folder id, so its scans keep returning
        // early.
        if (!BasicConfig.isSettingSync("key_wechat", getApplicationContext())) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        // Asks the server to create the folder path named by the resource string under parent id
        // -2 and return its id. The reply goes to OnCreateFolderListener, tagged with the source
        // type.
        map.put("parentId", String.valueOf(-2L));
        map.put("pathListString", getString(R.string.doc_dir_mine_w));

        StringRequest request = StringRequest.post(
                URL.url(mConnect, "/services/json/operate/createFolderByPathList"),
                new OnCreateFolderListener(TYPE_WECHAT), new OnErrorListener(), map
        );
        // The response is handled later in OnCreateFolderListener, so init() returns before any
        // folder id is set.
        VolleyHelper.instance().auth(request, this.getApplicationContext());
    }

    /**
     * 加载QQ存放目录
     */
    private void loadQQ() {
        // The same request as loadWeChat, gated by key_qq and using its own path string. The
        // listener stores the result in mQQFolderId.
        if (!BasicConfig.isSettingSync("key_qq", getApplicationContext())) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("parentId", String.valueOf(-2L));
        map.put("pathListString", getString(R.string.doc_dir_mine_q));

        StringRequest request = StringRequest.post(
                URL.url(mConnect, "/services/json/operate/createFolderByPathList"),
                new OnCreateFolderListener(TYPE_QQ), new OnErrorListener(), map
        );
        VolleyHelper.instance().auth(request, this.getApplicationContext());
    }

    /**
     * 加载钉钉存放目录
     */
    private void loadDingTalk() {
        // The same request again, gated by key_ding_talk. The result lands in mDingTalkFolderId.
        if (!BasicConfig.isSettingSync("key_ding_talk", getApplicationContext())) {
            return;
        }
        HashMap<String, String> map = new HashMap<>();
        map.put("parentId", String.valueOf(-2L));
        map.put("pathListString", getString(R.string.doc_dir_mine_d));

        StringRequest request = StringRequest.post(
                URL.url(mConnect, "/services/json/operate/createFolderByPathList"),
                new OnCreateFolderListener(TYPE_DING_TALK), new OnErrorListener(), map
        );
        VolleyHelper.instance().auth(request, this.getApplicationContext());
    }

    /**
     * Fetches the folder's sub-item list so OnListListener can cache it in mList. An id of 0 means
     * the folder is not known yet, and nothing is sent.
     */
    private void load(long folderId) {
        if (folderId == 0) {
            return;
        }
        StringRequest request = StringRequest.get(
                URL.url(mConnect, "/services/json/query/getSubItemList3", folderId),
                new OnListListener(folderId), new OnErrorListener()
        );
        VolleyHelper.instance().auth(request, this.getApplicationContext());
    }

    /**
     * Scans both TYPE_WECHAT directories, rebuilds mWeChat from the result and starts that
     * source's upload chain. It runs on mExecutor and hands every broadcast and upload step back
     * to mHandler.
     */
    private final class WeChatScanTask implements Runnable {

        /**
         * mNotify is true only for the per-source action, when the count is broadcast. mParentId
         * is the folder id captured at submit time and becomes each SyncItem's target folder.
         */
        boolean mNotify;
        long mParentId;

        WeChatScanTask(boolean notify, long pid) {
            mNotify = notify;
            mParentId = pid;
        }

        @Override
        public void run() {
            // When the source is disabled or its folder has not been created yet, nothing is
            // scanned, and a count of 0 is reported if a notification was requested.
            if (!BasicConfig.isSettingSync("key_wechat", getApplicationContext()) || mParentId == 0) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            ArrayList<File> files = new ArrayList<>();
            FileUtils.files(dir(DIR_WECHAT), files);
            FileUtils.files(dir(DIR_WECHAT_WX), files);
            // Sorting oldest first makes the queue, and so the uploads, follow modification time.
            Collections.sort(files, new OnComparator());

            if (files.isEmpty()) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            // The queue is rebuilt from scratch. execute() only submits a scan while the queue is
            // empty, so this clear() normally discards nothing.
            mWeChat.clear();
            for (File file : files) {
                String path = file.getPath();
                boolean isSync = FilesSyncConfig.isSync(key(path), getApplicationContext());
                boolean filter = filter(file);
                boolean exist = exist(file);

                String log = "scan wechat file :" + path + "  lastModified:"
                        + file.lastModified() + "  isSync:" + isSync
                        + "  filter:" + filter + "  exist:" + exist;
                Log.i(TAG, log);
                // A file is queued only when all three checks are false: it is not recorded as
                // synced, not filtered out by type and size, and has no same-named entry in the
                // server list.
                if (isSync || filter || exist) {
                    continue;
                }
                mWeChat.offer(new SyncItem(path, mParentId, TYPE_WECHAT));
                // Every scanned file goes to logcat through Log.i, but only queued files are also
                // written out with Log.write.
                Log.write(log, getApplicationContext());
            }
            // The count is taken before the first item is polled, so the broadcast includes the
            // file that is about to upload.
            int size = mWeChat.size();
            if (mNotify) {
                mHandler.post(new NotifyRunnable(size));
            }
            if (size == 0) {
                return;
            }
            // The scan starts only the first upload. The rest are pulled one by one through
            // queue() by mReceiver's IoService broadcasts or by the timed execute().
            SyncItem item = mWeChat.poll();
            mHandler.post(new UploadTask(item));
        }

        /**
         * 按设置的文件类型和大小范围过滤,返回true表示不同步
         */
        private boolean filter(File file) {
            // Hidden and empty files are always skipped. A non-empty file is kept only if its
            // category is enabled and its size is in range. A file that matches no category falls
            // through to the final return true and is skipped.
            if (file.isHidden()) {
                return true;
            }
            long size = file.length();
            String name = file.getName();
            if (size == 0) {
                return true;
            }
            if (FileUtils.isDocFile(name)) {
                if (BasicConfig.isSettingSync("key_wechat_doc", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_wechat_doc_limit", getApplicationContext()
                    );
                    // A missing limit for an enabled category means no size restriction.
                    if (limit == null) {
                        return false;
                    }
                    // Limits are stored in KB and compared in bytes, inclusive at both ends. With
                    // key_wechat_doc_limit set to {0, 2048}, a 2,097,152-byte document is kept and
                    // a 3,145,728-byte one is skipped.
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isImageFile(name)) {
                // The same rule applies to each remaining category, each with its own enable key
                // and limit key. The first FileUtils test that matches decides, so a name matching
                // several categories is judged by the earliest branch.
                if (BasicConfig.isSettingSync("key_wechat_image", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_wechat_image_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isAudioFile(name)) {
                if (BasicConfig.isSettingSync("key_wechat_voice", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_wechat_voice_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isVideoFile(name)) {
                if (BasicConfig.isSettingSync("key_wechat_video", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_wechat_video_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isDesignFile(name)) {
                if (BasicConfig.isSettingSync("key_wechat_design", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_wechat_design_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * A name-only match against the list cached under mWeChatFolderId. Until OnListListener
         * has stored that list this returns false, so the check skips nothing.
         */
        private boolean exist(File file) {
            String name = file.getName();
            ArrayList<BaseBizExInfo> list = mList.get(mWeChatFolderId);
            if (list == null) {
                return false;
            }
            for (BaseBizExInfo doc : list) {
                if (name.equals(doc.getfName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The same scan as WeChatScanTask, but over the single dir(DIR_QQ) folder, gated by key_qq and
     * filling mQQ.
     */
    private final class QQScanTask implements Runnable {

        boolean mNotify;
        long mParentId;

        QQScanTask(boolean notify, long pid) {
            mNotify = notify;
            mParentId = pid;
        }

        @Override
        public void run() {
            if (!BasicConfig.isSettingSync("key_qq", getApplicationContext()) || mParentId == 0) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            ArrayList<File> files = new ArrayList<>();
            FileUtils.files(dir(DIR_QQ), files);
            Collections.sort(files, new OnComparator());

            if (files.isEmpty()) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            // mQQ is rebuilt entirely from the current file list, so its contents always reflect
            // this scan's checks.
            mQQ.clear();
            for (File file : files) {
                String path = file.getPath();
                boolean isSync = FilesSyncConfig.isSync(key(path), getApplicationContext());
                boolean filter = filter(file);
                boolean exist = exist(file);

                String log = "scan qq file :" + path + "  lastModified:"
                        + file.lastModified() + "  isSync:" + isSync
                        + "  filter:" + filter + "  exist:" + exist;
                Log.i(TAG, log);
                if (isSync || filter || exist) {
                    continue;
                }
                mQQ.offer(new SyncItem(path, mParentId, TYPE_QQ));
                Log.write(log, getApplicationContext());
            }
            int size = mQQ.size();
            if (mNotify) {
                mHandler.post(new NotifyRunnable(size));
            }
            if (size == 0) {
                return;
            }
            SyncItem item = mQQ.poll();
            // Posting the first item starts the chain. IoService broadcasts for files directly in
            // dir(DIR_QQ) then call queue(TYPE_QQ) for the rest.
            mHandler.post(new UploadTask(item));
        }

        /**
         * 按设置的文件类型和大小范围过滤,返回true表示不同步
         */
        private boolean filter(File file) {
            // Hidden or zero-length files are rejected before any key_qq_* setting is read.
            if (file.isHidden()) {
                return true;
            }
            long size = file.length();
            String name = file.getName();
            if (size == 0) {
                return true;
            }
            if (FileUtils.isDocFile(name)) {
                if (BasicConfig.isSettingSync("key_qq_doc", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_qq_doc_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    // For example, key_qq_doc_limit {10, 100} keeps documents from 10,240 to
                    // 102,400 bytes inclusive.
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isImageFile(name)) {
                if (BasicConfig.isSettingSync("key_qq_image", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_qq_image_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isAudioFile(name)) {
                if (BasicConfig.isSettingSync("key_qq_voice", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_qq_voice_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isVideoFile(name)) {
                if (BasicConfig.isSettingSync("key_qq_video", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_qq_video_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isDesignFile(name)) {
                if (BasicConfig.isSettingSync("key_qq_design", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_qq_design_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Uses the list cached for mQQFolderId, which mReceiver refreshes after each completed
         * upload into that folder.
         */
        private boolean exist(File file) {
            String name = file.getName();
            ArrayList<BaseBizExInfo> list = mList.get(mQQFolderId);
            if (list == null) {
                return false;
            }
            for (BaseBizExInfo doc : list) {
                if (name.equals(doc.getfName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * The same scan for the single dir(DIR_DING_TALK) folder, gated by key_ding_talk and writing
     * to mDingTalk.
     */
    private final class DingTalkScanTask implements Runnable {

        boolean mNotify;
        long mParentId;

        DingTalkScanTask(boolean notify, long pid) {
            mNotify = notify;
            mParentId = pid;
        }

        @Override
        public void run() {
            if (!BasicConfig.isSettingSync("key_ding_talk", getApplicationContext()) || mParentId == 0) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            ArrayList<File> files = new ArrayList<>();
            FileUtils.files(dir(DIR_DING_TALK), files);
            Collections.sort(files, new OnComparator());

            if (files.isEmpty()) {
                if (mNotify) {
                    mHandler.post(new NotifyRunnable(0));
                }
                return;
            }
            mDingTalk.clear();
            for (File file : files) {
                String path = file.getPath();
                boolean isSync = FilesSyncConfig.isSync(key(path), getApplicationContext());
                boolean filter = filter(file);
                boolean exist = exist(file);

                String log = "scan ding talk file :" + path + "  lastModified:"
                        + file.lastModified() + "  isSync:" + isSync
                        + "  filter:" + filter + "  exist:" + exist;
                Log.i(TAG, log);
                if (isSync || filter || exist) {
                    continue;
                }
                mDingTalk.offer(new SyncItem(path, mParentId, TYPE_DING_TALK));
                Log.write(log, getApplicationContext());
            }
            // When requested, a count of 0 after filtering is still broadcast, and then no upload
            // is started.
            int size = mDingTalk.size();
            if (mNotify) {
                mHandler.post(new NotifyRunnable(size));
            }
            if (size == 0) {
                return;
            }
            SyncItem item = mDingTalk.poll();
            mHandler.post(new UploadTask(item));
        }

        /**
         * 按设置的文件类型和大小范围过滤,返回true表示不同步
         */
        private boolean filter(File file) {
            if (file.isHidden()) {
                return true;
            }
            long size = file.length();
            String name = file.getName();
            if (size == 0) {
                return true;
            }
            // If the category's setting is off or its size check fails, control falls through to
            // the final return true and the file is not synced.
            if (FileUtils.isDocFile(name)) {
                if (BasicConfig.isSettingSync("key_ding_talk_doc", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_ding_talk_doc_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isImageFile(name)) {
                if (BasicConfig.isSettingSync("key_ding_talk_image", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_ding_talk_image_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isAudioFile(name)) {
                if (BasicConfig.isSettingSync("key_ding_talk_voice", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_ding_talk_voice_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isVideoFile(name)) {
                if (BasicConfig.isSettingSync("key_ding_talk_video", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_ding_talk_video_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            } else if (FileUtils.isDesignFile(name)) {
                if (BasicConfig.isSettingSync("key_ding_talk_design", getApplicationContext())) {
                    int[] limit = BasicConfig.getSettingSyncLimit(
                            "key_ding_talk_design_limit", getApplicationContext()
                    );
                    if (limit == null) {
                        return false;
                    }
                    int min = limit[0] * 1024;
                    int max = limit[1] * 1024;
                    if (size >= min && size <= max) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * The same name-only lookup, against the list cached under mDingTalkFolderId.
         */
        private boolean exist(File file) {
            String name = file.getName();
            ArrayList<BaseBizExInfo> list = mList.get(mDingTalkFolderId);
            if (list == null) {
                return false;
            }
            for (BaseBizExInfo doc : list) {
                if (name.equals(doc.getfName())) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Orders files by ascending lastModified, comparing the longs directly rather than subtracting
     * them, so no narrowing to int is needed. Equal times give 0, and Collections.sort is stable,
     * so such files keep their listing order.
     */
    private final class OnComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() > o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() < o2.lastModified()) {
                return -1;
            } else {
                return 0;
            }
        }
    }

    /**
     * One pending upload: the local path, the server folder it goes to, and its source type.
     */
    private static final class SyncItem {

        String mPath;
        long mFolderId;
        int mType;

        SyncItem(String path, long folderId, int type) {
            mPath = path;
            mFolderId = folderId;
            mType = type;
        }
    }

    /**
     * Runs on mHandler's thread for one polled SyncItem. It either resumes a cached transfer
     * through IoService or asks the server for a new file id. When the cached entry has failed for
     * good it moves straight on to the next item.
     */
    private class UploadTask implements Runnable {

        SyncItem item;

        UploadTask(SyncItem item) {
            this.item = item;
        }

        @Override
        public void run() {
            boolean wifiOnly = BasicConfig.isSettingWifi(getApplicationContext());
            boolean isWifi = NetWorkValidator.isWifiNetWork(getApplicationContext());
            // When uploads are limited to Wi-Fi and the device is not on Wi-Fi, it returns without
            // queuing the next item. The polled item is not put back, so it only returns through a
            // later scan once the queue is empty.
            if (wifiOnly && !isWifi) {
                return;
            }
            // The cache row is looked up by folder id, local path and the server code of the
            // current connection.
            DocCacheInfo cache = SQLiteHelper.instance(getApplicationContext()).getDocCacheDao()
                    .get(item.mFolderId, item.mPath, mConnect.getCode());

            if (cache != null) {
                // 已失败且重试达到3次的不再上传,继续下一个
                boolean fail = cache.getStatus() == -1 && cache.getRetry() >= 3;
                if (fail) {
                    // No IoService broadcast will come for a skipped item, so queue() is called
                    // here to keep the chain going, and the timer is pushed back.
                    queue(makeType(item.mPath));

                    mHandler.removeCallbacks(mSyncTask);
                    mHandler.postDelayed(mSyncTask, KEEP_ALIVE_INTERVAL);
                    return;
                }
                // A cached entry that has not failed for good is resumed with the file id, version
                // and server code stored from the earlier attempt. Its complete or error broadcast
                // then advances the queue.
                IoService.start(cache.getfId(), cache.getVersion(), cache.getServerCode(), getApplicationContext());
            } else {
                String path = item.mPath;
                File file = new File(path);
                // prepareFileUpload receives the target folder id, the file name and the size in
                // bytes. File.length() returns 0 if the file has disappeared since the scan.
                String url = URL.url(mConnect, "/services/rest/operate/prepareFileUpload", item.mFolderId, file.getName(), file.length());

                StringRequest request = StringRequest.get(
                        url, new OnPrepareFileListener(item.mFolderId, item.mPath), new OnErrorListener()
                );
                VolleyHelper.instance().auth(request, getApplicationContext());
            }
        }

        /**
         * Reads the new server file id from the plain response body.
         */
        class OnPrepareFileListener implements Response.Listener<String> {

            private long mFolderId;
            private String mPath;

            private OnPrepareFileListener(long folderId, String path) {
                mFolderId = folderId;
                mPath = path;
            }

            @Override
            public void onResponse(String url, String jData) {
                String log = mPath + " get prepare upload file url:" + url + "  result:" + jData;
                Log.v(TAG, log);

                // An empty body, or an id of 0 or less, stops here with no upload and no queue()
                // call. The remaining items of this source then wait for the next timed run.
                if (TextUtils.isEmpty(jData)) {
                    return;
                }
                long fileId = Converter.toLong(jData);
                if (fileId <= 0) {
                    return;
                }
                // From here the next queue() call for this source comes only from mReceiver's
                // IoService broadcasts or from the timed execute().
                UIHelper.upload(mConnect.getCode(), mFolderId, fileId, mPath, getApplicationContext());
            }
        }
    }

    /**
     * Built on the scan thread or the handler thread, but always posted to mHandler, so the
     * broadcast is sent from the handler thread.
     */
    private class NotifyRunnable implements Runnable {

        int mSize;

        NotifyRunnable(int size) {
            mSize = size;
        }

        @Override
        public void run() {
            Intent intent = new Intent(SCAN_BROADCAST);
            intent.putExtra(DATA_COUNT, mSize);
            sendBroadcast(intent);
        }
    }

    /**
     * 获取创建路径的新文件夹Id监听
     */
    private final class OnCreateFolderListener implements Response.Listener<String> {

        int mType;

        OnCreateFolderListener(int type) {
            mType = type;
        }

        @Override
        public void onResponse(String url, String jData) {
            String log = "post create folder url:" + url + "\n" + jData;
            Log.v(TAG, log);
            // Replies that Converter.check rejects, or whose nested result is not -1, leave the
            // folder id at 0, so the next init() asks again.
            if (!Converter.check(jData)) {
                return;
            }
            CreateFolderBiz bizData = Converter.fromJson(jData, CreateFolderBiz.class);
            if (bizData.getResult() == null || bizData.getResult().getResult() != -1) {
                return;
            }
            long[] folder = bizData.getFolderIdArray();
            if (folder == null || folder.length == 0) {
                return;
            }
            // Only the first id in the returned array is used. It is stored for the source given
            // at construction, and that folder's list is requested at once so exist() has data
            // before the next scan.
            long folderId = folder[0];
            if (mType == TYPE_WECHAT) {
                mWeChatFolderId = folderId;
            } else if (mType == TYPE_QQ) {
                mQQFolderId = folderId;
            } else if (mType == TYPE_DING_TALK) {
                mDingTalkFolderId = folderId;
            }
            load(folderId);
        }
    }

    /**
     * Caches the server's item list per folder id. exist() reads it from the scan thread, hence
     * the concurrent map.
     */
    private final class OnListListener implements Response.Listener<String> {

        long mFolderId;

        OnListListener(long folderId) {
            mFolderId = folderId;
        }

        @Override
        public void onResponse(String url, String jData) {
            String log = "get doc list url:" + url + "\n" + jData;
            Log.v(TAG, log);
            if (!Converter.check(jData)) {
                return;
            }
            BaseBizExList bizData = Converter.fromJson(jData, BaseBizExList.class);
            // The list is stored only when the nested result is -1, the same value folder creation
            // treats as success.
            if (bizData == null || bizData.getResult().getResult() != -1) {
                return;
            }
            // Each reply replaces the previous list for that folder id rather than merging into
            // it.
            mList.put(mFolderId, bizData.getList());
        }
    }

    /**
     * 请求错误监听
     */
    private final class OnErrorListener implements Response.ErrorListener {

        /**
         * Errors are only printed, with no retry or queue() call. A failed folder request leaves
         * its id at 0 for the next init(), a failed list request keeps the old cached list, and a
         * failed prepare request leaves the source waiting for the timed execute().
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
        }
    }
}
