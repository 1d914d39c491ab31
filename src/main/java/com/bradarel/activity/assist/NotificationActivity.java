/*
 * Handles a tap on a push notification. It takes the encoded payload after the first "=" of the
 * launching URI, decodes it into a PushNotificationInfo, and starts the screen that matches its
 * push type. Most branches parse info.content as a JSON payload for that type and pass serverCode
 * plus ids as intent extras. If the stored token is invalid, it instead runs Initializer and opens
 * login when that reports code 0. The activity always finishes in onCreate, so it never shows a
 * screen of its own.
 */
package com.bradarel.activity.assist;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bradarel.activity.im.ChatActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.works.AuthorizeDetailActivity;
import com.bradarel.activity.works.AuthorizeNotificationActivity;
import com.bradarel.activity.works.DocNotifyDetailActivity;
import com.bradarel.activity.works.EditLockActivity;
import com.bradarel.activity.works.EmailDetailActivity;
import com.bradarel.activity.works.InterestActivity;
import com.bradarel.activity.works.ProcessDetailActivity;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Initializer;
import com.bradarel.core.http.Json;
import com.bradarel.core.socket.dispatch.PushType;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationApply;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationResult;
import com.bradarel.core.socket.dispatch.comm.SendInfoDocNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoExtensionMsg;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileBroken;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileUnLockRequest;
import com.bradarel.core.socket.dispatch.comm.SendInfoMail;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessLauncher;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessPlayer;
import com.bradarel.core.socket.dispatch.comm.SendInfoSigning;
import com.bradarel.model.ExtensionInfo;
import com.bradarel.model.PushNotificationInfo;
import com.bradarel.model.im.MessageInfo;
import com.bradarel.utils.NotificationUtils;
import com.bradarel.utils.OpenDoc;

