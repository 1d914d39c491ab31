/*
 * Loads, caches, sends and downloads chat messages for a talk, using a per-user local message
 * store and remote calls through the web service manager. History loads first query the local
 * store on a background AsyncTask and fall back to the server when that gives nothing usable.
 * Server results are split into one message per image-tagged piece, passed to the caller's
 * OnResultListener with the web-service flag set to true, and then written back to the store in
 * the background. Downloads run in a nested task that picks a cache path and Downloader mode by
 * message type. A listener broadcasts progress and completion intents and opens finished files.
 */
package com.bradarel.logic;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.db.TalkMsgDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.service.io.Downloader;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.OpenFileUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TalkUtils;
import com.bradarel.utils.TimeUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ChatWSHandler {
    /**
     * Page size for history loads, used both as the local query limit and as the row count sent to
     * the server.
     */
    public static final int ROW = 15;

    /**
     * Broadcast action sent while a download advances; the intent carries position, msgType,
     * fileId and progress extras.
     */
    public static final String ACTION_CHAT_DOWN_PROGRESS = "ACTION_CHAT_DOWN_PROGRESS";

    /**
     * Broadcast action sent once a download finishes, with the same position, msgType and fileId
     * extras as the progress broadcast but no progress value.
     */
    public static final String ACTION_CHAT_DOWN_COMPLETE = "ACTION_CHAT_DOWN_COMPLETE";

    /**
     * Builds a new message from the source message's metadata plus one content piece and the
     * server code it came from. A piece carrying an image tag becomes type 5; any other piece
     * keeps the source type.
     */
    static TalkMsgInfo makeMsgInfo(TalkMsgInfo info, String content, String server) {
        TalkMsgInfo msg = new TalkMsgInfo();
        msg.setServerCode(server);
        msg.setMsgId(info.getMsgId());
        msg.setTalkId(info.getTalkId());
        msg.setUserId(info.getUserId());
        msg.setSentTime(info.getSentTime());
        msg.setUserName(info.getUserName());
        msg.setMsgState(info.getMsgState());
        msg.setFont(info.getFont());
        msg.setColor(info.getColor());
        msg.setStyle(info.getStyle());
        msg.setContent(content);
        if ((TalkUtils.isTag(content, "image"))) {
            msg.setMsgType(5);
        } else {
            msg.setMsgType(info.getMsgType());
        }
        // Overrides the state copied from the source a few lines above, so every message built
        // here ends up with state 2.
        msg.setMsgState(2);
        return msg;
    }

    /**
     * Expands each server message into one message per piece returned by TalkUtils.getContents for
     * the "image" tag. For example, a message whose content yields three pieces becomes three
     * entries that share msgId, talkId and sentTime. A message that yields no pieces is dropped
     * from the result.
     */
    static List<TalkMsgInfo> parseResult(List<TalkMsgInfo> infos, String serverCode) {
        List<TalkMsgInfo> result = new ArrayList<>();
        for (TalkMsgInfo info : infos) {
            List<TalkMsgInfo> temp = new ArrayList<>();
            List<String> contents = TalkUtils.getContents(info.getContent(), "image");
            for (String content : contents) {
                temp.add(makeMsgInfo(info, content, serverCode));
            }
            result.addAll(temp);
        }
        return result;
    }

    /**
     * Writes the list to the local store on a background thread and reports nothing back. The
     * store is chosen by the logged-in user id and the main server code read from preferences.
     */
    public static void saveTalkMsg(final List<TalkMsgInfo> list, final Context context) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String mainCode = PreferencesUtils.getMainCode(context);
                TalkMsgDao dao = TalkMsgDao.getInStance(LoginedUser.getId(context), mainCode, context);
                dao.saveList(list);
                return null;
            }
        }.execute();
    }

    /**
     * Loads the newest page of a talk. A timestamp of 0 asks the store for the latest ROW
     * messages. If the store returns any, the listener gets them with webservice=false and no
     * onPre call. Otherwise the server is queried with "0" as its time argument.
     */
    public static void loadFirst(final long talkId, final String code, final Context context, final OnResultListener<TalkMsgInfo> l) {
        new AsyncTask<Void, Void, List<TalkMsgInfo>>() {
            @Override
            protected List<TalkMsgInfo> doInBackground(Void... params) {
                TalkMsgDao dao = TalkMsgDao.getInStance(LoginedUser.getId(context), PreferencesUtils.getMainCode(context), context);
                return dao.GetMsgListBefore(code, talkId, 0L, ROW);
            }

            @Override
            protected void onPostExecute(List<TalkMsgInfo> result) {
                if (result.size() > 0) {
                    if (l != null) l.onPost(result, false);
                } else {
                    // nothing cached locally, fetch from the server
                    WebServiceManager sm = WebServiceManager.getInstance(context);
                    sm.getMsgListBefore(talkId, "0", ROW, code, new WebServiceManager.WebServiceListener<TalkMsgInfo>() {
                        @Override
                        public void onPre() {
                            if (l != null) l.onPre();
                        }

                        @Override
                        public void onPost(String serverCode, List<TalkMsgInfo> list) {
                            // When the server gives a null list, the listener still gets onPost
                            // with a null list, and nothing is saved.
                            List<TalkMsgInfo> infos = null;
                            if (list != null) {
                                infos = parseResult(list, serverCode);
                            }
                            if (l != null) l.onPost(infos, true);
                            // Saving happens after the listener is notified, so the caller sees
                            // results before they are persisted.
                            if (infos != null) saveTalkMsg(infos, context);
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Loads the page of ROW messages older than timestamp. It is served locally only when the
     * store holds a full page; otherwise the same range is requested from the server. The server
     * receives the timestamp formatted by TimeUtils.getDateStr.
     */
    public static void getMsgListBefore(final long timestamp, final long talkId, final Context context, final String code, final OnResultListener<TalkMsgInfo> l) {
        new AsyncTask<Void, Void, List<TalkMsgInfo>>() {
            @Override
            protected List<TalkMsgInfo> doInBackground(Void... params) {
                TalkMsgDao dao = TalkMsgDao.getInStance(LoginedUser.getId(context), PreferencesUtils.getMainCode(context), context);
                List<TalkMsgInfo> temps = dao.GetMsgListBefore(code, talkId, timestamp, ROW);
                // an incomplete local page is discarded so the server is asked instead
                if (temps.size() < ROW) temps.clear();
                return temps;
            }

            @Override
            protected void onPostExecute(List<TalkMsgInfo> result) {
                if (result.size() > 0) {
                    if (l != null) l.onPost(result, false);
                } else {
                    WebServiceManager sm = WebServiceManager.getInstance(context);
                    sm.getMsgListBefore(talkId, TimeUtils.getDateStr(timestamp), ROW, code, new WebServiceManager.WebServiceListener<TalkMsgInfo>() {
                        @Override
                        public void onPre() {
                            if (l != null) l.onPre();
                        }

                        @Override
                        public void onPost(String serverCode, List<TalkMsgInfo> list) {
                            List<TalkMsgInfo> infos = null;
                            if (list != null) {
                                infos = parseResult(list, serverCode);
                            }
                            if (l != null) l.onPost(infos, true);
                            if (infos != null) saveTalkMsg(infos, context);
                        }
                    });
                }
            }
        }.execute();
    }

    /**
     * Fetches messages newer than msgTime straight from the server without consulting the local
     * store. Results are expanded, delivered with webservice=true and then saved. Unlike the other
     * loaders, onPre is not forwarded here.
     */
    public static void getMsgListAfter(long msgTime, long talkId, final Context context, final String code, final OnResultListener<TalkMsgInfo> l) {
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.getMsgListAfter(talkId, TimeUtils.getDateStr(msgTime), code, new WebServiceManager.WebServiceListener<TalkMsgInfo>() {
            @Override
            public void onPost(String serverCode, List<TalkMsgInfo> list) {
                List<TalkMsgInfo> infos = null;
                if (list != null) {
                    infos = parseResult(list, serverCode);
                }
                if (l != null) l.onPost(infos, true);
                if (infos != null) saveTalkMsg(infos, context);
            }
        });
    }

    /**
     * Reads messages newer than lastTalkTime from the local store only. onPre is called on the UI
     * thread before the query starts, and the result is passed as is with webservice=false. No ROW
     * limit is applied.
     */
    public static void getgetMsgListAfter_Local(final long lastTalkTime, final long talkId, final Context context, final String code, final OnResultListener<TalkMsgInfo> l) {
        new AsyncTask<Void, Void, List<TalkMsgInfo>>() {
            @Override
            protected void onPreExecute() {
                if (l != null) l.onPre();
            }

            @Override
            protected List<TalkMsgInfo> doInBackground(Void... params) {
                TalkMsgDao dao = TalkMsgDao.getInStance(LoginedUser.getId(context), PreferencesUtils.getMainCode(context), context);
                return dao.getMsgListAfter(code, talkId, lastTalkTime);
            }

            @Override
            protected void onPostExecute(List<TalkMsgInfo> result) {
                if (l != null) l.onPost(result, false);
            }
        }.execute();
    }

    /**
     * Sends only the text content of info. The server's integer result is routed by value: exactly
     * -1 goes to onPost(Long) and any other value goes to onFail(Long).
     */
    public static void sendText(TalkMsgInfo info, long talkId, String code, Context context, final OnResultListener<TalkMsgInfo> l) {
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.addTalkMsg(talkId, info.getContent(), code, new WebServiceManager.WebServiceListener<Integer>() {
            @Override
            public void onPost(String serverCode, Integer result) {
                if (l != null) {
                    if (result == -1) {
                        l.onPost((long) result);
                    } else {
                        l.onFail((long) result);
                    }
                }
            }
        });
    }

    public static void citeFile(long talkId, long serverId, long fileId, long folderId, String fileName, String code, Context context, final OnResultListener<?> l) {
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.addCiteFile(talkId, serverId, fileId, folderId, fileName, code);
    }

    public static void citeFolder(long talkId, long serverId, long folderId, long parentId, String folderName, String code, Context context, final OnResultListener<?> l) {
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.addCiteFolder(talkId, serverId, folderId, parentId, folderName, code);
    }

    /**
     * Registers the file with the server by name and size only. File.length() returns 0 for a path
     * that does not exist. The Long result from the server is passed to onPost(Long).
     */
    public static void sendFile(String filepath, long talkId, String code, Context context, final OnResultListener<Long> l) {
        File file = new File(filepath);
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.addTalkFile(talkId, file.getName(), file.length(), code, new WebServiceManager.WebServiceListener<Long>() {
            @Override
            public void onPost(String serverCode, Long result) {
                if (l != null) l.onPost(result);
            }
        });
    }

    /**
     * Same registration as sendFile, but through the image endpoint.
     */
    public static void sendImage(String filepath, long talkId, String code, Context context, final OnResultListener<Long> l) {
        File file = new File(filepath);
        WebServiceManager sm = WebServiceManager.getInstance(context);
        sm.addTalkImage(talkId, file.getName(), file.length(), code, new WebServiceManager.WebServiceListener<Long>() {
            @Override
            public void onPost(String serverCode, Long result) {
                if (l != null) l.onPost(result);
            }
        });
    }

    /**
     * Starts a background download for the message at the given list position. The position is
     * only echoed back in the broadcasts so the UI can find the row to update.
     */
    public static void downloadFile(int position, int msgType, String content, Context context) {
        new DownlaodFileTask(position, msgType, content, context).execute();
    }

    /**
     * Resolves the server and file from the message content, then either opens an already cached
     * copy or starts a Downloader. UI feedback goes through publishProgress codes: 1 for no file
     * info, 2 for not found, 3 for no rights, 4 for zero rights, 5 to open a cached document and 6
     * to open a cached chat file. These codes are handled on the UI thread.
     */
    static final class DownlaodFileTask extends  AsyncTask <Void, Integer, Void> {
        int position;
        int type;
        ServerInfo info;
        long fId;
        String fName;
        String mainCode;
        Context context;
        /**
         * Set on the background thread just before code 5 is published, because onProgressUpdate
         * needs it to open the cached document.
         */
        BaseBizExInfo bizExInfo;

        public DownlaodFileTask(int position, int msgType, String content, Context context) {
            this.position = position;
            this.type = msgType;
            this.context = context;
            // Image messages (type 5) take their id from the image id and their name from the
            // image tag. All other types use the file id and file name. Long.valueOf throws
            // NumberFormatException if the extracted id is not numeric.
            if (msgType == 5) {
                info = HostUtils.getServerInfo(context, TalkUtils.getServerID(content));
                fId = Long.valueOf(TalkUtils.getImageID(content));
                fName = TalkUtils.getTagName(content, "image");
            } else {
                info = HostUtils.getServerInfo(context, TalkUtils.getServerID(content));
                fId = Long.valueOf(TalkUtils.getFileId(content));
                fName = TalkUtils.getFileName(content);
            }
            fName = baseName(fName);
            mainCode = StateManager.getMainCode(context);
        }

        /**
         * Keeps only the last path element, so "dir/sub/a.png" becomes "a.png". A bare "." or ".."
         * has its dots replaced, giving "_" or "__". Null passes through unchanged.
         */
        private static String baseName(String name) {
            if (name == null) return null;
            String base = new File(name).getName();
            if (base.equals(".") || base.equals("..")) {
                return base.replace('.', '_');
            }
            return base;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // If no server matches the id in the content, the task ends without any feedback.
            if (info != null) {
                int mode = StateManager.getConnectMode(info.getServerCode(), context);
                // Connect mode 5 selects the websocket transport for the Downloader; any other
                // mode uses the socket host and port.
                boolean isWS = (mode == 5);
                boolean isMain = info.getServerCode().equals(mainCode);
                // Type 2 messages are documents: their metadata is fetched from the server and
                // checked for errors and rights before downloading. Every other type, including
                // images (5), goes to the else branch.
                if (2 == type) {
                    WebServiceManager sm = WebServiceManager.getInstance(context);
                    BaseBizExInfo bizExInfo = sm.getFileInfo(fId, info.getServerCode(), false, null);
                    if (bizExInfo == null) {
                        publishProgress(1);
                    } else {
                        long fileId = bizExInfo.getFid();
                        if (fileId == Constant.Doc.DOC_ERROR_NOT_EXIST && bizExInfo.getFType() == Constant.Doc.DOC_TYPE_ERROR) {
                            publishProgress(2);
                        } else if (fileId == Constant.Doc.DOC_ERROR_NO_RIGHTS && bizExInfo.getFType() == Constant.Doc.DOC_TYPE_ERROR) {
                            publishProgress(3);
                        } else if (bizExInfo.getRights() == 0) {
                            publishProgress(4);
                        } else {
                            // A document is cached per file id and version, so a newer version on
                            // the server triggers a fresh download rather than reusing the old
                            // file.
                            File file = FileManager.getDocFile(fileId, bizExInfo.getVersion(), mainCode);
                            if (file.exists()) {
                                this.bizExInfo = bizExInfo;
                                publishProgress(5);
                            } else {
                                // Server id 0 is used when the file's server is the main server;
                                // otherwise the main server's id is passed.
                                int serverId = isMain ? 0 : (int) StateManager.getMainId(context);
                                int userId = StateManager.getVisibleUserId(info.getServerCode(), context);
                                Downloader downloader = new Downloader(serverId, userId, fId, bizExInfo.getVersion(), isWS, context);
                                downloader.setSocketHost(HostUtils.getHost(info, context));
                                downloader.setSocketPort(info.getFilePort());
                                downloader.setWebsocketUrl(HostUtils.getPoxyURL(info.getServerCode(), info.getFilePortWs()));
                                downloader.setOnDownloadListener(new DownloadListener(type, position, fId, bizExInfo.getVersion(), bizExInfo.getFName(), mainCode, context));
                                // The document is downloaded into a separate temporary path from
                                // the final document file checked above.
                                File cacheFile = FileManager.getDocFile_Temp(fileId, bizExInfo.getVersion(), mainCode);
                                downloader.download(Downloader.Mode.NORMAL, cacheFile.getPath());
                            }
                        }
                    }
                } else {
                    // Only type 4 checks for an existing cached chat file. Other non-document
                    // types, such as images, are downloaded every time.
                    if (4 == type) {
                        File file = FileManager.getMsgFile(fName, mainCode);
                        if (file.exists()) {
                            publishProgress(6);
                            return null;
                        }
                    }

                    int serverId = isMain ? 0 : (int) StateManager.getMainId(context);
                    int userId = StateManager.getVisibleUserId(info.getServerCode(), context);
                    // Chat files have no version, so null is passed, and they are written directly
                    // to the chat cache path in TALKFILE mode.
                    Downloader downloader = new Downloader(serverId, userId, fId, null, isWS, context);
                    downloader.setSocketHost(HostUtils.getHost(info, context));
                    downloader.setSocketPort(info.getFilePort());
                    downloader.setWebsocketUrl(HostUtils.getPoxyURL(info.getServerCode(), info.getFilePortWs()));
                    downloader.setOnDownloadListener(new DownloadListener(type, position, fId, null, fName, mainCode, context));
                    File cacheFile = FileManager.getMsgFile(fName, mainCode);
                    downloader.download(Downloader.Mode.TALKFILE, cacheFile.getPath());
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            switch (values[0]) {
                case 1:
                    Toast.makeText(context, context.getString(R.string.user_server_unusual), Toast.LENGTH_SHORT).show();
                    break;
                case 2:
                    Toast.makeText(context, context.getString(R.string.OperateResult_NOT_EXIST), Toast.LENGTH_SHORT).show();
                    break;
                case 3:
                    Toast.makeText(context, context.getString(R.string.OperateResult_NO_RIGHTS), Toast.LENGTH_SHORT).show();
                    break;
                case 4:
                    Toast.makeText(context, context.getString(R.string.folder_share_norights), Toast.LENGTH_SHORT).show();
                    break;
                case 5:
                    // Reads the bizExInfo field stored before code 5 was published; it is not the
                    // local variable inside doInBackground.
                    OpenFileUtils.openFile(fId, bizExInfo.getServerId(), bizExInfo.getVersion(), bizExInfo.getFName(), mainCode, context);
                    break;
                case 6:
                    OpenFileUtils.openFile(FileManager.getMsgFile(fName, mainCode), context);
                    break;
            }
        }
    }

    /**
     * Receives Downloader callbacks for one download. It sends progress and completion broadcasts
     * and, for types 2 and 4, opens the finished file.
     */
    static final class DownloadListener implements Downloader.OnDownloadListener {
        int msgType;
        int position;
        String version;
        String fileName;
        String code;
        Context context;
        Intent progressIntent;
        /**
         * Last broadcast percentage, so each whole percent is sent at most once.
         */
        int oldProgress = 0;

        /**
         * The fileId argument is not stored. The broadcasts use the fileId supplied by each
         * callback instead.
         */
        public DownloadListener(int msgType, int position, long fileId, String version, String name, String code, Context context) {
            this.msgType = msgType;
            this.position = position;
            this.version = version;
            this.fileName = name;
            this.code = code;
            this.context = context;
        }

        @Override
        public void onSatrt(long serverId, long fileId, String version) {

        }

        /**
         * Converts bytes received to a whole percentage with integer arithmetic. For example, 512
         * of 2048 bytes gives 25. A broadcast is sent only when the value rises above the last one
         * sent. The intent is created on the first broadcast and reused afterwards, with only the
         * progress extra replaced.
         */
        @Override
        public void onDownLength(long serverId, long lenght, long fileSize, long fileId, String version) {
            // fileSize must be nonzero here, since integer division by zero throws
            // ArithmeticException.
            int progress = (int) (lenght * 100 / fileSize);
            if (progress > oldProgress) {
                if (progressIntent == null) {
                    progressIntent = new Intent(ACTION_CHAT_DOWN_PROGRESS);
                    progressIntent.putExtra("position", position);
                    progressIntent.putExtra("msgType", msgType);
                    progressIntent.putExtra("fileId", fileId);
                }
                progressIntent.putExtra("progress", progress);
                context.sendBroadcast(progressIntent);
                oldProgress = progress;
            }
        }

        @Override
        public void onStop(long serverId, long fileId, String version) {

        }

        @Override
        public void onError(long serverId, int code, long lenght, long fileId, String version) {

        }

        /**
         * The completion broadcast goes out for every message type. Only types 2 and 4 also open
         * the file; images (5) are only announced.
         */
        @Override
        public void onComplete(long serverId, long fileId, String version) {
            Intent completeIntent = new Intent(ACTION_CHAT_DOWN_COMPLETE);
            completeIntent.putExtra("position", position);
            completeIntent.putExtra("msgType", msgType);
            completeIntent.putExtra("fileId", fileId);
            context.sendBroadcast(completeIntent);
            switch (msgType) {
                case 2:
                    OpenFileUtils.openFile(fileId, serverId, version, fileName, code, context);
                    // 缓存文件
                    break;
                case 4:
                    OpenFileUtils.openFile(FileManager.getMsgFile(fileName, code), context);
                    // 聊天缓存
                    break;
            }
        }
    }

    /**
     * Callback base class with no-op defaults, so callers override only what they use. The list
     * onPost is used by the history loaders, with the flag telling whether data came from the
     * server. The Long variants serve the send methods.
     */
    public static abstract class OnResultListener <T> {
        public void onPre() {}

        public void onPost(List<T> list, boolean webservice) { }

        public void onPost(Long result) { }

        public void onFail(Long result) { }
    }
}
