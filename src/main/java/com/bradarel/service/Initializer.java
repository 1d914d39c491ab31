/*
 * Brings the app to a usable server setup and reports the outcome to one OnInitializeListener as
 * OK, ERROR_CONNECT or ERROR_REFRESH_SERVER. With no saved group code, initialize() runs
 * InitializeTask to seed servers from a bundled resource; otherwise it either reloads the server
 * list over the network through load or validates the saved list directly. Every path that has
 * servers ends in ValidatorTask, which probes all servers in parallel and stores the results. It
 * reports success only if the server whose code matches the selected group connects, then requests
 * settings from every probed server. The listener must be set before initialize() to receive the
 * result.
 */
package com.bradarel.service;

import android.content.Context;
import android.os.AsyncTask;

import com.android.volley.Response;
import com.android.volley.RetryPolicyImpl;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.ClouDoc;
import com.bradarel.R;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.ResultToString;
import com.bradarel.service.core.RC4;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class Initializer {
    private static final String TAG = Initializer.class.getName();
    public static final String LOCALE = "LOCALE";

    /**
     * Outcome codes passed to OnInitializeListener.onInitialize.
     */
    public static final int OK = 0;
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_REFRESH_SERVER = 2;

    /**
     * 路由代码过滤;
     */
    public static final String[] CODE_FILTER = new String[]{"gxcz", "gxcz-test"};

    private Context mContext;
    private OnInitializeListener mListener;

    public static Initializer instance(Context context) {
        return new Initializer(context);
    }

    private Initializer(Context context) {
        this.mContext = context;
    }

    /**
     * Returns this so the call can be chained after instance(...) and before initialize().
     */
    public Initializer OnInitializeListener(OnInitializeListener listener) {
        mListener = listener;
        return this;
    }

    public void initialize() {
        // 取消通知;
        NotificationUtils.cancel(mContext);
        // 服务器群组代码;
        final String code = ServerConfig.code(mContext);
        if (code == null || code.length() == 0) {
            InitializeTask task = new InitializeTask(false);
            task.execute();
            return;
        }

        // 采用已保存的服务器群组地址;
        ArrayList<ServerInfo> list = ServerManager.getServer(mContext);
        // 是否需要同步服务器群组地址;
        boolean isRaw = ServerConfig.mode(mContext) == 0;
        // There are three cases. An empty saved list in mode 0 is reloaded from the network. Any
        // non-empty saved list is validated, and isRaw decides whether the list is refreshed
        // afterwards. An empty list in any other mode reports OK without checking anything.
        if (list.isEmpty() && isRaw) {
            // 重新加载服务器群组并验证;
            load(code);
        } else if (list.size() > 0) {
            // 验证服务器群组;
            ValidatorTask validatorTask = new ValidatorTask(code, list, isRaw);
            validatorTask.execute();
        } else {
            // 没有可用的访问地址;
            if (mListener != null)
                mListener.onInitialize(OK);
        }
    }

    /**
     * Fetches the group's server list with a fast retry policy. Any failure (an error response, a
     * reply that fails Converter.check, or a reply with no servers) falls back to the saved list,
     * which is validated without a later refresh, or to ERROR_REFRESH_SERVER when nothing is
     * saved. Only a non-empty fresh list is saved before it is validated.
     */
    public void load(final String code) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, Log.format(url, response));

                boolean isError = !Converter.check(response);
                if (isError) {
                    ArrayList<ServerInfo> list = ServerManager.getServer(mContext);
                    if (list.isEmpty()) {
                        // 服务器群组获取失败，没有可用的访问地址;
                        if (mListener != null)
                            mListener.onInitialize(ERROR_REFRESH_SERVER);
                    } else {
                        // 验证服务器群组;
                        ValidatorTask validatorTask = new ValidatorTask(code, list, false);
                        validatorTask.execute();
                    }
                    return;
                }

                // 验证服务器群组;
                ArrayList<ServerInfo> list = Converter.getServerList(response);
                if (list.isEmpty()) {
                    ArrayList<ServerInfo> server = ServerManager.getServer(mContext);
                    if (server.isEmpty()) {
                        // 服务器群组获取失败，没有可用的访问地址;
                        if (mListener != null)
                            mListener.onInitialize(ERROR_REFRESH_SERVER);
                    } else {
                        ValidatorTask validatorTask = new ValidatorTask(code, server, false);
                        validatorTask.execute();
                    }
                    return;
                }

                ServerConfig.setServers(response, mContext);
                ValidatorTask validatorTask = new ValidatorTask(code, list, false);
                validatorTask.execute();
            }
        };

        // 同步服务器群组地址;
        StringRequest request = StringRequest.get(URL.makeServerList(code, mContext), listener, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError e) {
                e.printStackTrace();
                ArrayList<ServerInfo> list = ServerManager.getServer(mContext);
                if (list.isEmpty()) {
                    // 服务器群组获取失败，没有可用的访问地址;
                    if (mListener != null)
                        mListener.onInitialize(ERROR_REFRESH_SERVER);
                } else {
                    // 验证服务器群组;
                    ValidatorTask validatorTask = new ValidatorTask(code, list, false);
                    validatorTask.execute();
                }
            }
        });

        request.setRetryPolicy(RetryPolicyImpl.newFastRetryInstance());
        VolleyHelper.instance().add(request);
    }

    /**
     * Refreshes the saved server list after validation. A failed or rejected reply leaves the
     * saved list as it was; it is only logged and never reported to the listener.
     */
    private void update(final String code) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.i(TAG, Log.format(url, response));
                if (!Converter.check(response))
                    return;

                // 刷新本地地址;
                ServerConfig.setServers(response, mContext);
            }
        };

        // 同步服务器群组地址;
        StringRequest request = StringRequest.get(URL.makeServerList(code, mContext), listener, new OnErrorListener());
        request.setRetryPolicy(RetryPolicyImpl.newFastRetryInstance());
        VolleyHelper.instance().add(request);
    }

    /**
     * Passes the server's local IP, hostname, remote IP, proxy socket URL, file port and code to
     * NetWorkValidator.connect and wraps the returned mode. It is reached only from
     * ValidatorTask's background work. A server counts as the main one when its code equals the
     * selected group code.
     */
    private ConnectInfo make(final String code, final ServerInfo server) {
        final String hostname = server.getHostname();
        final String groupCode = server.getServerCode();

        // 测试网络连通性;
        NetWorkValidator.MODE mode = NetWorkValidator.connect(server.getLocalIp(), hostname, server.getRemoteIp(),
                URL.makeProxyWS(groupCode, server.getFilePortWs(), mContext),
                server.getFilePort(), groupCode, mContext);
        boolean isMain = code.equals(groupCode);
        return new ConnectInfo(server, mode, isMain, mContext);
    }

    /**
     * 初始化服务器配置信息;
     */
    private void init(ArrayList<ConnectInfo> list) {
        // Queues one settings request per probe result, whether or not that server connected. The
        // main server's reply is saved as the app-wide settings, and every other reply is saved
        // under its own group code.
        for (ConnectInfo info : list) {
            final String groupCode = info.getCode();
            final String url = URL.url(info, "/services2/setting/getServerSetting");

            StringRequest request;
            if (info.isMain()) {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String url, String response) {
                        Log.i(TAG, Log.format(url, response));
                        if (!Converter.check(response))
                            return;

                        ResultToString result = Converter.fromJson(response, ResultToString.class);
                        // A result of -2 is dropped without saving anything. For -81, the data is
                        // passed through RC4.decode before it is logged and stored.
                        if (result.getResult() == -2)
                            return;

                        if (result.getResult() == -81)
                            result.setData(RC4.decode(result.getData()));

                        Log.v(TAG, result.getData());
                        ServerConfig.setSettings(result.getData(), mContext);
                    }
                };
                // 同步字段配置信息;
                request = StringRequest.get(url, listener, new OnErrorListener());
            } else {
                Response.Listener<String> listener = new Response.Listener<String>() {
                    @Override
                    public void onResponse(String url, String response) {
                        Log.i(TAG, Log.format(url, response));
                        if (!Converter.check(response))
                            return;

                        ResultToString result = Converter.fromJson(response, ResultToString.class);
                        // Uses the same result handling as the main branch, but the settings are
                        // stored under groupCode.
                        if (result.getResult() == -2)
                            return;

                        if (result.getResult() == -81)
                            result.setData(RC4.decode(result.getData()));

                        Log.v(TAG, result.getData());
                        ServerConfig.setSettingsByCode(result.getData(), groupCode, mContext);
                    }
                };
                // 同步字段配置信息;
                request = StringRequest.get(url, listener, new OnErrorListener());
            }
            VolleyHelper.instance().add(request);
        }
    }

    /**
     * Lets make run for one server on a pool thread.
     */
    private final class ConnectCallable implements Callable<ConnectInfo> {
        String mCode;
        ServerInfo mServer;

        ConnectCallable(final String code, final ServerInfo server) {
            mCode = code;
            mServer = server;
        }

        @Override
        public ConnectInfo call() {
            return make(mCode, mServer);
        }
    }

    /**
     * 自检并验证服务器群组地址;
     */
    private class ValidatorTask extends AsyncTask<Void, ConnectInfo, ArrayList<ConnectInfo>> {
        String mCode;
        ArrayList<ServerInfo> mServerList;
        boolean mUpdate;

        ValidatorTask(final String code, ArrayList<ServerInfo> list, boolean update) {
            mCode = code;
            mServerList = list;
            mUpdate = update;
        }

        @Override
        protected ArrayList<ConnectInfo> doInBackground(Void... voids) {
            ArrayList<ConnectInfo> list = new ArrayList<>();
            // 并行自检;
            final int size = mServerList.size();
            // An empty server list yields an empty result, so onPostExecute reports ERROR_CONNECT.
            if (size == 0)
                return list;

            // A single server is probed directly on this background thread, without creating a
            // pool.
            if (size == 1) {
                ServerInfo server = mServerList.get(0);
                ConnectInfo connectInfo = make(mCode, server);
                list.add(connectInfo);
                return list;
            }

            // Uses one thread per server so all probes run at once. Results are still collected in
            // the server list's order, because each future is awaited in turn.
            ExecutorService service = Executors.newFixedThreadPool(size);
            ArrayList<Future<ConnectInfo>> futures = new ArrayList<>();
            for (ServerInfo server : mServerList) {
                ConnectCallable callable = new ConnectCallable(mCode, server);
                Future<ConnectInfo> future = service.submit(callable);
                futures.add(future);
            }

            for (Future<ConnectInfo> future : futures) {
                try {
                    ConnectInfo connectInfo = future.get();
                    list.add(connectInfo);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            service.shutdown();
            return list;
        }

        /**
         * Runs after all probes finish. Results are saved first, then a list refresh is queued if
         * one was requested, then the listener is told the outcome, and only then are the settings
         * requests sent.
         */
        @Override
        protected void onPostExecute(ArrayList<ConnectInfo> list) {
            // 保存服务器自检结果配置信息;
            ServerManager.setConnect(list, mContext);
            // 更新本地服务器群组地址;
            if (mUpdate)
                update(mCode);

            // 是否验证成功;
            boolean isConnect = false;
            // Only the first result whose code matches the selected group decides success. If none
            // matches, for example because its probe threw, the outcome is ERROR_CONNECT even when
            // other servers connected.
            for (ConnectInfo info : list) {
                if (info.isMain()) {
                    // 必须存在与当前选择群组代码一致的服务器信息;
                    isConnect = info.isConnect();
                    break;
                }
            }

            // 完成初始化;
            if (mListener != null)
                mListener.onInitialize(isConnect ? OK : ERROR_CONNECT);

            // 同步服务器配置信息;
            init(list);
        }
    }

    /**
     * 初始化本地服务器群组地址;
     */
    private class InitializeTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * When set, stored data is wiped through ClouDoc.clear on the background thread before
         * seeding; initialize() passes false.
         */
        boolean mClear;

        InitializeTask(boolean clear) {
            this.mClear = clear;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            // 删除数据;
            if (mClear)
                ClouDoc.clear(mContext, true);
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            int mode = AppUtils.mode(mContext);
            ServerConfig.mode(mode, mContext);

            // Stores the app mode first, then reads the bundled server list. An empty read reports
            // ERROR_REFRESH_SERVER. Otherwise the first entry's code becomes the selected group
            // and the whole list is saved.
            String serverInfo = ServerConfig.properties(mContext, R.raw.server);
            if ("".equals(serverInfo)) {
                // 服务器群组获取失败，没有可用的访问地址;
                if (mListener != null)
                    mListener.onInitialize(ERROR_REFRESH_SERVER);
                return;
            }

            ArrayList<ServerInfo> list = Converter.getServerList(serverInfo);
            final String code = list.get(0).getServerCode();
            ServerConfig.setCode(code, mContext);
            ServerConfig.setServers(serverInfo, mContext);

            // In mode 1 the bundled list is validated directly; in any other mode it is refreshed
            // from the network through load, which itself falls back to the list just saved.
            if (mode == 1) {
                // 验证服务器群组;
                ValidatorTask validatorTask = new ValidatorTask(code, list, false);
                validatorTask.execute();
            } else {
                load(code);
            }
        }
    }

    /**
     * Only logs the failure. It is used for requests whose failure leaves saved data unchanged and
     * never reaches the listener.
     */
    private class OnErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError e) {
            e.printStackTrace();
        }
    }

    /**
     * Receives OK, ERROR_CONNECT or ERROR_REFRESH_SERVER, from load's request callbacks or from a
     * task's onPostExecute.
     */
    public interface OnInitializeListener {
        void onInitialize(int code);
    }
}
