/*
 * Receives socket push broadcasts and sends each one, by its push type, to a handler that
 * refreshes the app's own screens and may raise a user notification. onReceive reads three extras:
 * the server code the push came from, the integer type, and a Parcelable payload that is cast to
 * the class that type implies. Most handlers re-broadcast a refresh action, often with the code
 * and a file or folder id, then call NotificationUtils. The edit-lock request and unlock handlers
 * also write to the SQLite edit-lock table first. Every handler except loginOfSuccess and update
 * is public static and can be called directly with showNotification set as needed.
 */
package com.bradarel.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcelable;

import com.bradarel.R;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.KeepAliveLogin;
import com.bradarel.core.socket.dispatch.PushType;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationApply;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationResult;
import com.bradarel.core.socket.dispatch.comm.SendInfoClientUpdate;
import com.bradarel.core.socket.dispatch.comm.SendInfoDiskSpaceLimit;
import com.bradarel.core.socket.dispatch.comm.SendInfoDocNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoDownloadAudit;
import com.bradarel.core.socket.dispatch.comm.SendInfoExtensionMsg;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileBroken;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileLock;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileUnLockRequest;
import com.bradarel.core.socket.dispatch.comm.SendInfoFolderChange;
import com.bradarel.core.socket.dispatch.comm.SendInfoForceUnlock;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.core.socket.dispatch.comm.SendInfoInterestNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoLogin;
import com.bradarel.core.socket.dispatch.comm.SendInfoMail;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessLauncher;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessPlayer;
import com.bradarel.core.socket.dispatch.comm.SendInfoSigning;
import com.bradarel.core.socket.dispatch.comm.SendInfoUserSpaceLimit;
import com.bradarel.dao.SQLite;
import com.bradarel.model.ExtensionInfo;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.utils.NotificationUtils;

@SuppressWarnings({"AlibabaSwitchStatement", "AlibabaAvoidEndOfMethodWithReturn"})
public class SocketPushReceiver extends BroadcastReceiver {

