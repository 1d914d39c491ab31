/*
 * Mirrors each server's document tree as local folders and .cld text files under the links
 * directory. On the init action, InitTask deletes the old links directory off the main thread,
 * then builds the "my files" root (id -2) and a knowledge-base root (id -1) for each server.
 * load() requests a folder's listing. OnDocListListener creates a subfolder and recurses for each
 * folder entry, and hands each file to the thread pool, where CreateCLD writes its link file.
 * mRequest holds pending requests so onDestroy can cancel them, and mRunning stops late replies
 * from doing work after the service is destroyed.
 */
package com.bradarel.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.LinksConfig;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizExList;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.FileUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 我的文件和知识库挂载到本地
 */
public class LinksService extends Service {

    public static final String ACTION = "com.bradarel.service.links.action.init";

    static final String TAG = LinksService.class.getName();
    private ExecutorService mExecutor;
    private AtomicBoolean mRunning = new AtomicBoolean();
    /**
     * Pending listing requests, keyed only by folder id, so requests from two servers for the same
     * id share one entry.
     */
    private ConcurrentHashMap<Long, StringRequest> mRequest = new ConcurrentHashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        // Up to five .cld files are written at the same time.
        mExecutor = Executors.newFixedThreadPool(5);
        mRunning.set(true);
        Log.v(TAG, "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdown lets file writes already queued finish but accepts no new ones. Cancelling the
        // pending requests below stops any further listings.
        mExecutor.shutdown();
        mRunning.set(false);
        if (!mRequest.isEmpty()) {
            for (Map.Entry<Long, StringRequest> entry : mRequest.entrySet()) {
                entry.getValue().cancel();
            }
        }
        Log.v(TAG, "onDestroy()");
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        // Only an intent with this action starts a rebuild; any other action is ignored.
        if (ACTION.equals(action)) {
            new InitTask(this).execute();
        }
        // START_REDELIVER_INTENT asks the system to restart the service with the last intent if it
        // is killed, which runs the rebuild again.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * 开启我的文件目录的挂载提取所有文档
     * -2 我的文件
     */
    private void mine() {
        String server = ServerConfig.code(getApplicationContext());
        File links = FileUtils.links();
        File file = new File(links, getString(R.string.files_mine));
        // mkdirs returns false if the folder already exists or cannot be created, and in that case
        // nothing is loaded.
        if (file.mkdirs()) {
            String path = file.getPath();
            LinksConfig.put(path, server, -2, Constant.Doc.DOC_TYPE_FOLDER, getApplicationContext());
            load(server, -2, Constant.Doc.DOC_TYPE_FOLDER, path);
        }
    }

    /**
     * 开启所有服务器知识库目录的挂载提取所有文档
     * -1 知识库
     */
    private void company() {
        ArrayList<ServerInfo> server = ServerManager.getServer(getApplicationContext());
        int size = server.size();
        // With one server the localized folder name is used. With several, each server gets a
        // folder named after it. With none, nothing is created.
        if (size == 1) {
            // 仅一个 知识库
            String code = server.get(0).getServerCode();
            File links = FileUtils.links();
            File file = new File(links, getString(R.string.files_company));
            if (file.mkdirs()) {
                String path = file.getPath();
                LinksConfig.put(path, code, -1, Constant.Doc.DOC_TYPE_FOLDER, getApplicationContext());
                load(code, -1, Constant.Doc.DOC_TYPE_FOLDER, path);
            }
        } else if (size > 1) {
            for (ServerInfo item : server) {
                String code = item.getServerCode();
                File links = FileUtils.links();
                File file = new File(links, item.getServerName());
                // Server names come from the server list, so isInside stops a name such as "../x"
                // from placing the folder outside the links directory.
                if (isInside(links, file) && file.mkdirs()) {
                    String path = file.getPath();
                    LinksConfig.put(path, code, -1, Constant.Doc.DOC_TYPE_FOLDER, getApplicationContext());
                    load(code, -1, Constant.Doc.DOC_TYPE_FOLDER, path);
                }
            }
        }
    }

    /**
     * 提取所有文档
     *
     * @param code 服务器code
     * @param pid  目录id
     * @param type 节点类型
     * @param path 目录路径
     */
    private void load(String code, final long pid, final int type, final String path) {
        final ConnectInfo info = ServerManager.getConnect(code, getApplicationContext());
        if (info == null) return;

        // Type 4 items use their own listing endpoint. All others use getSubItemList3 with the
        // folder id, except id -3, which lists share users with no argument.
        if (type == 4) {
            StringRequest request = StringRequest.get(
                URL.url(info, "/services/json/query/getFellowSubItemList", pid),
                new OnDocListListener(code, pid, path),
                new OnErrorListener(code, pid));
            VolleyHelper.instance().auth(request, getApplicationContext());
            // Stored after queueing so onDestroy can cancel it; the reply or error listener
            // removes it again.
            mRequest.put(pid, request);
            return;
        }

        String function = "/services/json/query/getSubItemList3";
        Object[] param = new Object[]{pid};
        if (pid == -3) {    // 共享
            function = "/services/json/query/getShareUserList";
            param = new Object[]{};
        }
        StringRequest request = StringRequest.get(
            URL.url(info, function, param),
            new OnDocListListener(code, pid, path),
            new OnErrorListener(code, pid));
        VolleyHelper.instance().auth(request, getApplicationContext());
        mRequest.put(pid, request);
    }

    /**
     * Compares canonical paths, so ".." segments are resolved, and the child must lie strictly
     * below the parent. For example, parent /data/links and child /data/links/../x resolve to
     * /data/x, which lacks the prefix "/data/links/" and fails. The parent itself also fails, and
     * an IOException counts as outside.
     */
    private static boolean isInside(File parent, File child) {
        try {
            String base = parent.getCanonicalPath();
            String target = child.getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 生成ClouDoc链接文件
     */
    private final class CreateCLD implements Runnable {
        String path;
        long fileId;
        int type;
        String name;
        String code;
        Context context;

        CreateCLD(String path, long fileId, int type, String name, String code, Context context) {
            this.path = path;
            this.fileId = fileId;
            this.type = type;
            this.name = name;
            this.code = code;
            this.context = context;
        }

        @Override
        public void run() {
            try {
                // localIP comes from the currently selected server, while serverId comes from the
                // server that owns the file. If either server is missing, the file is skipped
                // silently.
                ServerInfo server = ServerManager.getServer(ServerConfig.code(context), context);
                ServerInfo info = ServerManager.getServer(this.code, context);
                if (server == null || info == null) return;
                String localIP = server.getLocalIp();
                int userId = AuthorizationConfig.userId(context);
                // state is 2 for a folder and 1 for any other type.
                int state = 2;
                if (type != Constant.Doc.DOC_TYPE_FOLDER) state = 1;
                long serverId = info.getServerId();
                // The file holds one space-separated line. For example, userId 7, state 1,
                // serverId 3, fileId 42 and code A1 give "ClouDoc <localIP> 7 1 3 42 A1 ClouDoc".
                StringBuilder builder = new StringBuilder();
                builder.append("ClouDoc").append(" ");
                builder.append(localIP).append(" ");
                builder.append(userId).append(" ");
                builder.append(state).append(" ");
                builder.append(serverId).append(" ");
                builder.append(fileId).append(" ");
                builder.append(this.code).append(" ");
                builder.append("ClouDoc");

                File dir = new File(path);
                // Nothing is written if the target folder no longer exists, or if the item name
                // would place the file outside it.
                if (!dir.exists()) return;
                File file = new File(dir, name + ".cld");
                if (!isInside(dir, file)) return;
                byte[] bytes = builder.toString().getBytes("UTF-8");
                FileUtils.copyFile(new ByteArrayInputStream(bytes), file);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private final class OnErrorListener implements Response.ErrorListener {
        private String code;
        private long folderId;

        OnErrorListener(String code, long folderId) {
            this.code = code;
            this.folderId = folderId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // An error only drops the pending entry; that folder's subtree is not requested again.
            mRequest.remove(folderId);
        }
    }

    /**
     * 拿到目录和文件列表处理
     */
    private final class OnDocListListener implements Response.Listener<String> {

        private String code, path;
        private long folderId;

        OnDocListListener(String code, long folderId, String path) {
            this.code = code;
            this.folderId = folderId;
            this.path = path;
        }

        @Override
        public void onResponse(String url, String json) {
            // Removed before the running check, so a late reply still clears its entry.
            mRequest.remove(folderId);
            if (!mRunning.get()) return; // 服务已销毁
            Log.i(TAG, Log.format(url, json));
            if (!Converter.check(json)) return;
            BaseBizExList biz = Converter.fromJson(json, BaseBizExList.class);
            int result = biz.getResult().getResult();
            // Only result -1 is treated as success; any other result leaves the local folder
            // empty.
            if (result != -1) return;
            for (BaseBizExInfo item : biz.getList()) {
                item.setParentFolderId(folderId);
                item.setServerCode(code);
                long fileId = item.getFid();
                int type = item.getfType();
                String name = item.getfName();
                // Folders and type 4 items become subdirectories named after the item. mkdirs
                // fails for a second item with the same name in one folder, so that item and its
                // subtree are skipped.
                if (type == Constant.Doc.DOC_TYPE_FOLDER || type == 4) {
                    // 建立子目录并继续提取
                    File file = new File(path, name);
                    if (isInside(new File(path), file) && file.mkdirs()) {
                        String subPath = file.getPath();
                        // LinksConfig maps the new local path to its server code, id and type.
                        LinksConfig.put(subPath, code, fileId, type, getApplicationContext());
                        load(code, fileId, type, subPath);
                    }
                } else if (type == Constant.Doc.DOC_TYPE_FILE) {
                    // 文件在线程池中生成cld链接文件
                    mExecutor.execute(new CreateCLD(path, fileId, type, name, code, getApplicationContext()));
                }
            }
        }
    }

    /**
     * InitTask task
     */
    private static class InitTask extends AsyncTask<Void, Void, Void> {
        /**
         * Held weakly so a pending task does not keep a destroyed service alive; in that case
         * onPostExecute does nothing.
         */
        WeakReference<LinksService> mService;

        InitTask(LinksService service) {
            mService = new WeakReference<>(service);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // 清理上一次的挂载目录
            FileUtils.delete(FileUtils.links());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the delete; the logged count shows what remained in
            // the links directory.
            File file = FileUtils.links();
            String[] list = file.list();
            Log.d(TAG, "links : " + list.length);
            LinksService service = mService.get();
            if (service == null) return;
            // The "my files" root is built before the knowledge-base roots. Both only create
            // folders and queue requests.
            service.mine();
            service.company();
        }
    }
}
