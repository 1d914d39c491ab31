/*
 * Receives chat messages and file transfer requests and handles them one at a time on the worker
 * thread of an IntentService. The static starters put one of five private actions on an explicit
 * intent, and onHandleIntent dispatches on that action. A push stores the message, refreshes the
 * per-talk summary row and then either notifies at once or first downloads the images it
 * references. Uploads and downloads run as asynchronous Retrofit calls; the worker thread then
 * blocks on the shared mDownLatch until their callbacks count it down. Shared state is mCache of
 * handled message ids, plus in-flight calls keyed by fileId in mDownloadCall and mUploadCall.
 */
package com.bradarel.service;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.message.ChatActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.MessageDao;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.dao.TalkBizDao;
import com.bradarel.dao.TalkMessageBizDao;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.TalkBiz;
import com.bradarel.model.biz.MessageInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Request;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.TalkUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.FileService;
import com.bradarel.webservice.api.TalkService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

/** 消息服务. */
public class MsgService extends IntentService {
    /**
     * Broadcast actions sent by the transfer callbacks. Each carries data_type 6 for an upload or
     * 5 for a download, plus code, talkId, fileId and msgId; complete and error also carry msgType
     * and content.
     */
    public static final String action_broadcast_complete = "com.bradarel.service.msg.action.broadcast.complete";
    public static final String action_broadcast_error = "com.bradarel.service.msg.action.broadcast.error";
    public static final String action_broadcast_progress = "com.bradarel.service.msg.action.broadcast.progress";


    /**
     * Private actions set by the static starters below and compared against in onHandleIntent.
     */
    private static final String action_push = "com.bradarel.service.msg.push";
    private static final String action_send = "com.bradarel.service.msg.send";
    private static final String action_download = "com.bradarel.service.msg.download";
    private static final String action_read = "com.bradarel.service.msg.read";
    private static final String action_save = "com.bradarel.service.msg.save";
    /**
     * Extra keys shared by the incoming intents and the outgoing broadcasts, so receivers read
     * them under the same names.
     */
    public static final String data_code = "data_code";
    public static final String data_talkId = "data_talkId";
    public static final String data_msgId = "data_msgId";
    public static final String data_msgType = "data_msgType";
    public static final String data_fileId = "data_fileId";
    public static final String data_type = "data_type";
    public static final String data_userId = "data_userId";
    public static final String data_userName = "data_userName";
    public static final String data_time = "data_time";
    public static final String data_progress = "data_progress";
    public static final String data_length = "data_length";
    public static final String data_content = "data_content";

    /**
     * Worker thread name handed to IntentService.
     */
    static final String name = "Msg";
    public static final String data_msg = "data_msg";


    public static final String data_path = "data_path";
    /**
     * Default for missing long extras, and the value talkId(Application) returns when no chat
     * screen is in front.
     */
    static final long none = 0;

    /**
     * File modes choose a file download URL and image modes choose the image URL. Only image_push
     * posts a notification once the downloads finish.
     */
    private enum mode {
        image_push,
        image_auto,
        file_push,
        file_auto
    }

    /**
     * Replaced for each transfer batch, with a count equal to the number of transfers started.
     * onHandleIntent waits on it after push, send and download, so the next queued intent is not
     * handled until the callbacks have counted it down.
     */
    private CountDownLatch mDownLatch;

    /**
     * Message ids already accepted for push, send or download. Ids are only added, so a repeat
     * request for the same msgId is dropped for as long as this service instance lives.
     */
    private ArrayList<Long> mCache = new ArrayList<>();

    private TalkBizDao mTalkBizDao;
    private TalkMessageBizDao mTalkMessageBizDao;

    /**
     * In-flight calls keyed by fileId. While an entry exists, a new download of that fileId is
     * skipped. An image_push notification waits until this map is empty.
     */
    private ConcurrentHashMap<Long, Call<ResponseBody>> mDownloadCall = new ConcurrentHashMap<>();
    private ConcurrentHashMap<Long, Call<ResponseBody>> mUploadCall = new ConcurrentHashMap<>();