    // Reads the push extras and dispatches on the type. A type with no matching case falls to
    // default and the push is dropped, and an absent type extra reads as 0.
    @Override
    public void onReceive(Context context, Intent intent) {
        String code = intent.getStringExtra("data_push_code");
        int type = intent.getIntExtra("data_push_type", 0);
        // The payload is cast in each case to the class that case expects. A payload of another
        // class makes the cast throw ClassCastException, and a null payload passes the cast but
        // fails when the handler calls its getters.
        Parcelable info = intent.getParcelableExtra("data_push_info");
        // Never reassigned, so every handler dispatched from here is told to show its notification
        // whenever its own conditions allow.
        Boolean showNotification = true;

        switch (type) {
            case PushType.PUSH_TYPE_LOGIN_SUCCESS: // 登录成功
                loginOfSuccess(context, code, info);
                break;
            case PushType.PUSH_TYPE_FORCE_OFFLINE: // 强制退出
                forceLogOut(context, code);
                break;
            case PushType.PUSH_TYPE_FILE_LOCK: // 文档加锁结果通知
                sendEditLockFile(context, code, (SendInfoFileLock) info);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK: // 文档加锁/解锁成功通知
                sendEditLockFileSuccess(context, code, (SendInfoIdentity) info, showNotification);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST: // 解锁请求通知
                sendEditLockFileApply(context, code, (SendInfoFileUnLockRequest) info, showNotification);
                break;
            case PushType.PUSH_TYPE_FILE_UNLOCK_REJECT: // 解锁拒绝通知
                sendEditLockFileReject(context, code, (SendInfoFileUnLockRequest) info, showNotification);
                break;
            case PushType.PUSH_TYPE_DOWNLOAD_AUDIT: // 下载审计通知
                sendDownloadLimit(context, code, (SendInfoDownloadAudit) info);
                break;
            case PushType.PUSH_TYPE_FILE_BROKEN:    // 文件破损通知
                sendBrokenFile(context, code, (SendInfoFileBroken) info);
                break;
            case PushType.PUSH_TYPE_CLIENT_UPDATE: { // Android客户端更新通知
                update(info);
                break;
            }
            case PushType.PUSH_TYPE_FILE_CHANGE: // 文件更新
                sendFileChangeBroadcast(context, code, (SendInfoFileChange) info);
                break;
            case PushType.PUSH_TYPE_FOLDER_CHANGE: // 目录更新
                sendFolderChangeBroadcast(context, code, (SendInfoFolderChange) info);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2:  // 请求授权
                sendAuthorizeApply(context, code, (SendInfoAuthorizationApply) info, showNotification);
                break;
            case PushType.PUSH_TYPE_AUTHORIZATION_RESULT_2: //授权结果
                sendAuthorizationResult(context, code, (SendInfoAuthorizationResult) info, showNotification);
                break;
            case PushType.PUSH_TYPE_INTEREST_NOTIFY: // 订阅文档
                sendInterest(context, code, (SendInfoInterestNotify) info, showNotification);
                break;
            case PushType.PUSH_TYPE_USER_SPACE_LIMIT:
                sendUserSpaceLimit(context, code, (SendInfoUserSpaceLimit) info, showNotification);
                break;
            case PushType.PUSH_TYPE_DISK_SPACE_LIMIT:
                sendDiskSpaceLimit(context, code, (SendInfoDiskSpaceLimit) info, showNotification);
                break;
            case PushType.PUSH_TYPE_DOC_NOTIFY:
                sendDocNotify(context, code, (SendInfoDocNotify) info, showNotification);
                break;
            case PushType.PUSH_TYPE_SIGNING:
                sendDocSigning(context, code, (SendInfoSigning) info, showNotification);
                break;
            case PushType.PUSH_TYPE_MAIL_NEW:
                sendEmail(context, code, (SendInfoMail) info, showNotification);
                break;
            case PushType.PUSH_TYPE_PROCESS_NODE_PLAYER:
                sendProcessPlayer(context, code, (SendInfoProcessPlayer) info, showNotification);
                break;
            case PushType.PUSH_TYPE_PROCESS_LAUNCHER:
                sendProcessLauncher(context, code, (SendInfoProcessLauncher) info, showNotification);
                break;
            case PushType.PUSH_TYPE_PROCESS_DEL:
                sendProcessDelete(context, code, (SendInfoIdentity) info);
                break;
            case PushType.PUSH_TYPE_EXTENSION_MSG:
                sendExtensionMsg(context, code, (SendInfoExtensionMsg) info, showNotification);
                break;
            case PushType.PUSH_TYPE_EXCHANGE_RULE:
                sendExchangeRule(context);
                break;
            case PushType.PUSH_TYPE_FORCE_UN_LOCK:
                sendForceUnlock(context, code, (SendInfoForceUnlock) info, showNotification);
            default:
                break;
        }
    }

    // Casts the payload to SendInfoLogin and saves its socket id as the socket token, keyed by the
    // server code the push came with.
    private void loginOfSuccess(Context context, String code, Parcelable info) {
        SendInfoLogin login = (SendInfoLogin) info;
        Preferences.Auth.setSocketToken(code, login.getSocketId(), context);
    }

    // 强制退出
    public static void forceLogOut(Context context, String code) {
        // A push from any server code other than the one stored as the current connection is
        // ignored. code must be non-null because equals is called on it.
        if (!code.equals(Preferences.Connect.code(context))) {
            return;
        }
        KeepAliveLogin.Out.newInstance(context).execute(KeepAliveLogin.Out.Model.close_application_force_notify);
    }

    // 更新
    private void update(Parcelable info) {
        SendInfoClientUpdate update = (SendInfoClientUpdate) info;
        // Only update code 1 is acted on, and only by writing a log line; other codes do nothing.
        int code = update.getUpdateCode();
        if (code == 1) {
            Logger.e(SocketPushReceiver.class.getName(), "android have found new version");
        }
    }

