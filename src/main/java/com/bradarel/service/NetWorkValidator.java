/*
 * Reports whether the device has a network, and which of a server's addresses can be reached.
 * isConnected and isWifiNetWork read ConnectivityManager's state for each network type. The
 * connect methods probe addresses in parallel with ConnectCallable, using a TCP connect for direct
 * addresses or a WebSocket handshake for the proxy, and report the matching MODE. Every exception
 * in the connect methods is caught, so they return NONE instead of throwing.
 */
package com.bradarel.service;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradarel.log.Log;
import com.bradarel.service.core.WebSocketClient;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class NetWorkValidator {
    private static final String TAG = NetWorkValidator.class.getName();

    /**
     * Connect mode.
     */
    public enum MODE {
        /**
         * None mode.
         */
        NONE,

        /**
         * Locale mode.
         */
        LOCALE,

        /**
         * Host mode.
         */
        HOST,

        /**
         * Remote mode.
         */
        REMOTE,

        /**
         * Proxy mode.
         */
        PROXY
    }

    /**
     * Determine whether there is network.
     *
     * @param context application context, {@link Context#getApplicationContext()}.
     * @return true if network connected, otherwise false.
     */
    public static boolean isConnected(Context context) {
        // Only Wi-Fi and mobile networks are checked, Wi-Fi first. A network of any other type, or
        // a missing ConnectivityManager, gives false.
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            // isAvailable is only logged; the result depends on the CONNECTED state alone.
            Log.i(TAG, "Current net type:  WIFI = " + wifiNetworkInfo.isAvailable());
            return true;
        } else if (mobileNetworkInfo != null && mobileNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
            Log.i(TAG, "Current net type:  MOBILE = " + mobileNetworkInfo.isAvailable());
            return true;
        }
        return false;
    }

    /**
     * Determine whether the wifi mode.
     *
     * @param context application context, {@link Context#getApplicationContext()}.
     * @return true if wifi mode, otherwise false.
     */
    public static boolean isWifiNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }

        NetworkInfo wifiNetworkInfo = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * 依次尝试局域网地址、主机地址、远程地址和websocket代理地址，返回第一个可连接的方式。
     *
     * @param locale served local address.
     * @param host   served host address.
     * @param remote served remote address.
     * @param proxy  websocket proxy address.
     * @param port   served port to connect.
     * @param code   server code.
     * @param c      application context, {@link Context#getApplicationContext()}.
     * @return connect mode.
     */
    public static MODE connect(String locale, String host, String remote,
                               String proxy, int port, String code, Context c) {
        // Each non-null address gets its own thread, so up to four probes run at once.
        ExecutorService executor = Executors.newFixedThreadPool(4);
        try {
            ArrayList<Future<MODE>> futures = new ArrayList<>();
            if (locale != null)
                futures.add(executor.submit(new ConnectCallable(locale, port, MODE.LOCALE, code, c)));
            if (host != null)
                futures.add(executor.submit(new ConnectCallable(host, port, MODE.HOST, code, c)));
            if (remote != null)
                futures.add(executor.submit(new ConnectCallable(remote, port, MODE.REMOTE, code, c)));
            if (proxy != null)
                futures.add(executor.submit(new ConnectCallable(proxy, MODE.PROXY, code, c)));
            // Results are read in submission order, so the priority is locale, host, remote,
            // proxy, whichever finishes first. For example, if host succeeds at once but locale
            // times out after about one second, HOST is returned after that second.
            for (Future future : futures) {
                MODE mode = (MODE) future.get();
                if (mode != MODE.NONE) {
                    // The pool is shut down here on success, and in finally on every other path.
                    executor.shutdown();
                    return mode;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        // Reached when every probe fails, no address is given, or waiting on a probe throws.
        return MODE.NONE;
    }

    /**
     * Connect only served address.
     *
     * @param address served address.
     * @param port    served port to connect.
     * @param code    server code.
     * @param c       application context, {@link Context#getApplicationContext()}.
     * @return connect mode.
     */
    public static MODE connect(String address, int port, String code, Context c) {
        ExecutorService executor = Executors.newFixedThreadPool(1);
        try {
            // A single direct probe, reported as LOCALE on success whatever kind of address it
            // was.
            MODE mode = executor.submit(new ConnectCallable(address, port, MODE.LOCALE, code, c)).get();
            if (mode != MODE.NONE) {
                executor.shutdown();
                return mode;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            executor.shutdown();
        }
        return MODE.NONE;
    }

    private static final class ConnectCallable implements Callable<MODE> {
        WeakReference<Context> mContext;
        String host;
        String code;
        int port;
        MODE mode;

        /**
         * Port 80 is only a default here; the proxy probe passes the host string alone to
         * WebSocketClient and does not use the port.
         */
        ConnectCallable(String host, MODE mode, String code, Context c) {
            this(host, 80, mode, code, c);
        }

        ConnectCallable(String host, int port, MODE mode, String code, Context c) {
            this.host = host;
            this.port = port;
            this.mode = mode;
            this.code = code;
            this.mContext = new WeakReference<>(c);
        }

        @Override
        public MODE call() {
            if (mode != MODE.PROXY) {
                try {
                    InetSocketAddress address = new InetSocketAddress(host, port);
                    Socket socket = new Socket();
                    // The connect times out after 1000 ms, and the socket is closed straight away,
                    // so reaching the port is the whole test.
                    socket.connect(address, 1000);
                    socket.setSoTimeout(1500);
                    socket.close();
                    String format = code + " success connect host > " + host + "  MODE > " + mode;
                    Log.v(TAG, format);
                    if (Log.DEBUG_WRITE) Log.write(format, mContext.get());
                    return mode;
                } catch (Exception e) {
                    String format = code + " fail connect " + host + " : " + e.getMessage() + "  MODE > " + mode;
                    Log.w(TAG, format);
                    if (Log.DEBUG_WRITE) Log.write(format, mContext.get());
                }
            } else {
                try {
                    // getInstance may return null, which counts as a failed probe.
                    WebSocketClient instance = WebSocketClient.getInstance(host, WebSocketClient.DraftMode.Draft_17);
                    if (instance != null) {
                        instance.setConnectTimeout(1000);
                        instance.setSoTimeout(1000);
                        // The client is closed before the result is checked, so it is closed
                        // whether the handshake succeeded or not.
                        boolean connected = instance.connectBlocking();
                        instance.close();
                        if (connected) {
                            String format = code + " success connect host > " + host + "  MODE > " + mode;
                            Log.v(TAG, format);
                            if (Log.DEBUG_WRITE) Log.write(format, mContext.get());
                            return mode;
                        }
                    }
                    String format = code + " fail connect " + host + "  MODE > " + mode;
                    Log.w(TAG, format);
                    if (Log.DEBUG_WRITE) Log.write(format, mContext.get());
                } catch (Exception e) {
                    // Exceptions in the proxy path are only printed, and the probe still returns
                    // NONE.
                    e.printStackTrace();
                }
            }
            return MODE.NONE;
        }
    }
}
