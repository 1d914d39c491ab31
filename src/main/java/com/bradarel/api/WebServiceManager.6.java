package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.RecycleBizInfo;
import com.bradarel.model.biz.ShareBizInfo;
import com.bradarel.utils.ParserUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Web Service 管理类.
 */
public class WebServiceManager {

    /**
     * Each action string is prefixed with CLASS_NAME, so it stays distinct from same-named actions
     * elsewhere. The same string goes into the prepare, post, error and cancel broadcasts and into
     * the task key.
     */
    public static final String ACTION_GETFILESHARELIST = CLASS_NAME + "ACTION_GETFILESHARELIST";
    public static final String ACTION_GETFOLDERSHARELIST = CLASS_NAME + "ACTION_GETFOLDERSHARELIST";
    public static final String ACTION_GETSHAREUSERFOLDERINFO = CLASS_NAME + "ACTION_GETSHAREUSERFOLDERINFO";
    public static final String ACTION_GETSUBITEMLIST = CLASS_NAME + "ACTION_GETSUBITEMLIST";
    public static final String ACTION_GETFAVORITELIST = CLASS_NAME + "ACTION_GETFAVORITELIST";
    public static final String ACTION_GETRECYCLELIST = CLASS_NAME + "ACTION_GETRECYCLELIST";

    Context mContext;

    /**
     * Running single-server tasks, keyed by getTaskKey(code, action). An entry is added after
     * execute() and removed in onPostExecute or onCancelled. The all-server variants never
     * register here.
     */
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

    /**
     * Read inside doInBackground on a worker thread while other threads may change it, which is
     * why it is a ConcurrentHashMap. Iterating over it does not throw
     * ConcurrentModificationException.
     */
    ConcurrentHashMap<String, ServerInfo> serverList;

    /**
     * 获取文件共享列表.
     * @param fileId 文件ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getFileShareList(final long fileId, final String code, final WebServiceListener<ShareBizInfo> listener) {
        final AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFILESHARELIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                // Stays null when the response is null or empty, or when anything throws. A null
                // list leads to the error broadcast and to a null result for the listener.
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFileShareList(mContext, code, getHost(code), fileId);
                    if (xml != null && xml.length() > 0) {
                        // When verifyXml returns true, the first response is discarded. The
                        // request is sent once more, with getHost called again, and only the
                        // second response is parsed. There is no further retry.
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFileShareList(mContext, code, getHost(code), fileId);
                        }
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFILESHARELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFILESHARELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFILESHARELIST, code);
                }
                if (listener != null) {
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFILESHARELIST));
                sendCancelBroadcast(ACTION_GETFILESHARELIST, code);
            }
        };
        // execute() runs onPreExecute synchronously on the calling thread. The prepare broadcast
        // and onPre therefore fire before the task is put in the map.
        task.execute();
        // If a task with the same code and action is already stored, this put replaces it in the
        // map without cancelling it.
        tasks.put(getTaskKey(code, ACTION_GETFILESHARELIST), task);
    }

    /**
     * 获取文件夹共享列表.
     * @param folderId 文件夹ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getFolderShareList(final long folderId, final String code, final WebServiceListener<ShareBizInfo> listener) {
        AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFOLDERSHARELIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFolderShareList(mContext, code, getHost(code), folderId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFolderShareList(mContext, code, getHost(code), folderId);
                        }
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERSHARELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFOLDERSHARELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFOLDERSHARELIST, code);
                }
                if (listener != null) {
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERSHARELIST));
                sendCancelBroadcast(ACTION_GETFOLDERSHARELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFOLDERSHARELIST), task);
    }

    /**
     * 获取共享用户文件夹信息.
     * @param shareUserId 共享用户ID.
     * @param code 服务器编码.
     */
    public void getShareUserFolderInfo(final long shareUserId, final String code) {
        AsyncTask<Void, Void, ArrayList<ShareBizInfo>> task = new AsyncTask<Void, Void, ArrayList<ShareBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
            }

