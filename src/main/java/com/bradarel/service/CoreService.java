/*
 * Keeps one push connection per server entry from Servers.getConnect alive inside an Android
 * service, and relays what the servers push as broadcasts. A START command rebuilds every
 * connection through init, while RESTART only reopens stale ones through connect. Both commands
 * re-arm two Handler loops: timerTask every 60 s reconnects entries whose dispatcher is missing,
 * closed or silent for over 45 s, and keepAlive every 15 s queues heartbeat writes on a small
 * thread pool. Dispatchers report back through onInitialized, onPushTime, onPush and onClosed,
 * which update the maps keyed by server code and decide whether to broadcast the connection state.
 */
package com.bradarel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;

import com.bradarel.broadcast.PushBroadcastReceiver;
import com.bradarel.log.Log;
import com.bradarel.log.Logger;
import com.bradarel.model.LoginConfig;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.service.core.ByteUtils;
import com.bradarel.service.core.Connector;
import com.bradarel.service.core.Dispatcher;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.service.core.OnConnectListener;
import com.bradarel.service.core.OnPushListener;
import com.bradarel.service.core.State;
import com.bradarel.service.core.comm.push.LoginInfo;
import com.bradarel.service.core.comm.push.PushResponseInfo;
import com.bradarel.utils.AppUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.NetWorkValidator;
import com.bradarel.webservice.URL;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/*
与服务器保持连接, 并接收服务器各个推送消息
*/

@SuppressWarnings({"unused"})
public class CoreService extends Service implements OnPushListener, OnConnectListener {

    final static String TAG = CoreService.class.getName();

    /** 停止服务 */
    public final static String ACTION_STOP = "com.bradarel.service.CoreService.action.stop";
    /** 启动服务 */
    public final static String ACTION_START = "com.bradarel.service.CoreService.action.start";
    /** 重启服务 */
    public final static String ACTION_RESTART = "com.bradarel.service.core.action.restart";
    /** 推送消息广播 */
    public final static String ACTION_BROADCAST = "com.bradarel.service.core.action.broadcast";
    /** 连接消息广播 */
    public final static String ACTION_BROADCAST_CONNECT = "com.bradarel.service.CoreService.action.broadcast.connect";

    /** 服务器标识 */
    public final static String DATA_CODE = "data_push_code";
    /** 推送类型 */
    public final static String DATA_TYPE = "data_push_type";
    /** 推送内容 */
    public final static String DATA_INFO = "data_push_info";
    /** 连接总数 */
    public final static String DATA_CONNECT_TOTAL = "data_connect_total";
    /** 在线数量 */
    public final static String DATA_CONNECT_ONLINE = "data_connect_online";
    /** 网络是否连接 */
    public final static String DATA_CONNECT_NETWORK = "data_connect_network";

    /** 心跳线程数 */
    private final static int thread_pool = 3;

    /** 心跳包发送间隔时长 */
    private final static long KEEP_ALIVE_HEARTBEAT = 1000 * 15;

    /** 检查连接的间隔时长 */
    private final static long KEEP_ALIVE_INTERVAL = 1000 * 60;

    /** 超过该时长没有推送则重新建立连接 */
    private final static long KEEP_ALIVE_HEARTBEAT_OFFLINE = 1000 * 45;

    /** 最大离线数 */
    private final static int countMax = 5;

    // Created without a Looper argument, so it binds to the thread that constructs the service,
    // the main thread; timerTask, keepAlive and their connect calls therefore run there.
    private Handler mHandler = new Handler();
    // Holds the reader thread started by start for each server code; entries are only replaced
    // there, and stop interrupts them but leaves the map as it is.
    private ConcurrentHashMap<String, Thread> mThreadManager = new ConcurrentHashMap<>();
    // Runs KeepAliveTask writes off the handler thread, with at most thread_pool of them running
    // at once.
    private ExecutorService mHeartBeat = Executors.newFixedThreadPool(thread_pool);
    // Server entries reloaded by init and connect; its size is the expected total that notify
    // compares with the online count.
    private ArrayList<ConnectInfo> mConnect = new ArrayList<>();
    // Only dispatchers that onInitialized reports as normal are added, so its size counts
    // connections that are actually online.
    private ConcurrentHashMap<String, Dispatcher> mDispatcher = new ConcurrentHashMap<>();
    // Last push time per code: set to now on a normal init and updated by onPushTime; connect
    // measures staleness from it.
    private ConcurrentHashMap<String, Long> mTime = new ConcurrentHashMap<>();
    // Offline events per code counted since the code last came online; notify resets the count on
    // success.
    private ConcurrentHashMap<String, Long> mOffline = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Goes foreground at once because the static helpers below use startForegroundService on O
        // and later, and that requires the service to call startForeground promptly.
        ForegroundService.startForeground(this);
        ForegroundService.start(getApplicationContext());

