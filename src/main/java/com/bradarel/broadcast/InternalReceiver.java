/*
 * Turns push data that arrives as a broadcast into reactions inside the app. onReceive reads three
 * extras, a code string, an integer push type and a parcel, and dispatches on the type. Most
 * handlers cast the parcel to the type that push carries, copy the code and one identifier into a
 * new intent named by an InternalAction constant, and send it through sendLocal. Chat messages go
 * to TalkHandler instead, the three process pushes are ignored unless DocHelper.isProcessOn is
 * true and then post a notification before the process refresh, and a forced offline push logs out
 * and posts a notice.
 */
package com.bradarel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.bradarel.activity.utils.DocHelper;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.service.TalkHandler;
import com.bradarel.service.core.PushType;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationResult;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.service.core.comm.push.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.service.core.comm.push.SendInfoMessage;
import com.bradarel.service.core.comm.push.SendInfoMessageRead;
import com.bradarel.service.core.comm.push.SendInfoProcessLauncher;
import com.bradarel.service.core.comm.push.SendInfoProcessPlayer;
import com.bradarel.utils.Cloudoc;
import com.bradarel.utils.NotificationUtils;

/**
 * 接收推送信息。
 */
public class InternalReceiver extends BroadcastReceiver {

    @Override public void onReceive(Context context, Intent intent) {
        String code = intent.getStringExtra("data_code");
        // A missing push-type extra reads as 0, which falls to the default branch and does nothing
        // unless some PushType constant equals 0.
        int pushType = intent.getIntExtra("data_pushType", 0);
        // May be null; each handler that casts it needs the parcel type to match the push type, or
        // the cast throws ClassCastException.
        Parcelable info = intent.getParcelableExtra("data_info");
        // 按推送类型分发
        switch (pushType) {
            case PushType.PUSH_TYPE_MSG:
                onHandleMessage(context, code, info);
                break;
            case PushType.PUSH_TYPE_TALK_MSG_READ:
                sendTalkMessageRead(context, code, info);
                break;
            case PushType.PUSH_TYPE_TALK:
                sendWorkShopBroadcast(context);
                break;
            case 4:
                sendOnLineBroadcast(context);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_RESULT:
                authorizationResult(context, code, info);
                break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE:
                // The specific folder or file change goes out before the general document refresh;
                // a lock push sends only the refresh, and an unlock push sends both.
                changeFolder(context, code, info);
                refreshDoc(context);
                break;
            case PushType.PUSH_TYPE_FILE_CHANGE:
                changeFile(context, code, info);
                refreshDoc(context);
                break;
            case PushType.PUSH_TYPE_FILE_LOCK:
                refreshDoc(context);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK:
                unLockFile(context, code, info);
                refreshDoc(context);
                break;
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:
                processPlayer(context, code, info);
                break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:
                processLauncher(context, code, info);
                break;
            case PushType.PUSH_TYPE_PROCESS_DEL:
                deleteProcess(context, info);
                break;
            case PushType.PUSH_TYPE_FORCE_OFFLINE:
                forceLoginOffline(context);
                break;
            default:
                break;
        }
    }

    /**
     * 消息拉取
     */
    private void onHandleMessage(Context context, String code, Parcelable info) {
        // Messages are not re-broadcast here; the parcel is wrapped together with the code and
        // handed straight to TalkHandler.
        SendInfoMessage msgInfo = (SendInfoMessage) info;
        TalkHandler.instance(context).onReceiver(new TalkMessageBizInfo(code, msgInfo));
    }

    /**
     * 消息阅读
     */
    private void sendTalkMessageRead(Context context, String code, Parcelable info) {
        SendInfoMessageRead readInfo = (SendInfoMessageRead) info;
        Intent intent = new Intent(InternalAction.ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ);
        intent.putExtra("code", code);
        // The read receipt is wrapped in a TalkMessageBizReadInfo before being put as the info
        // extra, so receivers read that type rather than the pushed parcel.
        intent.putExtra("info", new TalkMessageBizReadInfo(readInfo));
        sendLocal(context, intent);
    }

    /**
     * 发送刷新桌面 broadcast。
     */
    private void sendWorkShopBroadcast(Context context) {
        Intent refreshWorkShop = new Intent(InternalAction.ACTION_BROADCAST_REFRESH_WORKSHOP);
        sendLocal(context, refreshWorkShop);
    }

    /**
     * 发送在线更新 broadcast。
     */
    private void sendOnLineBroadcast(Context context) {
        Intent refreshOnLine = new Intent(InternalAction.ACTION_BROADCAST_REFRESH_ONLINE);
        sendLocal(context, refreshOnLine);
    }

