/*
 * Picks the server list for the app, probes every server's routes in the background, stores the
 * servers and the resulting ConnectInfo list through Servers, then fetches settings from each
 * server and reports OK or ERROR to the listener. initialize() chooses the path. With a saved code
 * and saved servers, those servers are revalidated (update). With a saved code but no servers, a
 * fresh list is requested from the control URL. With no code, initializeImpl starts from the
 * bundled properties. ValidatorTask does the probing and hands off to loadSettings. The
 * OnSettingCallback instances count down mSettingLoader, and the one that reaches zero calls the
 * listener.
 */
package com.bradarel.webservice;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.ClouDoc;
import com.bradarel.log.Log;
import com.bradarel.model.ResultToString;
import com.bradarel.model.Settings;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.core.RC4;
import com.bradarel.webservice.api.LoginService;
import com.google.gson.reflect.TypeToken;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.ResponseBody;

import retrofit2.Response;

public class Initializer {

    private static final String TAG = Initializer.class.getCanonicalName();
    /**
     * ERROR and OK are the only values this class passes to OnInitializeListener.onInitialize.
     */
    private static final int ERROR = -1;
    public static final int OK = 0;
    /**
     * Fallback server code used by code(String) when a server has no code of its own.
     */
    public static final String code = "code-ip";
    /**
     * Number of settings requests still outstanding. loadSettings sets it to the number of
     * connections, and every settings response or failure decrements it.
     */
    private final AtomicInteger mSettingLoader = new AtomicInteger();
    private final Context mContext;
    /**
     * May stay null; every report checks for null first, so results are simply dropped without a
     * listener.
     */
    private OnInitializeListener mListener;

    /**
     * Tells ValidatorTask and OnResultCallback what to persist and whom to notify: init and update
     * save results and always load settings, while search and internal save only when the
     * requested code is reachable.
     */
    private enum type {
        init,
        /** 请求数据，更新servers地址信息 **/
        update,
        /** 主动查询 **/
        search,
        /** 内网搜索 **/
        internal
    }

    /**
     * Each instance() call makes a new object, so the counter and listener belong to one run and
     * are not shared between runs.
     */
    private Initializer(Context context) {
        mContext = context;
    }

    public static Initializer instance(Context context) {
        return new Initializer(context);
    }

    /**
     * Must be called before initialize, set or search, because results are reported only to the
     * listener present when they arrive.
     */
    public Initializer OnInitializeListener(OnInitializeListener listener) {
        this.mListener = listener;
        return this;
    }

    /**
     * Never blocks; the result always arrives later through the listener, or not at all when a
     * path returns early without reporting.
     */
    public void initialize() {
        String _code = Servers.code(mContext);
        // 判断服务器数据，存在时，已进行有效性验证
        if (_code != null && _code.isEmpty() == false) {
            ArrayList<ServerInfo> servers = Servers.getServer(mContext);
            // Saved servers are taken as already checked, so they are only re-probed, and a list
            // refresh follows in onPostExecute.
            if (servers.size() > 0) {
                new ValidatorTask(_code, servers, type.update, this).execute();
                return;
            }
            // Servers数据被删除 或 用自定义ServerCode存在 (此时需进行有效性验证，并需进行Settings加载)
            String controlUrl = Servers.controlUrl(mContext);
            // With no saved servers but a control URL, the list is requested again under the saved
            // code; without a control URL nothing stored can be used, so ERROR is reported at
            // once.
            if (controlUrl != null) {
                load(_code);
            } else {
                // 中控Url被删除，保存Code, IP等信息也无任何意义(直接返回失败)
                if (mListener != null) {
                    mListener.onInitialize(ERROR);
                }
            }
            return;
        }
        initializeImpl();
    }

    /**
     * Connects to a manually entered address. The first server from the bundled properties lends
     * its code and address object. Host and web port are replaced, and a new single-server list is
     * validated in internal mode, which probes only the local URL.
     */
    public void set(String ipaddress, int port, String webContext, boolean ssl) {
        String properties = Servers.properties(mContext);

        // An empty properties string gives ERROR straight away; make would otherwise be handed no
        // JSON.
        if (properties.isEmpty()) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }

