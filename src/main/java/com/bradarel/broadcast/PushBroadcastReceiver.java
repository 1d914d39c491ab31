/*
 * Turns push events into app-internal refresh broadcasts, system notifications and a few local
 * database updates. Each incoming intent carries a server code, an integer push type and a
 * Parcelable payload, and onReceive routes the type to a private handler that casts the payload to
 * the class that type uses. Most handlers re-broadcast a refresh action, tagged with the server
 * code and an id where listeners need them, so open screens can reload. Some also post
 * notifications through NotificationUtils, often only after a cooperation check. Edit-lock
 * handlers also keep SQLite rows, and file interest events fetch file details over Retrofit before
 * notifying.
 */
package com.bradarel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.bradarel.ClouDoc;
import com.bradarel.Constant;
import com.bradarel.activity.files.DocOpenActivity;
import com.bradarel.activity.utils.UIHelper;
import com.bradarel.dao.SQLite;
import com.bradarel.log.Cache;
import com.bradarel.log.Log;
import com.bradarel.model.BaseBizEx;
import com.bradarel.model.ExtensionInfo;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.retrofit.StringCallback;
import com.bradarel.service.MsgService;
import com.bradarel.service.core.PushType;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationApply2;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationResult2;
import com.bradarel.service.core.comm.push.SendInfoClientUpdate;
import com.bradarel.service.core.comm.push.SendInfoDocNotify2;
import com.bradarel.service.core.comm.push.SendInfoExtensionMsgInfo;
import com.bradarel.service.core.comm.push.SendInfoFileBroken;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.service.core.comm.push.SendInfoFileLock;
import com.bradarel.service.core.comm.push.SendInfoFileUnLockRequest;
import com.bradarel.service.core.comm.push.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.service.core.comm.push.SendInfoInterestNotify;
import com.bradarel.service.core.comm.push.SendInfoMail;
import com.bradarel.service.core.comm.push.SendInfoMessage;
import com.bradarel.service.core.comm.push.SendInfoMessageRead;
import com.bradarel.service.core.comm.push.SendInfoProcessLauncher;
import com.bradarel.service.core.comm.push.SendInfoProcessPlayer;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.webservice.Json;
import com.bradarel.webservice.api.DocService;

public class PushBroadcastReceiver extends BroadcastReceiver {

    /**
     * Routing depends on the sender pairing each push type with the matching payload class,
     * because every handler casts without checking. A type with no case, including the default 0
     * when the extra is missing, is ignored.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The server code is passed on to every handler that takes one, so broadcasts, stored rows
        // and notifications can be told apart when several servers push to the same client.
        final String serverCode = intent.getStringExtra("data_push_code");
        int pushType = intent.getIntExtra("data_push_type", 0);
        Parcelable data = intent.getParcelableExtra("data_push_info");
        switch (pushType) {
            case PushType.PUSH_TYPE_CLIENT_UPDATE:
                this.update(data);
                break;
            case PushType.PUSH_TYPE_MSG:
                this.onPushMessage(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_TALK_MSG_READ:
                this.sendTalkMessageRead(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_TALK:
                this.sendWorkShopBroadcast(context);
                break;
            // The literal 4 is matched directly rather than through a PushType constant; it only
            // triggers the online-count refresh broadcast.
            case 4:
                this.sendOnLineBroadcast(context);
                break;
            case PushType.PUSH_TYPE_FORCE_OFFLINE:
                this.forceLoginOut(serverCode, context);
                break;
            case PushType.PUSH_TYPE_INTEREST_NOTIFY:
                this.interest(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_CHANGE:
                this.onFileChange(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE:
                this.onFolderChange(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_EXTENSION_MSG:
                this.extensionMsg(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_LOCK:
                this.lockFile(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK:
                this.unLockFile(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST:
                this.requestUnLockFile(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REJECT:
                this.rejectUnLockFile(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_FILE_BROKEN:
                this.brokenFile(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:
                this.processPlayer(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:
                this.processLauncher(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_PROCESS_DEL:
                this.deleteProcess(context, data);
                break;
            case PushType.PUSH_TYPE_MAIL_NEW:
                this.mailNew(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2:
                this.applyAuthorize(context, serverCode, data);
                break;
            case PushType.PUSH_TYPE_DOC_NOTIFY:
                this.docNotify(context, serverCode, data);
                break;
        }
    }

    /**
     * Only logs when the update code equals 1; no update screen or download is started from here.
     */
    private void update(Parcelable data) {
        SendInfoClientUpdate updateInfo = ((SendInfoClientUpdate) data);
        if (updateInfo.getUpdateCode() == 1) {
            Log.e(PushBroadcastReceiver.class.getName(), "android have found new version");
        }
    }

