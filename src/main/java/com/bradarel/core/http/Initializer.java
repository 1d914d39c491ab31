/*
 * Drives app start-up and server discovery in two phases. A validator run probes each candidate
 * server on a background thread and turns it into a ConnectInfo. For first-start or search runs,
 * it then asks the main server for its full accessible server list, saves that list and probes it
 * again. Reached endpoints are saved, settings are fetched from each one, and once every reply or
 * failure is counted the listener gets one OK or ERROR, posted to the creating thread's Handler.
 * The Validator type carried through each step decides which branch follows.
 */
package com.bradarel.core.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.api.LoginWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.core.services.ServicesManager;
import com.bradarel.model.ResultToString;
import com.bradarel.model.Settings;
import com.bradarel.utils.SafetyUtils;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

public class Initializer {

    private final static String TAG = Initializer.class.getName();
    /**
     * Synthetic server code for a server typed in by host and port; OnResultCallback replaces it
     * with the real code once the server list is known.
     */
    private final static String CODE_LOCAL_IP = "code-local-ip";
    public static final int OK = 0;
    private static final int ERROR = -1;
    private final Context mContext;
    private final Handler mHandler;
    /**
     * Optional; every call site checks it for null, so a flow without a listener runs silently.
     */
    private OnInitializeListener mListener;
    /**
     * Counts outstanding settings requests from loadSettings; the callback that brings it to zero
     * or below reports the result.
     */
    private final AtomicInteger mSettingLoader;

    /**
     * The single_ steps run phase one on one server and fetch the full list. initialize and search
     * validate the fetched list. update revalidates a stored list and quietly refreshes it.
     */
    private enum Validator {
        /**
         * 初始化
         */
        single_initialize,
        /**
         * 搜索
         */
        single_search,
        initialize,
        search,
        update
    }

    private Initializer(Context context) {
        // Bound to the constructing thread's Looper, so background results posted here reach the
        // listener on that thread; construct it on a thread that has one.
        mHandler = new Handler(Looper.myLooper());
        mSettingLoader = new AtomicInteger();
        mContext = context;
    }

    /**
     * Returns a fresh instance on every call; no state is shared between calls.
     */
    public static Initializer instance(Context context) {
        return new Initializer(context);
    }

    public Initializer OnInitializeListener(OnInitializeListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * <pre>
     *     desc   : 初始化应用.
     * </pre>
     */
    public void initialize() {
        // A saved code leads to revalidating the stored servers; without one, the properties
        // server is bootstrapped instead.
        String code = Preferences.Connect.code(mContext);
        Logger.d(TAG, "start app code " + code);
        if (code != null && !code.isEmpty()) {
            ArrayList<ServerInfo> list = Preferences.Connect.getServerList(mContext);
            String message = "initialize app server list " + Json.toJson(list);
            Logger.d(TAG, message);
            Logger.newInstance().initialize(message);
            // Fails when the stored list is empty or when any server in it has no address at all.
            if (isEmpty(list)) {
                if (mListener != null) {
                    mListener.onInitialize(ERROR);
                }
                return;
            }
            // CaiTing servers skip probing and take the first server's internal address as given.
            if (Preferences.Connect.isCaiTingServer(mContext)) {
                executeCaiTingConfig(list.get(0));
            } else {
                ValidatorNetworkRunnable.execute(code, list, Validator.update, this);
            }
        } else {
            initializeProperties();
        }
    }

    /**
     * <pre>
     *     desc   : 搜索服务器配置.
     *     params : code 服务器编号.
     * </pre>
     */
    public void search(String code) {
        // Without a control URL the code cannot be looked up, so the flow ends with ERROR.
        String url = Preferences.Connect.getControlUrl(mContext);
        if (url == null) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }
        Retrofit.get(url).create(LoginWebService.class)
                .search(code).enqueue(new StringCallback() {
                    @Override
                    protected void onResponse(String response) {
                        if (!Json.check(response)) {
                            onFailure();
                            return;
                        }
                        ArrayList<ServerInfo> source = Json.fromJson(response, new TypeToken<ArrayList<ServerInfo>>() {
                        }.getType());
                        if (source.isEmpty()) {
                            onFailure();
                            return;
                        }
                        // Keeps only the first entry whose serverCode equals the requested code; a
                        // reply without that code is treated as failure.
                        ArrayList<ServerInfo> list = new ArrayList<>();
                        for (ServerInfo server : source) {
                            if (server.serverCode.equals(code)) {
                                list.add(server);
                                break;
                            }
                        }
                        if (list.isEmpty()) {
                            onFailure();
                            return;
                        }
                        // Running services are stopped before the newly found server is probed.
                        ServicesManager.newInstance(mContext).stop();
                        ValidatorNetworkRunnable.execute(code, list, Validator.single_search, Initializer.this);
                    }

                    @Override
                    protected void onFailure() {
                        if (mListener != null) {
                            mListener.onInitialize(ERROR);
                        }
                    }
                });
    }

