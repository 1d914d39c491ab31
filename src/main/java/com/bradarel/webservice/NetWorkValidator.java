/*
 * Checks the device's network state and probes whether servers can be reached. isConnected and
 * isWifiNetWork ask ConnectivityManager, and getIpv4 reads the device's own address. The
 * Mode-returning connect overloads run Retrofit.validator on worker threads through
 * ConnectCallable. One probes a single V with a 10-second limit. The other probes a list in
 * parallel and picks the first non-none Mode in list order. The boolean overloads test a raw TCP
 * socket or a WebSocket connection directly.
 */
package com.bradarel.webservice;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.bradarel.log.Log;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.service.core.WebSocketClient;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class NetWorkValidator {

    private static final String TAG = NetWorkValidator.class.getName();

    /**
     * 0 无
     */
    public static final int mode_none = 0;

    /**
     * 1 内网 IP
     */
    public static final int mode_ip_internal = 1;

    /**
     * 2 域名
     */
    public static final int mode_domain = 2;

    /**
     * 3 外网 IP
     */
    public static final int mode_ip_remote = 3;

    /**
     * 4 代理服务
     */
    public static final int mode_proxy = 4;

    /**
     * The declaration order matches the int constants, so ordinal() equals the int for the same
     * name. Reordering the values would break that match.
     */
    public enum Mode {
        mode_none,
        mode_ip_internal,
        mode_domain,
        mode_ip_remote,
        mode_proxy,
    }

    /**
     * 验证对象，存储需要验证 HOST 的模式和地址
     */
    public static final class V {

        public Mode mode; // 使用模式
        public String url; // 模式对应的地址

        public V(Mode mode, String url) {
            this.mode = mode;
            this.url = url;
        }
    }

    /**
     * 返回当前网络连接状态。
     *
     * @param context 应用程序上下文。
     * @return true 当前存在有效的网络连接；false 则反之。
     */
    public static boolean isConnected(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a ConnectivityManager, or without an active network, the method reports false.
        if (connectivityManager == null) return false;

        // [android.permission.ACCESS_NETWORK_STATE]
        NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
        if (activeNetInfo != null) {
            return activeNetInfo.isAvailable();
        }
        return false;
    }

    /**
     * 当前 WiFi 网络是否已连接。
     */
    public static boolean isWifiNetWork(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null) return false;

        NetworkInfo wifiInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Only the Wi-Fi network in the CONNECTED state counts. A connecting or suspended Wi-Fi
        // gives false.
        return (wifiInfo != null && wifiInfo.getState() == NetworkInfo.State.CONNECTED);
    }

    /**
     * 获取本机 IPv4 地址，WiFi 与移动网络的获取方式不同
     */
    public static String getIpv4(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // 已经连接上了一个WiFi
        NetworkInfo netWiFi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netWiFi != null && netWiFi.isConnected()) {
            WifiManager wifiManager = (WifiManager) context.getApplicationContext()
                    .getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            // The int holds the first octet in its lowest byte. For example, 0x0101A8C0 becomes
            // 192.168.1.1. Masking with 0xff removes the sign bits that >> shifts in.
            int ipAddress = wifiInfo.getIpAddress();
            StringBuilder sb = new StringBuilder();
            sb.append(ipAddress & 0xff).append(".");
            sb.append((ipAddress >> 8) & 0xff).append(".");
            sb.append((ipAddress >> 16) & 0xff).append(".");
            sb.append((ipAddress >> 24) & 0xff);
            return sb.toString();
        }
        // 移动网络
        NetworkInfo netMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (netMobile != null && netMobile.isConnected()) {
            try {
                // Returns the first non-loopback address of any interface, in enumeration order.
                // The address family is not checked.
                List<NetworkInterface> allNetInterfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
                for (NetworkInterface netInterface : allNetInterfaces) {
                    List<InetAddress> addresses = Collections.list(netInterface.getInetAddresses());
                    for (InetAddress address : addresses) {
                        if (!address.isLoopbackAddress()) {
                            return address.getHostAddress();
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Returned when neither Wi-Fi nor mobile is connected, or when no address is found.
        return "0.0.0.0";
    }

    /**
     * 在线程池中检测服务器 HOST 的可用性
     */
    private static final class ConnectCallable implements Callable<Mode> {

        V v;
        String code;
        /**
         * A weak reference, so the probe can find the context already collected by the time it
         * runs.
         */
        WeakReference<Context> mContext;

        ConnectCallable(V detect, String code, Context context) {
            v = detect;
            this.code = code;
            this.mContext = new WeakReference<>(context);
        }

        @Override
        public Mode call() {
            return Retrofit.validator(v, code, mContext.get());
        }
    }

    /**
     * 验证 HOST 的可用性 - 需要在子线程中执行
     *
     * @param code     服务器编码
     * @param c        {@link Context}
     * @param detect   待检测 HOST
     * @return {@link Mode#mode_none} (失败) 或 有效的验证模式
     */
    public static Mode connect(String code, Context c, V detect) {
        Mode mode;
        // A new executor is made for each call. shutdown() in finally stops new submissions, but a
        // probe that timed out is not cancelled and may keep running.
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Future<Mode> future = executorService.submit(new ConnectCallable(detect, code, c));
        try {
            // A timeout, an interruption or an exception inside the probe all give mode_none.
            mode = future.get(10000, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Log.w(TAG, Log.get(e));
            mode = Mode.mode_none;
        } finally {
            executorService.shutdown();
        }
        return mode;
    }

    /**
     * 验证 HOST 的可用性 - 需要在子线程中执行
     * <pre>
     * 每个地址最多等待 3 秒，验证到一个有效的模式 {@link Mode} 时就返回。
     * </pre>
     *
     * @param code    服务器编码
     * @param c       应用程序上下文
     * @param detect  待检测的 HOST
     * @return {@link Mode#mode_none} (失败) 或 有效的验证模式
     */
    public static Mode connect(String code, Context c, ArrayList<V> detect) {
        Mode mode = Mode.mode_none;
        try {
            // Returning early here also avoids newFixedThreadPool(0), which throws
            // IllegalArgumentException.
            if (detect == null || detect.isEmpty()) {
                return mode;
            }
            // One thread per entry, so all probes start at once.
            ExecutorService executorService = Executors.newFixedThreadPool(detect.size());
            ArrayList<Future<Mode>> futures = new ArrayList<>();
            for (V v : detect) {
                Future<Mode> future = executorService.submit(new ConnectCallable(v, code, c));
                futures.add(future);
            }
            // Results are read in list order, so an earlier entry wins even if a later one
            // finished first. Each get waits up to 3 seconds from when it starts. With three
            // entries that all hang, the total wait can reach about 9 seconds.
            for (Future<Mode> future : futures) {
                try {
                    mode = future.get(3000, TimeUnit.MILLISECONDS);
                    if (mode != Mode.mode_none) {
                        // Breaking leaves the remaining probes running. shutdown() does not
                        // interrupt them.
                        break;
                    }
                } catch (Exception e) {
                    // A failed get leaves mode at its previous value, which is still mode_none,
                    // and the next entry is tried.
                    Log.w(TAG, Log.get(e));
                }
            }
            executorService.shutdown();
        } catch (Exception e) {
            Log.w(TAG, Log.get(e));
            mode = Mode.mode_none;
        }
        return mode;
    }

    /**
     * 建立与 HOST 之间的套接字连接
     */
    public static boolean connect(String host, int port, int timeout) {
        // try-with-resources closes the socket whether or not the connection succeeds.
        try (Socket socket = new Socket()) {
            socket.setSoTimeout(timeout); // 接收数据超时
            SocketAddress socketAddress = new InetSocketAddress(host, port);
            // The same timeout applies to both connecting and reading; the socket is closed
            // after the check.
            socket.connect(socketAddress, timeout); // 连接超时
            // True once the TCP handshake completes; no data is sent.
            return true;
        } catch (Exception e) {
            Log.w(NetWorkValidator.class.getName(), Log.get(e));
        }
        return false;
    }

    /**
     * 建立与 HOST 的 WebSocket 连接。
     */
    public static boolean connect(final String host, final int timeout) {
        try {
            WebSocketClient client = WebSocketClient.getInstance(host);
            client.setSoTimeout(timeout);
            client.setConnectTimeout(timeout);
            // The same timeout in milliseconds is set for both the connection and the socket. The
            // result of connectBlocking is returned, and any exception gives false.
            boolean connected = client.connectBlocking();
            if (connected) {
                return true;
            }
        } catch (Exception e) {
            Log.w(NetWorkValidator.class.getName(), Log.get(e));
        }
        return false;
    }
}
