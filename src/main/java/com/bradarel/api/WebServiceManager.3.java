package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.utils.ParserUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Issues log queries on background tasks and reports each stage by broadcast, or to an optional
 * listener. Per-host tasks are kept in tasks under a key built from host and action.
 */
public class WebServiceManager
{
    /**
     * Broadcast actions. Several multi-server queries share ACTION_GETLOGLISTALL, so receivers
     * cannot tell them apart by action alone.
     */
    public static final String ACTION_GETLOGLISTALL   = CLASS_NAME + "ACTION_GETLOGLISTALL";
    public static final String ACTION_GETLOGLISTUSER  = CLASS_NAME + "ACTION_GETLOGLISTUSER";
    public static final String ACTION_GETLOGLISTGROUP = CLASS_NAME + "ACTION_GETLOGLISTGROUP";
    public static final String ACTION_GETMYLASTVISIT  = CLASS_NAME + "ACTION_GETMYLASTVISIT";

    Context mContext;
    ConcurrentHashMap<String, ServerInfo> serverList;
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

    /**
     * Callbacks run on the main thread through AsyncTask. Every method is empty, so a subclass
     * overrides only the ones it needs. Which onPost overload is called depends on the request
     * method.
     */
    public static abstract class WebServiceListener<T> {
        public void onPre() {}
        public void onPost(List<T> result) {}
        public void onPost(String host, T result) {}
        public void onPost(String host, List<T> result) {}
    }

