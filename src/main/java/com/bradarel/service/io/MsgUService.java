/*
 * Started service that uploads chat file attachments. Each start intent is queued, and a task is
 * submitted to a single-thread executor; each task polls one intent and builds an Uploader for
 * that message's server. The attached UploadOnListener broadcasts progress, completion or error
 * with the message and its list position. On completion or error it removes the message row and
 * file path from TalkMsgDao and stops the service once the queue is empty. The uploader field
 * holds the most recent upload so onDestroy can stop it.
 */
package com.bradarel.service.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import com.bradarel.cache.FileManager;
import com.bradarel.db.TalkMsgDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.File;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MsgUService extends Service {
    /**
     * Extra keys shared by start intents and outgoing broadcasts; receivers read msgInfo, position
     * and progress with these.
     */
    public static final String KEY_SERVERCODE = "serverCode";
    public static final String KEY_MSGINFO = "msgInfo";
    public static final String KEY_PATH = "path";
    public static final String KEY_FILEID = "fileId";
    public static final String KEY_POSITION = "position";
    public static final String KEY_PROGRESS = "progress";

    /**
     * Broadcast actions for upload progress, success and failure.
     */
    public static final String ACTION_BROADCAST_UPLOAD_PROGRESS = "MsgUService_action_broadcast_upload_progress";
    public static final String ACTION_BROADCAST_UPLOAD_COMPLETE = "MsgUService_action_broadcast_upload_complete";
    public static final String ACTION_BROADCAST_UPLOAD_ERROR = "MsgUService_action_broadcast_upload_error";

    static final String TAG = MsgUService.class.getSimpleName();

    /**
     * Overwritten by each handled intent and cleared on completion, so only the latest upload is
     * tracked.
     */
    Uploader uploader;
    int upExecutorCount = 3;
    ConcurrentLinkedQueue<Intent> upQueue;
    ExecutorService upExecutorService;
    TalkMsgDao talkMsgDao;

    public MsgUService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        upQueue = new ConcurrentLinkedQueue<>();
        // A single thread means onHandleIntent calls never run at the same time; intents are
        // handed to Uploader in arrival order.
        upExecutorService = Executors.newSingleThreadExecutor();
        // The DAO is bound to the user and main code read at creation time.
        talkMsgDao = TalkMsgDao.getInStance(LoginedUser.getId(getApplication()), PreferencesUtils.getMainCode(getApplication()), getApplicationContext());
        Log.v(TAG, "onCreate()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.v(TAG, "onStartCommand()");
        if (intent != null) {
            // One task is submitted for each queued intent, so each task polls exactly one. Null
            // intents, such as those on a sticky restart, are neither queued nor submitted.
            upQueue.offer(intent);
            upExecutorService.submit(new SendFileThread());
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (uploader != null) {
            // Only the most recent uploader can be stopped here.
            uploader.stop();
        }
        // The executor is shut down whether or not intents remain queued; queued tasks still run
        // after shutdown.
        upExecutorService.shutdown();
        Log.v(TAG, "onDestroy()");
    }

    void onHandleIntent(Intent intent) {
        Log.v(TAG, "onHandleIntent()");
        if (intent != null) {
            String serverCode = intent.getStringExtra(KEY_SERVERCODE);
            long fileId = intent.getLongExtra(KEY_FILEID, 0);
            String filePath = intent.getStringExtra(KEY_PATH);
            TalkMsgInfo msgInfo = (TalkMsgInfo) intent.getSerializableExtra(KEY_MSGINFO);
            // The position defaults to -1 when absent. It is echoed in every broadcast so the
            // receiver can locate the list item.
            int position = intent.getIntExtra(KEY_POSITION, -1);
            ServerInfo serverInfo = HostUtils.getServerInfo(getApplication(), serverCode);
            // An unknown server code uploads nothing, sends no broadcast, and does not stop the
            // service.
            if (serverInfo != null) {
                // A connect mode of 5 selects WebSocket transport for the Uploader.
                boolean isWebSocket = StateManager.getConnectMode(serverCode, getApplicationContext()) == 5;
                boolean isMain = serverInfo.getServerCode().equals(PreferencesUtils.getMainCode(getApplication()));
                int mainId = (isMain ? 0 : ((int) StateManager.getMainId(getApplicationContext())));
                // The message id is narrowed to int for the Uploader.
                uploader = new Uploader(mainId, (int) msgInfo.getMsgId(), fileId, isWebSocket, getApplication());
                uploader.setWebsocketUrl(HostUtils.getPoxyURL(serverInfo.getServerCode(), serverInfo.getFilePortWs()));
                uploader.setSocketHost(HostUtils.getHost(serverInfo, getApplicationContext()));
                uploader.setSocketPort(serverInfo.getFilePort());
                // The listener captures this message's ids and position so its callbacks can
                // report back and clean up.
                uploader.setOnUploadListener(MsgUService.this.new UploadOnListener(fileId, position, filePath, msgInfo, serverInfo));
                uploader.upload(Uploader.Mode.TALKFILE, filePath);
            }
        }
    }

    final class SendFileThread implements Runnable {
        @Override
        public void run() {
            // The queue can be empty here only if intents were polled elsewhere; in that case the
            // task does nothing.
            if (!upQueue.isEmpty()) {
                Intent intent = upQueue.poll();
                onHandleIntent(intent);
            }
        }
    }

    final class UploadOnListener implements Uploader.OnUploadListener {
        long fileId;
        int position;
        File file;
        long fileSize;
        int oldProgress;
        TalkMsgInfo msgInfo;
        ServerInfo serverInfo;

        public UploadOnListener(long fileId, int position, String filepath, TalkMsgInfo msgInfo, ServerInfo serverInfo) {
            this.fileId = fileId;
            this.position = position;
            this.file = new File(filepath);
            this.msgInfo = msgInfo;
            this.serverInfo = serverInfo;
            fileSize = file.length();
            oldProgress = 0;
        }

        @Override
        public void onSatrt(int taskId, long serverId) {
        }

        @Override
        public void onUpLength(long lenght, long fileSize, int taskId, long serverId) {
            // Integer percentage: for example, 512 of 2048 bytes gives 25. A broadcast is sent
            // only when the value rises, so repeated chunks within one percent stay quiet. A
            // fileSize of 0 makes the integer division throw.
            int progress = (int) ((lenght * 100) / fileSize);
            if (progress > oldProgress) {
                Intent broadcastIntent = new Intent(ACTION_BROADCAST_UPLOAD_PROGRESS);
                broadcastIntent.putExtra(KEY_MSGINFO, msgInfo);
                broadcastIntent.putExtra(KEY_POSITION, position);
                broadcastIntent.putExtra(KEY_PROGRESS, progress);
                sendBroadcast(broadcastIntent);
                oldProgress = progress;
            }
            Log.i(TAG, "talkFile upload    lenght:" + lenght);
        }

        @Override
        public void onComplete(int taskId, long fileId, String version, long serverId) {
            Log.i(TAG, "talkFile onComplete    fileId:" + fileId);
            // Clearing the field keeps onDestroy from stopping an upload that has already
            // finished.
            uploader = null;
            Intent broadcastIntent = new Intent(ACTION_BROADCAST_UPLOAD_COMPLETE);
            broadcastIntent.putExtra(KEY_MSGINFO, msgInfo);
            broadcastIntent.putExtra(KEY_POSITION, position);
            sendBroadcast(broadcastIntent);
            // After a successful upload, the row and the stored file path for this message are
            // removed.
            talkMsgDao.delete(serverInfo.getServerCode(), msgInfo.getMsgId());
            talkMsgDao.removeFilePath(serverInfo.getServerCode(), msgInfo.getMsgId());

            // The uploaded file is copied on a separate thread into the message file location
            // under the same name; nothing waits for this copy.
            new Thread(){
                @Override
                public void run() {
                    String mainCode = StateManager.getMainCode(getApplicationContext());
                    String recievePath = FileManager.getMsgFile(file.getName(), mainCode).getPath();
                    FileManager.copyFile(file, recievePath);
                }
            }.start();

            // The service stops only when no intents are still queued.
            if (upQueue.isEmpty()) {
                stopSelf();
            }
        }

        @Override
        public void onError(int errorcode, long lenght, int taskId, long serverId) {
            // Error handling does the same cleanup as success, but it does not clear the uploader
            // field.
            talkMsgDao.delete(serverInfo.getServerCode(), msgInfo.getMsgId());
            talkMsgDao.removeFilePath(serverInfo.getServerCode(), msgInfo.getMsgId());
            Intent broadcastIntent = new Intent(ACTION_BROADCAST_UPLOAD_ERROR);
            broadcastIntent.putExtra(KEY_MSGINFO, msgInfo);
            broadcastIntent.putExtra(KEY_POSITION, position);
            sendBroadcast(broadcastIntent);
            if (upQueue.isEmpty()) {
                stopSelf();
            }
        }

        @Override
        public void onStop(int taskId, long serverId) {
        }
    }
}