    public MsgService() {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Needed because the starters use startForegroundService on Android O and later, which
        // requires the service to enter the foreground soon after it starts.
        ForegroundService.startForeground(this);
        ForegroundService.start(this);
        // Both DAOs come from the shared SQLiteHelper instance and are used by onPush, talkBiz,
        // the save action and the download callback.
        mTalkBizDao = SQLiteHelper.instance(getApplicationContext()).getTalkBizDao();
        mTalkMessageBizDao = SQLiteHelper.instance(getApplicationContext()).getTalkMessageBizDao();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Called when IntentService has drained its queue; it leaves the foreground state entered
        // in onCreate.
        ForegroundService.stopForeground(this);
    }

    /**
     * Runs on the single worker thread, so intents are handled strictly in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        String tag = MsgService.class.getName();
        String logger = "service handle intent action " + action;
        Log.d(tag, logger);
        if (action == null) {
            return;
        }
        // Push, send and download share the same guard. A null message or an already-seen msgId is
        // ignored; otherwise the id is recorded before work starts. These branches do not return,
        // so they fall through to the latch wait below.
        if (action.equals(action_push)) {
            TalkMessageBizInfo message = intent.getParcelableExtra(data_msg);
            if (message == null) {
                return;
            }
            if (contains(message.getMsgId())) {
                return;
            }
            mCache.add(message.getMsgId());
            onPush(message);
        }
        if (action.equals(action_send)) {
            TalkMessageBizInfo message = intent.getParcelableExtra(data_msg);
            if (message == null) {
                return;
            }
            if (contains(message.getMsgId())) {
                return;
            }
            mCache.add(message.getMsgId());
            // A missing fileId becomes 0.
            long fileId = intent.getLongExtra(data_fileId, none);
            String path = intent.getStringExtra(data_path);
            upload(message, fileId, path);
        }
        if (action.equals(action_download)) {
            TalkMessageBizInfo message = intent.getParcelableExtra(data_msg);
            if (message == null) {
                return;
            }
            if (contains(message.getMsgId())) {
                return;
            }
            mCache.add(message.getMsgId());
            download(message);
        }
        // Stores the read time through MessageDao.modify, clears the message notification for this
        // talk and rebroadcasts the details to open screens. It returns without waiting on the
        // latch because it starts no transfer.
        if (action.equals(action_read)) {
            String code = intent.getStringExtra(data_code);
            long talkId = intent.getLongExtra(data_talkId, none);
            long time = intent.getLongExtra(data_time, none);
            long userId = intent.getLongExtra(data_userId, none);
            String userName = intent.getStringExtra(data_userName);
            SQLiteHelper.instance(getApplicationContext()).getMessageDao().modify(code, talkId, time);
            NotificationUtils.clear(getApplicationContext(), NotificationUtils.NotificationType.type_message, talkId);
            Intent broadcast = new Intent("com.bradarel.broadcast.action.refresh.message.read");
            broadcast.putExtra(data_code, code);
            broadcast.putExtra(data_talkId, talkId);
            broadcast.putExtra(data_userId, userId);
            broadcast.putExtra(data_userName, userName);
            broadcast.putExtra(data_time, time);
            sendBroadcast(broadcast);
            return;
        }
        // Updates the summary only when the talk is already stored locally. Unlike push, it makes
        // no server fetch and posts no notification.
        if (action.equals(action_save)) {
            TalkMessageBizInfo message = intent.getParcelableExtra(data_msg);
            if (message == null) {
                return;
            }
            TalkBizInfo talk = mTalkBizDao.get(message.getServerCode(), message.getTalkId());
            if (talk != null) {
                saveMessage(message, talk, getApplication());
            }
            return;
        }

        // Sync thread waiting.
        try {
            if (mDownLatch != null) {
                mDownLatch.await();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Linear scan of mCache. Each Long is unboxed for the comparison, so values are compared, not
     * references.
     */
    boolean contains(long msgId) {
        int len = mCache.size();
        if (len == 0) {
            return false;
        }
        for (int i = 0; i < len; ++i) {
            if (mCache.get(i) == msgId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the talk from the local DAO, or else from the server, then stores the raw message
     * and refreshes the summary. If talkBiz returns null, saveMessage and notification both return
     * early, so the message is stored but no summary or notification follows.
     */
    void onPush(TalkMessageBizInfo info) {
        // talk
        String code = info.getServerCode();
        long talkId = info.getTalkId();
        String senderName = info.getUserName();
        TalkBizInfo talk = mTalkBizDao.get(code, talkId);
        if (talk == null) {
            talk = talkBiz(code, talkId, senderName);
        }

        // message
        mTalkMessageBizDao.save(info);
        saveMessage(info, talk, getApplication());

        // notification
        if (TalkUtils.existImageTag(info.getContent())) {
            loadImage(info);
        } else {
            notification(info, talk, getApplication());
        }
    }

    /**
     * Synchronous request made on the worker thread. A talk is returned only when the body is
     * valid JSON and the result code equals -1. Any other outcome, or any exception (which is
     * logged), yields null.
     */
    private TalkBizInfo talkBiz(String code, long talkId, String senderName) {
        try {
            TalkService api = Retrofit.create(code, TalkService.class, getApplicationContext());
            if (api == null) {
                return null;
            }
            retrofit2.Call<ResponseBody> call = api.getTalkByTalkId(talkId);
            retrofit2.Response<ResponseBody> response = call.execute();
            ResponseBody body = response.body();
            if (body == null) {
                return null;
            }
            String content = new String(body.bytes(), StandardCharsets.UTF_8);
            String tag = MsgService.class.getName();
            String logger = String.valueOf(call.request());
            Log.i(tag, logger);
            logger = String.valueOf(response);
            Log.i(tag, logger);
            if (Json.check(content)) {
                TalkBiz result = Json.fromJson(content, TalkBiz.class);
                if (result.getResult() != null && result.getResult().getResult() == -1) {
                    TalkBizInfo talk = result.getInfo();
                    talk.setCode(code);
                    // An owner id of 0 marks a direct conversation, as saveMessage and
                    // notification also assume, so an unnamed direct talk takes the sender's name.
                    if (talk.getOwnerId() == 0 &&
                            (talk.getTalkName() == null || talk.getTalkName().isEmpty())) {
                        talk.setTalkName(senderName);
                    }
                    // Stamps the talk with the current user id before persisting it.
                    talk.set(AuthorizationConfig.userId(getApplicationContext()));
                    mTalkBizDao.save(talk);
                    return talk;
                }
            }
        } catch (Exception e) {
            String tag = MsgService.class.getName();
            Log.e(tag, Log.get(e));
        }
        return null;
    }

    /**
     * Returns the talk id of a ChatActivity that the application's builder reports as current, and
     * 0 otherwise. Callers use it to decide whether the message is already on screen.
     */
    private static long talkId(Application application) {
        if (application instanceof com.bradarel.Application) {
            com.bradarel.Application builder = (com.bradarel.Application) application;
            if (builder.builder() == null) {
                return none;
            }
            Activity activity = builder.builder().activity();
            if (activity instanceof ChatActivity) {
                return ((ChatActivity) activity).talkId();
            }
        }
        return none;
    }

    /**
     * Static synchronized, so it holds the class lock and summary updates from the worker thread
     * and the callbacks cannot interleave. Keeps one MessageInfo row per (code, talkId), creating
     * it the first time.
     */
    public static synchronized void saveMessage(TalkMessageBizInfo message, TalkBizInfo talk,
                                                Application application) {
        if (message == null || talk == null)  {
            return;
        }
        String code = message.getServerCode();
        long talkId = message.getTalkId();
        int userId = AuthorizationConfig.userId(code, application);

        MessageDao messageDao = SQLiteHelper.instance(application).getMessageDao();
        MessageInfo msgBiz = messageDao.get(code, talkId);
        if (msgBiz == null) {
            msgBiz = new MessageInfo();
        }

        msgBiz.talkId = talkId;
        msgBiz.code = code;
        // For a direct talk, the counterpart is the first participant whose id differs from the
        // current user. If none differs, those fields keep their previous values. A group talk
        // uses its name and owner, with sex -1 and type 0.
        if (talk.getOwnerId() == 0) {
            for (TalkBizParticipantInfo participant : talk.getParticipantList()) {
                if (participant.getUserId() != userId) {
                    msgBiz.talkName = participant.getUserName();
                    msgBiz.userId = participant.getUserId();
                    msgBiz.userSex = participant.getSex();
                    msgBiz.userName = participant.getUserName();
                    msgBiz.userType = participant.getAccountType();
                    break;
                }
            }
        } else {
            msgBiz.talkName = talk.getTalkName();
            msgBiz.userId = talk.getOwnerId();
            msgBiz.userSex = -1;
            msgBiz.userName = talk.getTalkName();
            msgBiz.userType = 0;
        }
        msgBiz.remindId = talk.getTalkId();
        msgBiz.msgId = message.getMsgId();
        msgBiz.senderId = message.getUserId();
        msgBiz.senderName = message.getUserName();
        msgBiz.content = message.getContent();
        msgBiz.msgType = message.getMsgType();
        msgBiz.remindTime = message.getSentTimeLong();
        // Worked case: for the user's own message, or when the talk is open in ChatActivity,
        // readTime is set to remindTime and unread stays the same. Otherwise unread goes up by
        // one, for example from 2 to 3.
        if (userId == message.getUserId() || talkId == talkId(application)) {
            msgBiz.readTime = msgBiz.remindTime;
        } else {
            ++msgBiz.unread;
        }
        messageDao.save(msgBiz);
    }

    /**
     * Tells the server the talk has been read, blocking the calling thread. An error is printed
     * and then ignored.
     */
    private synchronized void reading(String code, long talkId, Context context) {
        try {
            TalkService api = Retrofit.create(code, TalkService.class, context);
            if (api != null) {
                api.reading(talkId).execute();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the service instance, the same lock used by the download and upload methods.
     */
    private synchronized void notification(TalkMessageBizInfo message, TalkBizInfo talk, Application application) {
        if (message == null || talk == null) {
            return;
        }
        String code = message.getServerCode();
        long talkId = message.getTalkId();

        // If the talk is open, it is marked read on the server and the message is broadcast to the
        // chat screen. Otherwise a list refresh is broadcast and, unless the user sent the
        // message, a system notification is posted.
        if (talkId == talkId(application)) {
            // 聊天界面
            reading(code, talkId, application);
            Intent intent = new Intent("com.bradarel.broadcast.action.refresh.message.talk");
            intent.putExtra(MsgService.data_msg, message);
            application.sendBroadcast(intent);
        } else {
            // 其他界面
            Intent intent = new Intent("com.bradarel.broadcast.action.refresh.message");
            application.sendBroadcast(intent);
            int userId = AuthorizationConfig.userId(code, application);
            if (userId == message.getUserId()) {
                return;
            }
            int type = message.getMsgType();
            boolean isTalk = talk.getOwnerId() > 0;
            String title = message.getUserName();
            String user = isTalk ? talk.getTalkName() : title;
            // A msgType of 1 is shown as text passed through TalkUtils.replace. Any other type
            // shows the file label followed by the file name taken from the content.
            String content = (type == 1) ?
                    String.valueOf(TalkUtils.replace(message.getContent(), application)) :
                    (application.getString(R.string.file) + TalkUtils.getFileName(message.getContent()));
            // A group notification is keyed by the owner id, a direct one by the sender's user id.
            NotificationUtils.chat(user, title, content, isTalk,
                    talkId, isTalk ? talk.getOwnerId() : message.getUserId(), code, application);
        }
    }

    /**
     * Starts one download per image tag under a fresh latch with the same count. If no tag is
     * extracted, it returns without notifying.
     */
    private void loadImage(TalkMessageBizInfo message) {
        ArrayList<String> list = TalkUtils.getImageTags(message.getContent());
        int len = list.size();
        if (len == 0) {
            return;
        }
        mDownLatch = new CountDownLatch(len);
        for (int i = 0; i < len; ++i) {
            String tag = list.get(i);
            long serverId = TalkUtils.getImageServerID(tag);
            long fileId = TalkUtils.getImageID(tag);
            String fileName = TalkUtils.getTagName(tag, "image");
            download(serverId, fileId, fileName, message, mode.image_push);
        }
    }

    /**
     * A msgType of 4 is a file message. Its split content must hold the numeric server id first
     * and the file id second, or Long.parseLong throws NumberFormatException; the last element is
     * the file name. Other types download each image tag with image_auto.
     */
    private synchronized void download(TalkMessageBizInfo message) {
        if (message.getMsgType() == 4) {
            String[] contents = TalkUtils.toArray(message.getContent());
            long serverId = Long.parseLong(contents[0]);
            long fileId = Long.parseLong(contents[1]);
            String fileName = contents[contents.length - 1];
            mDownLatch = new CountDownLatch(1);
            download(serverId, fileId, fileName, message, mode.file_auto);
            return;
        }
        ArrayList<String> list = TalkUtils.getImageTags(message.getContent());
        int len = list.size();
        if (len == 0) {
            return;
        }
        mDownLatch = new CountDownLatch(len);
        for (int i = 0; i < len; ++i) {
            String tag = list.get(i);
            long serverId = TalkUtils.getImageServerID(tag);
            long fileId = TalkUtils.getImageID(tag);
            String fileName = TalkUtils.getTagName(tag, "image");
            download(serverId, fileId, fileName, message, mode.image_auto);
        }
    }

    /**
     * Each call accounts for one count on mDownLatch. Both early returns count down themselves,
     * and otherwise the callback counts down when the call ends.
     */
    private synchronized void download(long serverId, long fileId, String fileName,
                                       TalkMessageBizInfo message, mode downloadMode) {

        if (mDownloadCall.get(fileId) != null) {
            if (mDownLatch != null) {
                mDownLatch.countDown();
            }
            return;
        }

        // The server code used for the URL and token comes from the connection found for serverId,
        // not from the message.
        ConnectInfo connect = Servers.getConnect(serverId, getApplicationContext());
        if (connect == null) {
            if (mDownLatch != null) {
                mDownLatch.countDown();
            }
            return;
        }

        String code = connect.code;
        long talkId = message.getTalkId();
        // Target file in the message cache for this talk and file id; the callback writes the
        // response there.
        String path = Cache.msg(getApplicationContext(), talkId, fileId).getPath();

        OnDownloadCallback callback = new OnDownloadCallback(fileId, fileName, path, message, downloadMode);
        boolean isFile = (downloadMode == mode.file_push || downloadMode == mode.file_auto);
        String url;
        // For files, this setting selects URL.download with type 4 instead of downloadTalkFile.
        boolean isWs = UIHelper.isWorkshopShareFile(getApplicationContext());
        if (isFile) {
            if (isWs) {
                url = URL.download(code, getApplicationContext(), fileId, talkId, 4);
            } else {
                url = URL.downloadTalkFile(code, getApplicationContext(), fileId);
            }
        } else {
            url = URL.downloadTalkImage(code, getApplicationContext(), fileId);
        }
        String accessToken = Retrofit.accessToken(AuthorizationConfig.accessToken
                (code, getApplicationContext()));
        FileService file = Retrofit.download(getApplicationContext(),
                url, callback).create(FileService.class);
        // Enqueued asynchronously; the callback runs later on another thread. The call is recorded
        // under fileId so a duplicate request is skipped.
        Call<ResponseBody> call = file.download(accessToken, url);
        call.enqueue(callback);
        mDownloadCall.put(fileId, call);
    }

    /**
     * Skips a fileId that is already uploading. Otherwise it saves the message locally first, then
     * starts a multipart upload under a fresh latch of one.
     */
    private synchronized void upload(TalkMessageBizInfo message, long fileId, String path) {
        if (mUploadCall.get(fileId) != null) {
            return;
        }

        String code = message.getServerCode();

        mTalkMessageBizDao.save(message);

        mDownLatch = new CountDownLatch(1);
        OnUploadCallback callback = new OnUploadCallback(fileId, path, message);

        String url = URL.upload(code, getApplicationContext());
        String accessToken = Retrofit.accessToken(AuthorizationConfig.accessToken
                (code, getApplicationContext()));
        FileService api = Retrofit.upload(getApplicationContext(), url).create(FileService.class);
        // 进度
        File file = new File(path);
        String fileName = URL.encode(file.getName());
        RequestBody fileBody = RequestBody.create(MediaType.parse("multipart/form-data"), file);
        // Wraps the file body together with the callback before it becomes the form part "file";
        // the file name is URL-encoded, and the fileId travels as the text part passed as sign.
        Request request = new Request(fileBody, callback);
        MultipartBody.Part multipart = MultipartBody.Part.createFormData("file", fileName, request);
        RequestBody sign = RequestBody.create(MediaType.parse("text/plain"), String.valueOf(fileId));
        Call<ResponseBody> call = api.upload(accessToken, url, sign, multipart);
        call.enqueue(callback);
        mUploadCall.put(fileId, call);
    }

    /** 消息推送 */
    public static void push(Context context, TalkMessageBizInfo message) {
        Intent intent = new Intent(context, MsgService.class);
        intent.setAction(action_push);
        intent.putExtra(data_msg, message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** 下载消息中的图片、文件 */
    public static void download(Context context, TalkMessageBizInfo message) {
        Intent intent = new Intent(context, MsgService.class);
        intent.setAction(action_download);
        intent.putExtra(data_msg, message);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** 上传文件类消息 */
    public static void upload(Context context, TalkMessageBizInfo message, long fileId, String path) {
        Intent intent = new Intent(context, MsgService.class);
        intent.setAction(action_send);
        intent.putExtra(data_msg, message);
        intent.putExtra(data_fileId, fileId);
        intent.putExtra(data_path, path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** 阅读读状态 */
    public static void read(Context context, String code, long talkId, long userId, String userName, long time) {
        Intent intent = new Intent(context, MsgService.class);
        intent.setAction(action_read);
        intent.putExtra(data_code, code);
        intent.putExtra(data_talkId, talkId);
        intent.putExtra(data_userId, userId);
        intent.putExtra(data_userName, userName);
        intent.putExtra(data_time, time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** 保存消息在服务端消息已经存在信息列表 */
    public static void save(Context context, TalkMessageBizInfo msg) {
        Intent intent = new Intent(context, MsgService.class);
        intent.setAction(action_save);
        intent.putExtra(data_msg, msg);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Reports upload progress, completion and failure with data_type 6. Each response or failure
     * counts the latch down once.
     */
    private final class OnUploadCallback extends ProgressCallback {

        long mFileId;
        String mPath;

        String mCode;
        long mTalkId, msgId;
        TalkMessageBizInfo message;

        OnUploadCallback(long fileId, String path, TalkMessageBizInfo message) {
            super(new File(path), ProgressCallback.type.read);
            mFileId = fileId;
            mPath = path;
            mCode = message.getServerCode();
            mTalkId = message.getTalkId();
            msgId = message.getMsgId();
            this.message = message;
        }

        /**
         * Last whole percentage broadcast, so a broadcast goes out only when the percentage rises.
         * For example, progress 150 of length 2000 gives 7.
         */
        int mScale;
        @Override
        public void onProgress(long length, long progress) {
            int scale = (int) ((double) progress / length * 100.0);
            if (scale > mScale) {
                mScale = scale;
                Intent intent = new Intent(action_broadcast_progress);
                intent.putExtra(data_type, 6);
                intent.putExtra(data_code, mCode);
                intent.putExtra(data_talkId, mTalkId);
                intent.putExtra(data_fileId, mFileId);
                intent.putExtra(data_progress, progress);
                intent.putExtra(data_length, length);
                intent.putExtra(data_msgId, msgId);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onResponse(String content) {
            // Counting down first releases the worker thread. The copy into the message cache runs
            // on a new thread, and the complete broadcast goes out only after the copy and the
            // journal entry.
            mDownLatch.countDown();
            mDownloadCall.remove(mFileId);

            new Thread(new Runnable() {
                @Override
                public void run() {
                    File origin = new File(mPath);
                    String name = origin.getName();
                    FileUtils.copyFile(origin, Cache.msg(
                            getApplicationContext(), mTalkId, mFileId));
                    Cache.journal(getApplicationContext(), mTalkId, mFileId, name);

                    Intent intent = new Intent(action_broadcast_complete);
                    intent.putExtra(data_type, 6);
                    intent.putExtra(data_code, mCode);
                    intent.putExtra(data_talkId, mTalkId);
                    intent.putExtra(data_fileId, mFileId);
                    intent.putExtra(data_msgId, msgId);
                    intent.putExtra(data_msgType, message.getMsgType());
                    intent.putExtra(data_content, message.getContent());
                    sendBroadcast(intent);
                }
            }).start();
        }

        @Override
        public void onFailure(int op) {
            mDownLatch.countDown();
            mDownloadCall.remove(mFileId);
            // Failure code 211 also shows a toast when an activity is available; the error
            // broadcast is sent in every case.
            if (op == 211) { // 服务器加密
                Activity activity = OpenDoc.activity(getApplication());
                if (activity != null) {
                    Toast.makeText(activity, R.string.task_file_uploading_fail_encrypt,
                            Toast.LENGTH_LONG).show();
                }
            }

            Intent intent = new Intent(action_broadcast_error);
            intent.putExtra(data_type, 6);
            intent.putExtra(data_code, mCode);
            intent.putExtra(data_talkId, mTalkId);
            intent.putExtra(data_fileId, mFileId);
            intent.putExtra(data_msgId, msgId);
            intent.putExtra(data_msgType, message.getMsgType());
            intent.putExtra(data_content, message.getContent());
            sendBroadcast(intent);
        }
    }

    /**
     * Reports download progress and results with data_type 5 and, for image_push, posts the
     * deferred notification.
     */
    private class OnDownloadCallback extends ProgressCallback {

        TalkMessageBizInfo message;
        long mFileId;
        String mFileName;
        String mPath;
        mode downloadMode;

        String mCode;
        long mTalkId, msgId;

        OnDownloadCallback(long fileId, String fileName, String path, TalkMessageBizInfo message, mode downloadMode) {
            super(new File(path), ProgressCallback.type.write);
            mFileId = fileId;
            mFileName = fileName;
            mPath = path;

            mCode = message.getServerCode();
            mTalkId = message.getTalkId();
            msgId = message.getMsgId();

            this.message = message;
            this.downloadMode = downloadMode;
        }

        int mScale;
        @Override
        public void onProgress(long length, long progress) {
            // Same whole-percent throttling as the upload callback, computed from bytes written.
            int scale = (int) ((double) progress / length * 100.0);
            if (scale > mScale) {
                mScale = scale;
                Intent intent = new Intent(action_broadcast_progress);
                intent.putExtra(data_type, 5);
                intent.putExtra(data_code, mCode);
                intent.putExtra(data_talkId, mTalkId);
                intent.putExtra(data_fileId, mFileId);
                intent.putExtra(data_progress, progress);
                intent.putExtra(data_length, length);
                intent.putExtra(data_msgId, msgId);
                sendBroadcast(intent);
            }
        }

        @Override
        public void onResponse(String content) {
            onResult(true);
        }

        @Override
        public void onFailure(int op) {
            onResult(false);
        }

        /**
         * Shared by success and failure. A journal entry recording the file name is added only on
         * success.
         */
        private void onResult(boolean complete) {
            mDownLatch.countDown();
            mDownloadCall.remove(mFileId);
            if (complete) {
                Cache.journal(getApplicationContext(), mTalkId, mFileId, mFileName);
            }
            String action = complete ? action_broadcast_complete : action_broadcast_error;
            Intent intent = new Intent(action);
            intent.putExtra(data_type, 5);
            intent.putExtra(data_code, mCode);
            intent.putExtra(data_talkId, mTalkId);
            intent.putExtra(data_fileId, mFileId);
            intent.putExtra(data_msgId, msgId);
            intent.putExtra(data_msgType, message.getMsgType());
            intent.putExtra(data_content, message.getContent());
            sendBroadcast(intent);

            // For pushed images, the notification is posted when the last in-flight download ends,
            // whether it succeeded or failed, using the talk re-read from the DAO.
            if (downloadMode == mode.image_push && mDownloadCall.isEmpty()) {
                TalkBizInfo talkBizInfo = mTalkBizDao.get(mCode, mTalkId);
                if (talkBizInfo != null) {
                    notification(message, talkBizInfo, getApplication());
                }
            }
        }
    }
}