    // 解锁拒绝
    public static void sendEditLockFileReject(Context context, String code, SendInfoFileUnLockRequest request, boolean showNotification) {
        // The rejection is broadcast first and the notification follows, so listening views
        // refresh even when showNotification is false.
        long fileId = request.getFileId();
        String fileName = request.getFileName();
        // Every edit-lock handler uses this same action with the extras code, fileId and type, so
        // receivers tell the events apart by the type extra.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", code);
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REJECT);
        context.sendBroadcast(intent);
        // The notification gets the whole request payload as well as the file's name and id.
        if (showNotification) {
            NotificationUtils.pushEditLockResult(context, code, PushType.PUSH_TYPE_FILE_UNLOCK_REJECT, request, fileName, fileId);
        }
    }

    // 解锁请求
    public static void sendEditLockFileApply(Context context, String code, SendInfoFileUnLockRequest request, boolean showNotification) {
        // 用户名格式: 用户名_组名
        String userName = request.getUserName();
        String groupName = "";
        // Splits at the first underscore only, so "abc_team_a" gives user "abc" and group
        // "team_a". With no underscore, or with one at index 0 as in "_abc", the name is kept
        // whole and the group stays empty.
        int index = userName.indexOf("_");
        if (index > 0) {
            groupName = userName.substring(index + 1);
            userName = userName.substring(0, index);
        }

        // Builds a pending unlock-request record with state 0, stamped with the current time as
        // its push time.
        EditLockBizInfo lockInfo = new EditLockBizInfo();
        lockInfo.setUserId(request.getUserId());
        lockInfo.setUserName(userName);
        lockInfo.setGroupName(groupName);
        lockInfo.setFileId(request.getFileId());
        lockInfo.setFileName(request.getFileName());
        lockInfo.setServerCode(code);
        lockInfo.setPushTime(System.currentTimeMillis());
        lockInfo.setState(0);

        // The row is written before the broadcast below, so a listener that reloads from the
        // edit-lock table on that broadcast already sees the new request.
        SQLite.instance(context).getEditLockDao().add(lockInfo);

        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", code);
        intent.putExtra("fileId", request.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST);
        context.sendBroadcast(intent);

        if (showNotification) {
            // The notification gets the raw user name from the payload, still including any group
            // suffix, not the split name stored above.
            NotificationUtils.pushEditLockApply(context, code, PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST, request, request.getFileId(), request.getFileName(), request.getUserName());
        }
    }

    // Sets the stored lock record that matches this file id and server code to state 3, then
    // broadcasts. It raises no notification whatever showNotification holds.
    public static void sendEditLockFileSuccess(Context context, String code, SendInfoIdentity identity, boolean showNotification) {
        // For this push the payload's identity is the file id, which is used both for the table
        // update and for the fileId extra.
        long fileId = identity.getIdentity();

        SQLite.instance(context).getEditLockDao().update(fileId, code, 3);

        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", code);
        intent.putExtra("fileId", fileId);
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_UNLOCK);
        context.sendBroadcast(intent);
    }

    // 加锁消息推送
    public static void sendEditLockFile(Context context, String code, SendInfoFileLock lock) {
        // Only broadcasts the lock result; nothing is stored and no notification is raised.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", code);
        intent.putExtra("fileId", lock.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FILE_LOCK);
        context.sendBroadcast(intent);
    }

    // 更新文件
    public static void sendFileChangeBroadcast(Context context, String code, SendInfoFileChange change) {
        // A file change refreshes its parent folder, so the parent id, not the file's own id, goes
        // under the folderId extra.
        long fileId = change.getParentId();
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc");
        intent.putExtra("folderId", fileId);
        intent.putExtra("code", code);
        context.sendBroadcast(intent);
    }

    // 更新目录
    public static void sendFolderChangeBroadcast(Context context, String code, SendInfoFolderChange change) {
        // Uses the same action and extras as a file change, but sends the changed folder's own id.
        long fileId = change.getFolderId();
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc");
        intent.putExtra("folderId", fileId);
        intent.putExtra("code", code);
        context.sendBroadcast(intent);
    }

    public static void sendDownloadLimit(Context context, String code, SendInfoDownloadAudit info) {
        // The audit count is narrowed by the int cast before it reaches the notification. No
        // broadcast is sent for this push.
        NotificationUtils.pushDownloadLimitManager(context, (int) info.getCount(), info.getAccountId(),
                info.getAccountName());
    }

    public static void sendBrokenFile(Context context, String code, SendInfoFileBroken info) {
        // Only a notification with the broken file's id and name is raised; nothing is broadcast.
        NotificationUtils.pushUploadBroken(context, info.getFileId(), info.getFileName());
    }

    // Processor
    public static void sendProcessPlayer(Context context, String code, SendInfoProcessPlayer player, boolean showNotification) {
        // The process refresh broadcast carries no extras, so it names no single process. It goes
        // out before and regardless of the notification check.
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(_intent);

        long processId = player.getProcessId();
        String taskName = player.getProcessName();
        String suser_name = player.getLauncherName(); // 发起者

        if (showNotification) {
            NotificationUtils.pushProcessPlayer(context, code, PushType.PUSH_TYPE_PROCESS_NODE_PLAYER, player,
                    processId, taskName, suser_name);
        }
    }

    public static void sendProcessLauncher(Context context, String code, SendInfoProcessLauncher launcher, boolean showNotification) {
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(_intent);

        // The state, comment, node name and process name are passed on as separate values together
        // with the payload for the notification.
        long process_id = launcher.getProcessId();
        int process_state = launcher.getProcessState();
        String process_state_msg = launcher.getComment();
        String suser_name = launcher.getNodeName(); // 承办人
        String spi_name = launcher.getProcessName(); // 事项名称

        if (showNotification) {
            NotificationUtils.pushProcessLauncher(context, code, PushType.PUSH_TYPE_PROCESS_LAUNCHER, launcher,
                    process_id, process_state, process_state_msg,
                    suser_name, spi_name);
        }
    }

    // 删除待办任务
    public static void sendProcessDelete(Context context, String code, SendInfoIdentity identity) {
        // Unlike the other process handlers, this one posts nothing new. It only refreshes and
        // removes the earlier notification for this identity.
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.process");
        context.sendBroadcast(_intent);

        // 4: 流程类通知
        NotificationUtils.clear(context, 4, identity.getIdentity());
    }

    // Authorize
    public static void sendAuthorizeApply(Context context, String code, SendInfoAuthorizationApply apply, boolean showNotification) {
        // Broadcast first with no extras, so any authorization view refreshes even when no
        // notification is shown.
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.authorize");
        context.sendBroadcast(_intent);

        String authorize_id = apply.getAuthorizationId();
        int user_id = apply.getUserId();
        String user_name = apply.getUserName();
        int type = apply.getfType();
        long id = apply.getfId();
        String name = apply.getfName();
        int right = apply.getRight();

        if (showNotification) {
            NotificationUtils.pushAuthorizeApply(context, code, PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2, apply,
                    authorize_id, type, id, name, right, user_name, user_id);
        }
    }

    // No broadcast is sent for an authorization result, so the notification is the only visible
    // effect and it is skipped when showNotification is false.
    public static void sendAuthorizationResult(Context context, String code, SendInfoAuthorizationResult result, boolean showNotification) {
        long id = result.getfId();
        String authorization_id = result.getAuthorizationId();
        String name = result.getfName();
        int authorize_result = result.getResult();

        if (showNotification) {
            NotificationUtils.pushAuthorizeResult(context, code, PushType.PUSH_TYPE_AUTHORIZATION_RESULT_2, result,
                    id, authorization_id, name, authorize_result);
        }
    }

    public static void sendDocNotify(Context context, String code, SendInfoDocNotify notify, boolean showNotification) {
        // Broadcast before the notification, with no extras identifying which notice arrived.
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.doc.notify");
        context.sendBroadcast(_intent);

        long dnId = notify.getNotifyId();
        String dnNameFol = notify.getfName();
        String dnUserName = notify.getUserName();
        int dnNRemindType = notify.getRemindType();

        if (showNotification) {
            NotificationUtils.pushDocNotify(context, code, PushType.PUSH_TYPE_DOC_NOTIFY, notify, dnId, dnNameFol, dnUserName, dnNRemindType);
        }
    }

    public static void sendDocSigning(Context context, String code, SendInfoSigning signing, boolean showNotification) {
        // Here the notification is raised before the broadcast, the reverse of the order in the
        // other handlers.
        if (showNotification) {
            NotificationUtils.pushSigning(context, code, PushType.PUSH_TYPE_SIGNING, signing);
        }
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.doc.signing");
        context.sendBroadcast(_intent);
    }

    public static void sendInterest(Context context, String code, SendInfoInterestNotify notify, boolean showNotification) {
        // Broadcast with no extras, then the operation, its time and the operator's name go to the
        // notification.
        Intent _intent = new Intent("com.bradarel.broadcast.action.refresh.doc.interest");
        context.sendBroadcast(_intent);

        int operate = notify.getOperate();
        long operateTime = notify.getOperateTime();
        String operatorName = notify.getOperatorName();

        if (showNotification) {
            NotificationUtils.pushInterest(context, code, PushType.PUSH_TYPE_INTEREST_NOTIFY, notify, operate, operateTime, operatorName);
        }
    }

    public static void sendDiskSpaceLimit(Context context, String code, SendInfoDiskSpaceLimit limit, boolean showNotification) {
        // Only a notification is raised for a disk space limit, carrying the reported free space
        // size; nothing is broadcast.
        if (showNotification) {
            NotificationUtils.pushDiskSpaceLimit(context, limit.getFreeSpaceSize());
        }
    }

    public static void sendUserSpaceLimit(Context context, String code, SendInfoUserSpaceLimit limit, boolean showNotification) {
        // Only a notification is raised for a user space limit, carrying the reported percent;
        // nothing is broadcast.
        if (showNotification) {
            NotificationUtils.pushUserSpaceLimit(context, limit.getPercent());
        }
    }

    public static void sendEmail(Context context, String code, SendInfoMail mail, boolean showNotification) {
        // The email action carries no extras; the mail id, sender and title go only to the
        // notification.
        Intent _intent = new Intent("com.bradarel.broadcast.action.email");
        context.sendBroadcast(_intent);
        long id = mail.getMailId();
        String sender_name = mail.getSenderName();
        String mail_title = mail.getMailTitle();

        if (showNotification) {
            NotificationUtils.pushEmail(context, code, PushType.PUSH_TYPE_MAIL_NEW, mail,
                    id, sender_name, mail_title);
        }
    }

    // No broadcast is sent; an extension message only becomes a notification, after its content is
    // parsed.
    public static void sendExtensionMsg(Context context, String code, SendInfoExtensionMsg msg, boolean showNotification) {
        long msgId = msg.getMsgId();
        String msgTitle = msg.getMsgTitle();
        String msgDesc = msg.getMsgDesc();
        String msgContent = msg.getMsgContent();
        // The message content is JSON, parsed into ExtensionInfo to get the url and redirect flag.
        // Parsing happens even when showNotification is false.
        ExtensionInfo extension = Json.fromJson(msgContent, ExtensionInfo.class);
        String url = extension.getUrl();
        // parseBoolean yields true only for "true" in any letter case; null or any other text
        // gives false.
        boolean redirect = Boolean.parseBoolean(extension.getRedirect());

        if (showNotification) {
            NotificationUtils.pushExtension(context, code, PushType.PUSH_TYPE_EXTENSION_MSG, msg,
                    msgId, redirect, msgTitle, msgDesc, url);
        }
    }

    public static void sendExchangeRule(Context context) {
        // Carries no code or payload, so it only signals that the exchange rule changed.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.exchange.rule");
        context.sendBroadcast(intent);
    }

    public static void sendForceUnlock(Context context, String code, SendInfoForceUnlock unlock, boolean showNotification) {
        // The unlock broadcast always goes out before the editing check, so views refresh even
        // when no notification follows.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.edit.lock");
        intent.putExtra("code", code);
        intent.putExtra("fileId", unlock.getFileId());
        intent.putExtra("type", PushType.PUSH_TYPE_FORCE_UN_LOCK);
        context.sendBroadcast(intent);

        // 判断当前文件是否在编辑
        if (Preferences.Basic.getFileEditing(code, unlock.getFileId(), context) == null) {  // 不在编辑了，就不推送消息了
            return;
        }
        // The message text is the edit_lock_force_message_notify string with the unlocking user's
        // name filled in. It is built only for a file still marked as being edited, and it is
        // built even when showNotification is false.
        String content = context.getString(R.string.edit_lock_force_message_notify,
                unlock.getUserName());
        if (showNotification) {
            NotificationUtils.pushEditing(context, unlock.getFileId(), unlock.getFileName(), content);
        }
    }
}
