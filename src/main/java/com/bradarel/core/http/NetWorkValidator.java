package com.bradarel.core.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.bradarel.app.Logger;
import com.bradarel.core.http.retrofit.Retrofit;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * Network state and reachability of a server's addresses (local, domain, remote, proxy).
 * Joined from webservice.NetWorkValidator for the core.http generation.
 */
public class NetWorkValidator {

    private static final String TAG = NetWorkValidator.class.getName();

    public enum Mode {
        mode_none,
        mode_ip_internal,
        mode_domain,
        mode_ip_remote,
        mode_proxy,
    }

    /**
     * One address of a server to probe: the mode it stands for and the URL to ask.
     */
    public static final class ValidatorInfo {
        public Mode mode;
        public String url;
        public String code;

        public ValidatorInfo(Mode mode, String url, String code) {
            this.mode = mode;
            this.url = url;
            this.code = code;
        }

        public static ValidatorInfo getLocalValidatorInfo(ServerInfo server) {
            return make(server, server.getLocalAddress(), Mode.mode_ip_internal, null);
        }

        public static ValidatorInfo getHostValidatorInfo(ServerInfo server) {
            return make(server, server.getHostnameAddress(), Mode.mode_domain, null);
        }

        public static ValidatorInfo getRemoteValidatorInfo(ServerInfo server) {
            return make(server, server.getRemoteAddress(), Mode.mode_ip_remote, null);
        }

        public static ValidatorInfo getProxyValidatorInfo(ServerInfo server) {
            return make(server, server.getProxyAddress(), Mode.mode_proxy, server.serverCode + ".");
        }

        private static ValidatorInfo make(ServerInfo server, ServerInfo.Address address, Mode mode, String prefix) {
            if (address == null || address.host == null || address.host.isEmpty()) {
                return null;
            }
            String protocol = server.useSSL ? "https" : "http";
            String host = prefix == null ? address.host : prefix + address.host;
            String context = server.webContext == null ? "" : server.webContext;
            String url = protocol + "://" + host + ":" + address.webPort + "/" + context;
            return new ValidatorInfo(mode, url, server.serverCode);
        }
    }

    /**
     * 返回当前网络连接状态。
     */
    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isAvailable();
    }

    /**
     * 当前 WiFi 网络是否已连接。
     */
    @SuppressWarnings("deprecation")
    public static boolean isWifiNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return false;
        NetworkInfo info = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return info != null && info.getState() == NetworkInfo.State.CONNECTED;
    }

    /**
     * Probes every address at once (run it off the main thread) and returns the first mode, in
     * list order, whose address answers; mode_none when none does. Each address gets 3 seconds.
     */
    public static Mode connect(List<ValidatorInfo> list) {
        Mode mode = Mode.mode_none;
        if (list == null || list.isEmpty()) {
            return mode;
        }
        ExecutorService service = Executors.newFixedThreadPool(list.size());
        try {
            ArrayList<Future<Mode>> futures = new ArrayList<>();
            for (ValidatorInfo info : list) {
                futures.add(service.submit(() -> Retrofit.validator(info)));
            }
            for (Future<Mode> future : futures) {
                try {
                    mode = future.get(3000, TimeUnit.MILLISECONDS);
                    if (mode != Mode.mode_none) {
                        break;
                    }
                } catch (Exception e) {
                    Logger.w(TAG, Logger.toString(e));
                }
            }
        } finally {
            service.shutdown();
        }
        return mode;
    }
}
