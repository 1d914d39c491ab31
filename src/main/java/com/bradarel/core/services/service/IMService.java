/*
 * Runs the instant-messaging connection as an Android service. It keeps one WebSocket to the push
 * server, turns start intents into outgoing frames, and turns incoming frames into notifications
 * and app broadcasts. The static helpers (start, send, forward, request, unread) pack an action
 * and JSON extras into an intent, and onStartCommand routes each one by action. Outgoing frames
 * wait in mMessageList, keyed by message id, until a SendRunnable or ForwardRunnable on the
 * single-thread executor delivers them. Incoming frames are posted to mHandler as IMPushResult,
 * which reads the shared user and group maps. Only an intent with no action opens the connection,
 * and mKeepAlive sends a heartbeat while it stays up.
 */
package com.bradarel.core.services.service;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bradarel.R;
import com.bradarel.activity.im.ChatActivity;
import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Application;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.socket.dispatch.WebSocketClient;
import com.bradarel.model.ResultToLong;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.model.im.PushInfo;
import com.bradarel.model.im.PushUnreadInfo;
import com.bradarel.model.im.UserInfo;
import com.bradarel.utils.NotificationUtils;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * @Describe im web socket 服务.
 */
public class IMService extends Service {

    /**
     * Heartbeat period of 10,000 ms. onOpen uses it for the first beat and mKeepAlive uses it to
     * reschedule itself, so one frame goes out every 10 s while the latch is open.
     */
    private static final long KEEP_ALIVE_HEARTBEAT = 10 * 1000L;

    /*
     * 工作栈是否关闭事件.
     */
    private CountDownLatch mRunning;

    /*
     * web socket.
     */
    private WebSocketClient mClient;

    /*
     * 登录用户协议.
     */
    private String mCode;

    /*
     * 登录用户ID.
     */
    private long mUserId;

    /*
     * 执行者.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());

    /*
     * 执行者.
     */
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /*
     * 信息列表.
     */
    private final ConcurrentHashMap<String, MessageInfo> mMessageList = new ConcurrentHashMap<>();

    /*
     * 用户信息集合.
     */
    private final ConcurrentHashMap<Long, UserInfo> mUserMap = new ConcurrentHashMap<>();

    /*
     * 组信息集合.
     */
    private final ConcurrentHashMap<Long, GroupInfo> mGroupMap = new ConcurrentHashMap<>();

    /**
     * 电源锁.
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Private intent extra keys, written only by request() and read only by the
     * action_request_message branch, so other callers cannot set them.
     */
    private final static String data_group = "data_group";
    private final static String data_to_id = "data_to";

    /*
     * 请求群组或者用户的待发送信息.
     */
    public final static String action_request_message = "im_service_action_request_message";

    /**
     * 请求信息，返回.
     */
    public final static String action_broadcast_request_message = "im_service_action_broadcast_request_message";

    /*
     * 转发信息.
     */
    public final static String action_forward_message = "im_service_action_forward_message";

    /*
     * 发送信息字段.
     */
    public final static String action_send_message = "im_service_action_send_message";

    /*
     * 忽略未读消息.
     */
    public final static String action_unread_message = "im_service_action_unread_message";

    /*
     * 发送信息数据字段.
     */
    public final static String data_json = "data_json";

    /*
     * 发送文件信息数据字段.
     */
    public final static String data_file = "data_file";

    /*
     * 收到信息通知广播.
     */
    public final static String action_broadcast_push_message = "im_service_action_broadcast_push_message";

    /**
     * 收到信息成功通知.
     */
    public final static String action_broadcast_ack_message = "im_service_action_broadcast_ack_message";

    /**
     * 收到信息失败通知.
     */
    public final static String action_broadcast_fail_message = "im_service_action_broadcast_fail_message";

    /**
     * 通知信息撤回.
     */
    public final static String action_broadcast_recall_message = "im_service_action_broadcast_recall_message";

    /**
     * 群组初始化刷新.
     */
    public final static String action_broadcast_refresh_initialize = "im_service_action_broadcast_refresh_initialize";