        Log.v(TAG, "onCreate()");
    }

    /**
     * 启动服务
     *
     * @param intent  启动意图
     * @param flags   启动标志
     * @param startId 启动编号
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A command without an intent or an action stops the service instead of connecting.
        if (intent == null) {
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        }
        String action = intent.getAction();
        if (action == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Both START and RESTART remove any pending callbacks before posting again, so repeated
        // commands leave only one timer loop and one heartbeat loop.
        if (action.equals(ACTION_START)) {
            init();
            /* 保持连接 */
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);

            /* 保持心跳 */
            mHandler.removeCallbacks(keepAlive);
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);

            // If the process is killed, the system restarts the service and redelivers this
            // intent, so the same action runs again.
            return START_REDELIVER_INTENT;
        } else if (action.equals(ACTION_RESTART)) {
            connect();
            /* 保持连接 */
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);

            /* 保持心跳 */
            mHandler.removeCallbacks(keepAlive);
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);

            return START_REDELIVER_INTENT;
        } else if (action.equals(ACTION_STOP)) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stop closes every dispatcher and interrupts every reader thread; removing the callbacks
        // afterwards keeps both loops from posting themselves again.
        ForegroundService.stopForeground(this);
        stop();
        mHandler.removeCallbacks(timerTask);
        mHandler.removeCallbacks(keepAlive);
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * 获取登录的ByteArray数据
     */
    private byte[] bytes(ConnectInfo info) {
        // Returns an empty payload when the code has no login config or when anything throws, and
        // that empty payload is still handed to the dispatcher.
        try {
            Context context = getApplicationContext();
            LoginConfig config = AuthorizationConfig.loginBySocket(info.code, context);
            if (config == null) {
                return new byte[0];
            }

            long serverId = Servers.getServerId(context, info);
            LoginInfo loginInfo = new LoginInfo(2, serverId, config.account, config.password,
                    AppUtils.getAppVersion(context), AppUtils.getSerialNumber());

            return ByteUtils.toBytes(loginInfo);
        } catch (Exception ignored) {
            return new byte[0];
        }
    }

    /**
     * long 默认值
     */
    private long value(Long value) {
        // A missing map entry counts as 0. For a code with no recorded time, connect's interval
        // then equals the current epoch milliseconds, far above 45 s, which forces a restart.
        return value == null ? 0 : value;
    }

    /**
     * 连接线程
     */
    private synchronized boolean thread(String key, long pid, long tid) {
        // Stores "pid-tid" (for example "1234-56") under the server code in the "push_thread"
        // preferences; commit writes synchronously and returns whether the write succeeded.
        SharedPreferences sp = getSharedPreferences("push_thread", Context.MODE_PRIVATE);
        String value = pid + "-" + tid;
        return sp.edit().putString(key, value).commit();
    }

    /**
     * 对应key的线程信息 [示例：pid tid]
     */
    private synchronized long[] thread(String key) {
        SharedPreferences sp = getSharedPreferences("push_thread", Context.MODE_PRIVATE);
        // A code with no record reads as "0-0" and yields {0, 0}. onPush compares that pair with
        // the current process and thread.
        String value = sp.getString(key, "0-0");
        if (value != null) {
            String[] pid_tid = value.split("-");
            return new long[]{Long.parseLong(pid_tid[0]), Long.parseLong(pid_tid[1])};
        }
        return new long[0];
    }

    /**
     * 创建长连接
     */
    private synchronized void start(ConnectInfo info) {
        // Any earlier dispatcher and thread for the same code are torn down first, and interrupt
        // also catches a live thread that carries the key's thread name but is no longer in the
        // map. The new dispatcher is not added to mDispatcher here; it is added only when
        // onInitialized reports State.normal.
        String key = info.code;
        Dispatcher dispatcher_old = mDispatcher.get(key);
        if (dispatcher_old != null) {
            dispatcher_old.close();
            mDispatcher.remove(key);
        }

        Thread thread_old = mThreadManager.get(key);
        if (thread_old != null) {
            thread_old.interrupt();
        }

        interrupt(key);

        boolean log = Servers.client_heart_beat(key, getApplicationContext());
        // Proxy entries connect through a WebSocket at URL.proxy, the others through a plain
        // socket at host and pushPort; both get the same login bytes and the heartbeat logging
        // flag.
        if (info.proxy()) {
            Dispatcher dispatcher = Connector.newPushWebSocketDispatcher(key,
                    URL.proxy(key, info.pushPort, getApplicationContext()), bytes(info), this, log);
            dispatcher.listener(this);
            Thread thread = new Thread(dispatcher);
            mThreadManager.put(key, thread);
            thread.start();
        } else {
            Dispatcher dispatcher = Connector.newPushSocketDispatcher(key, info.host, info.pushPort, bytes(info), this, log);
            dispatcher.listener(this);
            Thread thread = new Thread(dispatcher);
            mThreadManager.put(key, thread);
            thread.start();
        }

        String message = "start push service code " + info.code + " host " + info.host;
        Log.d(TAG, message);
        // Appends the thread dump from collect to the socket log, so the log shows which push
        // threads survived the restart.
        message += "\n" + collect();
        Logger.instance(getApplicationContext()).socket(message);
    }

    /**
     * 强制中断对应key的线程
     */
    private synchronized void interrupt(String key) {
        // Scans every live thread and interrupts the first one whose name equals the name derived
        // from the key, then stops scanning, so only one matching thread is interrupted.
        String name = KeyUtils.getThreadName(key);
        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread thread = entry.getKey();
            if (name.equals(thread.getName())) {
                thread.interrupt();
                break;
            }
        }
    }

    /**
     * 收集推送线程的状态
     */
    private synchronized String collect() {
        // Lists the process id and then one line per thread whose name starts with
        // "com_bradarel_thread", giving its id, name, state and interrupted flag.
        StringBuilder builder = new StringBuilder();
        builder.append("Process PID = ");
        builder.append(android.os.Process.myPid());

        Map<Thread, StackTraceElement[]> traces = Thread.getAllStackTraces();
        for (Map.Entry<Thread, StackTraceElement[]> entry : traces.entrySet()) {
            Thread thread = entry.getKey();
            String name = thread.getName();
            if (name.startsWith("com_bradarel_thread")) {
                builder.append('\n');
                builder.append(thread.getId()).append("  ").append(name).append("  ").append("state ").append(thread.getState()).append("  ").append("interrupted ").append(thread.isInterrupted());
            }
        }
        return builder.toString();
    }

    /**
     * 清理所有连接线程
     */
    private synchronized void stop() {
        // Clears the dispatcher, time and offline maps but leaves mConnect and mThreadManager;
        // init refills mConnect right after calling this.
        for (Dispatcher dispatcher : mDispatcher.values()) {
            dispatcher.close();
        }

        for (Thread thread : mThreadManager.values()) {
            thread.interrupt();
        }

        mDispatcher.clear();
        mTime.clear();
        mOffline.clear();
    }

    /**
     * 创建所有需连接的线程
     */
    private synchronized void init() {
        // Stopping first means every start call below begins from empty maps.
        stop();
        mConnect.clear();
        mConnect.addAll(Servers.getConnect(getApplicationContext()));
        for (ConnectInfo info : mConnect) {
            start(info);
        }
    }

    /**
     * 保持连接
     */
    private synchronized void connect() {
        // Reloads the server list each cycle, so newly configured entries get connected. For
        // example, a last push at 100000 ms checked at 150000 ms gives an interval of 50000, which
        // is over 45000, so the entry restarts.
        mConnect.clear();
        mConnect.addAll(Servers.getConnect(getApplicationContext()));
        for (ConnectInfo info : mConnect) {
            String key = info.code;
            Dispatcher dispatcher = mDispatcher.get(key);
            boolean isClosed = dispatcher == null || dispatcher.isClosed();
            long interval = System.currentTimeMillis() - value(mTime.get(key));

            String message = "keep alive code " + key + " closed " + isClosed + " time " + interval;
            Log.d(TAG, message);
            if (isClosed || interval > KEEP_ALIVE_HEARTBEAT_OFFLINE) {
                start(info);
            }
        }
    }

    /**
     * 通知界面连接情况
     */
    private synchronized void notify(String code, boolean online) {
        // Broadcasts only when some connection is missing, the network is down, or a code has more
        // than countMax offline events. With countMax at 5, the sixth consecutive onClosed for one
        // code sets offline; any onInitialized with normal state clears that count.
        if (online) {
            mOffline.remove(code);
        } else {
            mOffline.put(code, value(mOffline.get(code)) + 1);
        }

        boolean offline = false;
        for (Long count : mOffline.values()) {
            if (count > countMax) {
                offline = true;
                break;
            }
        }

        int countTotal = mConnect.size();
        int countOnline = mDispatcher.size();
        boolean total = countTotal == countOnline;

        Context context = getApplicationContext();
        boolean network = NetWorkValidator.isConnected(context);

        /* 正常不用通知 */
        if (!total || !network || offline) {
            Intent intent = new Intent(ACTION_BROADCAST_CONNECT);
            intent.putExtra(DATA_CONNECT_TOTAL, countTotal);
            intent.putExtra(DATA_CONNECT_ONLINE, countOnline);
            intent.putExtra(DATA_CONNECT_NETWORK, network);

            sendBroadcast(intent);
        }
    }

    /**
     * 推送消息监听
     *
     * @param key   服务器标识
     * @param type  消息类型
     * @param pushInfo 消息内容
     */
    @Override
    public void onPush(String key, int type, Parcelable pushInfo) {
        // Only the thread recorded by onInitialized for this key, in this process, forwards the
        // push, as an explicit broadcast to PushBroadcastReceiver. Any other thread interrupts
        // itself, so a superseded reader does not deliver duplicates.
        long[] thread = thread(key);
        int PID = android.os.Process.myPid();
        long TID = Thread.currentThread().getId();

        String message = "pid " + thread[0] + " " + PID + " tid " + thread[1] + " " + TID +
                " key " + key + " > " + pushInfo;

        Log.i(TAG, message);

        if (thread[0] == PID && thread[1] == TID) {
            Intent intent = new Intent(ACTION_BROADCAST);
            intent.putExtra(DATA_CODE, key);
            intent.putExtra(DATA_TYPE, type);
            intent.putExtra(DATA_INFO, pushInfo);
            intent.setClassName(getApplicationContext(), PushBroadcastReceiver.class.getName());
            sendBroadcast(intent);
        } else {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * 推送时间监听
     *
     * @param key  服务器标识
     * @param time 推送时间
     */
    @Override
    public void onPushTime(String key, long time) {
        // connect reads this value to decide whether the connection has been silent for more than
        // 45 s.
        mTime.put(key, time);
    }

    /**
     * 服务初始化监听
     *
     * @param key  服务器标识
     * @param state 连接状态
     */
    @Override
    public void onInitialized(String key, Dispatcher dispatcher, State state) {
        String message = key + " push service initialized state " + state;
        Log.v(TAG, message);

        // On success the calling thread is recorded as the owner for onPush. The timer is also
        // reset to now, so connect allows a full 45 s before it treats the connection as stale.
        if (state == State.normal) {
            thread(key, android.os.Process.myPid(), Thread.currentThread().getId());
            mDispatcher.put(key, dispatcher);
            mTime.put(key, System.currentTimeMillis());
            notify(key, true);
        } else {
            // Any state other than normal goes through the same path as a close, which removes the
            // dispatcher and counts an offline event.
            onClosed(key, state);
        }
    }

    /**
     * 服务关闭监听
     *
     * @param key  服务器标识
     * @param state 连接状态
     */
    @Override
    public void onClosed(String key, State state) {
        String message = key + " push service closed";
        Log.e(TAG, message);
        // Removing both entries makes the next connect see a null dispatcher and an interval based
        // on 0, so this code is restarted.
        mDispatcher.remove(key);
        mTime.remove(key);
        notify(key, false);
    }

    /** 保持连接轮询 自动连接断开连接 */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Reposts itself after every run; only removeCallbacks in onStartCommand or onDestroy
            // ends the loop.
            if (mHandler != null) {
                CoreService.this.connect();
                mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);
            }
        }
    };

    /** 保持心跳 */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            // Only codes whose client_heart_beat setting is true get heartbeats; the writes go to
            // the pool, so network I/O stays off the handler's thread.
            for (Dispatcher dispatcher : mDispatcher.values()) {
                if (Servers.client_heart_beat(dispatcher.key(), getApplicationContext())) {
                    mHeartBeat.execute(new KeepAliveTask(dispatcher));
                }
            }
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);
        }
    };

    // Sends one heartbeat on a pool thread. A dispatcher that is already closed is dropped from
    // mDispatcher, so connect restarts that code; a write that throws closes the dispatcher.
    private class KeepAliveTask implements Runnable {

        Dispatcher dispatcher;

        KeepAliveTask(Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        @Override
        public void run() {
            String key = dispatcher.key();
            try {
                if (dispatcher.isClosed()) {
                    mDispatcher.remove(key);
                } else {
                    SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.getDefault());
                    String message = key + " keep alive heart beat time " + format.format(new Date());
                    Log.i(TAG, message);

                    byte[] requestInfo = ByteUtils.toBytes(new PushResponseInfo(1, 0));
                    dispatcher.write(requestInfo);
                }
            } catch (Exception e) {
                Log.w(TAG, Log.get(e));
                dispatcher.close();
            }
        }
    }

    // On O and later even the stop request goes through startForegroundService, which creates the
    // service and brings it to the foreground before ACTION_STOP stops it.
    public static void stop(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        intent.setAction(ACTION_STOP);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // Sends ACTION_START, which makes onStartCommand run init and rebuild every connection.
    public static void start(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        intent.setAction(ACTION_START);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    // Sends ACTION_RESTART, which makes onStartCommand run connect so that only closed or stale
    // connections are reopened.
    public static void restart(Context context) {
        Intent intent = new Intent(context, CoreService.class);
        intent.setAction(ACTION_RESTART);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