    /**
     * 刷新Doc
     */
    private void refreshDoc(Context context) {
        Intent refreshDoc = new Intent(InternalAction.ACTION_BROADCAST_REFRESH_DOC);
        sendLocal(context, refreshDoc);
    }

    /**
     * 文件修改属性，状态
     */
    private void changeFile(Context context, String code, Parcelable info) {
        SendInfoFileChange changeInfo = (SendInfoFileChange) info;
        Intent intent = new Intent(InternalAction.ACTION_BROADCAST_FILE_CHANGE);
        intent.putExtra("code", code);
        intent.putExtra("fileId", changeInfo.getFileId());
        sendLocal(context, intent);
    }

    /**
     * 文件夹修改属性
     */
    private void changeFolder(Context context, String code, Parcelable info) {
        SendInfoFolderChange changeInfo = (SendInfoFolderChange) info;
        Intent intent = new Intent(InternalAction.ACTION_BROADCAST_FOLDER_CHANGE);
        intent.putExtra("code", code);
        intent.putExtra("folderId", changeInfo.getFolderId());
        sendLocal(context, intent);
    }

    /**
     * 解锁文件。
     */
    private void unLockFile(Context context, String code, Parcelable info) {
        SendInfoIdentity changeInfo = (SendInfoIdentity) info;
        Intent intent = new Intent(InternalAction.ACTION_BROADCAST_FILE_UN_LOCK);
        intent.putExtra("code", code);
        // The unlock push carries a generic identity, which is sent under the same fileId key that
        // the file change intent uses.
        intent.putExtra("fileId", changeInfo.getIdentity());
        sendLocal(context, intent);
    }

    /**
     * 消息推送——流程执行人通知
     *
     * @param context 上下文
     * @param code    code
     * @param info    信息
     */
    private void processPlayer(Context context, String code, Parcelable info) {
        // When process features are off the push is dropped entirely, with neither a notification
        // nor a refresh broadcast.
        if (DocHelper.isProcessOn(context)) {
            SendInfoProcessPlayer playerInfo = (SendInfoProcessPlayer) info;
            NotificationUtils.processPlayer(playerInfo.getProcessId(), code, playerInfo.getProcessName(),
                    playerInfo.getLauncherName(), context);
            // Sent after the notification; ProcessActivity receives this action and passes it on
            // to each of its pages.
            sendLocal(context, new Intent(InternalAction.ACTION_BROADCAST_REFRESH_PROCESS));
        }
    }

    /**
     * 消息推送——流程发起人通知
     */
    private void processLauncher(Context context, String code, Parcelable info) {
        if (DocHelper.isProcessOn(context)) {
            SendInfoProcessLauncher launcherInfo = (SendInfoProcessLauncher) info;
            long processId = launcherInfo.getProcessId();
            int status = launcherInfo.getProcessState();
            String comment = launcherInfo.getComment();
            String nodeName = launcherInfo.getNodeName();
            String processName = launcherInfo.getProcessName();
            // Besides the id and name, the launcher push carries its state, comment and node name,
            // all passed through to the notification.
            NotificationUtils.processLauncher(processId, code, status, comment, nodeName, processName, context);
            sendLocal(context, new Intent(InternalAction.ACTION_BROADCAST_REFRESH_PROCESS));
        }
    }

    /**
     * 消息推送——删除流程通知
     */
    private void deleteProcess(Context context, Parcelable info) {
        if (DocHelper.isProcessOn(context)) {
            SendInfoIdentity identity = (SendInfoIdentity) info;
            // The long identity is narrowed to an int for the notification call, keeping only its
            // low 32 bits, so 4294967297L becomes 1.
            NotificationUtils.cancelProcess(context, (int) identity.getIdentity());
            sendLocal(context, new Intent(InternalAction.ACTION_BROADCAST_REFRESH_PROCESS));
        }
    }

    /**
     * 文件授权结果
     */
    private void authorizationResult(Context context, String code, Parcelable info) {
        SendInfoAuthorizationResult authResultInfo = (SendInfoAuthorizationResult) info;
        Intent intent = new Intent(InternalAction.ACTION_BROADCAST_FILE_RIGHTS);
        intent.putExtra("code", code);
        // File-rights listeners get the file id under fileId, the same key the file change and
        // unlock intents use.
        intent.putExtra("fileId", authResultInfo.getfId());
        sendLocal(context, intent);
    }

    /**
     * 强制登出
     */
    private void forceLoginOffline(Context context) {
        // The logout runs before the notification is posted, and no broadcast is sent for this
        // push.
        Cloudoc.loginOffline(context);
        NotificationUtils.offline(context);
    }

    /**
     * 仅向本应用发送 broadcast
     */
    private void sendLocal(Context context, Intent intent) {
        // Setting the package limits delivery to receivers in this app while still sending an
        // ordinary system broadcast; every intent sent from this class goes through here.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