    /**
     * The order matters. startForeground comes first because a service launched with
     * startForegroundService must enter the foreground soon. initialize then fills mCode, the
     * group map and mUserId before any command is handled. No socket is opened here; that waits
     * for an intent with no action.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.startForeground(this);
        acquireWakeLock();
        initialize();
        Logger.d(IMService.class.getName(), "onCreate()");
    }

    /**
     * Counting down the latch wakes the IMPushRunnable thread blocked in await, so that thread can
     * end. The client is then closed if one was ever published.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        Foreground.stopForeground(this);
        releaseWakeLock();
        // mRunning stays null until the connection thread has run at least once, hence the check.
        if (mRunning != null) {
            mRunning.countDown();
        }
        if (mClient != null) {
            mClient.close();
        }
        Logger.d(IMService.class.getName(), "onDestroy()");
    }

    /**
     * Returning null means the service can only be started, never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }


    /**
     * Each helper reaches this dispatcher with exactly one action. The branches are independent
     * if-blocks, and only the matching one does any work.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent (for example a system restart with no pending intent) is passed to the
        // superclass untouched, and no connection is attempted.
        if (intent == null) {
            return super.onStartCommand(null, flags, startId);
        }
        String action = intent.getAction();
        // Only an action-less intent, as built by start(), opens a socket, and only when there is
        // no client or it is closed. A send arriving before then is queued but finds no open
        // client.
        if (action == null && (mClient == null || mClient.isClosed())) {
            new Thread(new IMPushRunnable()).start();
        }

        if (action_send_message.equals(action)) {
            MessageInfo messageInfo = Json.fromJson(intent.getStringExtra(data_json), MessageInfo.class);

            // The message is stored as pending before any send. SendRunnable removes it only after
            // a successful write, so a failed one stays available to the request branch.
            mMessageList.put(messageInfo.id, messageInfo);
            String type = messageInfo.data.type;
            // Text and link are sent at once as a CHAT frame. Images and files are uploaded first,
            // and their CHAT frame is sent later from MessageUploadCallback once the server
            // returns a file id.
            if ("text".equalsIgnoreCase(type) || "link".equalsIgnoreCase(type)) {
                PushInfo.Message message = new PushInfo.Message(messageInfo.push,
                        messageInfo.to,
                        messageInfo.data);
                String data = Json.toJson(new PushInfo("CHAT", message));
                mExecutor.execute(new SendRunnable(data, messageInfo.id));
            } else if ("img".equalsIgnoreCase(type) || "file".equalsIgnoreCase(type)) {
                // data_file is set only by the send overload that takes a path. The file name
                // comes from data.value and is URL-encoded into the part map next to the
                // Authorization header.
                String filePath = intent.getStringExtra(data_file);
                String fileName = messageInfo.data.value;
                String accessToken = Preferences.Auth.getAccessToken(mCode, getApplicationContext());
                String url = URL.url(Preferences.Connect.getConnect(mCode, getApplicationContext()));
                File file = new File(filePath);

                HashMap<String, String> partMap = new HashMap<>();
                partMap.put("Authorization", Retrofit.accessToken(accessToken));
                partMap.put("fileName", URL.encode(fileName));


                MessageUploadCallback callback = new MessageUploadCallback(file, messageInfo.id);
                // The raw file body is wrapped in the progress-aware RequestBody. The same
                // callback object is given to Retrofit.get, the body and enqueue, so one instance
                // sees progress, the result and failure.
                RequestBody requestBody = RequestBody.create(file, MediaType.parse("application/octet-stream"));
                com.bradarel.core.http.retrofit.RequestBody progressBody =
                        new com.bradarel.core.http.retrofit.RequestBody(requestBody, callback);
                IMWebService service = Retrofit.get(url, mCode, getApplicationContext(), false, callback).create(IMWebService.class);
                service.uploadFile(partMap, progressBody).enqueue(callback);
            }
        }

        // A forward list is parsed from data_json. Every message is stored as pending, then sent
        // together by one ForwardRunnable.
        if (action_forward_message.equals(action)) {
            String messages = intent.getStringExtra(data_json);
            String log = "forward messages " + messages;
            Logger.d(IMService.class.getName(), log);
            ArrayList<MessageInfo> messageList = Json.fromJson(messages, new TypeToken<ArrayList<MessageInfo>>() {
            }.getType());

            // An empty list returns early, so no runnable is queued and no success toast appears.
            if (messageList.isEmpty()) {
                return super.onStartCommand(intent, flags, startId);
            }

            for (MessageInfo messageInfo : messageList) {
                mMessageList.put(messageInfo.id, messageInfo);
            }
            mExecutor.execute(new ForwardRunnable(messageList));
        }

        // Collects the still-unsent messages for one conversation. For example, group=true and
        // id=5 matches entries with push "GROUP" and to==5. group=false matches push "USER" with
        // the same target.
        if (action_request_message.equals(action)) {
            boolean group = intent.getBooleanExtra(data_group, false);
            long id = intent.getLongExtra(data_to_id, 0L);

            ArrayList<MessageInfo> messageList = new ArrayList<>();
            for (MessageInfo messageInfo : mMessageList.values()) {
                if (group) {
                    if ("GROUP".equals(messageInfo.push) && id == messageInfo.to) {
                        messageList.add(messageInfo);
                    }
                } else {
                    if ("USER".equals(messageInfo.push) && id == messageInfo.to) {
                        messageList.add(messageInfo);
                    }
                }
            }

            // When nothing matches, no broadcast is sent, so callers get no reply at all instead
            // of an empty list.
            if (messageList.size() > 0) {
                String data = Json.toJson(messageList);
                Intent sendIntent = new Intent(action_broadcast_request_message);
                sendIntent.putExtra(data_json, data);
                sendBroadcast(sendIntent);
            }
        }

        // One ACK_READ frame is queued per id. These SendRunnables carry no messageId, so a failed
        // write is only logged and nothing is broadcast.
        if (action_unread_message.equals(action)) {
            String unread = intent.getStringExtra(data_json);
            ArrayList<String> ids = Json.fromJson(unread, new TypeToken<ArrayList<String>>() {
            }.getType());
            for (String id : ids) {
                String data = Json.toJson(new PushInfo("ACK_READ", id));
                mExecutor.execute(new SendRunnable(data));
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * 启动申请电源锁.
     */
    @SuppressLint("WakelockTimeout")
    private synchronized void acquireWakeLock() {
        // The lock is created and acquired at most once per service instance. Its timeout is
        // 24*30*60*60*1000 = 2,592,000,000 ms, which is 720 hours.
        if (mWakeLock == null) {
            PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
            if (mWakeLock != null) {
                mWakeLock.acquire(24 * 30 * 60 * 60 * 1000L);
            }
        }
    }

