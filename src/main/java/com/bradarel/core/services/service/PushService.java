/*
 * Keeps one long-lived push connection open per connection entry stored in preferences, each run
 * by a Dispatcher on its own thread over either a WebSocket or a raw socket. The dispatchers
 * report back through onInitialized, onPushTime, onPush and onClosed, which fill the shared maps
 * of live dispatchers, last-message times and offline counts. Three loops posted on the main
 * Handler use those maps: a 60 s reconnection check, a 15 s client heartbeat and a 5 min status
 * log. Incoming pushes and connection-status changes leave as broadcasts. Callers use the static
 * start and stop methods, which pick the START, RESTART or STOP action.
 */
package com.bradarel.core.services.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcelable;
import android.os.PowerManager;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.bradarel.R;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.broadcast.SocketPushReceiver;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.NetWorkValidator;
import com.bradarel.core.http.URL;
import com.bradarel.core.socket.dispatch.Dispatcher;
import com.bradarel.core.socket.dispatch.OnConnectListener;
import com.bradarel.core.socket.dispatch.OnPushListener;
import com.bradarel.core.socket.dispatch.PushConfig;
import com.bradarel.core.socket.dispatch.PushSocketDispatcher;
import com.bradarel.core.socket.dispatch.PushWebSocketDispatcher;
import com.bradarel.core.socket.dispatch.SocketState;
import com.bradarel.core.socket.dispatch.comm.LoginInfo;
import com.bradarel.core.socket.dispatch.comm.PushResponseInfo;
import com.bradarel.core.socket.utils.ByteUtils;
import com.bradarel.core.socket.utils.KeyUtils;
import com.bradarel.model.LoginStatus;
import com.bradarel.utils.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Implements both listener interfaces so every Dispatcher it creates reports its pushes, its
 * message times and its opening and closing back to this instance.
 */
public class PushService extends Service implements OnPushListener, OnConnectListener {
    /**
     * On START, onStartCommand tears down all connections, reloads the list from preferences and
     * starts every dispatcher again.
     */
    public static final String ACTION_START = "com.bradarel.web.socket.core.action.start";
    /**
     * Sent when the service already runs. Only connections that are closed or have been silent too
     * long are restarted, so live ones are kept.
     */
    public static final String ACTION_RESTART = "com.bradarel.web.socket.core.action.restart";
    public static final String ACTION_STOP = "com.bradarel.web.socket.core.action.stop";
    //推送广播
    public static final String ACTION_BROADCAST = "com.bradarel.web.socket.core.action.broadcast";
    /**
     * Extra keys for ACTION_BROADCAST, filled in onPush with the connection key, the int push type
     * and the Parcelable payload.
     */
    public static final String DATA_CODE = "data_push_code";
    public static final String DATA_TYPE = "data_push_type";
    public static final String DATA_INFO = "data_push_info";
    //连接状态推送广播
    public static final String ACTION_BROADCAST_CONNECT =
            "com.bradarel.web.socket.core.action.broadcast.connect";
    /**
     * 全部总个数。
     */
    public static final String DATA_CONNECT_TOTAL = "data_connect_total";
    /**
     * 在线个数。
     */
    public static final String DATA_CONNECT_ONLINE = "data_connect_online";
    /**
     * 是否有网络。
     */
    public static final String DATA_CONNECT_NETWORK = "data_connect_network";
    static final String TAG = PushService.class.getName();
    /**
     * Period of timerTask's reconnection check, also used as the first delay of the status log
     * loop.
     */
    private static final long KEEP_ALIVE_INTERVAL = 60000;
    /**
     * Period of the keepAlive loop that queues client heartbeats.
     */
    private static final long KEEP_ALIVE_HEARTBEAT = 15000;
    /**
     * In connect, a connection whose last message is older than this is restarted even when its
     * dispatcher is open; 45000 ms is three heartbeat periods.
     */
    private static final long KEEP_ALIVE_HEARTBEAT_OFFLINE = 45000;
    /**
     * Threshold in notify: once any key has been counted offline more than five times (six or
     * more), the connection-status broadcast is forced.
     */
    private static final int countMax = 5;
    /**
     * Size of the heartbeat pool, so at most three heartbeat writes run at once and any others
     * wait in its queue.
     */
    private static final int thread_pool = 3;

