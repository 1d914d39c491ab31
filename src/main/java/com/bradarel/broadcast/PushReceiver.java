/*
 * Turns server pushes into local effects: database writes, system notifications and app broadcasts
 * under PushAction names. The incoming intent carries the server code, an int push type and a
 * Parcelable payload. onReceive switches on the type, and each handler casts the payload to the
 * class that type implies, so the sender must pair them. File and folder changes, locks and
 * unlocks are each followed by a general REFRESH_DOC broadcast. Types with no case are ignored.
 */
package com.bradarel.broadcast;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.bradarel.Application;
import com.bradarel.ClouDoc;
import com.bradarel.activity.files.DocOpenActivity;
import com.bradarel.activity.h.TalkHelper;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.activity.works.EditLockActivity;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.NotesConfig;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.ExtensionInfo;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.model.biz.TalkMessageBizInfo;
import com.bradarel.model.biz.TalkMessageBizReadInfo;
import com.bradarel.service.TalkHandler;
import com.bradarel.service.core.PushType;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationApply2;
import com.bradarel.service.core.comm.push.SendInfoAuthorizationResult2;
import com.bradarel.service.core.comm.push.SendInfoClientUpdate;
import com.bradarel.service.core.comm.push.SendInfoDocNotify2;
import com.bradarel.service.core.comm.push.SendInfoExtensionMsgInfo;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.service.core.comm.push.SendInfoFileLock;
import com.bradarel.service.core.comm.push.SendInfoFileUnLockRequest;
import com.bradarel.service.core.comm.push.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.service.core.comm.push.SendInfoMessage;
import com.bradarel.service.core.comm.push.SendInfoMessageRead;
import com.bradarel.service.core.comm.push.SendInfoProcessLauncher;
import com.bradarel.service.core.comm.push.SendInfoProcessPlayer;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.webservice.Converter;

/**
 * 推送消息数据处理
 */
