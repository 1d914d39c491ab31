/*
 * Decides how a server can be reached: direct socket to its LAN address, its hostname, its remote
 * IP, or a WebSocket proxy. verifyMainServer and verifyContactServer first reuse a mode cached
 * through StateManager; only when none is cached (0) do they probe. Each probe runs on its own
 * thread and writes a success flag into a map shared only within that call. The caller spins until
 * a shared queue is drained, which happens once every probe has finished. The winning mode is then
 * stored with StateManager.setConnectMode, so later calls for the same server code skip probing.
 */
package com.bradarel.logic.manage;

import android.content.Context;

import com.bradarel.cache.Logs;
import com.bradarel.model.ServerInfo;
import com.bradarel.service.push.WebSocketConnecter;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.PreferencesUtils;

import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

public class NetworkVerify {

    private static final String TAG = NetworkVerify.class.getName();

    // 网络验证关键字
    static final String KEY_INTRANET = "INTRANET"; // 局域网
    /**
     * Keys into the per-call result map, each paired with a fixed mode value: intranet 2, hostname
     * 3, IP 4, proxy 5. These are the same codes StateManager.getConnectMode returns, and 0 means
     * no mode is known.
     */
    static final String KEY_HOSTNAME = "HOSTNAME"; // 主机
    static final String KEY_IP = "IP"; // IP地址
    static final String KEY_POXY = "POXY";

    /**
     * 验证主服务器连接状态。
     *
     * @param context
     * @param info
     * @return
     */
    public static int verifyMainServer(Context context, ServerInfo info) {
        // A non-zero cached mode is returned as is, with no network check, so a stale mode stays
        // in use until something resets it to 0.
        int type = StateManager.getConnectMode(info.getServerCode(), context);

        // 0 表示尚未确定连接模式
        if (type == 0) {
            // Setting values: 1 probes all four routes, 2 to 5 probe only one, so mode 2 can only
            // ever yield 2 or 0.
            int mode = PreferencesUtils.getSettingConnectMode(context);

            // 按设置的连接方式验证：1.全部 2.局域网 3.主机名 4.IP 5.代理
            switch (mode) {
                case 1:
                    type = verifyAll(info, context);
                    break;

                case 2:
                    type = verifyIntranet(info, context);
                    break;

                case 3:
                    type = verifyLHostName(info, context);
                    break;

                case 4:
                    type = verifyIP(info, context);
                    break;

                case 5:
                    type = verifyPoxy(info, context);
                    break;

                // An unrecognised setting leaves type at 0, and nothing is stored, so the next
                // call reads the setting again.
                default:
                    break;
            }
        }

        // Returns 0 when every attempted route failed; any other value has already been cached by
        // the verify method that produced it.
        return type;
    }

    /**
     * 验证其他服务器连接状态。
     *
     * @param context
     * @param info
     * @return
     */
    public static int verifyContactServer(Context context, ServerInfo info) {
        // Unlike verifyMainServer, this ignores the user's connect-mode setting and always probes
        // every route when nothing is cached.
        int type = StateManager.getConnectMode(info.getServerCode(), context);
        if (type == 0) {
            type = verifyAll(info, context);
        }
        return type;
    }