    /**
     * Notification push message.
     */
    private void onPushMessage(Context context, String serverCode, Parcelable data) {
        SendInfoMessage messageInfo = (SendInfoMessage) data;
        // Wraps the message together with its server code so MsgService can file it under the
        // right server.
        TalkMessageBizInfo biz = new TalkMessageBizInfo(serverCode, messageInfo);
        MsgService.push(context, biz);
    }

    /**
     * Notification message read receipts.
     */
    private void sendTalkMessageRead(Context context, String serverCode, Parcelable data) {
        SendInfoMessageRead messageInfo = (SendInfoMessageRead) data;
        long talkId = messageInfo.getTalkId();
        long senderId = messageInfo.getUserId();
        String senderName = messageInfo.getUserName();
        long readTime = messageInfo.getReadTime();
        long userId = AuthorizationConfig.userId(serverCode, context);
        // A read receipt is forwarded only when the user id in the push equals the logged-in user
        // id stored for that server; receipts naming anyone else are dropped.
        if (userId == senderId) {
            MsgService.read(context, serverCode, talkId, senderId, senderName, readTime);
        }
    }

    /*
     * WorkShop.
     */
    private void sendWorkShopBroadcast(Context context) {
        // The refresh intent has no extras, so listeners reload everything rather than a single
        // item.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.workshop");
        context.sendBroadcast(intent);
    }

    /**
     * Update system online person number.
     */
    private void sendOnLineBroadcast(Context context) {
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.online");
        context.sendBroadcast(intent);
    }

    private void onFileChange(Context context, String serverCode, Parcelable data) {
        SendInfoFileChange changeInfo = (SendInfoFileChange) data;
        // For a file change the parent folder id goes under "folderId", so the folder listing that
        // contains the file reloads; onFolderChange below puts the folder's own id under the same
        // key.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc");
        intent.putExtra("folderId", changeInfo.getParentId());
        intent.putExtra("code", serverCode);
        context.sendBroadcast(intent);
    }

    private void onFolderChange(Context context, String serverCode, Parcelable data) {
        SendInfoFolderChange changeInfo = (SendInfoFolderChange) data;
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc");
        intent.putExtra("folderId", changeInfo.getFolderId());
        intent.putExtra("code", serverCode);
        context.sendBroadcast(intent);
    }