public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Handlers receive this code as `server` or `code`, and every broadcast that carries
        // extras tags it as "code" so listeners can tell servers apart.
        String code = intent.getStringExtra("data_code");
        // The type falls back to 0 when the extra is absent.
        int type = intent.getIntExtra("data_pushType", 0);
        Parcelable data = intent.getParcelableExtra("data_info");
        switch (type) {
            case PushType.PUSH_TYPE_FORCE_OFFLINE:     forceLoginOffline(context);break;//重复登录
            // Type 4 only sends a refresh broadcast with no extras; the payload and code are not
            // read.
            case 4:     sendOnLineBroadcast(context);break;//刷新在线人员
            case PushType.PUSH_TYPE_MSG:
                //服务推送消息（主动发送信息）
                onHandleMessage(context, code, data);
                break;
            case PushType.PUSH_TYPE_TALK_MSG_READ:
                //服务推送消息（已读）
                sendTalkMessageRead(context, code, data);
                break;
            case PushType.PUSH_TYPE_TALK: sendWorkShopBroadcast(context);break;
            // The specific change broadcast goes out first, then the general document refresh.
            case PushType.PUSH_TYPE_FILE_CHANGE: {
                changeFile(context, code, data);
                refreshDoc(context);
            } break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE: {
                changeFolder(context, code, data);
                refreshDoc(context);
            } break;
            case PushType.PUSH_TYPE_FILE_LOCK: {
                lockFile(context, code, data);
                refreshDoc(context);//刷新文档
            } break;
            case PushType.PUSH_TYPE_FILE_UNLOCK: {
                unLockFile(context, code, data);
                refreshDoc(context);
            } break;
            // Unlock requests and rejects send only the edit-lock broadcast, without the document
            // refresh that lock and unlock get.
            case PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST: requestUnLockFile(context, code, data); break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REJECT: rejectUnLockFile(context, code, data); break;
            // The three process cases each return early without any effect when
            // UIHelper.isProcessOn is false.
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:{
                processPlayer(context, code, data); //工作流待办
            } break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:{
                processLauncher(context, code, data);
            } break;
            case PushType.PUSH_TYPE_PROCESS_DEL:{
                //删除消息中心中的流程
                deleteProcess(context, data);
            } break;
            case PushType.PUSH_TYPE_CLIENT_UPDATE: {
                update(context, data);
            } break;
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2: {
                applyAuthorize(context, code, data);
            } break;
            case PushType.PUSH_TYPE_DOC_NOTIFY: {
                 docNotify(context, code, data);
            } break;
            case PushType.PUSH_TYPE_EXTENSION_MSG: {
                extensionMsg(context, code, data);//扩展消息
            } break;
        }
    }

    /**
     * Only update code 1 acts: the core service is stopped and then an UPDATE broadcast with no
     * extras is sent; every other code is ignored.
     */
    private void update(Context context, Parcelable data){
        SendInfoClientUpdate clientUpdate = (SendInfoClientUpdate) data;
        if(clientUpdate.getUpdateCode()== 1){
            //结束服务
            ClouDoc.stopCoreService(context);
            //发送更新广播
            context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_UPDATE));
        }
    }

    /**
     * Wraps the message with its server code and hands it to the TalkHandler singleton; no
     * broadcast is sent here.
     */
    private void onHandleMessage(Context context, String server, Parcelable data) {
        SendInfoMessage message = (SendInfoMessage) data;
        TalkHandler.instance(context).onReceiver(new TalkMessageBizInfo(server, message));
    }

    private void sendTalkMessageRead(Context context, String server, Parcelable data) {
        SendInfoMessageRead messageRead = (SendInfoMessageRead) data;
        TalkMessageBizReadInfo info = new TalkMessageBizReadInfo(messageRead);
        // The int user ids are compared with ==, so the stored state is changed only when the read
        // receipt belongs to the user logged in on this server. The broadcast below is sent in
        // both cases.
        if(AuthorizationConfig.userId(server, context) == info.getUserId()){//用户ID相同
            TalkHelper.modifyState(server, info, context);
        }
        //发送通知广播
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ);
        intent.putExtra("code", server);
        intent.putExtra("info", info);
        context.sendBroadcast(intent);
    }

    private void sendWorkShopBroadcast(Context context){
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_WORKSHOP));
    }

    private void sendOnLineBroadcast(Context context){
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_ONLINE));
    }

    private void refreshDoc(Context context){
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_DOC));
    }

    /**
     * The payload class comes from the core socket package rather than the push package, unlike
     * most others here.
     */
    private void changeFile(Context context, String server, Parcelable data){
        SendInfoFileChange fileChange = (SendInfoFileChange) data;
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_FILE_CHANGE);
        intent.putExtra("code", server);
        intent.putExtra("fileId", fileChange.getFileId());
        context.sendBroadcast(intent);
    }

    private void changeFolder(Context context, String server, Parcelable data){
        SendInfoFolderChange folderChange = (SendInfoFolderChange) data;
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_FOLDER_CHANGE);
        intent.putExtra("code", server);
        intent.putExtra("folderId", folderChange.getFolderId());
        context.sendBroadcast(intent);
    }

    private void lockFile(Context context, String server, Parcelable data){
        SendInfoFileLock fileLock = (SendInfoFileLock) data;
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_REFRESH_EDIT_LOCK);
        intent.putExtra("code", server);
        intent.putExtra("fileId", fileLock.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_LOCK);
        context.sendBroadcast(intent);
    }

    /**
     * The identity in the payload is the file id.
     */
    private void unLockFile(Context context, String server, Parcelable data){
        SendInfoIdentity identity = (SendInfoIdentity) data;
        long fileId = identity.getIdentity();
        // The stored edit-lock row for this file and server is set to state 3 before the broadcast
        // goes out.
        SQLiteHelper.instance(context).getEditLockDao().update(fileId, server, 3);
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_REFRESH_EDIT_LOCK);
        intent.putExtra("code", server);
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK);
        context.sendBroadcast(intent);

        // A notification is shown only when the current activity is neither DocOpenActivity nor
        // EditLockActivity and NotesConfig.isUnlock holds for this file and server. A null
        // activity fails both instanceof checks, so it allows the notification.
        Activity activity = Application.ActivityManager.instance().activity();
        boolean showNotification = false;//显示通知栏
        if(!(activity instanceof DocOpenActivity) && !(activity instanceof EditLockActivity)) showNotification = true;
        if(showNotification){
            if(NotesConfig.isUnlock(fileId, server, context)){//显示通知栏
                DocOpenActivity.sendEditLockNotification(fileId, server, PushType.PUSH_TYPE_FILE_UNLOCK, context);
            }
        }
    }

    //拒绝解锁
    private void rejectUnLockFile(Context context, String server, Parcelable data) {
        // Unlike an unlock, a reject writes nothing to the database; it broadcasts and then
        // applies the same notification gating with the REJECT type.
        SendInfoFileUnLockRequest request = (SendInfoFileUnLockRequest) data;
        long fileId = request.getFileId();
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_REFRESH_EDIT_LOCK);
        intent.putExtra("code", server);
        intent.putExtra("fileId", request.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REJECT);
        context.sendBroadcast(intent);

        Activity activity = Application.ActivityManager.instance().activity();
        boolean showNotification = false;//显示通知栏
        if(!(activity instanceof DocOpenActivity) && !(activity instanceof EditLockActivity)) showNotification = true;
        if(showNotification){
            if(NotesConfig.isUnlock(fileId, server, context)){//显示通知栏
                DocOpenActivity.sendEditLockNotification(fileId, server, PushType.PUSH_TYPE_FILE_UNLOCK_REJECT, context);
            }
        }
    }

    //解锁申请
    private void requestUnLockFile(Context context, String server, Parcelable data){
        // The pushed name may hold a group after the first underscore: "abc_ops" gives user "abc"
        // and group "ops". A leading underscore (idx 0) or no underscore keeps the whole name with
        // an empty group, and a null name stays null.
        SendInfoFileUnLockRequest request = (SendInfoFileUnLockRequest) data;
        String userName = request.getUserName();
        String group = "";
        if(userName != null){
            int idx = userName.indexOf("_");
            if(idx > 0){
                group = userName.substring(idx + 1);
                userName = userName.substring(0, idx);
            }
        }
        // The record is stored unread (state 0) with the local receive time as its push time, not
        // a time from the server.
        EditLockBizInfo info = new EditLockBizInfo();
        info.setUserId(request.getUserId());
        info.setUserName(userName);  // 用户
        info.setGroupName(group);    // 组名
        info.setFileId(request.getFileId());
        info.setFileName(request.getFileName());
        info.setServerCode(server);  // 推送服务ID
        info.setPushTime(System.currentTimeMillis());// 推送时间
        info.setState(0);  // 未读
        SQLiteHelper.instance(context).getEditLockDao().add(info);
        // The notification gets the raw name from the request, group suffix included, not the
        // split user name.
        NotificationUtils.editLock(request.getFileId(), request.getFileName(), request.getUserName(), context);
        //发送通知广播
        Intent intent = new Intent(PushAction.ACTION_BROADCAST_REFRESH_EDIT_LOCK);
        intent.putExtra("code", server);
        intent.putExtra("fileId", request.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST);
        context.sendBroadcast(intent);
    }

    /**
     * Shows a to-do notification for the process, then sends REFRESH_PROCESS with no extras.
     */
    private void processPlayer(Context context, String server, Parcelable data){
        if(!UIHelper.isProcessOn(context)){
            return;
        }
        SendInfoProcessPlayer player = (SendInfoProcessPlayer)data;
        NotificationUtils.processPlayer(player.getProcessId(), server, player.getProcessName(), player.getLauncherName(), context);
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_PROCESS));
    }

    /**
     * Builds the notification from the process state, comment and node name, then sends the same
     * REFRESH_PROCESS broadcast.
     */
    private void processLauncher(Context context, String server, Parcelable data){
        if(!UIHelper.isProcessOn(context)){
            return;
        }
        SendInfoProcessLauncher launcher = (SendInfoProcessLauncher)data;
        NotificationUtils.processLauncher(launcher.getProcessId(), server, launcher.getProcessState(), launcher.getComment(),  launcher.getNodeName(), launcher.getProcessName(), context);
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_PROCESS));
    }

    private void deleteProcess(Context context, Parcelable data){
        if(!UIHelper.isProcessOn(context)){
            return;
        }
        // The identity is narrowed to int because cancelProcess takes an int id.
        SendInfoIdentity identity = (SendInfoIdentity)data;
        NotificationUtils.cancelProcess(context, (int) identity.getIdentity());
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_PROCESS));
    }

    //申请
    private void applyAuthorize(Context context, String server, Parcelable data) {
        // The notification gets the authorization id, the target's type, id and name, the
        // requested right and the requester. The REFRESH_AUTHORIZE broadcast that follows has no
        // extras.
        SendInfoAuthorizationApply2 apply = (SendInfoAuthorizationApply2) data;
        String authorizeId = apply.getAuthorizationId();
        int userId = apply.getUserId();
        String userName = apply.getUserName();
        NotificationUtils.applyAuthorize(authorizeId, apply.getfType(), apply.getfId(), apply.getfName(), apply.getRight(), server, userName, userId, context);
        //发送通知广播
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_AUTHORIZE));
    }

    /**
     * The notify id, file name, sender and remind type go straight into a notification, followed
     * by a REFRESH_DOC_NOTIFY broadcast with no extras.
     */
    private void docNotify(Context context,String server, Parcelable data){
        SendInfoDocNotify2 notify = (SendInfoDocNotify2) data;
        NotificationUtils.docNotify(notify.getNotifyId(), notify.getfName(), notify.getUserName(), notify.getRemindType(), server, context);
        context.sendBroadcast(new Intent(PushAction.ACTION_BROADCAST_REFRESH_DOC_NOTIFY));
    }

    /**
     * Builds an authorization-result notification from the result fields and the server code; no
     * broadcast is sent.
     */
    private void applyAuthorizationResult(Context context, String code, Parcelable data){
        SendInfoAuthorizationResult2 result = (SendInfoAuthorizationResult2) data;
        NotificationUtils.authorizeResult(result.getfId(), result.getAuthorizationId(), code, result.getfName(), result.getResult(), context);
    }

    //扩展消息
    private void extensionMsg(Context context, String code, Parcelable data){
        // The title and description come straight from the payload, while the link and redirect
        // flag come from JSON in the message content.
        SendInfoExtensionMsgInfo msgInfo = (SendInfoExtensionMsgInfo) data;
        long msgId = msgInfo.getMsgId();
        String msgTitle = msgInfo.getMsgTitle();
        String msgDesc = msgInfo.getMsgDesc();
        //解析数据
        ExtensionInfo entity = Converter.fromJson(msgInfo.getMsgContent(), ExtensionInfo.class);
        String pullUrl = entity.getUrl();
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other text,
        // including null, gives false.
        boolean redirect = Boolean.parseBoolean(entity.getRedirect());

        NotificationUtils.extension(msgId, code, redirect, msgTitle, msgDesc, pullUrl, context);
    }

    /**
     * Logs the client out and then shows an offline notification; nothing is broadcast.
     */
    private void forceLoginOffline(Context context) {
        //强制下线
        ClouDoc.loginOffline(context);
        //发送通知
        NotificationUtils.offline(context);
    }
}