    /**
     * 关闭释放电源锁.
     */
    private synchronized void releaseWakeLock() {
        // Clearing the reference lets a later acquireWakeLock build a fresh lock, and makes a
        // second release a no-op.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 初始化.
     */
    private synchronized void initialize() {
        // mCode keys the preferences used for uploads. The group map feeds the mute checks and
        // titles. mUserId, which stays 0 when no owner is stored, is compared with senders in the
        // group and rename checks.
        mCode = IMUtils.getCode(getApplicationContext());
        ArrayList<GroupInfo> groups = IMUtils.getGroupList(getApplicationContext());
        for (GroupInfo groupInfo : groups) {
            mGroupMap.put(groupInfo.id, groupInfo);
        }
        UserInfo owner = IMUtils.getOwnerUserInfo(getApplicationContext());
        if (owner != null) {
            mUserId = owner.id;
        }
    }

    /**
     * 启动服务.
     */
    public static void start(Context context) {
        // The intent has no action, which is the one case where onStartCommand starts the
        // connection thread.
        Intent intent = new Intent(context, IMService.class);
        // From Android O a background start must use startForegroundService, and onCreate meets
        // that by calling Foreground.startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 停止.
     */
    public static void stop(Context context) {
        // Stopping triggers onDestroy, which releases the latch and closes the client.
        Intent intent = new Intent(context, IMService.class);
        context.stopService(intent);
    }

    /**
     * 发送信息.
     */
    public static void send(@NonNull Context context, @NonNull MessageInfo message) {
        // Suited to text and link messages. Without data_file, an img or file message sent through
        // this overload would reach new File(null).
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(action_send_message);
        intent.putExtra(data_json, Json.toJson(message));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 发送信息.
     */
    public static void send(@NonNull Context context, @NonNull MessageInfo message, String path) {
        // The img/file variant: path points to the local file that onStartCommand uploads before
        // sending the CHAT frame.
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(action_send_message);
        intent.putExtra(data_json, Json.toJson(message));
        intent.putExtra(data_file, path);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 转发信息.
     */
    public static void forward(@NonNull Context context, @NonNull ArrayList<MessageInfo> messageList) {
        // The whole list travels as one JSON array in data_json and is sent by a single
        // ForwardRunnable.
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(action_forward_message);
        intent.putExtra(data_json, Json.toJson(messageList));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 请求信息.
     */
    public static void request(@NonNull Context context, boolean group, long id) {
        // The answer comes back asynchronously as an action_broadcast_request_message broadcast,
        // and only when matching pending messages exist.
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(action_request_message);
        intent.putExtra(data_group, group);
        intent.putExtra(data_to_id, id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 标记消息已读.
     */
    public static void unread(@NonNull Context context, @NonNull ArrayList<String> ids) {
        // The ids are serialised as a JSON string array, and each becomes its own ACK_READ frame.
        Intent intent = new Intent(context, IMService.class);
        intent.setAction(action_unread_message);
        intent.putExtra(data_json, Json.toJson(ids));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * 标记消息已读.
     */
    public static void unread(@NonNull Context context, @NonNull String id) {
        // Wraps a single id in a one-element list and delegates to the list overload.
        ArrayList<String> ids = new ArrayList<>();
        ids.add(id);
        IMService.unread(context, ids);
    }


    /*
     * im push 信息返回处理.
     */
    private final static class IMPushResult implements Runnable {

        /**
         * The raw frame text, either from a text frame or decoded as UTF-8 from a binary frame.
         */
        private final String message;

        /**
         * The service is reached through a weak reference, and every use dereferences it again
         * with get().
         */
        private final WeakReference<IMService> mService;

        private IMPushResult(String message, IMService imService) {
            this.message = message;
            this.mService = new WeakReference<>(imService);
        }

        /**
         * Runs on mHandler's thread. Frames are therefore processed one at a time, in arrival
         * order, and never touch the socket thread.
         */
        @Override
        public void run() {
            String log = "im push message " + this.message;
            Logger.i(IMService.class.getName(), log);
            // Frames that fail Json.check are only logged. Valid ones are read as a generic map so
            // the cmd field can choose the branch.
            if (Json.check(message)) {
                HashMap<String, Object> result = Json.fromJson(message, new TypeToken<HashMap<String, Object>>() {
                }.getType());
                // String.valueOf turns a missing cmd into the text "null", which matches no
                // branch, so the frame is ignored.
                String cmd = String.valueOf(result.get("cmd"));
                // For CHAT, the unread count and notification are updated only when
                // isPushNotification allows it. The push broadcast is sent in every case, so open
                // screens always receive the message.
                if ("CHAT".equals(cmd)) {
                    String data = Json.toJson(result.get("data"));
                    MessageInfo messageInfo = Json.fromJson(data, MessageInfo.class);
                    if (isPushNotification(messageInfo)) {
                        updateUnread(messageInfo);
                        // Group messages notify at once because titles come from the group map. A
                        // user message from a sender not yet in mUserMap first fetches that user,
                        // and GetUserCallback posts the notification afterwards.
                        boolean exist = "GROUP".equals(messageInfo.push) || isExistUser(messageInfo.from);
                        if (exist) {
                            sendNotification(messageInfo);
                        } else {
                            initializeUser(messageInfo);
                        }
                    }
                    Intent intent = new Intent(action_broadcast_push_message);
                    intent.putExtra(data_json, data);
                    mService.get().sendBroadcast(intent);
                } else if ("ACK".equals(cmd)) {
                    String data = Json.toJson(result.get("data"));
                    MessageInfo messageInfo = Json.fromJson(data, MessageInfo.class);
                    long from = messageInfo.from;
                    String id = messageInfo.id;
                    String type = messageInfo.data.type;
                    String uuid = messageInfo.data.uuid;
                    if (isRenameToFile(type, mService.get().mUserId, from)) {
                        new Thread(new RenameToFileRunnable(mService.get(), data, id, uuid)).start();
                    } else {
                        Intent intent = new Intent(action_broadcast_ack_message);
                        intent.putExtra(data_json, data);
                        mService.get().sendBroadcast(intent);
                    }
                } else if ("RECALL".equals(cmd)) {
                    String data = String.valueOf(result.get("data"));
                    cancelNotification(data);
                    IMUtils.decrementUnread(data, mService.get());
                    Intent intent = new Intent(action_broadcast_recall_message);
                    intent.putExtra(data_json, data);
                    mService.get().sendBroadcast(intent);
                } else if (isPushGroupRefresh(cmd)) {
                    Intent intent = new Intent(action_broadcast_refresh_initialize);
                    mService.get().sendBroadcast(intent);
                }
            }
        }

        /**
         * True for exactly four commands: CREATE_GROUP, DELETE_GROUP, JOIN_GROUP and EXIT_GROUP.
         */
        private boolean isPushGroupRefresh(String cmd) {
            if ("CREATE_GROUP".equals(cmd)) return true;
            if ("DELETE_GROUP".equals(cmd)) return true;
            if ("JOIN_GROUP".equals(cmd)) return true;
            if ("EXIT_GROUP".equals(cmd)) return true;
            return false;
        }

        /*
         * 判断是否存在用户.
         */
        private boolean isExistUser(long id) {
            // Checks only the in-memory cache, which starts empty each time the service is created
            // and grows as GetUserCallback fills it.
            return mService.get().mUserMap.get(id) != null;
        }

        /*
         * 收到信息是否重命名.
         */
        private boolean isRenameToFile(String type, long userId, long id) {
            // Applies only when the ACK's sender is the logged-in user and the type is img or
            // file, compared without regard to case. For example, from=7, mUserId=7 and type "IMG"
            // gives true.
            if (userId != id) return false;
            if ("img".equalsIgnoreCase(type)) return true;
            return "file".equalsIgnoreCase(type);
        }

        /*
         * 判断是否发送通知.
         */
        private synchronized boolean isPushNotification(MessageInfo messageInfo) {
            // Returns false for the user's own group messages, for muted groups, for user messages
            // sent to oneself, and for muted users. A group or user missing from the maps counts
            // as not muted, and other push values skip both checks.
            if ("GROUP".equals(messageInfo.push)) {
                if (messageInfo.from == mService.get().mUserId) return false;
                long id = getNotificationId(messageInfo);
                GroupInfo groupInfo = mService.get().mGroupMap.get(id);
                if (groupInfo != null && groupInfo.mute) return false;
            }

            if ("USER".equals(messageInfo.push)) {
                if (messageInfo.from == messageInfo.to) return false;
                long id = getNotificationId(messageInfo);
                UserInfo userInfo = mService.get().mUserMap.get(id);
                if (userInfo != null && userInfo.mute) return false;
            }

            // When the chat with this sender (or group) is in front, no notification is shown. Other chats,
            // or no chat, still notify.
            Activity activity = Application.getTopActivity(mService.get().getApplication());
            if (activity instanceof ChatActivity) {
                /**
                 * 不在前端显示，就刷新通知.
                 */
                return !((ChatActivity) activity).isForeground(messageInfo.push, getNotificationId(messageInfo));
            }
            return true;
        }

        /*
         * 发送推送信息通知.
         */
        private synchronized void sendNotification(MessageInfo messageInfo) {
            // The notification is keyed by the id from getNotificationId: the group id for group
            // chats and the sender id for direct chats.
            String title = getNotificationTitle(messageInfo);
            String content = getNotificationContent(messageInfo);
            long id = getNotificationId(messageInfo);
            NotificationUtils.pushInstantMessaging(mService.get(), messageInfo, title, content, id);
        }

        /*
         * 获取通知标题.
         */
        private synchronized String getNotificationTitle(MessageInfo messageInfo) {
            // Falls back to an empty title when the group or user is not cached, or the push type
            // is neither GROUP nor USER.
            String title = "";
            long id = getNotificationId(messageInfo);
            if ("GROUP".equals(messageInfo.push)) {
                GroupInfo groupInfo = mService.get().mGroupMap.get(id);
                if (groupInfo != null) {
                    title = groupInfo.name;
                }
            } else if ("USER".equals(messageInfo.push)) {
                UserInfo userInfo = mService.get().mUserMap.get(id);
                if (userInfo != null) {
                    title = userInfo.name;
                }
            }
            return title;
        }

        /*
         * 获取通知内容.
         */
        private synchronized String getNotificationContent(MessageInfo messageInfo) {
            // Builds the text as a localized label followed by data.value. For example, type
            // "notify" with value "hi" gives the notify label plus "hi". Images show only their
            // label, and any other type has HTML tags transformed and passes through
            // IMUtils.replace.
            String type = messageInfo.data.type;
            String text = messageInfo.data.value;
            String file = mService.get().getString(R.string.im_message_type_file);
            String img = mService.get().getString(R.string.im_message_type_image);
            String notify = mService.get().getString(R.string.im_message_type_notify);
            String share = mService.get().getString(R.string.im_message_type_share);
            if ("file".equalsIgnoreCase(type)) {
                return file + text;
            } else if ("link".equalsIgnoreCase(type)) {
                return file + text;
            } else if ("notify".equalsIgnoreCase(type)) {
                return notify + text;
            } else if ("share".equalsIgnoreCase(type)) {
                return share + text;
            } else if ("img".equalsIgnoreCase(type)) {
                return img;
            } else {
                text = IMUtils.transformHtmlTag(text);
                return IMUtils.replace(text, mService.get()).toString();
            }
        }

        /*
         * 获取通知ID.
         */
        private synchronized long getNotificationId(MessageInfo messageInfo) {
            // Chooses the conversation id. A GROUP message with to=12 and from=3 gives 12, while a
            // USER message from 3 gives 3.
            return "GROUP".equals(messageInfo.push) ? messageInfo.to : messageInfo.from;
        }

        /*
         * 更新未读通知.
         */
        private synchronized void updateUnread(MessageInfo messageInfo) {
            // Uses the same conversation key as getNotificationId, and records this message id
            // under it so a recall can later be matched.
            long id;
            if ("GROUP".equals(messageInfo.push)) {
                id = messageInfo.to;
            } else {
                id = messageInfo.from;
            }
            IMUtils.incrementUnread(messageInfo.push, id, messageInfo.id, mService.get());
        }

        /*
         * 取消撤回信息的通知.
         */
        private synchronized void cancelNotification(String messageId) {
            // Scans the stored unread records and clears the notification of the first record
            // whose list contains the recalled id. It stops there, and does nothing when none
            // match.
            ArrayList<PushUnreadInfo> unreadList = IMUtils.getUnReadList(mService.get());
            for (PushUnreadInfo unreadInfo : unreadList) {
                if (unreadInfo.unread != null &&
                        unreadInfo.unread.contains(messageId)) {
                    NotificationUtils.clear(mService.get(), 2, unreadInfo.id);
                    break;
                }
            }
        }

        /**
         * 初始化用户信息.
         */
        private synchronized void initializeUser(MessageInfo messageInfo) {
            // An empty token map means no request is made, so this message never gets a
            // notification.
            HashMap<String, String> map = IMUtils.getTokenMap(mService.get());
            if (map.isEmpty()) return;
            long userId = messageInfo.from;
            String url = URL.getImWebUrl(mService.get());
            IMWebService service = Retrofit.get(url).create(IMWebService.class);
            // The lookup uses the IM web URL rather than the per-code connect URL used for
            // uploads.
            service.getUserInfo(map, userId).enqueue(new GetUserCallback(messageInfo));
        }

        /*
         * 获取指定用户时异步返回.
         */
        private final class GetUserCallback extends StringCallback {

            private final MessageInfo messageInfo;

            GetUserCallback(MessageInfo messageInfo) {
                this.messageInfo = messageInfo;
            }

            /**
             * A non-JSON reply is ignored. Otherwise the user is cached, so later messages from
             * the same sender notify directly, and the delayed notification is posted.
             */
            @Override
            protected void onResponse(String result) {
                if (Json.isNotJson(result)) {
                    return;
                }
                UserInfo userInfo = Json.fromJson(result, UserInfo.class);
                mService.get().mUserMap.put(userInfo.id, userInfo);
                sendNotification(messageInfo);
            }

            /**
             * An empty failure handler: when the lookup fails, the message simply gets no
             * notification.
             */
            @Override
            protected void onFailure() {
            }
        }
    }

    /*
     * 转发.
     */
    private final class ForwardRunnable implements Runnable {

        private final ArrayList<MessageInfo> messages;

        private ForwardRunnable(ArrayList<MessageInfo> messages) {
            this.messages = messages;
        }

        /**
         * Runs on the single-thread executor, so it never overlaps a SendRunnable. When the client
         * is not open, nothing is sent, the messages stay pending, and no toast or failure
         * broadcast follows.
         */
        @Override
        public void run() {
            try {
                if (mClient.isOpen()) {
                    // Each message is removed from pending right after its own write. An exception
                    // stops the loop, is logged, and leaves the remaining messages pending.
                    for (MessageInfo messageInfo : messages) {
                        PushInfo.Message message = new PushInfo.Message(messageInfo.push, messageInfo.to, messageInfo.data);
                        String data = Json.toJson(new PushInfo("CHAT", message));
                        mClient.send(data);
                        mMessageList.remove(messageInfo.id);
                    }
                    // The toast is posted to mHandler because the executor thread has no looper to
                    // show UI from.
                    mHandler.post(() -> Toast.makeText(IMService.this.getApplicationContext(), R.string.im_message_forward_success, Toast.LENGTH_SHORT).show());
                }
            } catch (Exception e) {
                Logger.e(IMService.class.getName(), e);
            }
        }
    }

    /*
     * 发送信息.
     */
    private final class SendRunnable implements Runnable {

        /**
         * A complete JSON frame, ready to pass to mClient.send unchanged.
         */
        private final String text;

        /**
         * Null for heartbeats and read acks. Such sends remove nothing from pending and never
         * produce a failure broadcast.
         */
        private final String messageId;

        private SendRunnable(String text) {
            this.text = text;
            this.messageId = null;
        }

        private SendRunnable(String text, String messageId) {
            this.text = text;
            this.messageId = messageId;
        }

        @Override
        public void run() {
            try {
                // There are two outcomes. An open client sends the frame, drops the pending entry
                // and returns. A closed client, or any exception, falls through to the failure
                // broadcast when messageId is set.
                boolean opened = mClient.isOpen();
                String log = "web socket sender client opened " + opened + " text " + text;
                Logger.i(IMService.class.getName(), log);
                if (opened) {
                    mClient.send(text);
                    if (messageId != null) {
                        mMessageList.remove(messageId);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.e(IMService.class.getName(), e);
            }

            if (messageId != null) {
                Intent intent = new Intent(action_broadcast_fail_message);
                intent.putExtra(data_json, messageId);
                sendBroadcast(intent);
            }
        }
    }

    /*
     * 消息上传回调.
     */
    private final class MessageUploadCallback extends ProgressCallback {

        private final String messageId;

        public MessageUploadCallback(@NonNull File upload, String messageId) {
            // Upload mode makes the base class report bytes written for this file.
            super(upload, ProgressCallback.Mode.upload);
            this.messageId = messageId;
        }

        /**
         * Upload progress is received but not used.
         */
        @Override
        protected void onProgress(long total, long current) {
        }

        @Override
        protected void onResponse(String result) {
            // Expects a ResultToLong whose data field is the uploaded file id. A positive id is
            // stored in the pending message's data.fileId before the CHAT frame is built, so the
            // frame refers to the uploaded file.
            if (Json.check(result)) {
                ResultToLong resultToLong = Json.fromJson(result, ResultToLong.class);
                long id = resultToLong.data;
                if (id > 0L) {
                    MessageInfo messageInfo = mMessageList.get(messageId);
                    // If the pending entry is already gone, nothing is sent. A zero or negative
                    // id, or a non-JSON reply, also sends nothing and broadcasts no failure.
                    if (messageInfo == null) return;
                    messageInfo.data.fileId = id;
                    mMessageList.put(messageId, messageInfo);
                    PushInfo.Message message = new PushInfo.Message(messageInfo.push, messageInfo.to, messageInfo.data);
                    String data = Json.toJson(new PushInfo("CHAT", message));
                    mExecutor.execute(new SendRunnable(data, messageId));
                }
            }
        }

        @Override
        protected void onFailure(int code) {
            Intent intent = new Intent(action_broadcast_fail_message);
            intent.putExtra(data_json, messageId);
            sendBroadcast(intent);
        }
    }

    /**
     * 收到自己发送文件的确认后，将文件重命名为信息ID.
     */
    private final static class RenameToFileRunnable implements Runnable {

        private final WeakReference<IMService> mContext;

        private final String data;

        private final String messageId;

        private final String uuid;

        private RenameToFileRunnable(@NonNull IMService context, String data, String messageId, String uuid) {
            mContext = new WeakReference<>(context);
            this.data = data;
            this.messageId = messageId;
            this.uuid = uuid;
        }

        @Override
        public void run() {
            // Runs on its own thread. The file cached under the upload uuid is renamed to the
            // message-id path, and the log runs only when the rename succeeds.
            File uuidFile = new File(Cache.getImDownloadFilePath(mContext.get(), uuid));
            File messageFile = new File(Cache.getImDownloadFilePath(mContext.get(), messageId));
            if (uuidFile.renameTo(messageFile)) {
                String log = "im send file rename to target " + messageFile.getPath();
                Logger.i(IMService.class.getName(), log);
            }
            // The ACK is broadcast from mHandler whether or not the rename succeeded, so listeners
            // are not left waiting.
            mContext.get().mHandler.post(() -> {
                Intent renameIntent = new Intent(action_broadcast_ack_message);
                renameIntent.putExtra(data_json, data);
                mContext.get().sendBroadcast(renameIntent);
            });
        }
    }

    /*
     * im push socket.
     */
    private final class IMPushRunnable implements Runnable, WebSocketClient.OnEventListener {

        @Override
        public void run() {
            // Runs on a dedicated thread. It builds the push URL with the IM token as a query
            // parameter, connects blocking with a 10 s timeout, and then parks on the latch so the
            // thread lives as long as the connection.
            try {
                // Each attempt gets a fresh latch, so onDestroy, the close and error callbacks and
                // mKeepAlive all act on the current connection.
                mRunning = new CountDownLatch(1);
                String imToken = Preferences.Auth.getImToken(getApplicationContext());
                String pushUrl = URL.getImPushUrl(getApplicationContext());
                String url = pushUrl + "?access_token=" + imToken;
                WebSocketClient client = WebSocketClient.getInstance(url);
                // For wss URLs the socket comes from Retrofit's SSL factory. When that factory is
                // null, the client keeps its own default socket.
                if (url.startsWith("wss")) {
                    SSLSocketFactory factory = Retrofit.buildSSLSocketFactory();
                    if (factory != null) {
                        client.setSocket(factory.createSocket());
                    }
                }
                client.setConnectTimeout(10 * 1000);
                client.setOnEventListener(this);
                boolean opened = client.connectBlocking();
                String log = "initialize im push "
                        + (opened ? "success" : "fail") +
                        " " + pushUrl;
                if (opened) {
                    Logger.v(IMService.class.getName(), log);
                } else {
                    Logger.e(IMService.class.getName(), log);
                }
                // Only a connected client is published. After a failed attempt mClient keeps its
                // old value, so a later action-less intent can try again.
                if (opened) {
                    mClient = client;
                }
                mRunning.await();
            } catch (Exception e) {
                Logger.e(IMService.class.getName(), e);
            }
        }

        @Override
        public void onOpen(WebSocketClient client) {
            // Removing any queued beat first ensures a reconnect never leaves two heartbeat chains
            // running. The first beat comes one period after opening.
            mHandler.removeCallbacks(mKeepAlive);
            mHandler.postDelayed(mKeepAlive, KEEP_ALIVE_HEARTBEAT);
        }

        @Override
        public void onClose(WebSocketClient client, int code) {
            String log = "im push close " + code;
            Logger.e(IMService.class.getName(), log);
            mRunning.countDown();
            mClient = null;
        }

        @Override
        public void onMessage(String message) {
            mHandler.post(new IMPushResult(message, IMService.this));
        }

        @Override
        public void onMessage(WebSocketClient client, ByteBuffer bytes) {
            // Null or empty buffers are dropped. The rest are decoded as UTF-8 from the whole
            // backing array and handled like text frames.
            if (bytes == null) return;
            byte[] buffers = bytes.array();
            if (buffers.length == 0) return;
            String message = new String(buffers, StandardCharsets.UTF_8);
            mHandler.post(new IMPushResult(message, IMService.this));
        }

        @Override
        public void onError(WebSocketClient client, Exception exception) {
            String log = "im push error \n" + Logger.toString(exception);
            Logger.e(IMService.class.getName(), log);
            mRunning.countDown();
            mClient = null;
        }

        @Override
        public void onWrite(byte[] bytes) {
        }
    }

    /*
     * 心跳保活.
     */
    private final Runnable mKeepAlive = new Runnable() {
        @Override
        public void run() {
            // A zero count means the connection ended or the service was destroyed, so the chain
            // stops. The latch is always set before onOpen can first post this runnable.
            if (mRunning.getCount() == 0L) {
                return;
            }
            // Rescheduling before the send keeps the 10 s period independent of how long the
            // executor takes.
            mHandler.postDelayed(mKeepAlive, KEEP_ALIVE_HEARTBEAT);

            String data = Json.toJson(new PushInfo("HEARTBEAT"));
            // A heartbeat without messageId: a failed beat is only logged and changes no pending
            // state.
            mExecutor.execute(new SendRunnable(data));
        }
    };


    /**
     * @Describe push前台服务.
     */
    public static class Foreground extends Service {

        /**
         * Starts the nested Foreground service, whose onCreate posts the same foreground
         * notification.
         */
        private synchronized static void start(@NonNull Context context) {
            Intent intent = new Intent(context, Foreground.class);
            context.startService(intent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        /**
         * Stops the nested service, which runs its onDestroy and stopForeground.
         */
        private synchronized static void stop(@NonNull Context context) {
            Intent intent = new Intent(context, Foreground.class);
            context.stopService(intent);
        }

        /**
         * Below O this does nothing and no notification is shown. From O it posts notification
         * 10001 on the "com.bradarel.foreground" channel, then starts Foreground.
         */
        private synchronized static void startForeground(@NonNull Service service) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            String title = service.getString(R.string.app_name);
            String text = service.getString(R.string.app_running);
            String id = "com.bradarel.foreground";
            NotificationCompat.Builder compatBuilder = new NotificationCompat.Builder(service, id);
            compatBuilder.setContentTitle(title);
            compatBuilder.setContentText(text);
            compatBuilder.setSmallIcon(R.mipmap.icon);
            compatBuilder.setAutoCancel(true);
            // The calling service enters the foreground with this notification, then starts
            // Foreground. When the caller is Foreground itself, that start only reaches its
            // onStartCommand.
            service.startForeground(10001, compatBuilder.build());
            start(service);
        }

        /**
         * Below Android O nothing was started in the foreground, so there is nothing to undo.
         * Otherwise the foreground state ends and its notification is removed.
         */
        private synchronized static void stopForeground(@NonNull Service service) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            service.stopForeground(true);
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Foreground.startForeground(this);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }

        /**
         * Every start request makes the helper stop itself, so it lives only from creation until
         * its first start command.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            Foreground.stop(getApplicationContext());
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Foreground.stopForeground(this);
        }
    }
}