    /**
     * 保持 CPU 运行,屏幕则可能关闭。
     */
    private PowerManager.WakeLock mWakeLock;

    /**
     * Android creates a Service on the main thread, so this Handler posts to the main looper and
     * the three loops never run at the same time.
     */
    private final Handler mHandler = new Handler(Looper.myLooper());
    private final ConcurrentHashMap<String, Thread> mThreadManager = new ConcurrentHashMap<>();
    /**
     * Runs KeepAliveTask so socket writes happen on pool threads rather than on the handler's
     * thread.
     */
    private final ExecutorService mHeartBeat = Executors.newFixedThreadPool(thread_pool);
    /**
     * 连接数据。
     */
    private final ConcurrentHashMap<String, ConnectInfo> mConnect = new ConcurrentHashMap<>();
    /**
     * 约定连接处理对象。
     */
    private final ConcurrentHashMap<String, Dispatcher> mDispatcher = new ConcurrentHashMap<>();
    /**
     * 接收最后一次消息的时间，KEY-连接ID。
     */
    private final ConcurrentHashMap<String, Long> mTime = new ConcurrentHashMap<>();
    /**
     * 离线次数，KEY-连接ID。
     */
    private final ConcurrentHashMap<String, Long> mOffline = new ConcurrentHashMap<>();