public class NotificationActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The token check comes first. When the token is invalid, the notification payload is
        // dropped and never handled.
        if (Preferences.Auth.isInvalidToken(getApplicationContext())) {
            // Only result code 0 leads to the login screen; any other code starts nothing.
            Initializer.instance(getApplicationContext()).OnInitializeListener(code -> {
                if (code == 0) {
                    ActivityUtils.startLoginActivity(getApplicationContext());
                }
            }).initialize();
            // Finishing right after initialize() is why the callback uses the application context,
            // not this activity.
            finish();
            return;
        }
        Uri intentData = getIntent().getData();
        Logger.d(NotificationActivity.class.getName(), String.valueOf(intentData));
        if (intentData != null) {
            // getData extracts the encoded part of the URI, and NotificationUtils.decode turns it
            // into the JSON text.
            String json = NotificationUtils.decode(getData(intentData));
            // If the decoded text fails Json.check, nothing is opened and the activity still
            // finishes.
            if (Json.check(json)) {
                PushNotificationInfo pushNotification = Json.fromJson(json, PushNotificationInfo.class);
                Logger.i(NotificationActivity.class.getName(), String.valueOf(pushNotification));
                handle(pushNotification);
            }
        }
        finish();
    }

    /**
     * @return 链接字符串中第一个“=”之后的内容，没有“=”时返回空字符串。
     */
    private String getData(Uri intentData) {
        String data = String.valueOf(intentData);
        int index = data.indexOf("=");
        // Without any "=", decode receives an empty string.
        if (index == -1) return "";
        return data.substring(index + 1);
    }

    /**
     * 根据推送类型打开对应页面。
     */
    private void handle(PushNotificationInfo info) {
        // The branches compare against PushType constants. A type that matches none falls through
        // and starts nothing.
        int type = info.pushType;
        if (type == PushType.PUSH_TYPE_FORCE_OFFLINE) {
            ActivityUtils.startLoginActivity(getApplicationContext());
        } else if (type == PushType.PUSH_TYPE_INSTANT_MESSAGING) {
            // A group chat is chosen only when push equals "GROUP" exactly; calling equals on the
            // literal also handles a null push as a direct chat.
            MessageInfo messageInfo = Json.fromJson(info.content, MessageInfo.class);
            String name = info.title;
            long target = info.identity;
            boolean group = "GROUP".equals(messageInfo.push);

            Intent intent = new Intent(getApplicationContext(), ChatActivity.class);
            intent.putExtra("data_name", name);
            // The notification's identity is passed as the chat target id.
            intent.putExtra("data_target", target);
            intent.putExtra("data_group", group);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_PROCESS_NODE_PLAYER) {
            // A node-player push opens process details with the launcher's name as processUser.
            SendInfoProcessPlayer allotInfo = Json.fromJson(info.content, SendInfoProcessPlayer.class);
            String code = info.serverCode;
            long processId = allotInfo.getProcessId();
            String processName = allotInfo.getProcessName();
            String initiator = allotInfo.getLauncherName();

            Intent intent = new Intent(getApplicationContext(), ProcessDetailActivity.class);
            intent.putExtra("processId", processId);
            intent.putExtra("code", code);
            intent.putExtra("processName", processName);
            intent.putExtra("processUser", initiator);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_PROCESS_LAUNCHER) {
            // Opens the same details screen as the node-player branch, but sends processState and
            // no processUser.
            SendInfoProcessLauncher allowInfo = Json.fromJson(info.content, SendInfoProcessLauncher.class);
            String code = info.serverCode;
            long processId = allowInfo.getProcessId();
            String processName = allowInfo.getProcessName();
            int processState = allowInfo.getProcessState();

            Intent intent = new Intent(getApplicationContext(), ProcessDetailActivity.class);
            intent.putExtra("processId", processId);
            intent.putExtra("code", code);
            intent.putExtra("processName", processName);
            intent.putExtra("processState", processState);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_AUTHORIZATION_APPLY_2) {
            // The authorization request fields are all forwarded, so the screen can show them
            // without loading them again.
            SendInfoAuthorizationApply applyInfo = Json.fromJson(info.content, SendInfoAuthorizationApply.class);
            String authorizationId = applyInfo.getAuthorizationId();
            String code = info.serverCode;
            int type_apply = applyInfo.getfType();
            long fId = applyInfo.getfId();
            String fName = applyInfo.getfName();
            int rights = applyInfo.getRight();
            String user = applyInfo.getUserName();
            int userId = applyInfo.getUserId();

            Intent intent = new Intent(getApplicationContext(), AuthorizeNotificationActivity.class);
            intent.putExtra("data_authorizationId", authorizationId);
            intent.putExtra("data_code", code);
            intent.putExtra("data_type", type_apply);
            intent.putExtra("data_fId", fId);
            intent.putExtra("data_name", fName);
            intent.putExtra("data_rights", rights);
            intent.putExtra("data_user", user);
            intent.putExtra("data_userId", userId);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_AUTHORIZATION_RESULT_2) {
            // The result screen gets only the authorization id and server code.
            SendInfoAuthorizationResult resultInfo = Json.fromJson(info.content, SendInfoAuthorizationResult.class);
            String authorizationId = resultInfo.getAuthorizationId();
            String code = info.serverCode;

            Intent intent = new Intent(getApplicationContext(), AuthorizeDetailActivity.class);
            intent.putExtra("data_authorizationId", authorizationId);
            intent.putExtra("data_code", code);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_FILE_UNLOCK) {
            SendInfoFileUnLockRequest request = Json.fromJson(info.content, SendInfoFileUnLockRequest.class);
            String code = info.serverCode;
            // Opens the file directly and passes this activity as the context, unlike the
            // FILE_BROKEN branch, which passes the application context.
            OpenDoc.openDoc(request.getFileId(), request.getFileName(), code, NotificationActivity.this);
        } else if (type == PushType.PUSH_TYPE_FILE_UNLOCK_REQUEST) {
            // Unlock requests and rejections both open the edit-lock list with no extras.
            Intent intent = new Intent(getApplicationContext(), EditLockActivity.class);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_FILE_UNLOCK_REJECT) {
            Intent intent = new Intent(getApplicationContext(), EditLockActivity.class);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_DOC_NOTIFY) {
            SendInfoDocNotify notifyInfo = Json.fromJson(info.content, SendInfoDocNotify.class);
            String code = info.serverCode;
            long notifyId = notifyInfo.getNotifyId();

            Intent intent = new Intent(getApplicationContext(), DocNotifyDetailActivity.class);
            intent.putExtra("data_code", code);
            intent.putExtra("data_notifyId", notifyId);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_INTEREST_NOTIFY) {
            // Interest notifications open the list screen without passing any payload.
            Intent intent = new Intent(getApplicationContext(), InterestActivity.class);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_SIGNING) {
            SendInfoSigning signingInfo = Json.fromJson(info.content, SendInfoSigning.class);
            long activityId = signingInfo.getActivityId();
            String code = info.serverCode;

            // The activity is named by a string rather than a class. A wrong name fails only at
            // run time, when startActivity throws ActivityNotFoundException.
            Intent intent = new Intent().setClassName(getApplicationContext(), "com.bradarel.activity.works.SigningSignActivity");
            intent.putExtra("data_code", code);
            intent.putExtra("data_activityId", activityId);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_FILE_BROKEN) {
            SendInfoFileBroken brokenInfo = Json.fromJson(info.content, SendInfoFileBroken.class);
            String code = info.serverCode;
            long fileId = brokenInfo.getFileId();

            // Opens the folder that holds the broken file instead of the file itself.
            OpenDoc.openParentFolder(fileId, 1, code, getApplicationContext());
        } else if (type == PushType.PUSH_TYPE_MAIL_NEW) {
            SendInfoMail mailInfo = Json.fromJson(info.content, SendInfoMail.class);
            String code = info.serverCode;
            long mailId = mailInfo.getMailId();

            Intent intent = new Intent(getApplicationContext(), EmailDetailActivity.class);
            intent.putExtra("data_code", code);
            intent.putExtra("data_mailId", mailId);
            startActivity(intent);
        } else if (type == PushType.PUSH_TYPE_EXTENSION_MSG) {
            // The payload is parsed in two steps: content becomes a SendInfoExtensionMsg, and its
            // msgContent is parsed again as ExtensionInfo.
            SendInfoExtensionMsg extension = Json.fromJson(info.content, SendInfoExtensionMsg.class);
            String code = info.serverCode;
            String title = extension.getMsgTitle();
            ExtensionInfo extensionInfo = Json.fromJson(extension.getMsgContent(), ExtensionInfo.class);
            String url = extensionInfo.getUrl();
            // The redirect flag arrives as a string. parseBoolean gives true only for "true" in
            // any case, and false for null or any other text.
            boolean redirect = Boolean.parseBoolean(extensionInfo.getRedirect());

            Intent intent = new Intent(getApplicationContext(), ExtensionWebActivity.class);
            // The extras use ExtensionWebActivity's own key constants, so they match the names it
            // reads in onCreate.
            intent.putExtra(ExtensionWebActivity.DATA_CODE, code);
            intent.putExtra(ExtensionWebActivity.DATA_TITLE, title);
            intent.putExtra(ExtensionWebActivity.DATA_REDIRECT, redirect);
            intent.putExtra(ExtensionWebActivity.DATA_URL, url);
            startActivity(intent);
        }
    }
}
