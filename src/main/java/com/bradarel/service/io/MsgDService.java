/*
 * Processes incoming chat messages one intent at a time on the IntentService worker thread. A
 * message already stored under its msg id and server code is skipped. Otherwise its content is
 * split into pieces, each copied into its own SendInfoMsg; image pieces start a download, and all
 * pieces are saved together. The talk's remind record is then updated, and the code either
 * broadcasts every piece to the open chat screen or, for the last package of a non-duplicate
 * message, posts a notification with the unread count and broadcasts a refresh. Talk metadata
 * comes from the local database, with a blocking web call as fallback.
 */
package com.bradarel.service.io;

import android.app.IntentService;
import android.content.Intent;

import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.db.ServerDB;
import com.bradarel.db.TalkBizDao;
import com.bradarel.db.TalkMsgDao;
import com.bradarel.db.TalkRemindDao;
import com.bradarel.logic.MessageHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.TalkMsgInfo;
import com.bradarel.model.TalkRemindInfo;
import com.bradarel.model.biz.TalkBizInfo;
import com.bradarel.model.comm.SendInfoMsg;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.PreferencesUtils;
import com.bradarel.utils.TalkUtils;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

public class MsgDService extends IntentService {
    static final String TAG = MsgDService.class.getSimpleName();

    public MsgDService() {
        super("MsgDService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Logs.v(TAG, "onCreate()");
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        Logs.v(TAG, "onStart()");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logs.v(TAG, "onStartCommand()");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Logs.v(TAG, "onDestroy()");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Logs.v(TAG, "onHandleIntent()");
        try {
            // The extras "msgInfo" (a serialized SendInfoMsg) and "code" (the server code) drive
            // everything; without msgInfo the intent is ignored.
            SendInfoMsg msgInfo = (SendInfoMsg) intent.getSerializableExtra("msgInfo");
            String code = intent.getStringExtra("code");
            if (msgInfo != null) {
                String mainCode = PreferencesUtils.getMainCode(getApplication());
                TalkMsgDao talkMsgDao = TalkMsgDao.getInStance(LoginedUser.getId(getApplication()), mainCode, getApplicationContext());
                // Deduplication: any stored row with this msg id under this code means the message
                // was already handled, so nothing below runs.
                List<TalkMsgInfo> oldData = talkMsgDao.getMsgListByMsgId(code, msgInfo.getMsgId());
                if (oldData.size() <= 0) {
                    TalkBizInfo talkBizInfo = getTalkBizInfo(msgInfo.getTalkId(), code);
                    // TalkUtils splits the content around image tags. Each piece becomes one
                    // message that shares the original's ids and package fields.
                    List<String> contentList = TalkUtils.getContents(msgInfo.getContent(), "image");

                    LinkedList<SendInfoMsg> msgInfoList = new LinkedList<>();
                    for (String content : contentList) {
                        SendInfoMsg sendInfoMsg = getSendInfoMsg(msgInfo, content);
                        msgInfoList.add(sendInfoMsg);
                        // Image pieces carry the server id, image id and file name used to fetch
                        // the picture; the download is started before the pieces are saved.
                        if (TalkUtils.isTag(content, "image")) {//下载图片
                            int serverId = TalkUtils.getServerID(content);
                            long fileId = TalkUtils.getImageID(content);
                            String fileName = TalkUtils.getTagName(content, "image");
                            downloadImage(serverId, fileId, fileName);
                        }
                    }
                    // All pieces are saved in one call, in content order.
                    talkMsgDao.saveList(msgInfoList, 1, code);

                    TalkRemindDao talkRemindDao = TalkRemindDao.getInStance(LoginedUser.getId(getApplication()), mainCode, getApplicationContext());
                    TalkRemindInfo oldTalkRemindInfo = talkRemindDao.getRemindInfo(msgInfo.getTalkId(), code);

                    // A stored current talk id equal to this message's talk id means the user has
                    // that chat open.
                    long mTalkId = StateManager.getTalkId(getApplicationContext());
                    if (mTalkId == msgInfo.getTalkId()) {//当前界面为聊天界面
                        // The last piece stands for the whole message in the remind record. If the
                        // content produced no pieces, getLast throws and the outer catch logs it,
                        // so no remind or broadcast follows.
                        TalkRemindInfo talkRemindInfo = TalkUtils.getTalkRemindInfo(getApplicationContext(),
                                code, oldTalkRemindInfo, talkBizInfo, msgInfoList.getLast(), false);
                        // A remind is stored only when TalkUtils returns a record with a positive
                        // talk id.
                        if (talkRemindInfo.getTalkId() > 0) {
                            talkRemindDao.addTalkRemind(talkRemindInfo);
                        }
                        // One TALK_REFRESH broadcast per piece, each carrying that piece, so the
                        // open screen receives every piece separately.
                        for (SendInfoMsg message : msgInfoList) {
                            Intent mIntent = new Intent(MessageHandler.TALK_REFRESH);
                            mIntent.putExtra("msgInfo", message);
                            mIntent.putExtra("code", code);
                            getApplicationContext().sendBroadcast(mIntent);
                        }
                    } else {
                        // Same call as the open-chat branch except for the final flag, which is
                        // true here.
                        TalkRemindInfo talkRemindInfo = TalkUtils.getTalkRemindInfo(getApplicationContext(),
                                code, oldTalkRemindInfo, talkBizInfo, msgInfoList.getLast(), true);
                        if (talkRemindInfo.getTalkId() > 0) {
                            talkRemindDao.addTalkRemind(talkRemindInfo);
                        }
                        // Only the final package notifies. For example, with packageSize 3, index
                        // 3 posts a notification and indexes 1 and 2 only update the remind.
                        if (msgInfo.getPackageSize() == msgInfo.getPackageIndex()) {//最后一包
                            if (talkRemindInfo.getTalkId() > 0) {//非重复数据

                                // The unread count is taken after the new remind was added, so the
                                // notification includes this message.
                                TalkRemindDao remindDao = TalkRemindDao.getInStance(LoginedUser.getId(getApplication()), PreferencesUtils.getMainCode(getApplication()), getApplicationContext());
                                int noRead = remindDao.findNoReadCount();
                                NotificationUtils.sendTalkNotification(getApplication(), talkRemindInfo, noRead);

                                // This refresh carries only the server code, not a message.
                                Intent mIntent = new Intent(MessageHandler.TALK_REFRESH);
                                mIntent.putExtra("code", code);
                                getApplicationContext().sendBroadcast(mIntent);

                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, including a bad cast of the extra, is logged and the intent is dropped
            // without retry.
            Logs.print(e);
        }
    }

    /**
     * The server id is resolved from the code and used to look up the talk locally. On a miss it
     * makes a blocking web call on this worker thread and caches a non-null result. It may return
     * null, which is then passed on to TalkUtils.
     */
    TalkBizInfo getTalkBizInfo(long talkId, String code) {
        long serverID = ServerDB.getInstance(getApplicationContext()).getServerID(code);
        TalkBizDao talkBizDao = TalkBizDao.getInstance(LoginedUser.getId(getApplication()), PreferencesUtils.getMainCode(getApplication()), getApplicationContext());
        TalkBizInfo talkBizInfo = talkBizDao.getTalkBiz(talkId, serverID);
        if (talkBizInfo == null) {
            WebServiceManager webServiceManager = WebServiceManager.getInstance(getApplication());
            talkBizInfo = webServiceManager.getTalkByTalkId_NoAsync(talkId, code);
            if (talkBizInfo != null) {
                talkBizDao.saveTalkBiz(talkBizInfo);
            }
        }
        return talkBizInfo;
    }

    /**
     * Copies the header fields of the original and replaces the content with one piece. Image
     * pieces get msg type 5; others keep the original type. It returns null on any exception, and
     * that null would go into the list.
     */
    SendInfoMsg getSendInfoMsg(SendInfoMsg sendInfoMsg, String content) {
        try {
            SendInfoMsg mSendInfoMsg = new SendInfoMsg();
            mSendInfoMsg.setMsgId(sendInfoMsg.getMsgId());
            mSendInfoMsg.setTalkId(sendInfoMsg.getTalkId());
            mSendInfoMsg.setUserId(sendInfoMsg.getUserId());
            mSendInfoMsg.setSentTime(sendInfoMsg.getSentTime());
            mSendInfoMsg.setPackageIndex(sendInfoMsg.getPackageIndex());
            mSendInfoMsg.setPackageSize(sendInfoMsg.getPackageSize());
            mSendInfoMsg.setUserNameLength(sendInfoMsg.getUserNameLength());
            mSendInfoMsg.setUserName(sendInfoMsg.getUserName());
            if (TalkUtils.isTag(content, "image")) {
                mSendInfoMsg.setMsgType(5);
            } else {
                mSendInfoMsg.setMsgType(sendInfoMsg.getMsgType());
            }
            // Length is counted in UTF-8 bytes, not characters: for example, "你好" gives 6, and
            // "ab" gives 2.
            mSendInfoMsg.setContentLength(content.getBytes("UTF-8").length);
            mSendInfoMsg.setContent(content);
            return mSendInfoMsg;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Downloads only when the name is a plain file name, no local copy exists, and the server id
     * resolves to a known server; any exception is printed and ignored.
     */
    void downloadImage(int serverId, long fileId, String fileName) {
        try {
            if (!isPlainFileName(fileName)) {
                return;
            }
            String mainCode = PreferencesUtils.getMainCode(getApplication());
            File file = FileManager.getMsgFile(fileName, mainCode);
            if (!file.exists()) {
                ServerInfo si = HostUtils.getServerInfo(getApplicationContext(), serverId);
                if (si != null) {
                    // A connect mode of 5 selects WebSocket transport for the Downloader;
                    // otherwise the socket host and port are used.
                    boolean isWebSocket = StateManager.getConnectMode(si.getServerCode(), getApplicationContext()) == 5;
                    boolean isMain = si.getServerCode().equals(PreferencesUtils.getMainCode(getApplication()));
                    int visibleUserId = StateManager.getVisibleUserId(si.getServerCode(), getApplicationContext());
                    // The main server gets 0; any other server gets the stored main id, narrowed
                    // to int.
                    int mainId = (isMain ? 0 : ((int) StateManager.getMainId(getApplicationContext())));
                    Downloader downloader = new Downloader(mainId, visibleUserId, fileId, null, isWebSocket, getApplication());
                    downloader.setSocketHost(HostUtils.getHost(si, getApplicationContext()));
                    downloader.setSocketPort(si.getFilePort());
                    downloader.setWebsocketUrl(HostUtils.getPoxyURL(si.getServerCode(), si.getFilePortWs()));
                    downloader.download(Downloader.Mode.TALKFILE, file.getPath());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only a single path component: non-null, non-empty, not "." or "..", with no slash,
     * backslash or NUL character. For example, "a.png" passes and "../a.png" fails.
     */
    private static boolean isPlainFileName(String name) {
        return name != null && !name.isEmpty() && !name.equals(".") && !name.equals("..")
                && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && name.indexOf('\0') < 0;
    }

}