    /**
     * Reconnection loop: calls connect() and then reschedules itself 60 s later, until onDestroy
     * or a new command removes it.
     */
    private final Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            connect();
            mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);
        }
    };

    /**
     * Queues one KeepAliveTask for each registered dispatcher whose key has client heartbeat
     * enabled in preferences. It only reaches dispatchers in mDispatcher, which are those that
     * reported a normal state.
     */
    private final Runnable keepAlive = new Runnable() {
        @Override
        public void run() {
            for(Dispatcher dispatcher : mDispatcher.values()) {
                if(Preferences.Connect.isClientHeartBeat(dispatcher.key(), getApplicationContext())) {
                    mHeartBeat.execute(new KeepAliveTask(dispatcher));
                }
            }
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);
        }
    };

    /**
     * Logs each registered dispatcher's key with its isClosed() value every 300000 ms (5 min), so
     * "status:true" means closed.
     */
    private final Runnable mLogRunnable = new Runnable() {
        @Override
        public void run() {
            StringBuilder builder = new StringBuilder();
            for(Dispatcher dispatcher : mDispatcher.values()) {
                builder.append("key:").append(dispatcher.key())
                        .append(" status:").append(dispatcher.isClosed()).append("\n");
            }
            Logger.newInstance().initialize(builder.toString());
            mHandler.postDelayed(mLogRunnable, 300000);
        }
    };

    /**
     * Returns null, so the service can only be started and never bound.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Goes foreground first, then takes a partial wake lock so the CPU keeps the sockets and loops
     * running while the screen is off.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Foreground.startForeground(this);
        acquireWakeLock();
        Logger.v(TAG, "Push Core Service On Create");
    }

    /**
     * START and RESTART both stop the service when no connection is configured. Otherwise they
     * return START_REDELIVER_INTENT, so the system redelivers the same intent if it kills and
     * restarts the service.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without an intent or an action there is nothing to act on, so the service ends itself.
        if(intent == null) {
            stopSelf();
            return super.onStartCommand(null, flags, startId);
        }

        String action = intent.getAction();
        if(action == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        boolean start = action.equals(ACTION_START);
        boolean restart = action.equals(ACTION_RESTART);
        if(start) {
            initialize();
            // An empty connection list leaves nothing to keep alive, so the service ends instead
            // of running empty loops.
            if(mConnect.isEmpty()) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            // Each callback is removed before it is posted, so repeated START or RESTART commands
            // keep one pending copy of each loop rather than adding parallel loops.
            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);

            mHandler.removeCallbacks(keepAlive);
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);

            mHandler.removeCallbacks(mLogRunnable);
            mHandler.postDelayed(mLogRunnable, KEEP_ALIVE_INTERVAL);
            return START_REDELIVER_INTENT;
        } else if(restart) {
            // Unlike START, this does not tear everything down first; connect() restarts only the
            // connections that are closed or silent.
            connect();
            if(mConnect.isEmpty()) {
                stopSelf();
                return super.onStartCommand(intent, flags, startId);
            }

            mHandler.removeCallbacks(timerTask);
            mHandler.postDelayed(timerTask, KEEP_ALIVE_INTERVAL);

            mHandler.removeCallbacks(keepAlive);
            mHandler.postDelayed(keepAlive, KEEP_ALIVE_HEARTBEAT);
            mHandler.removeCallbacks(mLogRunnable);
            mHandler.postDelayed(mLogRunnable, KEEP_ALIVE_INTERVAL);
            return START_REDELIVER_INTENT;
        } else if(action.equals(ACTION_STOP)) {
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Leaves foreground, then closes every dispatcher and interrupts its thread. It cancels
        // the three loops so none reconnects afterwards and releases the wake lock last.
        super.onDestroy();
        Foreground.stopForeground(this);
        stop();
        mHandler.removeCallbacks(timerTask);
        mHandler.removeCallbacks(keepAlive);
        mHandler.removeCallbacks(mLogRunnable);
        releaseWakeLock();
        Logger.v(TAG, "Push Core Service On Destroy");
    }

    /**
     * 心跳线程。
     */
    private class KeepAliveTask implements Runnable {
        Dispatcher dispatcher;

        KeepAliveTask(@NonNull Dispatcher dispatcher) {
            this.dispatcher = dispatcher;
        }

        /**
         * Runs on the mHeartBeat pool. A dispatcher that is already closed is dropped from
         * mDispatcher and not written to. Otherwise a PushResponseInfo built from 1 and 0 is
         * serialized and written. Any exception closes the dispatcher, and the next connect() pass
         * restarts it because it counts as closed.
         */
        @Override
        public void run() {
            try {
                String key = dispatcher.key();
                if(dispatcher.isClosed()) {
                    mDispatcher.remove(key);
                    return;
                }
                // A new formatter is made on each run because SimpleDateFormat is not thread-safe
                // and these tasks run on up to three pool threads.
                String format = "HH:mm:ss";
                SimpleDateFormat sdfNormal = new SimpleDateFormat(format, Locale.getDefault());
                String message = key + " keep alive heart beat time " + sdfNormal.format(new Date());
                Logger.i(TAG, message);

                byte[] heartbeat = ByteUtils.toBytes(new PushResponseInfo(1, 0));
                dispatcher.write(heartbeat);
            } catch(Exception e) {
                Logger.w(TAG, Logger.toString(e));
                dispatcher.close();
            }
        }
    }

    /**
     * 获得一个{@link PowerManager.WakeLock}对象。
     */
    private synchronized void acquireWakeLock() {
        // Only one lock is ever held, so a call while it is held does nothing. The timeout is
        // 30*24*60*60*1000 = 2,592,000,000 ms (30 days); the long literal 1000L keeps that product
        // from overflowing int.
        if(mWakeLock == null) {
            PowerManager manager = (PowerManager) getSystemService(POWER_SERVICE);
            mWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, PushService.class.getName());
            if(mWakeLock != null) mWakeLock.acquire(30 * 24 * 60 * 60 * 1000L);
        }
    }

    /**
     * 释放{@link PowerManager.WakeLock}对象。
     */
    private synchronized void releaseWakeLock() {
        // Resetting the field to null lets acquireWakeLock create a new lock later and turns a
        // second release into a no-op.
        if(mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
    }

    /**
     * 获得套接字需要的认证数据。
     *
     * @param info 连接数据。
     */
    private byte[] bytes(@NonNull ConnectInfo info) {
        // Builds the login payload handed to the dispatcher. Account and password come from the
        // login status stored for the connection code. Server id, remote IP and MAC come from
        // preferences, with null IP and MAC becoming "". App version, device serial and terminal
        // type 4 are added. With no stored login, or if any step throws, it returns an empty
        // array, and start() still creates the dispatcher with it.
        try {
            String code = info.code;
            LoginStatus subject = Preferences.Auth.getLoginStatus(code, getApplicationContext());
            if(subject == null) {
                return new byte[0];
            }

            long id = Preferences.Connect.getServerId(getApplicationContext(), info);
            String name = subject.account;
            String pwd = subject.password;
            String remoteIp = Objects.toString(Preferences.Connect.getRemoteIp(getApplicationContext()), "");
            String mac = Objects.toString(Preferences.Connect.getMac(getApplicationContext()), "");
            int terminalType = 4;
            String version = AppUtils.getAppVersion(getApplicationContext());
            String serialNumber = AppUtils.getSerialNumber();
            LoginInfo loginInfo = new LoginInfo(2, id, name, pwd, version,
                    serialNumber, remoteIp, mac, terminalType);
            return ByteUtils.toBytes(loginInfo);
        } catch(Exception e) {
            return new byte[0];
        }
    }

    /**
     * Treats a missing map entry as 0. In connect this makes a key with no recorded time look
     * silent for now - 0 ms, far above 45000, so it is restarted.
     */
    private long value(Long value) {
        return value == null ? 0 : value;
    }

    /**
     * 保存 Push 服务进程和线程。
     */
    private synchronized void thread(@NonNull String key, long pid, long tid) {
        // Stores "pid-tid" under the connection code in the private push_thread preferences; for
        // example, process 1234 and thread 56 give "1234-56". onPush checks its caller against
        // this pair.
        String name = "push_thread";
        SharedPreferences preferences = getSharedPreferences(name, MODE_PRIVATE);
        String val = pid + "-" + tid;
        preferences.edit().putString(key, val).apply();
    }

    /**
     * 获得 Push 服务进程。
     */
    private synchronized long[] getThread(@NonNull String key) {
        // Reads the pair saved by thread(). A key never saved gets the default "0-0", which gives
        // {0, 0}; no app process has pid 0, so onPush drops pushes for that key.
        String name = "push_thread";
        SharedPreferences preferences = getSharedPreferences(name, MODE_PRIVATE);
        String val = preferences.getString(key, "0-0");
        if(val != null) {
            String[] array = val.split("-");
            long pid = Long.parseLong(array[0]);
            long tid = Long.parseLong(array[1]);
            return new long[]{pid, tid};
        }
        return new long[0];
    }

    /**
     * 创建连接。
     */
    private synchronized void start(@NonNull ConnectInfo info) {
        // Replaces any existing connection for this code. It closes and forgets the old
        // dispatcher, interrupts the thread tracked for it and any live thread with the name
        // KeyUtils derives from the key, then builds a fresh dispatcher.
        String key = info.code;
        Dispatcher dispatcher = mDispatcher.get(key);
        if(dispatcher != null) {
            dispatcher.close();
            mDispatcher.remove(key);
        }

        Thread thread = mThreadManager.get(key);
        if(thread != null) {
            thread.interrupt();
        }
        interrupt(key);

        boolean clientHeartBeat = Preferences.Connect.isClientHeartBeat(key, getApplicationContext());
        PushConfig config = new PushConfig();
        config.mPushListener = this;
        config.client_heart_beat = clientHeartBeat;
        // A proxied connection, or the global WebSocket preference, selects the WebSocket
        // dispatcher with a URI built from key and push port. Otherwise a raw socket to host and
        // push port is used.
        if(info.isProxy() || Preferences.Connect.isUseWebSocket(getApplicationContext())) {
            String uri = URL.getWebSocketUri(key, info.pushPort, getApplicationContext());
            // The new dispatcher is not put into mDispatcher here. onInitialized adds it only on a
            // normal state, so until then connect() and keepAlive treat the key as closed.
            dispatcher = new PushWebSocketDispatcher(key, uri, bytes(info), config);
            dispatcher.listener(this);
            thread = new Thread(dispatcher);
            mThreadManager.put(key, thread);
            thread.start();
        } else {
            String host = info.host;
            int port = info.pushPort;
            dispatcher = new PushSocketDispatcher(key, host, port, bytes(info), config);
            dispatcher.listener(this);
            thread = new Thread(dispatcher);
            mThreadManager.put(key, thread);
            thread.start();
        }
        String message = "start push service code " + info.code + " host " + info.host;
        Logger.d(TAG, message);
        message += "\n" + getThreadLog();
        Logger.newInstance().initialize(message);
    }

    /**
     * 根据Key获得线程并销毁。
     */
    private synchronized void interrupt(@NonNull String key) {
        // Interrupts the first live thread whose name equals the one KeyUtils gives this key. This
        // reaches such a thread even if mThreadManager no longer refers to it.
        String threadName = KeyUtils.getThreadName(key);
        Map<Thread, StackTraceElement[]> allStackTraces = Thread.getAllStackTraces();
        for(Map.Entry<Thread, StackTraceElement[]> map : allStackTraces.entrySet()) {
            Thread thread = map.getKey();
            if(threadName.equals(thread.getName())) {
                thread.interrupt();
                break;
            }
        }
    }

    /**
     * 打印线程日志。
     */
    private synchronized String getThreadLog() {
        // Lists the process id and, for every live thread whose name starts with
        // com_bradarel_thread, its name, id, state and interrupted flag. Only start() uses it, for
        // its log.
        StringBuilder builder = new StringBuilder();
        int pid = android.os.Process.myPid();
        builder.append("PID:").append(pid);
        Map<Thread, StackTraceElement[]> map = Thread.getAllStackTraces();
        for(Map.Entry<Thread, StackTraceElement[]> entry : map.entrySet()) {
            Thread thread = entry.getKey();
            String name = thread.getName();
            if(name.startsWith("com_bradarel_thread")) {
                builder.append("\n").append("Thread:")
                        .append(name).append("(").append(thread.getId()).append(")")
                        .append(" status:").append(thread.getState())
                        .append(" interrupted:").append(thread.isInterrupted());
            }
        }
        return builder.toString();
    }

    /**
     * 销毁连接。
     */
    private synchronized void stop() {
        // Closes every dispatcher and interrupts every tracked thread, then clears dispatchers,
        // last-message times and offline counts. mConnect and mThreadManager keep their contents.
        for(Dispatcher dispatcher : mDispatcher.values()) {
            dispatcher.close();
        }
        for(Thread thread : mThreadManager.values()) {
            thread.interrupt();
        }
        mDispatcher.clear();
        mTime.clear();
        mOffline.clear();
    }

    /**
     * 清空并重新连接所有。
     */
    private synchronized void initialize() {
        // Full reset used by START: tears everything down, reloads the list keyed by code (when
        // codes repeat, the last entry wins) and starts every connection.
        stop();
        mConnect.clear();
        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(getApplicationContext());
        for(ConnectInfo info : connectList) {
            mConnect.put(info.code, info);
        }
        for(ConnectInfo info : mConnect.values()) {
            start(info);
        }
    }

    /**
     * 根据连接状态和最后消息时间重新连接服务地址。
     */
    private synchronized void connect() {
        // Reloads the list the same way, then restarts only keys whose dispatcher is missing or
        // closed, or whose last message is older than 45 s. For example, a last message at T
        // checked at T+50000 gives time 50000 > 45000, so start() runs even though the socket
        // looks open.
        mConnect.clear();
        List<ConnectInfo> connectList = Preferences.Connect.getConnectList(getApplicationContext());
        for(ConnectInfo info : connectList) {
            mConnect.put(info.code, info);
        }
        for(ConnectInfo info : mConnect.values()) {
            String key = info.code;
            boolean closed = true;
            Dispatcher dispatcher = mDispatcher.get(key);
            if(dispatcher != null && !dispatcher.isClosed()) {
                closed = false;
            }
            long offline = value(mTime.get(key));
            long time = (System.currentTimeMillis() - offline);
            String message = "keep alive code " + key + " closed " + closed + " time " + time;
            Logger.d(TAG, message);
            if(closed || time > KEEP_ALIVE_HEARTBEAT_OFFLINE) {
                start(info);
            }
        }
    }

    /**
     * 即时通知APP连接状态，提示用户。
     */
    private synchronized void notify(String key, boolean connect) {
        // Counts failures per key: a successful start clears the count and each close adds one.
        // The status broadcast is sent when every configured connection has a registered
        // dispatcher, when there is no network, or when any key has failed more than five times.
        // For example, 3 configured and 3 registered sends total 3 and online 3; 3 and 2 with
        // network and few failures sends nothing.
        if(connect) {
            mOffline.remove(key);
        } else {
            mOffline.put(key, value(mOffline.get(key)) + 1);
        }
        //达到连接离线次数最大值
        boolean over = false;
        Collection<Long> values = mOffline.values();
        for(Long value : values) {
            if(value > countMax) {
                over = true;
                break;
            }
        }

        int all = mConnect.size();
        int online = mDispatcher.size();
        boolean equals = all == online;

        boolean connected = NetWorkValidator.isConnected(getApplicationContext());
        if(equals || !connected || over) {
            Intent intent = new Intent(ACTION_BROADCAST_CONNECT);
            intent.putExtra(DATA_CONNECT_TOTAL, all);
            intent.putExtra(DATA_CONNECT_ONLINE, online);
            intent.putExtra(DATA_CONNECT_NETWORK, connected);
            sendBroadcast(intent);
        }
    }

    @Override
    public void onPush(String key, int type, Parcelable info) {
        // Runs on the calling dispatcher's thread. A push is forwarded only from the process
        // recorded by onInitialized for this key, and for raw sockets also only from the recorded
        // thread. Pushes from any other thread, such as one left over from an earlier start() for
        // the same key, are dropped and that thread is interrupted.
        long[] id = getThread(key);
        int pid = android.os.Process.myPid();
        long tid = Thread.currentThread().getId();
        String message = "pid " + id[0] + " " + pid + " tid " + id[1] + " " + tid
                + " key " + key + " > " + info;
        Logger.i(TAG, message);
        Dispatcher dispatcher = mDispatcher.get(key);
        if(dispatcher instanceof PushWebSocketDispatcher) {
            // 远程的WebSocket，一个连接一个进程并不区分线程
            if(id[0] != pid) {
                Thread.currentThread().interrupt();
                return;
            }
        } else if(id[0] != pid || id[1] != tid) {
            Thread.currentThread().interrupt();
            return;
        }
        // Explicit broadcast to SocketPushReceiver, set through setClassName, carrying the key,
        // type and payload under the DATA_ extras.
        Intent intent = new Intent(ACTION_BROADCAST);
        intent.putExtra(DATA_CODE, key);
        intent.putExtra(DATA_TYPE, type);
        intent.putExtra(DATA_INFO, info);
        intent.setClassName(getApplicationContext(), SocketPushReceiver.class.getName());
        sendBroadcast(intent);
    }

    /**
     * Keeps the last message time per key. connect() subtracts it from System.currentTimeMillis(),
     * so it is expected in milliseconds.
     */
    @Override
    public void onPushTime(String key, long time) {
        mTime.put(key, time);
    }

    /**
     * On a normal state, records the process and thread of this callback as the owner of the key
     * and registers the dispatcher. It starts the silence timer at now and clears the failure
     * count. Any other state is handled exactly as a close.
     */
    @Override
    public void onInitialized(String code, Dispatcher dispatcher, SocketState state) {
        String message = code + " push service initialized state " + state;
        Logger.v(TAG, message);
        if(state == SocketState.normal) {
            int pid = android.os.Process.myPid();
            long tid = Thread.currentThread().getId();
            thread(code, pid, tid);
            mDispatcher.put(code, dispatcher);
            mTime.put(code, System.currentTimeMillis());
            notify(code, true);
        } else {
            onClosed(code, state);
        }
    }

    @Override
    public void onClosed(String key, SocketState state) {
        String message = key + " push service closed";
        Logger.e(TAG, message);
        mDispatcher.remove(key);
        mTime.remove(key);
        notify(key, false);
    }

    /**
     * 停止 Push 服务进程。
     */
    public static void stop(Context context) {
        // stopService ends the service directly without calling onStartCommand, so onDestroy does
        // the teardown.
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(ACTION_STOP);
        context.stopService(intent);
    }

    /**
     * 启动 Push 服务进程。
     */
    public static void start(Context context) {
        // Sends RESTART when the service already runs, so live connections survive, and START
        // otherwise. From Android O, startForegroundService obliges the service to call
        // startForeground soon after, which onCreate does through Foreground.startForeground.
        Intent intent = new Intent(context, PushService.class);
        intent.setAction(isRunning(context) ? ACTION_RESTART : ACTION_START);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Checks at most 20 running services for this class name; if this service is beyond the first
     * 20 returned, it reports false and START is sent.
     */
    private static boolean isRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningServiceInfo> list = manager.getRunningServices(20);
        if(list != null && !list.isEmpty()) {
            for(ActivityManager.RunningServiceInfo info : list) {
                if(info.service.getClassName().equals(PushService.class.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 前台服务通知用户服务已启动。
     */
    public static class Foreground extends Service {

        private static synchronized void start(@NonNull Context context) {
            Intent intent = new Intent(context, Foreground.class);
            context.startService(intent);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        }

        private static synchronized void stop(@NonNull Context context) {
            Intent intent = new Intent(context, Foreground.class);
            context.stopService(intent);
        }

        /**
         * Does nothing below Android O. Otherwise it creates the low-importance channel, shows the
         * app name and running text as this service's foreground notification, then starts the
         * Foreground helper service.
         */
        private static synchronized void startForeground(Service service) {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
            String name = service.getString(R.string.app_name);
            String content = service.getString(R.string.app_running);
            // The channel must exist before a foreground notification can be posted on it.
            NotificationManager manager = (NotificationManager) service.getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel("com.bradarel.foreground", name, NotificationManager.IMPORTANCE_LOW));
            NotificationCompat.Builder builder = new
                    NotificationCompat.Builder(service, "com.bradarel.foreground");
            builder.setContentTitle(name);
            builder.setContentText(content);
            builder.setSmallIcon(R.mipmap.icon);
            builder.setAutoCancel(true);
            // The notification uses the fixed id 10000 on the "com.bradarel.foreground" channel.
            service.startForeground(10000, builder.build());
            start(service);
        }

        /**
         * Only on Android O and later, matching startForeground; the true argument also removes
         * the notification.
         */
        private static synchronized void stopForeground(Service service) {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                service.stopForeground(true);
            }
        }

        @Override
        public void onCreate() {
            super.onCreate();
            Foreground.startForeground(this);
        }

        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
            // Every start command stops the helper at once, so it lives only from onCreate to its
            // first command, and onDestroy then leaves foreground.
            Foreground.stop(this.getApplicationContext());
            return super.onStartCommand(intent, flags, startId);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            Foreground.stopForeground(this);
        }

        @Override
        public IBinder onBind(Intent intent) {
            return null;
        }
    }
}