    /**
     * 通过所有可能解析到的服务器地址，验证获取当前网络的连接状态和连接地址。
     *
     * @param info
     * @return
     */
    private static int verifyAll(final ServerInfo info, final Context context) {

        Logs.v(TAG, info.getServerCode() + " verifyAll");

        // Written by the probe threads and read by this thread after the wait, so it must be
        // thread-safe; a key is present only when its probe succeeded.
        final ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        // Serves as a countdown rather than a work list: each probe thread is offered once here,
        // and each connect method polls exactly one element on every path. The queue therefore
        // empties only after all probes have returned, no matter which element each poll removes.
        final ConcurrentLinkedQueue<Thread> queue = new ConcurrentLinkedQueue<>();
        int type = 0;

        try {
            // All four probes run at once, so the total wait is roughly the slowest probe, about 2
            // seconds for the proxy timeout plus any name lookup, rather than the sum.
            Thread local = new Thread() {
                @Override
                public void run() {
                    Logs.d(TAG, "connectLocalIpBySocket Thread start");
                    if (connectIntranet(info, queue)) {
                        map.put(KEY_INTRANET, 2);
                    }
                }
            };
            // Every offer happens before the wait loop starts, so an early poll from a fast thread
            // cannot make the loop see an empty queue too soon.
            queue.offer(local);
            local.start();

            Thread hostname = new Thread() {
                @Override
                public void run() {
                    Logs.d(TAG, "connectHostnameBySocket Thread start");
                    if (connectHostName(info, queue)) {
                        map.put(KEY_HOSTNAME, 3);
                    }
                }
            };
            queue.offer(hostname);
            hostname.start();

            Thread cloud = new Thread() {
                @Override
                public void run() {
                    Logs.d(TAG, "connectRemoteIpBySocket Thread start");
                    if (connectIp(info, queue)) {
                        map.put(KEY_IP, 4);
                    }
                }
            };
            queue.offer(cloud);
            cloud.start();

            Thread poxy = new Thread() {
                @Override
                public void run() {
                    Logs.d(TAG, "connectPoxyByWebSocket Thread start");
                    if (connectPoxy(info, queue)) {
                        map.put(KEY_POXY, 5);
                    }
                }
            };
            queue.offer(poxy);
            poxy.start();

            // Spins on the calling thread until all four probes have polled. Probes that never
            // reach their poll would keep this loop running.
            while (!queue.isEmpty()) {
                // loop.
            }

        } catch (Exception e) {
            Logs.print(e);
        }

        // Picks the result by fixed priority, not by finishing order: intranet, then hostname,
        // then IP, then proxy. For example, if hostname and IP both connect, the map holds
        // HOSTNAME=3 and IP=4, and 3 is stored and returned. The null check comes first because
        // unboxing a missing Integer would throw.
        if (map.get(KEY_INTRANET) != null && map.get(KEY_INTRANET) == 2) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_INTRANET");
            StateManager.setConnectMode(info.getServerCode(), 2, context);
            type = 2;
        } else if (map.get(KEY_HOSTNAME) != null && map.get(KEY_HOSTNAME) == 3) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_HOSTNAME");
            StateManager.setConnectMode(info.getServerCode(), 3, context);
            type = 3;
        } else if (map.get(KEY_IP) != null && map.get(KEY_IP) == 4) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_IP");
            StateManager.setConnectMode(info.getServerCode(), 4, context);
            type = 4;
        } else if (map.get(KEY_POXY) != null && map.get(KEY_POXY) == 5) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_POXY");
            StateManager.setConnectMode(info.getServerCode(), 5, context);
            type = 5;
        }

        return type;
    }

    /**
     * 验证局域网连接状态和连接地址。
     *
     * @param info
     * @param context
     * @return
     */
    private static int verifyIntranet(final ServerInfo info, final Context context) {
        Logs.v(TAG, info.getServerCode() + " verifyIntranet");

        // Same scheme as verifyAll, but with one probe. A failure returns 0 and stores nothing, so
        // the next call probes again.
        final ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        final ConcurrentLinkedQueue<Thread> queue = new ConcurrentLinkedQueue<>();
        int type = 0;
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    if (connectIntranet(info, queue)) {
                        map.put(KEY_INTRANET, 2);
                    }
                }
            };
            queue.offer(thread);
            thread.start();

            while (!queue.isEmpty()) {
                // loop.
            }
        } catch (Exception e) {
            Logs.print(e);
        }

        if (map.get(KEY_INTRANET) != null && map.get(KEY_INTRANET) == 2) {
            Logs.v(TAG, info.getServerCode() + " check network  connect MODE_INTRANET");
            StateManager.setConnectMode(info.getServerCode(), 2, context);
            type = 2;
        }

        return type;
    }

    /**
     * 验证主机名连接状态和连接地址 。
     *
     * @param info
     * @param context
     * @return
     */
    private static int verifyLHostName(final ServerInfo info, final Context context) {
        Logs.v(TAG, info.getServerCode() + " verifyLHostName");

        final ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        final ConcurrentLinkedQueue<Thread> queue = new ConcurrentLinkedQueue<>();
        int type = 0;
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Mode 3 is recorded only when the hostname socket connects. The LAN and IP
                    // routes are not tried here, even when they might work.
                    if (connectHostName(info, queue)) {
                        map.put(KEY_HOSTNAME, 3);
                    }
                }
            };
            queue.offer(thread);
            thread.start();

            while (!queue.isEmpty()) {
                // loop.
            }
        } catch (Exception e) {
            Logs.print(e);
        }

        if (map.get(KEY_HOSTNAME) != null && map.get(KEY_HOSTNAME) == 3) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_HOSTNAME");
            StateManager.setConnectMode(info.getServerCode(), 3, context);
            type = 3;
        }

        return type;
    }

    /**
     * 验证远程IP连接状态和连接地址。
     *
     * @param info
     * @param context
     * @return
     */
    private static int verifyIP(final ServerInfo info, final Context context) {
        Logs.v(TAG, info.getServerCode() + " verifyIP");

        final ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        final ConcurrentLinkedQueue<Thread> queue = new ConcurrentLinkedQueue<>();
        int type = 0;
        try {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // Only the remote IP route is probed, and on success mode 4 is cached for this
                    // server code.
                    if (connectIp(info, queue)) {
                        map.put(KEY_IP, 4);
                    }
                }
            };
            queue.offer(thread);
            thread.start();

            while (!queue.isEmpty()) {
                // loop.
            }
        } catch (Exception e) {
            Logs.print(e);
        }

        if (map.get(KEY_IP) != null && map.get(KEY_IP) == 4) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_IP");
            StateManager.setConnectMode(info.getServerCode(), 4, context);
            type = 4;
        }

        return type;
    }

    /**
     * 通过WebSocket代理地址，验证获取当前网络的连接状态。
     *
     * @return
     */
    private static int verifyPoxy(final ServerInfo info, final Context context) {

        Logs.v(TAG, info.getServerCode() + " verifyPoxy");

        final ConcurrentHashMap<String, Integer> map = new ConcurrentHashMap<>();
        final ConcurrentLinkedQueue<Thread> queue = new ConcurrentLinkedQueue<>();
        int type = 0;

        try {
            Thread poxy = new Thread() {
                @Override
                public void run() {
                    // Only the proxy route is probed. Its timeout is twice that of the socket
                    // probes, so this call waits up to about 2 seconds.
                    if (connectPoxy(info, queue)) {
                        map.put(KEY_POXY, 5);
                    }
                }
            };
            queue.offer(poxy);
            poxy.start();

            while (!queue.isEmpty()) {
                // loop.
            }

        } catch (Exception e) {
            Logs.print(e);
        }

        if (map.get(KEY_POXY) != null && map.get(KEY_POXY) == 5) {
            Logs.v(TAG, info.getServerCode() + " check network connect MODE_POXY");
            StateManager.setConnectMode(info.getServerCode(), 5, context);
            type = 5;
        }

        return type;
    }

    /**
     * 通过Socket连接局域网地址。如果连接成功返回true，否则返回false。
     *
     * @param info
     * @param queue
     * @return
     */
    private static boolean connectIntranet(ServerInfo info, ConcurrentLinkedQueue<Thread> queue) {
        boolean flag = false;
        String ip = info.getLocalIp();
        int port = info.getFilePort();
        // An empty address or a non-positive port skips the attempt. The else branch still polls
        // the queue, so the waiting caller is released.
        if (ip != null && ip.length() > 0 && port > 0) {
            try {
                // Creating the address from a literal IP string needs no DNS lookup; the connect
                // timeout below limits only the TCP handshake.
                InetSocketAddress inetAddr = new InetSocketAddress(ip, port);
                Socket sock = new Socket();
                // Succeeds only if a TCP connection to the file port opens within 1000 ms. Nothing
                // is sent; the socket is closed right away.
                sock.connect(inetAddr, 1000);
                sock.close();
                flag = true;
                Logs.i(TAG, info.getServerCode() + " success connect MODE : " + ip);
            } catch (Exception e) {
                Logs.w(TAG, info.getServerCode() + " fail connect " + ip + " : " + e.getMessage());
            } finally {
                // In finally, so the queue is polled whether the connect succeeded or threw,
                // keeping the one-poll-per-probe count.
                queue.poll();
            }
        } else {
            queue.poll();
        }

        return flag;
    }

    /**
     * 通过Socket连接主机名地址。如果连接成功返回true，否则返回false。
     *
     * @param info
     * @param queue
     * @return
     */
    private static boolean connectHostName(ServerInfo info, ConcurrentLinkedQueue<Thread> queue) {
        boolean flag = false;
        String hostname = info.getHostname();
        int port = info.getFilePort();
        if (hostname != null && hostname.length() > 0 && port > 0) {
            try {
                // Unlike the IP probes, a hostname may need a DNS lookup here, which happens while
                // the address is built, before the 1000 ms connect timeout starts.
                InetSocketAddress inetAddr = new InetSocketAddress(hostname, port);
                Socket sock = new Socket();
                sock.connect(inetAddr, 1000);
                sock.close();
                flag = true;
                Logs.i(TAG, info.getServerCode() + " success connect MODE : " + hostname);
            } catch (Exception e) {
                Logs.w(TAG, info.getServerCode() + " fail connect " + hostname + " : " + e.getMessage());
            } finally {
                queue.poll();
            }
        } else {
            queue.poll();
        }

        return flag;
    }

    /**
     * 通过Socket连接远程IP地址。如果连接成功返回true，否则返回false。
     *
     * @param info
     * @param queue
     * @return
     */
    private static boolean connectIp(ServerInfo info, ConcurrentLinkedQueue<Thread> queue) {
        boolean flag = false;
        String remoteIp = info.getRemoteIp();
        int port = info.getFilePort();
        // Same checks and single poll as connectIntranet, applied to the remote IP with the same
        // file port.
        if (remoteIp != null && remoteIp.length() > 0 && port > 0) {
            try {
                InetSocketAddress inetAddr = new InetSocketAddress(remoteIp, port);
                Socket sock = new Socket();
                sock.connect(inetAddr, 1000);
                sock.close();
                flag = true;
                Logs.i(TAG, info.getServerCode() + " success connect MODE : " + remoteIp);
            } catch (Exception e) {
                Logs.w(TAG, info.getServerCode() + " fail connect " + remoteIp + " : " + e.getMessage());
            } finally {
                queue.poll();
            }
        } else {
            queue.poll();
        }

        return flag;
    }

    /**
     * 通过WebSocket连接代理地址。如果连接成功返回true，否则返回false。
     *
     * @param info
     * @param queue
     * @return
     */
    private static boolean connectPoxy(ServerInfo info, ConcurrentLinkedQueue<Thread> queue) {
        boolean flag = false;
        String code = info.getServerCode();
        // The proxy uses its own WebSocket port field, not the file port, and no port check is
        // made here; only the built URL is tested for emptiness.
        int port = info.getFilePortWs();
        String remoteUrl = HostUtils.getPoxyURL(code, port);
        if (remoteUrl != null && remoteUrl.length() > 0) {
            try {
                WebSocketConnecter client = WebSocketConnecter.getInstance(remoteUrl, WebSocketConnecter.DraftMode.Draft_17);
                // Connect timeout of 2000 ms, after which connectBlocking returns false, as a
                // failed handshake does.
                client.setConnectTimeout(2000);
                // connectBlocking waits for the handshake, so the success flag reflects a
                // completed WebSocket open rather than a started attempt.
                if (client.connectBlocking()) {
                    flag = true;
                    Logs.i(TAG, info.getServerCode() + " success connect MODE : " + remoteUrl);
                } else {
                    Logs.w(TAG, info.getServerCode() + " fail connect " + remoteUrl);
                }

                // Reached only when no exception was thrown, after either outcome of the
                // handshake; the connection is used as a probe and not kept.
                client.close();
            } catch (Exception e) {
                Logs.print(e);
            } finally {
                // Polls once on every path, the same as the socket probes, so verifyAll and
                // verifyPoxy stop waiting.
                queue.poll();
            }
        } else {
            queue.poll();
        }

        return flag;
    }
}
