package com.bradarel.api;

import android.content.Context;
import android.os.AsyncTask;

import com.bradarel.cache.Logs;
import com.bradarel.model.DocVersionInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.utils.ParserUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Manages web service calls for one context. Each asynchronous call runs in its own AsyncTask and
 * reports through broadcasts and, where a listener is given, through that listener.
 */
public class WebServiceManager {

    Context mContext;

    /**
     * Running tasks keyed by server code plus action. A second call with the same code and action
     * replaces the earlier entry, so at most one task per pair is tracked.
     */
    ConcurrentHashMap<String, AsyncTask<?, ?, ?>> tasks;

    /**
     * Web Service Listener.
     *
     * @param <T>
     */
    public static abstract class WebServiceListener<T> {

        /**
         * All callbacks are empty by default, so a subclass overrides only the ones it needs. The
         * methods shown here call only onPre and onPost(String, T).
         */
        public void onPre() {}

        public void onPost(String code, T result) {}

        public void onPost(String code, List<T> result) {}

        public void onPost(List<T> result) {}
    }

    /*
     * broadcast action
     */

    public final static String ACTION_GETFOLDERINFO = WebServiceManager.CLASS_NAME + "ACTION_GETFOLDERINFO";
    /**
     * Each action is prefixed with CLASS_NAME so the broadcast actions stay distinct from those of
     * other classes.
     */
    public final static String ACTION_GETFILEINFO = WebServiceManager.CLASS_NAME + "ACTION_GETFILEINFO";
    public final static String ACTION_GETFILEVERSIONLIST = WebServiceManager.CLASS_NAME + "ACTION_GETFILEVERSIONLIST";
    public final static String ACTION_CLEANRECYCLE = WebServiceManager.CLASS_NAME + "ACTION_CLEANRECYCLE";
    public final static String ACTION_COPYFILE = WebServiceManager.CLASS_NAME + "ACTION_COPYFILE";
    public final static String ACTION_MOVEFILE = WebServiceManager.CLASS_NAME + "ACTION_MOVEFILE";
    public final static String ACTION_RENAMEFILE = WebServiceManager.CLASS_NAME + "ACTION_RENAMEFILE";
    public final static String ACTION_DELETEFILE = WebServiceManager.CLASS_NAME + "ACTION_DELETEFILE";

    /*
     * ================================================================== *
     * webservice 方法
     * ================================================================== *
     */