            @Override
            protected ArrayList<ShareBizInfo> doInBackground(Void... params) {
                ArrayList<ShareBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getShareUserFolderInfo(mContext, code, getHost(code), shareUserId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getShareUserFolderInfo(mContext, code, getHost(code), shareUserId);
                        }
                        list = ParserUtils.toObjectList(ShareBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<ShareBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETSHAREUSERFOLDERINFO, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO));
                sendCancelBroadcast(ACTION_GETSHAREUSERFOLDERINFO, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETSHAREUSERFOLDERINFO), task);
    }

    @Deprecated
    public void getConflictList() {

    }

    /**
     * 获取文件夹子项列表.
     * @param refId 文件夹ID.
     * @param code 服务器编码.
     * @param listener WS回调.
     */
    public void getSubItemList(final long refId, final String code, final WebServiceListener<BaseBizExInfo> listener) {
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETSUBITEMLIST, code);
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                ArrayList<BaseBizExInfo> list = null;
                try {
                    String xml = WebServiceImpl.getSubItemList(mContext, code, getHost(code), refId);
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getSubItemList(mContext, code, getHost(code), refId);
                        }
                        list = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETSUBITEMLIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETSUBITEMLIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETSUBITEMLIST, code);
                }
                if (listener != null) {
                    listener.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETSUBITEMLIST));
                sendCancelBroadcast(ACTION_GETSUBITEMLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETSUBITEMLIST), task);
    }

    @Deprecated
    public void getShareList() {

    }

    /**
     * 获取我的收藏列表.
     * @param code 服务器编码.
     */
    public void getFavoriteList(final String code) {
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFAVORITELIST, code);
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                ArrayList<BaseBizExInfo> list = null;
                try {
                    String xml = WebServiceImpl.getFavoriteList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFavoriteList(mContext, code, getHost(code));
                        }
                        list = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETFAVORITELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFAVORITELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFAVORITELIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFAVORITELIST));
                sendCancelBroadcast(ACTION_GETFAVORITELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFAVORITELIST), task);
    }

    /**
     * 获取所有服务器收藏列表.
     */
    public void getFavoriteList(final WebServiceListener<BaseBizExInfo> listener) {
        AsyncTask<Void, Void, ArrayList<BaseBizExInfo>> task = new AsyncTask<Void, Void, ArrayList<BaseBizExInfo>>() {

            @Override
            protected void onPreExecute() {
                // The empty code marks the broadcast as covering all servers rather than one
                // server code.
                sendPrepareBroadcast(ACTION_GETFAVORITELIST, "");
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<BaseBizExInfo> doInBackground(Void... params) {
                // Starts as an empty list rather than null, so result is never null and the post
                // broadcast is always the one sent. If an exception occurs partway, the servers
                // already fetched stay in the list.
                ArrayList<BaseBizExInfo> list = new ArrayList<BaseBizExInfo>();
                try {
                    // With no servers, an empty list is returned. That empty list is still
                    // broadcast as a successful result.
                    if (serverList == null || serverList.isEmpty()) {
                        return list;
                    }
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet()) {
                        ServerInfo serverInfo = map.getValue();

                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        // Only servers with a visible user ID above zero are queried.
                        if (uId <= 0) {
                            continue;
                        }
                        String xml = WebServiceImpl.getFavoriteList(mContext, serverInfo.getServerCode(), getHost(serverInfo.getServerCode()));
                        if (xml != null && xml.length() > 0) {
                            if (verifyXml(xml, serverInfo.getServerCode())) {
                                xml = WebServiceImpl.getFavoriteList(mContext, serverInfo.getServerCode(), getHost(serverInfo.getServerCode()));
                            }
                            List<BaseBizExInfo> tempList = ParserUtils.toObjectList(BaseBizExInfo.class, xml);
                            for (BaseBizExInfo info : tempList) {
                                // Items from several servers share one list, so each is tagged
                                // with its server ID to tell them apart afterwards.
                                info.setServerId(serverInfo.getServerId());
                                // Prefixes the server name to the item's path. For example, "Main"
                                // and "docs/a.txt" give "Main/docs/a.txt".
                                String path = serverInfo.getServerName() + "/" + info.getPathString();
                                info.setPathString(path);
                            }
                            list.addAll(tempList);
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<BaseBizExInfo> result) {
                // Because result is never null here, the error broadcast branch is not reached.
                if (result != null) {
                    sendPostBroadcast(ACTION_GETFAVORITELIST, result, "");
                } else {
                    sendErrorBroadcast(ACTION_GETFAVORITELIST, "");
                }
                if (listener != null) {
                    // The aggregate variants call onPost(List) with no server code. The
                    // single-server ones call onPost(String, List).
                    listener.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETFAVORITELIST, "");
            }
        };
        // Not stored in tasks, so it cannot be looked up or cancelled through the task map.
        task.execute();
    }

    @Deprecated
    public void getInterestList() {

    }

    /**
     * 获取回收站列表.
     * @param code 服务器编码.
     */
    public void getRecycleList(final String code) {
        AsyncTask<Void, Void, ArrayList<RecycleBizInfo>> task = new AsyncTask<Void, Void, ArrayList<RecycleBizInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETRECYCLELIST, code);
            }

            @Override
            protected ArrayList<RecycleBizInfo> doInBackground(Void... params) {
                ArrayList<RecycleBizInfo> list = null;
                try {
                    String xml = WebServiceImpl.getRecycleList(mContext, code, getHost(code));
                    if (xml != null && xml.length() > 0) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getRecycleList(mContext, code, getHost(code));
                        }
                        list = ParserUtils.toObjectList(RecycleBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<RecycleBizInfo> result) {
                tasks.remove(getTaskKey(code, ACTION_GETRECYCLELIST));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETRECYCLELIST, result, code);
                } else {
                    sendErrorBroadcast(ACTION_GETRECYCLELIST, code);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETRECYCLELIST));
                sendCancelBroadcast(ACTION_GETRECYCLELIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETRECYCLELIST), task);
    }

    /**
     * 获取所有服务器回收站列表.
     * @param listener WS回调.
     */
    public void getRecycleList(final WebServiceListener<RecycleBizInfo> listener) {
        AsyncTask<Void, Void, ArrayList<RecycleBizInfo>> task = new AsyncTask<Void, Void, ArrayList<RecycleBizInfo>>() {

            @Override
            protected void onPreExecute() {
                if (listener != null) {
                    listener.onPre();
                }
            }

            @Override
            protected ArrayList<RecycleBizInfo> doInBackground(Void... params) {
                // As in the favorite aggregate, this never returns null. Servers are skipped or
                // cut short on error, never failing the whole call.
                ArrayList<RecycleBizInfo> list = new ArrayList<RecycleBizInfo>();
                try {
                    if (serverList == null || serverList.isEmpty()) {
                        return list;
                    }
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet()) {
                        ServerInfo info = map.getValue();

                        int uId = StateManager.getVisibleUserId(info.getServerCode(), mContext);
                        if (uId <= 0) {
                            continue;
                        }
                        String xml = WebServiceImpl.getRecycleList(mContext, info.getServerCode(), getHost(info.getServerCode()));
                        if (xml != null && xml.length() > 0) {
                            if (verifyXml(xml, info.getServerCode())) {
                                xml = WebServiceImpl.getRecycleList(mContext, info.getServerCode(), getHost(info.getServerCode()));
                            }
                            List<RecycleBizInfo> tempList = ParserUtils.toObjectList(RecycleBizInfo.class, xml);
                            for (RecycleBizInfo item : tempList) {
                                // Tags each item with its server ID and prefixes the server name
                                // to its path, as in the favorite aggregate.
                                item.setServerId(info.getServerId());
                                String path = info.getServerName() + "/" + item.getPathString();
                                item.setPathString(path);
                            }
                            list.addAll(tempList);
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<RecycleBizInfo> result) {
                if (listener != null) {
                    listener.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {

            }
        };
        task.execute();
    }

    /**
     * WS监听.
     * @param <T> 数据类型.
     */
    public static abstract class WebServiceListener<T> {

        public void onPre() {}

        public void onPost(List<T> result) {}

        /**
         * Not called anywhere in this class.
         */
        public void onPost(String code, T result) {}

        public void onPost(String code, List<T> result) {}
    }
}