    /**
     * <pre>
     *     desc   : 搜索服务器配置.
     *     params : host 服务器地址.
     *              port WEB端口.
     * </pre>
     */
    public void search(String host, int port, String webContext, boolean useSSL) {
        // Builds a one-off server entry from user input; it carries the synthetic code and only a
        // local address.
        ServerInfo server = new ServerInfo();
        server.serverId = 0;
        server.serverCode = CODE_LOCAL_IP;
        server.serverName = host;
        server.webContext = webContext;
        // The local address string is pipe-separated: host, web port, then the fixed values 8003
        // and 8006. For example, host h and port 8080 give h|8080|8003|8006.
        server.localString = host + "|" + port + "|" + 8003 + "|" + 8006;
        server.remoteString = "";
        server.hostnameString = "";
        server.proxyString = "";
        server.useSSL = useSSL;
        ArrayList<ServerInfo> list = new ArrayList<>();
        list.add(server);
        ValidatorNetworkRunnable.execute(server.serverCode, list, Validator.single_search, this);
    }

    /**
     * Asks the main endpoint for the accessible server list; OnResultCallback continues according
     * to type.
     */
    private void updateAccessibleServerList(String code, ArrayList<ConnectInfo> list, Validator type) {
        ConnectInfo connect = getMainConnect(code, list);
        if (connect == null) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }
        Retrofit.get(URL.url(connect)).create(LoginWebService.class)
                .getAccessibleServerList().enqueue(new OnResultCallback(code, type));
    }

    /**
     * A single endpoint is treated as the main one whatever its code. With several, the one
     * matching code is chosen, and null means none matched.
     */
    private ConnectInfo getMainConnect(String code, ArrayList<ConnectInfo> source) {
        if (source.size() == 1) {
            return source.get(0);
        }
        for (ConnectInfo element : source) {
            if (code.equals(element.code)) {
                return element;
            }
        }
        return null;
    }

    /**
     * One server with all four addresses null makes the whole list count as empty: for two servers
     * where only the second has none, the result is true.
     */
    private boolean isEmpty(ArrayList<ServerInfo> list) {
        if (list.isEmpty()) return true;
        for (ServerInfo server : list) {
            boolean isLocalAddressNull = server.getLocalAddress() == null;
            boolean isRemoteAddressNull = server.getRemoteAddress() == null;
            boolean isHostnameAddressNull = server.getHostnameAddress() == null;
            boolean isProxyAddressNull = server.getProxyAddress() == null;
            if (isLocalAddressNull && isRemoteAddressNull && isHostnameAddressNull && isProxyAddressNull) {
                return true;
            }
        }
        return false;
    }

    /**
     * Records the server as reached over its internal address, saves that one endpoint and loads
     * settings reporting OK.
     */
    private void executeCaiTingConfig(ServerInfo server) {
        ArrayList<ConnectInfo> list = new ArrayList<>();
        list.add(new ConnectInfo(server, NetWorkValidator.Mode.mode_ip_internal));
        Preferences.Connect.setConnect(list, mContext);
        loadSettings(list, OK);
    }

    private void initializeProperties() {
        // Used when no code is saved. The properties server becomes the saved code and the
        // one-entry stored server list before phase one runs.
        ServerInfo server = Preferences.Connect.getProperties(mContext);
        Logger.newInstance().initialize(Json.toJson(server));
        if (server == null) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }
        Preferences.Connect.setCode(server.serverCode, mContext);
        ArrayList<ServerInfo> list = new ArrayList<>();
        list.add(server);
        Preferences.Connect.setServer(list, mContext);
        if (Preferences.Connect.isCaiTingServer(mContext)) {
            executeCaiTingConfig(server);
        } else {
            ValidatorNetworkRunnable.execute(server.serverCode, list, Validator.single_initialize, this);
        }
    }

    /**
     * Runs one validation step off the calling thread: probe every server, then branch on the step
     * type.
     */
    private static final class ValidatorNetworkRunnable implements Runnable {

        private final String mCode;
        private final Validator mType;
        private final ArrayList<ServerInfo> mServerList;
        private final Initializer mInitializer;

        private ValidatorNetworkRunnable(String code, ArrayList<ServerInfo> list,
                                         Validator type, Initializer initializer) {
            mCode = code;
            // Copies the list so later changes by the caller do not affect the probe.
            mServerList = new ArrayList<>(list);
            mType = type;
            mInitializer = initializer;
        }

        /**
         * <pre>
         *     desc   : 验证网络.
         *     params : code 配置编号
         *              list 服务器配置
         *              type 验证类型
         *              initializer
         * </pre>
         */
        public static void execute(String code, ArrayList<ServerInfo> list,
                                   Validator type, Initializer initializer) {
            Runnable runnable = new ValidatorNetworkRunnable(code, list, type, initializer);
            // Each step gets its own new thread.
            Thread thread = new Thread(runnable);
            thread.start();
        }

        @Override
        public void run() {
            Logger.w(TAG, "validator network runnable mac and ip and dns");
            Retrofit.loadMacRemoteIpDns(mInitializer.mContext);
            Logger.w(TAG, "validator network runnable connect");
            ArrayList<ConnectInfo> connects = new ArrayList<>();
            int size = mServerList.size();
            // A single server is probed directly on this thread; several are probed in parallel,
            // with one pool thread each.
            if (size == 1) {
                connects.add(make(mServerList.get(0)));
            } else {
                ExecutorService service = Executors.newFixedThreadPool(size);
                ArrayList<Future<ConnectInfo>> futures = new ArrayList<>();
                for (ServerInfo server : mServerList) {
                    futures.add(service.submit(new ConnectCallable(server)));
                }
                // Futures are read in submission order, so connects keeps server order. A probe
                // that throws is logged and dropped, which can leave fewer endpoints than servers.
                for (Future<ConnectInfo> future : futures) {
                    try {
                        connects.add(future.get());
                    } catch (Exception e) {
                        Logger.w(TAG, Logger.toString(e));
                    }
                }
                // All tasks have finished by this point; shutdown only releases the pool threads.
                service.shutdown();
            }
            Logger.w(TAG, "validator network runnable result");
            // With no endpoint at all, the flow ends with ERROR posted to the Handler.
            if (connects.isEmpty()) {
                mInitializer.mHandler.post(() -> {
                    if (mInitializer.mListener != null) {
                        mInitializer.mListener.onInitialize(ERROR);
                    }
                });
                return;
            }
            // Phase one uses the probe only to reach the main server and fetch the full list.
            if (mType == Validator.single_initialize || mType == Validator.single_search) {
                mInitializer.updateAccessibleServerList(mCode, connects, mType);
            } else if (mType == Validator.update) {
                int result = OK;
                // update reports ERROR when the saved code's server was not reached. It still
                // saves the endpoints and loads settings, then refreshes the stored list without
                // involving the listener.
                if (!isConnected(mCode, connects)) {
                    result = ERROR;
                }
                Preferences.Connect.setConnect(connects, mInitializer.mContext);
                mInitializer.loadSettings(connects, result);
                mInitializer.updateAccessibleServerList(mCode, connects, Validator.update);
            } else if (mType == Validator.initialize) {
                int result = OK;
                if (!isConnected(mCode, connects)) {
                    result = ERROR;
                }
                Preferences.Connect.setConnect(connects, mInitializer.mContext);
                mInitializer.loadSettings(connects, result);
            } else if (mType == Validator.search) {
                int result = OK;
                if (!isConnected(mCode, connects)) {
                    result = ERROR;
                }
                if (result == ERROR) {
                    mInitializer.mHandler.post(() -> {
                        if (mInitializer.mListener != null) {
                            mInitializer.mListener.onInitialize(ERROR);
                        }
                    });
                } else {
                    Preferences.Connect.setConnect(connects, mInitializer.mContext);
                    mInitializer.loadSettings(connects, OK);
                }
            }
        }

        /**
         * True only when an endpoint with the given code reached a mode other than 0; for example,
         * code A present with mode 0 gives false.
         */
        private boolean isConnected(String code, ArrayList<ConnectInfo> list) {
            for (ConnectInfo connect : list) {
                if (connect.code.equals(code) && connect.isConnected()) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Collects every address kind the server defines, in the order local, hostname, remote, proxy,
     * skipping absent ones, and lets NetWorkValidator.connect choose the mode. A mode outside the
     * four known ones yields an endpoint with mode 0.
     */
    public static ConnectInfo make(ServerInfo server) {
        ArrayList<NetWorkValidator.ValidatorInfo> list = new ArrayList<>();
        NetWorkValidator.ValidatorInfo local = NetWorkValidator.ValidatorInfo.getLocalValidatorInfo(server);
        if (local != null) {
            list.add(local);
        }
        NetWorkValidator.ValidatorInfo host = NetWorkValidator.ValidatorInfo.getHostValidatorInfo(server);
        if (host != null) {
            list.add(host);
        }
        NetWorkValidator.ValidatorInfo remote = NetWorkValidator.ValidatorInfo.getRemoteValidatorInfo(server);
        if (remote != null) {
            list.add(remote);
        }
        NetWorkValidator.ValidatorInfo proxy = NetWorkValidator.ValidatorInfo.getProxyValidatorInfo(server);
        if (proxy != null) {
            list.add(proxy);
        }
        NetWorkValidator.Mode mode = NetWorkValidator.connect(list);
        return new ConnectInfo(server, mode);
    }

    /**
     * Lets make run on the executor so that several servers are probed at once.
     */
    private static final class ConnectCallable implements Callable<ConnectInfo> {

        private final ServerInfo mServer;

        ConnectCallable(ServerInfo server) {
            this.mServer = server;
        }

        @Override
        public ConnectInfo call() {
            return make(mServer);
        }
    }

    /**
     * Handles the accessible-server-list reply; what it does depends on the step type it was
     * created with.
     */
    private final class OnResultCallback extends StringCallback {

        private final String mCode;
        private final Validator validator;
        private final Initializer initializer;

        OnResultCallback(String code, Validator type) {
            this.mCode = code;
            this.validator = type;
            this.initializer = Initializer.this;
        }

        @Override
        protected void onResponse(String response) {
            // Phase-one replies must be JSON with result -1; anything else goes to onFailure.
            if (validator == Validator.single_initialize || validator == Validator.single_search) {
                if (!Json.check(response)) {
                    onFailure();
                    return;
                }
                AccessibleServerList source = Json.fromJson(response, AccessibleServerList.class);
                if (source.result != -1) {
                    onFailure();
                    return;
                }
                ArrayList<ServerInfo> list = source.data;
                // After a first start, the fetched list replaces the stored one and every server
                // in it is validated.
                if (validator == Validator.single_initialize) {
                    Preferences.Connect.setServer(list, mContext);
                    ValidatorNetworkRunnable.execute(mCode, list, Validator.initialize, initializer);
                }
                if (validator == Validator.single_search) {
                    // With the synthetic code, the real one is worked out from the request URL;
                    // otherwise the searched code is kept.
                    String code = mCode.equals(CODE_LOCAL_IP) ? getCode(list) : mCode;
                    Preferences.Connect.setCode(code, mContext);
                    Preferences.Connect.setServer(list, mContext);
                    ValidatorNetworkRunnable.execute(code, list, Validator.search, initializer);
                }
            } else if (validator == Validator.update) {
                if (!Json.check(response)) return;
                AccessibleServerList source = Json.fromJson(response, AccessibleServerList.class);
                if (source.result != -1) return;
                Preferences.Connect.setServer(source.data, mContext);
            }
        }

        @Override
        protected void onFailure() {
            // A failed search ends with ERROR. A failed first start falls back to the stored list,
            // which initializeProperties set to the properties server, and validates it. Failures
            // during update are ignored.
            if (validator == Validator.single_search) {
                if (mListener != null) {
                    mListener.onInitialize(ERROR);
                }
            } else if (validator == Validator.single_initialize) {
                ArrayList<ServerInfo> list = Preferences.Connect.getServerList(mContext);
                if (isEmpty(list)) {
                    if (mListener != null) {
                        mListener.onInitialize(ERROR);
                    }
                } else {
                    ValidatorNetworkRunnable.execute(mCode, list, Validator.initialize, initializer);
                }
            }
        }

        /**
         * Returns the code of the first server with an address whose host, plus :port unless the
         * port is 80, occurs in getRequestURL(). For example, host h with port 8080 is matched as
         * h:8080, and host h with port 80 as h. Matching is by substring. With no match, the
         * synthetic code is returned.
         */
        private String getCode(ArrayList<ServerInfo> list) {
            for (ServerInfo server : list) {
                ServerInfo.Address localAddress = server.getLocalAddress();
                if (localAddress != null) {
                    String path = localAddress.host + (localAddress.webPort == 80 ? "" : ":" + localAddress.webPort);
                    if (getRequestURL().contains(path)) {
                        return server.serverCode;
                    }
                }
                ServerInfo.Address remoteAddress = server.getRemoteAddress();
                if (remoteAddress != null) {
                    String path = remoteAddress.host + (remoteAddress.webPort == 80 ? "" : ":" + remoteAddress.webPort);
                    if (getRequestURL().contains(path)) {
                        return server.serverCode;
                    }
                }
                ServerInfo.Address hostnameAddress = server.getHostnameAddress();
                if (hostnameAddress != null) {
                    String path = hostnameAddress.host + (hostnameAddress.webPort == 80 ? "" : ":" + hostnameAddress.webPort);
                    if (getRequestURL().contains(path)) {
                        return server.serverCode;
                    }
                }
                ServerInfo.Address proxyAddress = server.getProxyAddress();
                if (proxyAddress != null) {
                    String path = proxyAddress.host + (proxyAddress.webPort == 80 ? "" : ":" + proxyAddress.webPort);
                    if (getRequestURL().contains(path)) {
                        return server.serverCode;
                    }
                }
            }
            return mCode;
        }
    }

    /**
     * Starts one settings request per endpoint, passing 5000L to the Retrofit builder. The counter
     * is set before any request, so early replies cannot reach zero too soon. result is what the
     * listener finally receives, whatever the settings replies say.
     */
    private void loadSettings(ArrayList<ConnectInfo> list, final int result) {
        mSettingLoader.set(list.size());
        for (ConnectInfo connect : list) {
            Retrofit.getBaseUrlRetrofit(URL.url(connect), 5000L, mContext).create(LoginWebService.class)
                    .getSetting().enqueue(new OnSettingCallback(connect.code, result));
        }
    }

    /**
     * Saves one endpoint's settings, tagged with its code, and counts down; the last reply or
     * failure posts the listener result.
     */
    private final class OnSettingCallback extends StringCallback {

        private final String code;
        private final int result;

        private OnSettingCallback(String code, int result) {
            this.code = code;
            this.result = result;
        }

        @Override
        protected void onResponse(String response) {
            // Non-JSON input or result -2 counts as failure, which still counts down.
            if (!Json.check(response)) {
                onFailure();
                return;
            }
            ResultToString source = Json.fromJson(response, ResultToString.class);
            if (source.getResult() == -2) {
                onFailure();
                return;
            }
            String data = source.getData();
            Settings settings;
            // With result -81, the data string goes through SafetyUtils.decodeRC4String before
            // parsing; any other result is parsed as is.
            if (source.getResult() == -81) {
                data = SafetyUtils.decodeRC4String(data);
                Logger.i(TAG, data);
                settings = Json.fromJson(data, Settings.class);
                settings.code = code;
                Preferences.Connect.setSettings(settings, mContext);
            } else {
                settings = Json.fromJson(data, Settings.class);
                settings.code = code;
                Preferences.Connect.setSettings(settings, mContext);
            }
            if (mSettingLoader.decrementAndGet() <= 0) {
                mHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onInitialize(result);
                    }
                });
            }
        }

        @Override
        protected void onFailure() {
            // A failed request still counts down, so one unreachable endpoint cannot hold back the
            // result.
            if (mSettingLoader.decrementAndGet() <= 0) {
                mHandler.post(() -> {
                    if (mListener != null) {
                        mListener.onInitialize(result);
                    }
                });
            }
        }
    }

    /**
     * Receives OK (0) or ERROR (-1); results posted through the Handler arrive on the thread that
     * created the Initializer.
     */
    public interface OnInitializeListener {
        void onInitialize(int result);
    }
}