    /***
     *       获取日志列表之前访问信息.
     */
    public void getMyLastVisit(final WebServiceListener<LogBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override
            protected void onPreExecute() {
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params) {
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try {
                    // An exception on one server ends the loop. Entries gathered so far are still
                    // sorted and returned.
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        String host = map.getValue().getServerCode();
                        int uId = StateManager.getVisibleUserId(host, mContext);
                        // Servers where getVisibleUserId returns 0 or less are skipped without a
                        // request.
                        if (uId > 0)
                        {
                            String xml = WebServiceImpl.getMyLastVisit(mContext, host, getHost(host));
                            // A null or empty response adds nothing for this server.
                            if (xml != null && xml.length() > 0)
                            {
                                // When verifyXml returns true, the first response is discarded and
                                // the request is sent once more. Only the second response is
                                // parsed, and it is not checked again.
                                if (verifyXml(xml, host)) {
                                    xml = WebServiceImpl.getMyLastVisit(mContext, host, getHost(host));
                                }

                                List<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                // Each entry is tagged with its server id, and its path is
                                // prefixed with the server name. For example, server "A" with path
                                // "docs/x" gives "A/docs/x".
                                for (LogBizInfo info:tempList) {
                                    info.setServerId(map.getValue().getServerId());
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Returns 1 when rhs is later than lhs, so later operate times come first.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // result comes from doInBackground, which here always returns a list, possibly
                // empty.
                if (result != null) {
                    sendPostBroadcast(ACTION_GETMYLASTVISIT, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETMYLASTVISIT, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETMYLASTVISIT, null);
            }
        };
        task.execute();
    }

    /***
     *       获取日志列表全部.
     */
    public void getLogListAll(final String host, final int operateType)
    {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, host);
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                // Stays null when the response is empty or an exception is thrown, which leads to
                // an error broadcast.
                ArrayList<LogBizInfo> list = null;
                try
                {
                    String xml = WebServiceImpl.getLogListAll(mContext, host, operateType, getHost(host));
                    if (xml != null && xml.length() > 0)
                    {
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListAll(mContext, host, operateType, getHost(host));
                        }

                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // Removes the task entry whether the request succeeded or failed, so a later
                // request for the same host and action starts with no stale entry.
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTALL));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, host);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTALL));
                sendCancelBroadcast(ACTION_GETLOGLISTALL, host);
            }
        };
        task.execute();

        // The entry is stored after execute. A second call for the same host replaces the earlier
        // entry, but the earlier task keeps running.
        tasks.put(getTaskKey(host, ACTION_GETLOGLISTALL), task);
    }

    /***
     *       获取日志列表全部.
     */
    public void getLogListAll(final int operateType, final WebServiceListener<LogBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                // A null host marks this as the merged request in the prepare broadcast.
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                // Never null, so onPostExecute always takes the post branch.
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            String xml = WebServiceImpl.getLogListAll(mContext, serverInfo.getServerCode(), operateType, getHost(serverInfo.getServerCode()));
                            if (xml != null && xml.length() > 0)
                            {
                                // A true result from verifyXml causes exactly one repeat of the
                                // request. The repeat is parsed without a further check.
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListAll(mContext, serverInfo.getServerCode(), operateType, getHost(serverInfo.getServerCode()));
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    info.setServerId(map.getValue().getServerId());
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            // Unlike the per-host variants, this task is not stored in tasks, so nothing is
            // removed here.
            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }

    /***
     *       获取日志列表个人.
     */
    public void getLogListUser(final long userId, final int operateType, final String host, final WebServiceListener<LogBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTUSER, host);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                ArrayList<LogBizInfo> list = null;
                try
                {
                    // The argument order here differs from getLogListAll: host name, resolved
                    // host, then userId and operateType.
                    String xml = WebServiceImpl.getLogListUser(mContext, host, getHost(host), userId, operateType);
                    if (xml != null && xml.length() > 0)
                    {
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListUser(mContext, host, getHost(host), userId, operateType);
                        }

                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // Removes the entry on both success and failure. onCancelled does the same for
                // cancellation.
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTUSER));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTUSER, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTUSER, host);
                }
                if (l != null) {
                    // result can be null here, after an empty response or an exception.
                    l.onPost(host, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTUSER));
                sendCancelBroadcast(ACTION_GETLOGLISTUSER, host);
            }
        };
        task.execute();

        tasks.put(getTaskKey(host, ACTION_GETLOGLISTUSER), task);
    }

    /***
     *       获取日志列表组.
     */
    public void getLogListGroup(final long groupId, final String host)
    {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTGROUP, host);
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                ArrayList<LogBizInfo> list = null;
                try
                {
                    String xml = WebServiceImpl.getLogListGroup(mContext, host, getHost(host), groupId);
                    if (xml != null && xml.length() > 0)
                    {
                        // A true result from verifyXml triggers one repeat of the request before
                        // parsing.
                        if (verifyXml(xml, host)) {
                            xml = WebServiceImpl.getLogListGroup(mContext, host, getHost(host), groupId);
                        }

                        list = ParserUtils.toObjectList(LogBizInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // Keeps tasks limited to running requests; the key matches the one used in put.
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTGROUP));
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTGROUP, result, host);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTGROUP, host);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(host, ACTION_GETLOGLISTGROUP));
                sendCancelBroadcast(ACTION_GETLOGLISTGROUP, host);
            }
        };
        task.execute();

        tasks.put(getTaskKey(host, ACTION_GETLOGLISTGROUP), task);
    }

    /***
     *       获取当前服务器器日志全部.
     */
    public void getLogListAllInServer(final int operateType, final WebServiceListener<LogBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            String host = serverInfo.getServerCode();
                            // The host is taken from serverInfo each time, so getHost resolves the
                            // address for each server separately.
                            String xml = WebServiceImpl.getLogListAllInServer(mContext, host, getHost(host), 0L, operateType);
                            if (xml != null && xml.length() > 0)
                            {
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListAllInServer(mContext, host, getHost(host), 0L, operateType);
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    info.setServerId(map.getValue().getServerId());
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                // tempList entries already carry the server id and the
                                // server-prefixed path at this point.
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }

    /***
     *       获取当前服务器在线用户日志.
     */
    public void getLogListOnlineInServer(final int operateType, final WebServiceListener<LogBizInfo> l) {
        AsyncTask<Void, Void, ArrayList<LogBizInfo>> task = new AsyncTask<Void, Void, ArrayList<LogBizInfo>>()
        {
            @Override protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETLOGLISTALL, null);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<LogBizInfo> doInBackground(Void... params)
            {
                final ArrayList<LogBizInfo> list = new ArrayList<LogBizInfo>();
                try
                {
                    for (Map.Entry<String, ServerInfo> map : serverList.entrySet())
                    {
                        ServerInfo serverInfo = map.getValue();
                        int uId = StateManager.getVisibleUserId(serverInfo.getServerCode(), mContext);
                        if (uId > 0)
                        {
                            String host = serverInfo.getServerCode();
                            String xml = WebServiceImpl.getLogListOnlineInServer(mContext, host, getHost(host), 0L, operateType);
                            if (xml != null && xml.length() > 0)
                            {
                                // A true result from verifyXml repeats the request once, and only
                                // the repeated response is parsed.
                                if (verifyXml(xml, serverInfo.getServerCode())) {
                                    xml = WebServiceImpl.getLogListOnlineInServer(mContext, host, getHost(host), 0L, operateType);
                                }

                                ArrayList<LogBizInfo> tempList = ParserUtils.toObjectList(LogBizInfo.class, xml);

                                for (LogBizInfo info:tempList) {
                                    info.setServerId(map.getValue().getServerId());
                                    String path = map.getValue().getServerName() + "/" + info.getPathString();
                                    info.setPathString(path);
                                }
                                list.addAll(tempList);
                            }
                        }
                    }

                    // 按时间排序
                    Collections.sort(list, new Comparator<LogBizInfo>() {
                        // Later operate times sort first, as in the other merged queries.
                        @Override public int compare(LogBizInfo lhs, LogBizInfo rhs) {
                            if (lhs.getOperateTime() != null && rhs.getOperateTime() != null
                                    && rhs.getOperateTime().getTime() >= lhs.getOperateTime().getTime()) {
                                return lhs.getOperateTime().getTime() == rhs.getOperateTime().getTime() ? 0 : 1;
                            } else {
                                return -1;
                            }
                        }
                    });

                } catch (Exception e) {
                    Logs.print(e);
                }
                return list;
            }

            @Override protected void onPostExecute(ArrayList<LogBizInfo> result) {
                // Always the post branch, since doInBackground returns the list it created even
                // after an exception.
                if (result != null) {
                    sendPostBroadcast(ACTION_GETLOGLISTALL, result, null);
                } else {
                    sendErrorBroadcast(ACTION_GETLOGLISTALL, null);
                }
                if (l != null) {
                    l.onPost(result);
                }
            }

            @Override
            protected void onCancelled() {
                sendCancelBroadcast(ACTION_GETLOGLISTALL, null);
            }
        };

        task.execute();
    }
}