        ArrayList<ServerInfo> serverList = make(properties);
        // Expects the properties to hold at least one server entry.
        ServerInfo server = serverList.get(0);

        ServerInfo.Address address = server.getLocal();
        address.setHost(ipaddress);
        address.setWebPort(port);

        String _code = code(server.getServerCode());

        // The new ServerInfo keeps only the edited local address, so the remote, host-name and
        // proxy routes of the parsed entry are dropped, and serverId 0 marks it as manual.
        server = new ServerInfo();
        server.setServerCode(_code);
        server.setServerId(0);
        server.setServerName(ipaddress);
        server.setWebContext(webContext);
        server.setLocal(address);
        server.setUseSSL(ssl);
        serverList.clear();
        serverList.add(server);

        new ValidatorTask(_code, serverList, type.internal, this).execute();
    }

    /**
     * Asks the control server for the server list of another code. The reply goes through
     * OnResultCallback as search, and nothing is saved unless that code proves reachable.
     */
    public void search(String code) {
        String controlUrl = Servers.controlUrl(mContext);

        if (controlUrl == null) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }

        Retrofit.get(controlUrl)
                .create(LoginService.class)
                .search(code)
                .enqueue(new OnResultCallback(code, type.search));
    }

    /**
     * Returns silently without a control URL; callers have already checked it or taken the no-URL
     * branch themselves.
     */
    private void load(String code) {
        String controlUrl = Servers.controlUrl(mContext);

        if (controlUrl == null) {
            return;
        }

        Retrofit.get(controlUrl)
                .create(LoginService.class)
                .search(code)
                .enqueue(new OnResultCallback(code, type.init));
    }

    /**
     * Refreshes the stored server list after an update validation; OnResultCallback only saves the
     * reply and reports nothing.
     */
    private void update(String code) {
        String controlUrl = Servers.controlUrl(mContext);
        if (controlUrl == null) {
            return;
        }

        Retrofit.get(controlUrl)
                .create(LoginService.class)
                .search(code)
                .enqueue(new OnResultCallback(code, type.update));
    }

    /**
     * Example: code(null) and code("") give "code-ip", while code("abc") gives "abc".
     */
    public static String code(String code) {
        return (code == null || code.isEmpty()) ? Initializer.code : code;
    }

    /**
     * 更新服务器信息【阻塞式调用】
     */
    public static synchronized boolean execute(Context mContext) {
        try {
            String _code = Servers.code(mContext);
            String controlUrl = Servers.controlUrl(mContext);
            if (controlUrl == null) {
                return false;
            }

            Response<ResponseBody> response = Retrofit.get(controlUrl)
                    .create(LoginService.class)
                    .search(_code)
                    .execute();

            if (response.code() != 200) {
                return false;
            }

            ResponseBody body = response.body();
            if (body == null) {
                return false;
            }
            String json = new String(body.bytes(), StandardCharsets.UTF_8);
            if (Json.check(json) == false) {
                return false;
            }
            ArrayList<ServerInfo> serverList = make(json);
            if (serverList.isEmpty()) {
                return false;
            }

            int size = serverList.size();
            ArrayList<ConnectInfo> connectList = new ArrayList<>();
            // One thread per server so all servers are probed at once; the isEmpty check above
            // keeps the pool size at least 1, which newFixedThreadPool requires.
            ExecutorService es = Executors.newFixedThreadPool(size);

            ArrayList<Future<ConnectInfo>> futures = new ArrayList<>();
            for (ServerInfo server : serverList) {
                Future<ConnectInfo> future = es.submit(new ConnectCallable(server, mContext));
                futures.add(future);
            }
            // Futures are read in submission order, so results follow the server order; a server
            // whose probe threw is logged and left out, so connectList can be shorter than
            // serverList.
            for (Future<ConnectInfo> future : futures) {
                try {
                    connectList.add(future.get());
                } catch (Exception e) {
                    Log.w(TAG, Log.get(e));
                }
            }
            Servers.setServer(serverList, mContext);
            Servers.setConnect(connectList, mContext);

            es.shutdown();
            return true;
        } catch (Exception e) {
            Log.e(TAG, Log.get(e));
        }
        return false;
    }

    /**
     * First-run path with no saved code. The first server from the bundled properties sets the
     * code, and a matching entry in the cip asset may replace its local host and port. Code and
     * servers are saved before any validation.
     */
    private void initializeImpl() {
        String properties = Servers.properties(mContext);

        if (properties.isEmpty()) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }
        //noinspection DataFlowIssue
        ArrayList<ServerInfo> serverList = make(properties);
        ServerInfo server = serverList.get(0);
        String _code = code(server.getServerCode());
        ArrayList<CIP> cips = items(mContext);

        if (cips.size() > 0) {
            for (CIP cip : cips) {
                // The first cip entry with the same code wins because of the break; entries for
                // other codes are ignored.
                if (cip.code.equals(_code)) {
                    ServerInfo.Address address = server.getLocal();
                    address.setHost(cip.ip);
                    address.setWebPort(cip.port);

                    server.setLocal(address);
                    serverList.set(0, server);
                    break;
                }
            }
        }

        Servers.setCode(_code, mContext);
        Servers.setServer(serverList, mContext);

        String controlUrl = Servers.controlUrl(mContext);
        // Without a control URL the bundled list is validated as is; with one, a fresh list is
        // fetched and validated from the OnResultCallback init branch.
        if (controlUrl == null) {
            new ValidatorTask(_code, serverList, type.init, this).execute();
            return;
        }

        // 保存服务器信息，需加载服务器相关配置信息
        load(_code);
    }

    /**
     * Turns the server JSON array into ServerInfo objects, one per ServerBiz, converting each of
     * the four address strings through ServerBiz.toAddress.
     */
    public static ArrayList<ServerInfo> make(String json) {
        ArrayList<ServerBiz> bizList = Json.fromJson(json, new TypeToken<ArrayList<ServerBiz>>() {
        }.getType());
        ArrayList<ServerInfo> serverList = new ArrayList<>();

        for (ServerBiz biz : bizList) {
            ServerInfo server = new ServerInfo();
            server.setServerId(biz.getServerId());
            server.setServerCode(biz.getServerCode());
            server.setServerName(biz.getServerName());
            server.setWebContext(biz.getWebContext());
            server.setLocal(biz.toAddress(biz.getLocalString()));
            server.setRemote(biz.toAddress(biz.getRemoteString()));
            server.setHost(biz.toAddress(biz.getHostnameString()));
            server.setProxy(biz.toAddress(biz.getProxyString()));
            server.setUseSSL(biz.isUseSSL());
            serverList.add(server);
        }
        return serverList;
    }

    public static NetWorkValidator.V internal(ServerInfo server) {
        String protocol = server.isUseSSL() ? "https" : "http";
        String webContext = server.getWebContext();
        ServerInfo.Address local = server.getLocal();
        String host = local.getHost();
        int webPort = local.getWebPort();
        String url = protocol + "://" + host + ":" + webPort + "/" + webContext;
        return new NetWorkValidator.V(NetWorkValidator.Mode.mode_ip_internal, url);
    }

    /**
     * Probes one server. Candidate URLs are added in the order local, host name, remote, proxy,
     * skipping any null address. NetWorkValidator.connect returns a mode for them, and the
     * Mode-based ConnectInfo constructor turns that mode into host, ports and mode number.
     */
    public static ConnectInfo make(ServerInfo server, Context context) {
        ArrayList<NetWorkValidator.V> vs = new ArrayList<>();
        String serverCode = server.getServerCode();
        String protocol = server.isUseSSL() ? "https" : "http";
        String webContext = server.getWebContext();
        ServerInfo.Address local = server.getLocal();
        ServerInfo.Address host = server.getHost();
        ServerInfo.Address remote = server.getRemote();
        ServerInfo.Address proxy = server.getProxy();

        if (local != null) {
            String ip = local.getHost();
            int webPort = local.getWebPort();
            String url = protocol + "://" + ip + ":" + webPort + "/" + webContext;
            vs.add(new NetWorkValidator.V(NetWorkValidator.Mode.mode_ip_internal, url));
        }

        if (host != null) {
            String hostname = host.getHost();
            int webPort = host.getWebPort();
            String url = protocol + "://" + hostname + ":" + webPort + "/" + webContext;
            vs.add(new NetWorkValidator.V(NetWorkValidator.Mode.mode_domain, url));
        }

        if (remote != null) {
            String ip = remote.getHost();
            int webPort = remote.getWebPort();
            String url = protocol + "://" + ip + ":" + webPort + "/" + webContext;
            vs.add(new NetWorkValidator.V(NetWorkValidator.Mode.mode_ip_remote, url));
        }

        if (proxy != null) {
            String proxyAddress = proxy.getHost();
            int webPort = proxy.getWebPort();
            String url = protocol + "://" + serverCode + "." + proxyAddress + ":" + webPort + "/" + webContext;
            vs.add(new NetWorkValidator.V(NetWorkValidator.Mode.mode_proxy, url));
        }
        NetWorkValidator.Mode mode = NetWorkValidator.connect(serverCode, context, vs);
        return new ConnectInfo(server, mode);
    }

    /**
     * Lets make(server, context) run on an executor thread; it holds only the server and context
     * it was given.
     */
    private static final class ConnectCallable implements Callable<ConnectInfo> {
        ServerInfo mServer;
        Context context;

        ConnectCallable(ServerInfo server, Context context) {
            this.mServer = server;
            this.context = context;
        }

        @Override
        public ConnectInfo call() {
            return make(mServer, context);
        }
    }

    /**
     * Probes the server list off the main thread in doInBackground. onPostExecute then runs on the
     * main thread to save results and continue the flow chosen by mType.
     */
    private static class ValidatorTask extends AsyncTask<Void, ConnectInfo, ArrayList<ConnectInfo>> {
        String mCode;
        ArrayList<ServerInfo> mServerList;
        type mType;
        Initializer mInitializer;

        ValidatorTask(String code, ArrayList<ServerInfo> servers, type type, Initializer initializer) {
            mCode = code;
            mServerList = servers;
            mType = type;
            mInitializer = initializer;
        }

        @Override
        protected void onPreExecute() {
            // For search and internal, ClouDoc.stop runs before probing, and ClouDoc.clear runs
            // after probing in doInBackground.
            if (mType == type.search || mType == type.internal) {
                ClouDoc.stop(mInitializer.mContext);
            }
        }

        @Override
        protected ArrayList<ConnectInfo> doInBackground(Void... voids) {
            // Runs before any probe, on the background thread.
            Retrofit.loadMacAndRemoteIp(mInitializer.mContext);

            ArrayList<ConnectInfo> al = new ArrayList<>();
            int size = mServerList.size();
            if (size == 0) {
                return al;
            }

            // 服务器仅有一台时，不最大线程
            if (size == 1) {
                ServerInfo server = mServerList.get(0);
                if (mType == type.internal) {
                    NetWorkValidator.Mode mode = NetWorkValidator.connect(server.getServerCode(), mInitializer.mContext,
                            internal(server));
                    al.add(new ConnectInfo(server, mode));
                } else {
                    al.add(make(mServerList.get(0), mInitializer.mContext));
                }
            } else {
                // 服务器有多台时，最大线程试验有效性
                ExecutorService es = Executors.newFixedThreadPool(size);
                ArrayList<Future<ConnectInfo>> futures = new ArrayList<>();
                for (ServerInfo server : mServerList) {
                    Future<ConnectInfo> future = es.submit(new ConnectCallable(server, mInitializer.mContext));
                    futures.add(future);
                }
                // A failed probe is logged and skipped, so the list may hold fewer entries than
                // mServerList.
                for (Future<ConnectInfo> future : futures) {
                    try {
                        al.add(future.get());
                    } catch (Exception e) {
                        Log.w(TAG, Log.get(e));
                    }
                }
                es.shutdown();
            }

            if (mType == type.search || mType == type.internal) {
                ClouDoc.clear(mInitializer.mContext, true);
            }

            return al;
        }

        @Override
        protected void onPostExecute(ArrayList<ConnectInfo> connectList) {
            // init saves the servers and connections, then loads settings even when the code is
            // unreachable; OK or ERROR is only carried through to the listener.
            if (mType == type.init) {
                Servers.setServer(mServerList, mInitializer.mContext);
                Servers.setConnect(filter(connectList), mInitializer.mContext);
                int result = isConnected(mCode, connectList) ? OK : ERROR;
                mInitializer.loadSettings(connectList, result);
            } else if (mType == type.update) {
                Servers.setConnect(filter(connectList), mInitializer.mContext);
                int result = isConnected(mCode, connectList) ? OK : ERROR;
                mInitializer.loadSettings(connectList, result);
                // 更新服务器类型，需要再次加载服务器信息(服务器ID大于0并且数量大于0时才进行更新)
                boolean update = mServerList.size() > 0 && mServerList.get(0).getServerId() > 0;
                if (update) {
                    mInitializer.update(mCode);
                }
            } else if (mType == type.search || mType == type.internal) {
                if (isConnected(mCode, connectList)) {
                    Servers.setCode(mCode, mInitializer.mContext);
                    Servers.setServer(mServerList, mInitializer.mContext);
                    Servers.setConnect(connectList, mInitializer.mContext);
                    mInitializer.loadSettings(connectList, OK);
                } else if (mInitializer.mListener != null) {
                    mInitializer.mListener.onInitialize(ERROR);
                }
            }
        }

        /**
         * Looks at the first entry whose code matches. Mode 0, meaning none of the four routes,
         * counts as unreachable, and a code missing from the list gives false.
         */
        private boolean isConnected(String code, ArrayList<ConnectInfo> connectList) {
            for (ConnectInfo connect : connectList) {
                if (connect.code.equals(code)) {
                    return connect.mode != 0;
                }
            }
            return false;
        }

        @SuppressWarnings("SameReturnValue")
        private ArrayList<ConnectInfo> filter(ArrayList<ConnectInfo> items) {
            return items;
        }
    }

    /**
     * An empty list reports ERROR whatever result was passed. Otherwise one settings request goes
     * to every connection, including unreachable ones at mode 0. The listener gets the earlier
     * result once all of them finish, so settings failures never change it.
     */
    private void loadSettings(ArrayList<ConnectInfo> connectList, int result) {
        if (connectList.isEmpty()) {
            if (mListener != null) {
                mListener.onInitialize(ERROR);
            }
            return;
        }
        // Set before any request is queued, so no callback can count down below the total early.
        mSettingLoader.set(connectList.size());

        for (ConnectInfo info : connectList) {
            Retrofit.get(URL.url(info))
                    .create(LoginService.class)
                    .setting()
                    .enqueue(new OnSettingCallback(info.code, result));
        }
    }

    /**
     * One entry of the cip asset: a server code with the local host and web port to use for it.
     */
    private static class CIP {
        public String code;
        public String ip;
        public int port;
    }

    private static ArrayList<CIP> items(Context context) {
        try {
            InputStream inputStream = context.getAssets().open("cip");
            byte[] bytes = new byte[1024 * 4];
            // A single read into a 4096-byte buffer. A missing asset or any other exception gives
            // an empty list, as does text that fails Json.check.
            int bytesRead = inputStream.read(bytes);
            String json = new String(bytes, 0, bytesRead, StandardCharsets.UTF_8);
            if (Json.check(json)) {
                return Json.fromJson(json, new TypeToken<ArrayList<CIP>>() {
                }.getType());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new ArrayList<>();
    }

    /**
     * Handles control-server replies for one code. init and search start validation, while update
     * only stores the reply.
     */
    private final class OnResultCallback extends StringCallback {
        String code;
        type requestType;

        OnResultCallback(String code, type type) {
            this.code = code;
            this.requestType = type;
        }

        @Override
        protected void onResponse(String json) {
            // For init and search, text that is not JSON or yields no servers goes to onFailure,
            // as a network failure would.
            if (requestType == type.init) {
                if (Json.check(json) == false) {
                    onFailure();
                    return;
                }
                ArrayList<ServerInfo> serverList = make(json);
                if (serverList.isEmpty()) {
                    onFailure();
                    return;
                }
                ValidatorTask task = new ValidatorTask(code, serverList, type.init, Initializer.this);
                task.execute();
            } else if (requestType == type.update) {
                // An update reply is saved only when it passes Json.check; otherwise it is dropped
                // without any report.
                if (Json.check(json)) {
                    Servers.setServer(make(json), mContext);
                }
            } else if (requestType == type.search) {
                if (Json.check(json) == false) {
                    onFailure();
                    return;
                }
                ArrayList<ServerInfo> serverList = make(json);
                if (serverList.isEmpty()) {
                    onFailure();
                    return;
                }
                ValidatorTask task = new ValidatorTask(code, serverList, type.search, Initializer.this);
                task.execute();
            }
        }

        @Override
        protected void onFailure() {
            // When init cannot get a list, it falls back to the saved servers and validates those;
            // with none saved it reports ERROR.
            if (requestType == type.init) {
                ArrayList<ServerInfo> serverList = Servers.getServer(mContext);
                if (serverList.isEmpty()) {
                    if (mListener != null) {
                        mListener.onInitialize(ERROR);
                    }
                    return;
                }
                ValidatorTask task = new ValidatorTask(code, serverList, requestType, Initializer.this);
                task.execute();
            } else if (requestType == type.search && mListener != null) {
                mListener.onInitialize(ERROR);
            }
        }
    }

    /**
     * Receives one server's settings and stores them under that server's code. Success and failure
     * both decrement mSettingLoader.
     */
    private final class OnSettingCallback extends StringCallback {
        String code;
        int result;

        OnSettingCallback(String code, int result) {
            this.code = code;
            this.result = result;
        }

        @Override
        protected void onResponse(String json) {
            if (Json.check(json) == false) {
                onFailure();
                return;
            }

            ResultToString tempResult = Json.fromJson(json, ResultToString.class);
            // A result of -2 is handled exactly like a failed request.
            if (tempResult.getResult() == -2) {
                onFailure();
                return;
            }

            String data = tempResult.getData();
            // With result -81 the data is RC4-decoded before being parsed into Settings; any other
            // result is parsed as plain JSON.
            if (tempResult.getResult() == -81) {
                String _json = RC4.decode(data);
                Settings settings = Json.fromJson(_json, Settings.class);
                // The code is stamped on the settings so each server's settings are stored under
                // its own code.
                settings.code = code;
                Servers.setSettings(settings, mContext);
            } else {
                Settings item = Json.fromJson(data, Settings.class);
                item.code = code;
                Servers.setSettings(item, mContext);
            }

            // Only the callback that brings the count to zero or below reports, so with three
            // connections the third completion calls the listener.
            if (mSettingLoader.decrementAndGet() <= 0 && mListener != null) {
                mListener.onInitialize(result);
            }
        }

        @Override
        protected void onFailure() {
            if (mSettingLoader.decrementAndGet() <= 0 && mListener != null) {
                mListener.onInitialize(result);
            }
        }
    }

    public interface OnInitializeListener {
        void onInitialize(int result);
    }
}