    /**
     * 获取文件夹属性信息
     *
     * @param folderId 文件夹编号
     * @param code     服务器代码
     * @param l        回调，可为 null
     */
    public void getFolderInfo(final long folderId, final String code, final WebServiceListener<BaseBizExInfo> l) {
        AsyncTask<Void, Void, BaseBizExInfo> task = new AsyncTask<Void, Void, BaseBizExInfo>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFOLDERINFO, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected BaseBizExInfo doInBackground(final Void... params) {
                BaseBizExInfo data = null;
                try {
                    // The host is looked up again on every request rather than cached, so a retry
                    // uses whatever getHost returns at that moment.
                    String xml = WebServiceImpl.getFolderInfo(mContext, code, getHost(code), folderId);
                    if (xml != null && 0 < xml.length()) {
                        // When verifyXml returns true, the same request is sent once more and the
                        // second reply is parsed without the null or empty check. There is only
                        // one retry.
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFolderInfo(mContext, code, getHost(code), folderId);
                        }
                        // A null or empty first reply leaves data null, and onPostExecute then
                        // sends the error broadcast. Exceptions are logged and have the same
                        // result.
                        data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(final BaseBizExInfo data) {
                // The entry is removed before any broadcast or callback runs, so a listener that
                // starts the same call again gets its new task tracked.
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERINFO));
                if (data != null) {
                    sendPostBroadcast(ACTION_GETFOLDERINFO, data, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFOLDERINFO, code);
                }
                if (l != null) {
                    // The listener is called even when data is null, so it must handle a null
                    // result itself.
                    l.onPost(code, data);
                }
            }

            @Override
            protected void onCancelled() {
                // A cancelled task sends only the cancel broadcast. The listener is never told
                // about the cancellation.
                tasks.remove(getTaskKey(code, ACTION_GETFOLDERINFO));
                sendCancelBroadcast(ACTION_GETFOLDERINFO, code);
            }
        };
        task.execute();
        // The task is stored after execute(). This still works because onPreExecute runs
        // synchronously inside execute(), while onPostExecute and onCancelled run later on the
        // main thread, after put.
        tasks.put(getTaskKey(code, ACTION_GETFOLDERINFO), task);
    }

    /**
     * 获取文件属性信息
     *
     * @param fileId 文件编号
     * @param code   服务器代码
     * @param asynch true 异步执行，false 同步执行。
     * @param l      {@code asynch = true}，将使用异步方式回调。
     * @return 同步执行时的结果，异步执行时为 null
     */
    public BaseBizExInfo getFileInfo(final long fileId, final String code, boolean asynch, final WebServiceListener<BaseBizExInfo> l) {
        BaseBizExInfo data = null;
        // The synchronous path runs on the caller's thread and sends no broadcasts. The listener l
        // is ignored on this path, so it must not be called from the main thread.
        if (!asynch) {
            try {
                String xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                if (xml != null && 0 < xml.length()) {
                    if (verifyXml(xml, code)) {
                        xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                    }
                    data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                }
            } catch (Exception e) {
                Logs.print(e);
            }
        } else {
            // The asynchronous path always makes the method return null, and the result arrives
            // only through broadcasts and l.
            AsyncTask<Void, Void, BaseBizExInfo> task = new AsyncTask<Void, Void, BaseBizExInfo>() {

                @Override
                protected void onPreExecute() {
                    sendPrepareBroadcast(ACTION_GETFILEINFO, code);
                    if (l != null) {
                        l.onPre();
                    }
                }

                @Override
                protected BaseBizExInfo doInBackground(final Void... params) {
                    BaseBizExInfo data = null;
                    try {
                        String xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.getFileInfo(mContext, code, getHost(code), fileId);
                            }
                            data = ParserUtils.toObjectInfo(BaseBizExInfo.class, xml);
                        }
                    } catch (Exception e) {
                        Logs.print(e);
                    }
                    return data;
                }

                @Override
                protected void onPostExecute(final BaseBizExInfo data) {
                    tasks.remove(getTaskKey(code, ACTION_GETFILEINFO));
                    if (data != null) {
                        sendPostBroadcast(ACTION_GETFILEINFO, data, code);
                    } else {
                        sendErrorBroadcast(ACTION_GETFILEINFO, code);
                    }
                    if (l != null) {
                        l.onPost(code, data);
                    }
                }

                @Override
                protected void onCancelled() {
                    tasks.remove(getTaskKey(code, ACTION_GETFILEINFO));
                    sendCancelBroadcast(ACTION_GETFILEINFO, code);
                }
            };
            task.execute();
            tasks.put(getTaskKey(code, ACTION_GETFILEINFO), task);
        }
        // This returns the parsed value on the synchronous path. It returns null on the
        // asynchronous path, or when the reply was empty or parsing failed.
        return data;
    }

    /**
     * 获取文件的历史版本表
     *
     * @param fileId 文件编号
     * @param code   服务器代码
     * @param l      回调，可为 null
     */
    public void getFileVersionList(final long fileId, final String code, final WebServiceListener<DocVersionInfo> l) {
        AsyncTask<Void, Void, ArrayList<DocVersionInfo>> task = new AsyncTask<Void, Void, ArrayList<DocVersionInfo>>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_GETFILEVERSIONLIST, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected ArrayList<DocVersionInfo> doInBackground(final Void... params) {
                ArrayList<DocVersionInfo> data = null;
                try {
                    String xml = WebServiceImpl.getFileVersionList(mContext, code, getHost(code), fileId);
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.getFileVersionList(mContext, code, getHost(code), fileId);
                        }
                        // An empty list and a failed request are different results here. Only null
                        // triggers the error broadcast.
                        data = ParserUtils.toObjectList(DocVersionInfo.class, xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return data;
            }

            @Override
            protected void onPostExecute(final ArrayList<DocVersionInfo> data) {
                tasks.remove(getTaskKey(code, ACTION_GETFILEVERSIONLIST));
                if (data != null) {
                    // The cast works only because the parser returns an ArrayList, which is
                    // Serializable. Changing the collection type would break this cast.
                    sendPostBroadcast(ACTION_GETFILEVERSIONLIST, (Serializable) data, code);
                } else {
                    sendErrorBroadcast(ACTION_GETFILEVERSIONLIST, code);
                }
                if (l != null) {
                    // The whole list is passed to onPost(String, T). The generic type of l is
                    // DocVersionInfo, so the list overload with List<T> is the one chosen.
                    l.onPost(code, data);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_GETFILEVERSIONLIST));
                sendCancelBroadcast(ACTION_GETFILEVERSIONLIST, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_GETFILEVERSIONLIST), task);
    }

    /**
     * 获取上传列表
     */
    @Deprecated
    public void getUploadList() {}

    /**
     * 获取文件及文件夹信息表
     *
     * @param fileIdStr   文件编号字符串
     * @param folderIdStr 文件夹编号字符串
     */
    @Deprecated
    public void getInfoList(final String fileIdStr, final String folderIdStr) {}

    /**
     * 冲突解决
     */
    @Deprecated
    public void solveConflict() {}

    /**
     * 清理回收站
     *
     * @param code 服务器代码
     */
    public void cleanRecycle(final String code) {
        // There is no listener for this call. Callers learn the result only from the
        // ACTION_CLEANRECYCLE post or cancel broadcast.
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_CLEANRECYCLE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml = WebServiceImpl.cleanRecycle(mContext, code, getHost(code));
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.cleanRecycle(mContext, code, getHost(code));
                        }
                        // The reply is read as a plain integer. A reply that is not numeric throws
                        // NumberFormatException, which the catch below turns into -2.
                        return Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                // -2 covers both an empty reply and any exception, so the post broadcast always
                // carries a non-null Integer.
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_CLEANRECYCLE));
                sendPostBroadcast(ACTION_CLEANRECYCLE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_CLEANRECYCLE));
                sendCancelBroadcast(ACTION_CLEANRECYCLE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_CLEANRECYCLE), task);
    }

    /**
     * 复制文件到指定文件夹
     *
     * @param parentId 文件夹编号
     * @param fileIds  文件编号
     * @param code     服务器代码
     */
    public void copyFile(final long parentId, final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_COPYFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // Files are sent one request at a time, in list order. An empty list sends no
                    // request at all.
                    for (Long fileId : fileIds) {
                        xml = WebServiceImpl.copyFile(mContext, code, getHost(code), parentId, fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.copyFile(mContext, code, getHost(code), parentId, fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            if (Integer.parseInt(xml) != -1) {
                                // The first reply other than -1 stops the loop, so later files in
                                // the list are not sent.
                                break;
                            }
                        } else {
                            // An empty or null reply also stops the loop. Any exception, including
                            // a reply that is not numeric, stops it too, through the catch below.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                // Whatever the replies were, this method returns -2.
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_COPYFILE));
                // The broadcast carries an int rather than a Serializable, so receivers read it as
                // an int extra.
                sendPostBroadcast(ACTION_COPYFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_COPYFILE));
                sendCancelBroadcast(ACTION_COPYFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_COPYFILE), task);
    }

    /**
     * 移动文件到指定文件夹
     *
     * @param parentId 文件夹编号
     * @param fileIds  文件编号
     * @param code     服务器代码
     */
    public void moveFile(final long parentId, final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_MOVEFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // This loop follows the same rule as copyFile. It goes on only while the
                    // server answers -1 and stops at the first other answer, at an empty reply or
                    // at an exception.
                    for (Long fileId : fileIds) {
                        xml = WebServiceImpl.moveFile(mContext, code, getHost(code), parentId, fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.moveFile(mContext, code, getHost(code), parentId, fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            if (Integer.parseInt(xml) != -1) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_MOVEFILE));
                sendPostBroadcast(ACTION_MOVEFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_MOVEFILE));
                sendCancelBroadcast(ACTION_MOVEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_MOVEFILE), task);
    }

    /**
     * 文件重命名，一次只能改变一个文件名称
     *
     * @param fileId 文件编号
     * @param name   新名称
     * @param code   服务器代码
     * @param l      回调，可为 null
     */
    public void renameFile(final long fileId, final String name, final String code, final WebServiceListener<Integer> l) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_RENAMEFILE, code);
                if (l != null) {
                    l.onPre();
                }
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml = WebServiceImpl.renameFile(mContext, code, getHost(code), fileId, name);
                    if (xml != null && 0 < xml.length()) {
                        if (verifyXml(xml, code)) {
                            xml = WebServiceImpl.renameFile(mContext, code, getHost(code), fileId, name);
                        }
                        // The numeric reply is passed unchanged both to the broadcast and to l. -2
                        // means the reply was empty or the request failed on the client side.
                        return Integer.parseInt(xml);
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_RENAMEFILE));
                sendPostBroadcast(ACTION_RENAMEFILE, result.intValue(), code);
                if (l != null) {
                    // The listener receives the same Integer that was broadcast, so it can never
                    // be null here.
                    l.onPost(code, result);
                }
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_RENAMEFILE));
                sendCancelBroadcast(ACTION_RENAMEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_RENAMEFILE), task);
    }

    /**
     * 删除
     *
     * @param fileIds 文件编号
     * @param code    服务器代码
     */
    public void deleteFile(final List<Long> fileIds, final String code) {
        AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                sendPrepareBroadcast(ACTION_DELETEFILE, code);
            }

            @Override
            protected Integer doInBackground(final Void... params) {
                try {
                    String xml;
                    // Deletion goes one file at a time. As with copy and move, a reply other than
                    // -1 stops the rest of the list from being sent.
                    for (final Long fileId : fileIds) {
                        xml = WebServiceImpl.deleteFile(mContext, code, getHost(code), fileId);
                        if (xml != null && 0 < xml.length()) {
                            if (verifyXml(xml, code)) {
                                xml = WebServiceImpl.deleteFile(mContext, code, getHost(code), fileId);
                            }
                            // 仅在返回 -1 时继续处理下一个文件
                            if (Integer.parseInt(xml) != -1) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logs.print(e);
                }
                // This returns -2 whatever the replies were, so the post broadcast does not tell
                // whether each delete succeeded or failed.
                return -2;
            }

            @Override
            protected void onPostExecute(final Integer result) {
                tasks.remove(getTaskKey(code, ACTION_DELETEFILE));
                sendPostBroadcast(ACTION_DELETEFILE, result.intValue(), code);
            }

            @Override
            protected void onCancelled() {
                tasks.remove(getTaskKey(code, ACTION_DELETEFILE));
                sendCancelBroadcast(ACTION_DELETEFILE, code);
            }
        };
        task.execute();
        tasks.put(getTaskKey(code, ACTION_DELETEFILE), task);
    }

}