    /*
     * File edit lock.
     */
    private void lockFile(Context context, String serverCode, Parcelable data) {
        SendInfoFileLock lock = (SendInfoFileLock) data;
        long fileId = lock.getFileId();
        // A lock push only broadcasts; unlike the unlock path, no edit-lock row is written and no
        // notification is posted.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", serverCode);
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_LOCK);
        context.sendBroadcast(intent);
    }

    private void unLockFile(Context context, String serverCode, Parcelable data) {
        SendInfoIdentity identity = (SendInfoIdentity) data;
        long fileId = identity.getIdentity();
        // The stored edit-lock row for this file and server is set to state 3 before the
        // broadcast, so a listener that reloads from SQLite reads the updated row. Rows start at
        // state 0 in requestUnLockFile.
        SQLite.instance(context).getEditLockDao().update(fileId, serverCode, 3);
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", serverCode);
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK);
        context.sendBroadcast(intent);
        // A notification is added only when cooperation is enabled and Cache still records this
        // file as locked; otherwise the broadcast is the only effect.
        if (SettingsUtils.isCooperation(context) && Cache.isLock(context, fileId)) {
            DocOpenActivity.sendEditLockNotification(fileId, serverCode, PushType.PUSH_TYPE_FILE_UNLOCK, context);
        }
    }

    private void rejectUnLockFile(Context context, String serverCode, Parcelable data) {
        SendInfoFileUnLockRequest result = (SendInfoFileUnLockRequest) data;
        long fileId = result.getFileId();
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", serverCode);
        intent.putExtra("fileId", result.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REJECT);
        context.sendBroadcast(intent);
        // Same guard as in unLockFile, except the cooperation setting is read through UIHelper
        // rather than SettingsUtils.
        if (UIHelper.isCooperation(context) && Cache.isLock(context, fileId)) {
            DocOpenActivity.sendEditLockNotification(fileId, serverCode, PushType.PUSH_TYPE_FILE_UNLOCK_REJECT, context);
        }
    }

    /*
     * File broken.
     */
    private void brokenFile(Context context, String serverCode, Parcelable data) {
        SendInfoFileBroken fileBroken = (SendInfoFileBroken) data;
        // The file identity, parent and version go straight into the notification; no refresh
        // broadcast is sent for this push.
        NotificationUtils.broken(
                fileBroken.getFileId(),
                fileBroken.getParentId(),
                fileBroken.getFileName(),
                fileBroken.getFileVersion(),
                serverCode,
                context);
    }

    /**
     * Request unlock of an edit-locked file.
     */
    private void requestUnLockFile(Context context, String serverCode, Parcelable data) {
        SendInfoFileUnLockRequest unLockRequest = (SendInfoFileUnLockRequest) data;
        //format: username_user group name.
        String nameUtilMerge = unLockRequest.getUserName();
        // The defaults keep the whole merged string as the user name with an empty group, which is
        // what remains when there is no underscore or the string is null.
        String groupName = "";
        String userName = nameUtilMerge;
        if (nameUtilMerge != null) {
            final int index = nameUtilMerge.indexOf("_");
            // Example: for "ab_cd" the index is 2, so userName is "ab" and groupName is "cd". For
            // "_cd" the index is 0 and fails the test, so the full string stays as the user name.
            // A string ending in "_" gives an empty group.
            if (index > 0) {
                userName = nameUtilMerge.substring(0, index);
                if (index < nameUtilMerge.length()) {
                    groupName = nameUtilMerge.substring(index + 1);
                }
            }
        }
        EditLockBizInfo model = new EditLockBizInfo();
        model.setUserId(unLockRequest.getUserId());
        model.setUserName(userName);
        model.setGroupName(groupName);
        model.setFileId(unLockRequest.getFileId());
        model.setFileName(unLockRequest.getFileName());
        model.setServerCode(serverCode);
        model.setPushTime(System.currentTimeMillis());
        // New requests are stored with state 0; a later unlock push for the same file and server
        // rewrites that row to state 3.
        model.setState(0);
        // The row is added before the broadcast below, so listeners reloading the edit-lock table
        // see the new request.
        SQLite.instance(context).getEditLockDao().add(model);
        // The notification shows the raw merged name, not the split user name.
        NotificationUtils.editLock(unLockRequest.getFileId(), unLockRequest.getFileName(), unLockRequest.getUserName(), context);
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", serverCode);
        intent.putExtra("fileId", unLockRequest.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST);
        context.sendBroadcast(intent);
    }

    private void processPlayer(Context context, String serverCode, Parcelable data) {
        // Each of the three process handlers returns before casting when the process feature is
        // off, so neither a notification nor a refresh is sent.
        if (!UIHelper.isProcessOn(context)) return;
        SendInfoProcessPlayer processPlayer = (SendInfoProcessPlayer) data;
        if (UIHelper.isCooperation(context)) {
            NotificationUtils.processPlayer(
                    processPlayer.getProcessId(),
                    serverCode,
                    processPlayer.getProcessName(),
                    processPlayer.getLauncherName(),
                    context);
        }
        // The refresh goes out whenever the process feature is on, even when the cooperation check
        // skipped the notification.
        Intent intentProcess = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(intentProcess);
    }

    private void processLauncher(Context context, String serverCode, Parcelable data) {
        if (!UIHelper.isProcessOn(context)) return;
        SendInfoProcessLauncher processLauncher = (SendInfoProcessLauncher) data;
        long processId = processLauncher.getProcessId();
        int state = processLauncher.getProcessState();
        String comment = processLauncher.getComment();
        String auditName = processLauncher.getNodeName();
        String processName = processLauncher.getProcessName();
        if (UIHelper.isCooperation(context))
            NotificationUtils.processLauncher(processId, serverCode, state, comment, auditName, processName, context);
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(intent);
    }

    private void deleteProcess(Context context, Parcelable data) {
        if (!UIHelper.isProcessOn(context)) return;
        SendInfoIdentity processId = (SendInfoIdentity) data;
        // Removes the process notification keyed by this process ID.
        NotificationUtils.clear(context, NotificationUtils.NotificationType.type_process, processId.getIdentity());
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(intent);
    }

    private void mailNew(Context context, String serverCode, Parcelable data) {
        // The refresh broadcast is sent before the payload is cast, and the mail notification has
        // no cooperation check, unlike most other handlers.
        if (!UIHelper.isEmailOn(context)) return;
        Intent intent = new Intent("com.bradarel.broadcast.action.email");
        context.sendBroadcast(intent);
        SendInfoMail mail = (SendInfoMail) data;
        NotificationUtils.mail(mail.getMailId(), mail.getSenderName(), mail.getMailTitle(), serverCode, context);
    }

    private void applyAuthorize(Context context, String serverCode, Parcelable data) {
        SendInfoAuthorizationApply2 apply = (SendInfoAuthorizationApply2) data;
        String id = apply.getAuthorizationId();
        int senderId = apply.getUserId();
        String senderName = apply.getUserName();
        int type = apply.getfType();
        long fileId = apply.getfId();
        String fileName = apply.getfName();
        int right = apply.getRight();
        // The notification needs the sender and the requested right so the user can act on the
        // request; the authorization refresh below is broadcast whether or not it is posted.
        if (UIHelper.isCooperation(context))
            NotificationUtils.applyAuthorize(id, type, fileId, fileName, right, serverCode, senderName, senderId, context);
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.authorize");
        context.sendBroadcast(intent);
    }

    /**
     * Notification remind.
     */
    private void docNotify(Context context, String serverCode, Parcelable data) {
        SendInfoDocNotify2 docNotify = (SendInfoDocNotify2) data;
        long id = docNotify.getNotifyId();
        String fileName = docNotify.getfName();
        String operatorName = docNotify.getUserName();
        int remindType = docNotify.getRemindType();
        if (UIHelper.isCooperation(context))
            NotificationUtils.docNotify(id, fileName, operatorName, remindType, serverCode, context);
        // The reminder refresh is broadcast even when cooperation is off and no notification was
        // shown.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc.notify");
        context.sendBroadcast(intent);
    }

    /**
     * Notify apply authorization result.
     */
    private void applyAuthorizationResult(Context context, String serverCode, Parcelable data) {
        // Posts a notification with the authorization result when cooperation is on; unlike the
        // apply path, it sends no refresh broadcast.
        SendInfoAuthorizationResult2 result = (SendInfoAuthorizationResult2) data;
        long fileId = result.getfId();
        String id = result.getAuthorizationId();
        String fileName = result.getfName();
        int state = result.getResult();
        if (UIHelper.isCooperation(context))
            NotificationUtils.authorizeResult(fileId, id, serverCode, fileName, state, context);
    }

    private void extensionMsg(Context context, String serverCode, Parcelable data) {
        SendInfoExtensionMsgInfo msgInfo = (SendInfoExtensionMsgInfo) data;
        long msgId = msgInfo.getMsgId();
        String msgTitle = msgInfo.getMsgTitle();
        String msgCotent = msgInfo.getMsgDesc();
        // The content field holds a JSON document rather than a URL; it is parsed into
        // ExtensionInfo, and the variable is then reassigned to the URL taken from it.
        String url = msgInfo.getMsgContent();
        ExtensionInfo msg = Json.fromJson(url, ExtensionInfo.class);
        url = msg.getUrl();
        // Boolean.parseBoolean gives true only for "true" in any letter case; null or any other
        // text means no redirect.
        boolean isRedirect = Boolean.parseBoolean(msg.getRedirect());
        NotificationUtils.extension(msgId, serverCode, isRedirect, msgTitle, msgCotent, url, context);
    }

    private void forceLoginOut(String serverCode, Context context) {
        String curCode = Servers.code(context);
        // A force-offline push logs the user out only when it comes from the server currently
        // selected; pushes for other configured servers are ignored.
        if (serverCode.equals(curCode)) {
            ClouDoc.forceLoginOut(context);
            NotificationUtils.offline(context);
        }
    }

    /**
     * @param context    Context.
     * @param serverCode Server code of the push.
     * @param data       Data.
     */
    private synchronized void interest(Context context, String serverCode, Parcelable data) {
        // The method is synchronized on this receiver instance, so two interest pushes handled by
        // the same instance cannot run this body at once.
        SendInfoInterestNotify interest = (SendInfoInterestNotify) data;
        int type = interest.getfType();
        // The interest refresh is broadcast first, so lists update even when the cap or the type
        // checks below return early.
        context.sendBroadcast(new Intent("com.bradarel.broadcast.action.refresh.doc.interest"));
        long id = interest.getFid();
        int operate = interest.getOperate();
        long time = interest.getOperateTime();
        String name = interest.getOperatorName();
        // Once Cache.getNotifyCount for key 7 exceeds 50, no more interest notifications are
        // posted; for example a count of 51 stops here, while 50 continues.
        if (Cache.getNotifyCount(context, 7) > 50) return;
        // Folder events, and any event whose operate value is 4, are notified straight from the
        // push payload, with BaseBizExInfo filled in locally and no network call.
        if (operate == 4 || type == Constant.Doc.DOC_TYPE_FOLDER) {
            BaseBizExInfo exInfo = new BaseBizExInfo();
            exInfo.setFid(id);
            exInfo.setfType(type);
            exInfo.setServerCode(serverCode);
            exInfo.setfName(interest.getfName());
            exInfo.setLastOperatorId(interest.getOperatorId());
            exInfo.setLastOperatorName(interest.getOperatorName());
            NotificationUtils.interest(operate, time, name, serverCode, exInfo, context);
            return;
        }
        // Any other non-file type is dropped; file events need fresh details from the server
        // before notifying.
        if (type != Constant.Doc.DOC_TYPE_FILE) return;
        // Fetch the file info before notifying.
        DocService docService = Retrofit.create(serverCode, DocService.class, context);
        // If Retrofit.create returns null for this server code, the method ends with no
        // notification.
        if (docService != null) {
            docService.getFileInfo(id).enqueue(new StringCallback() {
                @Override
                protected void onResponse(String json) {
                    // Responses that fail Json.check are dropped without calling onFailure.
                    if (!Json.check(json)) return;
                    BaseBizEx bizEx = Json.fromJson(json, BaseBizEx.class);
                    // Only a result code of exactly -1 counts as success here; a missing result or
                    // any other value goes to onFailure, which is empty, so nothing is posted.
                    if (bizEx.getResult() == null || bizEx.getResult().getResult() != -1) {
                        onFailure();
                        return;
                    }
                    BaseBizExInfo exInfo = bizEx.getInfo();
                    // Skips when the server returns the not-exist id together with the error type,
                    // which marks a file that is gone.
                    if (exInfo.getFid() == Constant.Doc.DOC_ERROR_NOT_EXIST && exInfo.getfType() == Constant.Doc.DOC_TYPE_ERROR) return;
                    // The fetched info does not carry the server code, so it is set before it is
                    // passed to the notification.
                    exInfo.setServerCode(serverCode);
                    NotificationUtils.interest(operate, time, name, serverCode, exInfo, context);
                }

                @Override
                protected void onFailure() {
                }
            });
        }
    }
}
