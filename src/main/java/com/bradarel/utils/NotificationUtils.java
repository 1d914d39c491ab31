/*
 * Posts the app's status-bar notifications for server pushes, chat, processes, approvals, edit
 * locks, mail, quota warnings and file transfers, and keeps the launcher icon badge in step with
 * them. Most push methods follow the same path. They return early when notifications are turned
 * off, pack a PushNotificationInfo into a custom view URI through encode, and get a stable id from
 * NotificationPreferences for a (type, key) pair. They then attach a tap PendingIntent and a
 * swipe-delete broadcast that both use that id, post through the high-importance channel that
 * builder creates, and finally call Badger.update. The id registry is a JSON list in a private
 * SharedPreferences file, shared by the posting methods, by the clear methods (which cancel the
 * registered ids and then drop them) and by Badger below API 23. Progress and editing notices use
 * a separate silent channel with ids chosen by the caller and never touch the registry.
 */
package com.bradarel.utils;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.broadcast.ClouDocBroadcastReceiver;
import com.bradarel.core.http.Json;
import com.bradarel.core.socket.dispatch.PushType;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationApply;
import com.bradarel.core.socket.dispatch.comm.SendInfoAuthorizationResult;
import com.bradarel.core.socket.dispatch.comm.SendInfoDocNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoExtensionMsg;
import com.bradarel.core.socket.dispatch.comm.SendInfoFileUnLockRequest;
import com.bradarel.core.socket.dispatch.comm.SendInfoIdentity;
import com.bradarel.core.socket.dispatch.comm.SendInfoInterestNotify;
import com.bradarel.core.socket.dispatch.comm.SendInfoMail;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessLauncher;
import com.bradarel.core.socket.dispatch.comm.SendInfoProcessPlayer;
import com.bradarel.core.socket.dispatch.comm.SendInfoSigning;
import com.bradarel.model.PushNotificationInfo;
import com.bradarel.model.im.MessageInfo;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

/**
 * 通知工具类
 */
public class NotificationUtils {

    /**
     * Log tag for the badge writers in Badger when a launcher call throws; it holds the fully
     * qualified class name rather than the short one.
     */
    private static final String TAG = NotificationUtils.class.getName();

    /**
     * 清空通知栏通知.
     */
    public static void clear(Context context) {
        // Cancels the two fixed transfer ids and then every notice this app shows. It then drops
        // the whole id registry, so numbering restarts at 1 on the next registered push. The badge
        // is set to 0 directly instead of being recounted.
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        managerCompat.cancel(NotificationType.id_download);
        managerCompat.cancel(NotificationType.id_upload);
        managerCompat.cancelAll();
        NotificationPreferences.removeNotifyInfo(context);
        Badger.newInstance(context).clear();
    }

    /**
     * 清空指定通知类型的通知.
     *
     * @param type 通知类型 {@link NotificationType#type_normal}
     */
    public static void clear(Context context, int type) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // Ids come only from the registry, so this cancels the notices that were posted through
        // newAndGetNotifyId for this type; fixed-id, progress and editing notices are left alone.
        // The matching entries are then removed and the badge is recounted from what is still
        // shown.
        List<Integer> notifyIds = NotificationPreferences.getNotifyIdList(context, type);
        for (Integer notifyId : notifyIds) managerCompat.cancel(notifyId);
        NotificationPreferences.removeNotifyInfo(context, toArray(notifyIds));
        Badger.newInstance(context).update();
    }

    /**
     * 清空指定通知类型和主键的通知.
     *
     * @param type 通知类型
     * @param pkId 主键
     */
    public static void clear(Context context, int type, long pkId) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // Same as the type-wide clear but narrowed to one key, e.g. type_message with a talk id.
        // When nothing matches, nothing is cancelled, the registry is rewritten with the same
        // entries, and the badge is still recounted.
        List<Integer> notifyIds = NotificationPreferences.getNotifyIdList(context, type, pkId);
        for (Integer id : notifyIds) managerCompat.cancel(id);
        NotificationPreferences.removeNotifyInfo(context, toArray(notifyIds));
        Badger.newInstance(context).update();
    }

    /** 删除全部通知. */
    public static void cancel(Context context) {
        // Leaves the id registry and the badge untouched; callers that need them kept in step use
        // clear(Context) instead.
        NotificationManagerCompat.from(context).cancelAll();
    }

    /**
     * 删除通知.
     *
     * @param notifyId 通知ID
     */
    public static void cancel(Context context, int notifyId) {
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(context);
        // The quota and broken-upload pushes use this to drop the notice already shown under their
        // id before they post again. The registry entry stays, so the same id is reused
        // afterwards.
        managerCompat.cancel(notifyId);
    }

    public static String encode(Object object) {
        // Null gives an empty string rather than the encoded JSON null.
        if (object == null) return "";
        String url = Json.toJson(object);
        // Base64.DEFAULT wraps long output and ends with a newline, and its alphabet includes '+',
        // '/' and '='. The text is therefore URL-encoded so it survives as a single query
        // parameter. For example, the UTF-8 bytes of ab become YWI= plus a newline, then
        // YWI%3D%0A.
        String data = Base64.encodeToString(url.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
        try {
            // If URL-encoding throws, the plain Base64 text is returned instead.
            data = URLEncoder.encode(data, "UTF-8");
        } catch (Exception ignored) {
        }
        return data;
    }

    public static String decode(String data) {
        // Null or empty input gives an empty string.
        if (data == null || data.isEmpty()) return "";
        try {
            // Undoes encode in reverse order: URL-decode first, then Base64-decode, then read the
            // bytes as UTF-8. Because encode escapes '+' as %2B, URL decoding does not turn it
            // into a space.
            byte[] bytes = Base64.decode(URLDecoder.decode(data, "UTF-8"), Base64.DEFAULT);
            return new String(bytes, StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
        // Reached only when one of the decoding steps throws, e.g. on text that is not valid
        // Base64; the input is then returned unchanged.
        return data;
    }

    private static String toURI(Object data) {
        // Builds the custom-scheme view URI whose data parameter carries the encoded payload.
        // Passing that parameter to decode gives back the JSON of the PushNotificationInfo.
        return "cloudoc://com.bradarel/push/notify?data=" + encode(data);
    }

    private static int[] toArray(List<Integer> notifyIds) {
        // Unboxes the registry id list for the varargs removeNotifyInfo; an empty list gives an
        // empty array.
        int[] ids = new int[notifyIds.size()];
        for (int i = 0, size = notifyIds.size(); i < size; i++) {
            ids[i] = notifyIds.get(i);
        }
        return ids;
    }

    private static NotificationCompat.Builder builder(Context context) {
        String name = context.getString(R.string.app_name);
        NotificationCompat.Builder builder;
        // Notification channels exist only from API 26. Below that, the compat builder ignores the
        // channel id it is given.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager == null) {
                // Without a NotificationManager no channel can be created, but the builder still
                // targets the same channel id so the rest of the push runs unchanged.
                builder = new NotificationCompat.Builder(context, "com.bradarel");
            } else {
                // The group and the high-importance channel are created on every call. Creating a
                // channel that already exists keeps the settings the user has changed, so the call
                // only makes sure the channel is there before notify runs.
                NotificationChannelGroup group =
                        new NotificationChannelGroup("ClouDoc", name);
                manager.createNotificationChannelGroup(group);

                NotificationChannel channel = new NotificationChannel(
                        "com.bradarel", name, NotificationManager.IMPORTANCE_HIGH);
                channel.setGroup(group.getId());
                channel.enableLights(true);
                channel.enableVibration(true);
                channel.setLightColor(Color.GREEN);
                channel.setShowBadge(true);
                manager.createNotificationChannel(channel);

                builder = new NotificationCompat.Builder(context, "com.bradarel");
            }
        } else { // android-26 以下
            builder = new NotificationCompat.Builder(context, "com.bradarel");
        }
        return builder;
    }

    private static NotificationCompat.Builder getMuteNotificationCompat(Context context) {
        String name = context.getString(R.string.app_name);
        NotificationCompat.Builder builder;
        if (Build.VERSION.SDK_INT >= 26) {
            // A separate low-importance channel with no lights, vibration, badge or sound, so
            // progress and editing notices update quietly. Unlike the main channel, it is not
            // placed in the channel group.
            NotificationChannel channel = new NotificationChannel(
                    "com.bradarel.service.io", name, NotificationManager.IMPORTANCE_LOW);
            channel.enableLights(false);
            channel.enableVibration(false);
            channel.setShowBadge(false);
            channel.setSound(null, null);
            NotificationManager manager = (NotificationManager)
                    context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (manager != null) manager.createNotificationChannel(channel);
            builder = new NotificationCompat.Builder(context, "com.bradarel.service.io");
        } else { // android-26 以下
            builder = new NotificationCompat.Builder(context, "com.bradarel.service.io");
        }
        return builder;
    }

    private static int getSmallIcon(Context context) {
        // The small icon depends on the connected server code stored in Preferences. Three listed
        // codes use the notification drawable, while a null code or any other code falls back to
        // the app's mipmap icon.
        String code = Preferences.Connect.code(context);
        if (code == null) {
            return R.mipmap.icon;
        } else if (code.equals("xafg")) {
            return R.drawable.icon_notify;
        } else if (code.equals("yqkj")) {
            return R.drawable.icon_notify;
        } else if (code.equals("yhzkj")) {
            return R.drawable.icon_notify;
        }
        return R.mipmap.icon;
    }

    public static void pushLogOut(Context context, String code, int type, SendInfoIdentity identity) {
        // Unlike the other server pushes, this neither checks the notifications-enabled setting
        // nor registers an id. It posts under the fixed id_offline, so a repeated logout replaces
        // the earlier one, and it does not update the badge.
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = identity.getIdentity();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(identity);
        notifyInfo.serverCode = code;
        // *****************************************************************************************
        String data = toURI(notifyInfo);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        // id_offline doubles as the request code. FLAG_UPDATE_CURRENT swaps the newest payload
        // into an earlier matching PendingIntent, and FLAG_IMMUTABLE states the mutability that
        // recent Android versions require to be declared.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, NotificationType.id_offline,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *****************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setTicker(context.getString(R.string.notify_login_out_title));
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.notify_login_out_title));
        builder.setContentText(context.getString(R.string.notify_login_out_message));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(NotificationType.id_offline, builder.build());
    }

    public static void pushInstantMessaging(Context context, MessageInfo message, String title, String content, long fromAccountId) {
        // Returns without posting when notifications are turned off in Preferences; the other
        // registered pushes begin with the same check.
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = PushType.PUSH_TYPE_INSTANT_MESSAGING;
        notifyInfo.identity = fromAccountId;
        notifyInfo.encrypt = false;
        notifyInfo.title = title;
        notifyInfo.content = Json.toJson(message);
        // Chat payloads carry an empty server code, whereas the server pushes pass on the caller's
        // code.
        notifyInfo.serverCode = "";
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // The id is looked up by (type_message, sender account). A second message from the same
        // account therefore reuses the id and replaces the earlier notice instead of stacking,
        // while a new sender gets the highest registered id plus 1.
        int notifyId = NotificationPreferences.newAndGetNotifyId(
                context, NotificationType.type_message, fromAccountId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        // The notifyId doubles as the request code, so each registered notice keeps its own
        // PendingIntent. When the id is reused, FLAG_UPDATE_CURRENT swaps in the newest payload.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        // The delete intent is an explicit broadcast to the app's receiver carrying the notifyId
        // extra, so the receiver can tell which registered notice was swiped away. Its request
        // code is the same id, which keeps it separate from other notices' delete intents, since
        // those share the same action and component.
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setTicker(context.getString(R.string.notification_chat_ticker));
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(title);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        // Priority only matters below API 26; from API 26 the importance comes from the channel
        // that builder creates.
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        // Recounts the badge after posting, as the other registered pushes do.
        Badger.newInstance(context).update();
    }

    public static void pushProcessPlayer(Context context, String code, int type, SendInfoProcessPlayer info, long value, String processName, String title) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getProcessId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by (type_process, value) while the payload identity is the process id.
        // cancelProcess looks up type_process by process id, so it finds this notice when value is
        // that same id.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_process, value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setTicker(context.getString(R.string.notification_process_ticker));
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        // The process name is the title and the caller's title text becomes the body.
        builder.setContentTitle(processName);
        builder.setContentText(title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushProcessLauncher(Context context, String code, int type, SendInfoProcessLauncher info, long value, int operate, String msg, String operator, String processName) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getProcessId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Shares the type_process key space with pushProcessPlayer, so a launcher update and a
        // player push with the same value land on one notice.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_process, value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        final String state;
        // Maps operate to a state label: 0 not sent, 1 in progress, 2 passed, and 3 and 5 both not
        // passed. A value of 4, or any other value, gives an empty label.
        if (operate == 0) {
            state = context.getString(R.string.process_state_un_send);
        } else if (operate == 1) {
            state = context.getString(R.string.process_state_ing);
        } else if (operate == 2) {
            state = context.getString(R.string.process_state_pass);
        } else if (operate == 3) {
            state = context.getString(R.string.process_state_un_pass);
        } else if (operate == 5) {
            state = context.getString(R.string.process_state_un_pass);
        } else {
            state = "";
        }
        // *********************************************************************************************
        String content;
        // The body is the label, two spaces, the operator and, when msg is present, a colon and
        // msg. For example, label L, operator op and msg ok give L  op:ok, and a null msg gives L
        // op. An empty label leaves the two leading spaces in place.
        if (msg != null) {
            content = state + "  " + operator + ":" + msg;
        } else {
            content = state + "  " + operator;
        }
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setTicker(context.getString(R.string.notification_process_ticker));
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(processName);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushAuthorizeApply(Context context, String code, int type, SendInfoAuthorizationApply info, String remark, int msgFlag, long value, String msg, int time, String applicant, int success) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by the caller's value under type_authorize, the same key space pushAuthorizeResult
        // uses, so a result for the same value replaces the application notice. No ticker is set,
        // and the title is the applicant, a bar and the apply title.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_authorize, value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(applicant + "|" + context.getString(R.string.authorize_apply_title));
        builder.setContentText(msg);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushAuthorizeResult(Context context, String code, int type, SendInfoAuthorizationResult info, long value, String applicant, String title, int result) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Shares the (type_authorize, value) key with pushAuthorizeApply, so the result overwrites
        // the matching application notice.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_authorize, value);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        // Result 1 appends the pass label and result 2 the reject label to the result title. Any
        // other value leaves the title unset, so only the body text shows.
        if (result == 1) { // 通过
            builder.setContentTitle(context.getString(R.string.authorize_notification_result) + "|" +
                    context.getString(R.string.authorize_item_pass));
        } else if (result == 2) { // 驳回
            builder.setContentTitle(context.getString(R.string.authorize_notification_result) + "|" +
                    context.getString(R.string.authorize_item_reject));
        }
        builder.setContentText(title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushEditLockApply(Context context, String code, int type, SendInfoFileUnLockRequest info, long docId, String docName, String applicant) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        // The document id is both the payload identity and the registry key. A later edit-lock
        // push for the same document, whether an application or a result, lands on the same
        // notice.
        notifyInfo.identity = docId;
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_edit_lock, docId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        // The applicant is formatted into the edit-lock string, and the document name is the body.
        builder.setContentTitle(context.getString(R.string.edit_lock_notify, applicant));
        builder.setContentText(docName);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushEditLockResult(Context context, String code, int type, SendInfoFileUnLockRequest info, String approval, long docId) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = docId;
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Same (type_edit_lock, docId) key as pushEditLockApply, so the answer replaces the
        // application notice for that document.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_edit_lock, docId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        String title = context.getString(R.string.edit_lock_tag_apply);
        // Both candidate bodies are built up front, each with the approver appended after a dash;
        // only one of them is shown.
        String msgPass = context.getString(R.string.edit_lock_apply_pass) + "-" + approval;
        String msgReject = context.getString(R.string.edit_lock_apply_reject_message) + "-" + approval;
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(title);
        // PUSH_TYPE_FILE_UNLOCK selects the pass text; every other push type shows the reject
        // text.
        builder.setContentText(type == PushType.PUSH_TYPE_FILE_UNLOCK ? msgPass : msgReject);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushDocNotify(Context context, String code, int type, SendInfoDocNotify info, long docId, String notify, String docName, int msgFlag) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by document id under type_doc_notify while the payload identity is the remind id,
        // so several reminders on one document share one notice and the newest one wins.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_doc_notify, docId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        // msgFlag values 1 to 5 each append a reminder kind after the document name and a bar.
        // Other values leave the title unset.
        if (msgFlag == 1) {
            builder.setContentTitle(docName + "|" + context.getString(R.string.doc_notify_push_type_notify));
        } else if (msgFlag == 2) {
            builder.setContentTitle(docName + "|" + context.getString(R.string.doc_notify_push_type_sign));
        } else if (msgFlag == 3) {
            builder.setContentTitle(docName + "|" + context.getString(R.string.doc_notify_push_type_message));
        } else if (msgFlag == 4) {
            builder.setContentTitle(docName + "|" + context.getString(R.string.doc_notify_push_type_read));
        } else if (msgFlag == 5) {
            builder.setContentTitle(docName + "|" + context.getString(R.string.doc_notify_push_type_completed));
        }
        builder.setContentText(notify);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushSigning(Context context, String code, int type, SendInfoSigning info) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by the signing activity id carried in info, so successive state changes of one
        // activity replace each other.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_signing, info.getActivityId());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        int activityState = info.getActivityState(); // 签章流程状态
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        // State 1 gives the launch title, states 2 and 8 both give the success title, and state 4
        // gives the fail title; other states, e.g. 3, leave the title unset. The operator name and
        // a bar come before each title.
        if (activityState == 1) {
            builder.setContentTitle(info.getOperatorName() + "|" + context.getString(R.string.signing_notification_state_launch));
        } else if (activityState == 2 || activityState == 8) {
            builder.setContentTitle(info.getOperatorName() + "|" + context.getString(R.string.signing_notification_state_success));
        } else if (activityState == 4) {
            builder.setContentTitle(info.getOperatorName() + "|" + context.getString(R.string.signing_notification_state_fail));
        }
        builder.setContentText(info.getActivityTitle());
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushInterest(Context context, String code, int type, SendInfoInterestNotify info, int operate, long time, String name) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by the followed item's id taken from info under type_interest, the same key that
        // sendInterestNotification and interest use.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_interest, info.getFid());
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        if (operate == Constant.Doc.Operate.TYPE_DOWNLOAD_ID) { // 下载
            name = name + " " + context.getString(R.string.operate_download);
        } else if (operate == Constant.Doc.Operate.TYPE_ADD_ID) { // 添加
            name = name + " " + context.getString(R.string.operate_add);
        } else if (operate == Constant.Doc.Operate.TYPE_EDIT_ID) { // 编辑
            name = name + " " + context.getString(R.string.operate_edit);
        } else if (operate == Constant.Doc.Operate.TYPE_DELETE_ID) { // 删除
            name = name + " " + context.getString(R.string.operate_delete);
        } else if (operate == Constant.Doc.Operate.TYPE_RESTORE_ID) { // 还原
            name = name + " " + context.getString(R.string.operate_restore);
        } else if (operate == Constant.Doc.Operate.TYPE_COPY_ID) { // 拷贝
            name = name + " " + context.getString(R.string.operate_copy);
        } else if (operate == Constant.Doc.Operate.TYPE_MOVE_ID) { // 移动
            name = name + " " + context.getString(R.string.operate_move);
        } else if (operate == Constant.Doc.Operate.TYPE_RENAME_ID) { // 修改名称
            name = name + " " + context.getString(R.string.operate_rename);
        } else if (operate == Constant.Doc.Operate.TYPE_CONFLICT_ID) {
            name = name + " " + context.getString(R.string.operate_conflict);
        } else if (operate == Constant.Doc.Operate.TYPE_SOLVE_CONFLICT_ID) {
            name = name + " " + context.getString(R.string.operate_solve);
        } else if (operate == Constant.Doc.Operate.TYPE_CHANGE_RIGHTS_ID) { // 权限
            name = name + " " + context.getString(R.string.operate_rights);
        } else if (operate == Constant.Doc.Operate.TYPE_REMOVE_SUB_FOLDER_ID) { // 删除组内子目录
            name = name + " " + context.getString(R.string.operate_remove_sub_folder);
        } else if (operate == Constant.Doc.Operate.TYPE_REMOVE_SUB_FILE_ID) { // 删除组内子文件
            name = name + " " + context.getString(R.string.operate_remove_sub_files);
        }
        // time is epoch milliseconds, as java.util.Date expects. For example, name n with the
        // download operate becomes n, a space, the download label, a space and the formatted day
        // time.
        String timeFormat = TimeUtils.formatDayTime(new Date(time));
        name = name + " " + timeFormat;
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(info.getfName());
        builder.setContentText(name);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    // ---- The oldest generation's notices: a tap opens its own main screen on the module OpenId names ----

    private static void pushOldest(Context context, int openId, int notifyId, String title, String text) {
        // Unlike the payload pushes, a tap opens MainActivity directly with a Bundle that holds
        // OpenId under the data extra. No vibration or light defaults, no delete intent and no
        // badge update are set here.
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        android.os.Bundle data = new android.os.Bundle();
        data.putInt("OpenId", openId);
        Intent intent = new Intent(context, com.bradarel.ui.main.MainActivity.class);
        intent.putExtra("data", data);
        // NEW_TASK lets the activity start from outside an activity context. SINGLE_TOP hands the
        // intent to an existing top instance instead of stacking a new one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code notifyId keeps one PendingIntent per registered notice, and
        // FLAG_UPDATE_CURRENT refreshes its OpenId bundle when the id is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = builder(context);
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setContentIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
    }

    /** Someone asks the user to give up an edit lock: the edit-lock notice. */
    public static void sendUnLockNotification(SendInfoFileUnLockRequest info, String code, Context context) {
        // Forwards the request's file id as the registry key, the file name as the body and the
        // user name as the applicant.
        pushEditLockApply(context, code, NotificationType.type_edit_lock, info, info.getFileId(), info.getFileName(),
                info.getUserName());
    }

    /** A followed file or folder was operated on: opens the interest notices (module 2). */
    public static void sendInterestNotification(com.bradarel.model.comm.SendInfoInterestNotify info, Context context) {
        // The id is registered before posting, so the same followed item reuses its notice. The
        // body is the operator name, a space and the formatted operate time.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_interest, info.getFid());
        pushOldest(context, 2, notifyId, info.getfName(),
                info.getOperatorName() + " " + TimeUtils.formatDayTime(new Date(info.getOperateTime())));
    }

    /** A talk names the user: opens the talk reminders (module 1); unread is the count of all. */
    public static void sendTalkNotification(Context context, com.bradarel.model.TalkRemindInfo info, int unread) {
        // Keyed by talk id. A count above 1 is appended in brackets, e.g. unread 3 gives the talk
        // name followed by (3), while 0 or 1 adds nothing.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_message, info.getTalkId());
        pushOldest(context, 1, notifyId, info.getTalkName() + (unread > 1 ? " (" + unread + ")" : ""),
                info.getSenderName() + ": " + info.getContent());
    }

    /**
     * Keyed by the signed-in user's id under type_normal, the same key that pushDiskSpaceLimit and
     * pushDownloadLimit use. The three quota notices therefore share one id, and each replaces the
     * others.
     */
    public static void pushUserSpaceLimit(Context context, int progress) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        int notifyId = NotificationPreferences.newAndGetNotifyId(context,
                NotificationType.type_normal, Preferences.Auth.getAccessUserId(context));
        // Cancels whatever is shown under the id before posting again. No content intent is set,
        // so a tap only dismisses the notice through auto-cancel.
        cancel(context, notifyId);
        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intent = new Intent(context, ClouDocBroadcastReceiver.class);
        intent.setAction("com.bradarel.broadcast.delete");
        intent.putExtra("notifyId", notifyId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.notification_space_ticker));
        // progress is formatted as percent text into the user-space string, e.g. 85 gives 85%.
        builder.setContentText(context.getString(R.string.notification_space_user_content, progress + "%"));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setDeleteIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushDiskSpaceLimit(Context context, long size) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        int notifyId = NotificationPreferences.newAndGetNotifyId(context,
                NotificationType.type_normal, Preferences.Auth.getAccessUserId(context));
        // Same shared quota id as pushUserSpaceLimit; the old notice is cancelled before the new
        // one is posted.
        cancel(context, notifyId);
        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intent = new Intent(context, ClouDocBroadcastReceiver.class);
        intent.setAction("com.bradarel.broadcast.delete");
        intent.putExtra("notifyId", notifyId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        String space = FileUtils.formatSize(size);
        String ticker = context.getString(R.string.notification_space_ticker);
        String content = context.getString(R.string.notification_space_disk_content, space);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(ticker);
        builder.setContentText(content);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setDeleteIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushDownloadLimitManager(Context context, int size, int userid, String userName) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        // Keyed by the given user's id, not the signed-in user's. Under type_normal it shares the
        // quota notices' id whenever the two ids are equal.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context,
                NotificationType.type_normal, userid);
        cancel(context, notifyId);
        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intent = new Intent(context, ClouDocBroadcastReceiver.class);
        intent.setAction("com.bradarel.broadcast.delete");
        intent.putExtra("notifyId", notifyId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.notification_download_ticker));
        // The body is the user name, a bar and the limit string with size formatted into it.
        builder.setContentText(userName + "|" + context.getString(R.string.notification_download_limit_manager, size));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setDeleteIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushDownloadLimit(Context context) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        // Shares the signed-in user's type_normal id with the space warnings, so this
        // download-limit notice replaces whichever of them is showing.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context,
                NotificationType.type_normal, Preferences.Auth.getAccessUserId(context));
        cancel(context, notifyId);
        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intent = new Intent(context, ClouDocBroadcastReceiver.class);
        intent.setAction("com.bradarel.broadcast.delete");
        intent.putExtra("notifyId", notifyId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.notification_download_ticker));
        builder.setContentText(context.getString(R.string.notification_download_limit));
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setDeleteIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushUploadBroken(Context context, long value, String name) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        // Keyed by the caller's value under type_normal, the same type the quota notices use, so a
        // value equal to the user id shares their id.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_normal, value);
        cancel(context, notifyId);
        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intent = new Intent(context, ClouDocBroadcastReceiver.class);
        intent.setAction("com.bradarel.broadcast.delete");
        intent.putExtra("notifyId", notifyId);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notifyId,
                intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.task_file_uploading_fail));
        // The file name is appended directly after the broken-upload text, with no separator
        // added.
        builder.setContentText(context.getString(R.string.task_file_uploading_fail_broken) + name);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setDeleteIntent(pendingIntent);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushEmail(Context context, String code, int type, SendInfoMail info, long mailId, String name, String title) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        notifyInfo.identity = info.getRemindId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        // Keyed by mail id while the payload identity is the remind id, so repeated pushes about
        // one mail replace a single notice.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_mail, mailId);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(context.getString(R.string.notification_mail_ticker));
        // The body is the sender name, a colon and the mail title.
        builder.setContentText(name + ":" + title);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushExtension(Context context, String code, int type, SendInfoExtensionMsg info, long identity, boolean fromMe, String title, String msg, String objectPlace) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        PushNotificationInfo notifyInfo = new PushNotificationInfo();
        notifyInfo.pushType = type;
        // The payload identity is the message id, while the registry key is the caller's separate
        // identity argument.
        notifyInfo.identity = info.getMsgId();
        notifyInfo.encrypt = false;
        notifyInfo.content = Json.toJson(info);
        notifyInfo.serverCode = code;
        // *********************************************************************************************
        String data = toURI(notifyInfo);
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, NotificationType.type_extension, identity);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(data));
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context, notifyId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************

        // *********************************************************************************************
        // 通知栏滑动删除事件处理
        Intent intentDelete = new Intent(context, ClouDocBroadcastReceiver.class);
        intentDelete.setAction("com.bradarel.broadcast.delete");
        intentDelete.putExtra("notifyId", notifyId);
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId,
                intentDelete, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // *********************************************************************************************
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(title);
        builder.setContentText(msg);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void pushDownload(Context context, long id, String name, int progress) {
        // Posted on the silent channel under the caller's id, outside the registry and without a
        // badge update. Repeated calls with the same id update one progress bar in place.
        String msg = context.getString(R.string.task_file_downloading, progress + "%");
        NotificationCompat.Builder builder = getMuteNotificationCompat(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(name);
        builder.setContentText(msg);
        // A determinate bar with maximum 100, so progress is read as a percentage.
        builder.setProgress(100, progress, false);
        builder.setAutoCancel(true);
        // The cast keeps the low 32 bits of the long id, so ids outside the int range wrap.
        NotificationManagerCompat.from(context).notify((int) id, builder.build());
    }

    public static void pushUpload(Context context, int id, String name, int progress) {
        // Same silent progress notice as pushDownload, but with an int id and the uploading text.
        String msg = context.getString(R.string.task_file_uploading, progress + "%");
        NotificationCompat.Builder builder = getMuteNotificationCompat(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(name);
        builder.setContentText(msg);
        builder.setProgress(100, progress, false);
        builder.setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static void pushUpload(Context context, int id, String name, String path) {
        // Overload without a progress bar: the body is the given path, still on the silent channel
        // and outside the registry.
        NotificationCompat.Builder builder = getMuteNotificationCompat(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(name);
        builder.setContentText(path);
        builder.setAutoCancel(true);
        NotificationManagerCompat.from(context).notify(id, builder.build());
    }

    public static void pushEditing(Context context, long id, String text1, String text2) {
        // Silent notice with two lines of text under the caller's id. It bypasses the registry, so
        // the clear methods other than clear(Context) do not remove it.
        NotificationCompat.Builder builder = getMuteNotificationCompat(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(text1);
        builder.setContentText(text2);
        builder.setAutoCancel(true);
        NotificationManagerCompat.from(context).notify((int) id, builder.build());
    }

    // ---------------------------------------------------------------- the middle generation's calls
    // (broadcast.PushBroadcastReceiver, service.MsgService): the same kinds of notice, tracked under
    // the same types, opening the program when tapped.

    private static void older(Context context, int type, long key, String title, String text) {
        if (!Preferences.Basic.isNotificationEnabled(context)) return;
        // Shared body of the calls below. It registers (type, key), so the same key replaces its
        // own notice, and a tap starts the app's launcher activity instead of a payload URI.
        int notifyId = NotificationPreferences.newAndGetNotifyId(context, type, key);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // A package without a launcher activity yields null here; an empty Intent is used instead
        // so that PendingIntent creation still gets an intent.
        if (open == null) open = new Intent();
        PendingIntent pendingIntent = PendingIntent.getActivity(context, notifyId, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Intent delete = new Intent(context, ClouDocBroadcastReceiver.class);
        delete.setAction("com.bradarel.broadcast.delete");
        delete.putExtra("notifyId", notifyId);
        // Same delete broadcast as the payload pushes, keyed by notifyId so the receiver learns
        // which notice was swiped away.
        PendingIntent pendingIntentDel = PendingIntent.getBroadcast(context, notifyId, delete,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = builder(context);
        builder.setStyle(new NotificationCompat.BigTextStyle());
        builder.setSmallIcon(getSmallIcon(context));
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setAutoCancel(true);
        builder.setDefaults(Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        builder.setContentIntent(pendingIntent);
        builder.setDeleteIntent(pendingIntentDel);
        NotificationManagerCompat.from(context).notify(notifyId, builder.build());
        Badger.newInstance(context).update();
    }

    public static void broken(long fileId, long parentId, String fileName, String version, String code, Context context) {
        // The title is the broken-file string and the body the file name, keyed by file id under
        // type_normal.
        older(context, NotificationType.type_normal, fileId, context.getString(R.string.notify_file_broken), fileName);
    }

    public static void editLock(long fileId, String fileName, String applicant, Context context) {
        // Shares the (type_edit_lock, file id) key with editLockByRequest, so the answer to a
        // request replaces the request notice for the same file.
        older(context, NotificationType.type_edit_lock, fileId, context.getString(R.string.edit_lock_notify, applicant), fileName);
    }

    /** The answer to this user's unlock request: type 13 approved, 15 refused. */
    public static void editLockByRequest(String code, String fileName, long fileId, int type, Context context) {
        // PUSH_TYPE_FILE_UNLOCK picks the pass text; any other type picks the reject text.
        int title = type == PushType.PUSH_TYPE_FILE_UNLOCK ? R.string.edit_lock_apply_pass : R.string.edit_lock_apply_reject_message;
        older(context, NotificationType.type_edit_lock, fileId, context.getString(title), fileName);
    }

    public static void processPlayer(long processId, String code, String processName, String launcher, Context context) {
        // The body is the launcher name, a colon and the process name.
        older(context, NotificationType.type_process, processId, context.getString(R.string.notification_process_ticker),
                launcher + ": " + processName);
    }

    public static void processLauncher(long processId, String code, int state, String comment, String node,
                                       String processName, Context context) {
        // A null or empty comment gives the node alone; otherwise the body is the node, a colon
        // and the comment.
        older(context, NotificationType.type_process, processId, processName,
                comment == null || comment.isEmpty() ? node : node + ": " + comment);
    }

    public static void mail(long mailId, String sender, String title, String code, Context context) {
        // Keyed by mail id; the body is the sender, a colon and the title.
        older(context, NotificationType.type_mail, mailId, context.getString(R.string.notification_mail_ticker), sender + ": " + title);
    }

    public static void applyAuthorize(String id, int type, long fileId, String fileName, int right, String code,
                                      String sender, int senderId, Context context) {
        // Keyed by file id under type_authorize, so authorizeResult for the same file replaces
        // this notice.
        older(context, NotificationType.type_authorize, fileId, sender + " " + context.getString(R.string.authorize_apply_title), fileName);
    }

    public static void authorizeResult(long fileId, String id, String code, String fileName, int state, Context context) {
        // The title is the result string alone; the body is the file name.
        older(context, NotificationType.type_authorize, fileId, context.getString(R.string.authorize_notification_result), fileName);
    }

    public static void docNotify(long notifyId, String fileName, String operator, int remindType, String code, Context context) {
        // notifyId here is the registry key for the reminder, not a posted id; older derives the
        // posted id from it.
        older(context, NotificationType.type_doc_notify, notifyId, operator + " " + context.getString(R.string.doc_notify_push_type_notify), fileName);
    }

    public static void extension(long msgId, String code, boolean redirect, String title, String content, String url, Context context) {
        // The title and content pass through unchanged, keyed by message id under type_extension.
        older(context, NotificationType.type_extension, msgId, title, content);
    }

    public static void interest(int operate, long time, String name, String code, com.bradarel.model.biz.BaseBizExInfo info, Context context) {
        // Keyed by the item's id taken from info. The title is the item name and the body is the
        // name argument.
        older(context, NotificationType.type_interest, info.getFid(), info.getfName(), name);
    }

    public static void offline(Context context) {
        // Registers key 0 under type_normal, whereas pushLogOut uses the fixed id_offline, so the
        // two logout notices can be showing at the same time.
        older(context, NotificationType.type_normal, 0, context.getString(R.string.notify_login_out_title),
                context.getString(R.string.notify_login_out_message));
    }

    /** Removes the notices of one talk (as chat posts them), e.g. when the talk is opened. */
    public static void cancelChat(Context context, long talkId) {
        // Matches the (type_message, talkId) key that chat and sendTalkNotification register.
        // pushInstantMessaging keys the same type by sender account, so its notices match only
        // when the two values are equal.
        clear(context, NotificationType.type_message, talkId);
    }

    /** Removes the notices of one process (as processPlayer / processLauncher post them), e.g. when it is deleted. */
    public static void cancelProcess(Context context, int processId) {
        // The int id is widened to long and compared with the stored value.
        clear(context, NotificationType.type_process, processId);
    }

    /** A talk message; isTalk: a group talk, whose title names the talk. */
    public static void chat(String user, String title, String content, boolean isTalk, long talkId, long fromId, String code,
                            android.app.Application application) {
        // A group talk shows the title, a colon and the content as its body; a direct talk shows
        // the content alone. In both cases the user is the title.
        older(application, NotificationType.type_message, talkId, user, isTalk ? title + ": " + content : content);
    }

    /**
     * One registry entry, which Gson stores in the notify_list preference: the posted notification
     * id, the registry type and the caller's key. The id constants are fixed ids that are never
     * handed out by the registry counter, and the type constants group entries for lookup and
     * clear.
     */
    public static class NotificationType {

        // *********************************************************************************************
        public int id;

        /**
         * The registry type, one of the type_ constants below.
         */
        public int type;

        /**
         * The caller's key within the type, e.g. a talk, document or mail id. Together with type
         * it identifies an entry.
         */
        public long value;
        // *********************************************************************************************
        public static final int id_none = 0;
        /**
         * The fixed ids sit well above the registry counter, which starts at 1 and grows by one
         * per new key.
         */
        public static final int id_offline = 10001;
        public static final int id_download = 10002;
        public static final int id_upload = 10003;
        // *********************************************************************************************
        public static final int type_normal = 1;
        public static final int type_message = 2;
        public static final int type_edit_lock = 3;
        public static final int type_process = 4;
        public static final int type_authorize = 5;
        public static final int type_doc_notify = 6;
        public static final int type_mail = 7;
        public static final int type_interest = 8;  // 关注
        public static final int type_signing = 9;   // 电子签章
        public static final int type_extension = 20;

        /**
         * Called by newAndGetNotifyId and setNotifyId; when the list is read back, Gson fills
         * these fields itself.
         */
        NotificationType(int id, int type, long value) {
            this.id = id;
            this.type = type;
            this.value = value;
        }
    }

    /**
     * Writes an icon badge count through manufacturer-specific launcher providers or broadcasts,
     * choosing the mechanism by Build.MANUFACTURER. A new instance is made for each use.
     */
    public static class Badger {

        /**
         * Holds the context weakly so a short-lived Badger does not keep an activity alive.
         */
        private final WeakReference<Context> mContext;

        private Badger(Context context) {
            mContext = new WeakReference<>(context);
        }

        public static Badger newInstance(Context context) {
            return new Badger(context);
        }

        public void clear() {
            // Writes 0 directly without recounting.
            push(0);
        }

        public void delete(int notifyId) {
            // Drops the id from the registry, then recounts.
            NotificationPreferences.removeNotifyInfo(mContext.get(), notifyId);
            update();
        }

        public void update() {
            // getActiveNotifications exists only from API 23; below that the registry size is
            // used, so fixed-id and progress notices are not counted there. From API 23 the count
            // covers every notice this app is showing, progress ones included.
            if (Build.VERSION.SDK_INT < 23) { // android-23
                push(NotificationPreferences.getNotifyCount(mContext.get()));
            } else {
                NotificationManager mng = (NotificationManager)
                        mContext.get().getSystemService(Context.NOTIFICATION_SERVICE);
                StatusBarNotification[] status = mng.getActiveNotifications();
                // A null array counts as 0.
                push(status != null ? status.length : 0);
            }
        }

        public void push(int count) {
            // Negative counts and a missing manufacturer are ignored. The name is lowercased and
            // matched by substring in a fixed order, and a manufacturer that matches no branch
            // gets no badge write.
            if (Build.MANUFACTURER == null || count < 0) return;
            String manufacturer = Build.MANUFACTURER.toLowerCase();
            if (manufacturer.contains("huawei")) {
                badgeHuaWei(count);
            } else if (manufacturer.contains("vivo")) {
                badgeVIVO(count);
            } else if (manufacturer.contains("oppo")) {
                badgeOPPO(count);
            } else if (manufacturer.contains("sony")) {
                badgeSony(count);
            } else if (manufacturer.contains("zuk")) {
                badgeZuk(count);
            } else if (manufacturer.contains("samsung")) {
                badgeSamSung(count);
            } else if (manufacturer.contains("htc")) {
                badgeHTC(count);
            }
        }

        /**
         * 获取启动器应用类名（启动器：例如点击手机屏幕图标启动应用的应用）
         *
         * @return 启动器应用类名
         */
        private String launcherClassName(Context context) {
            // Scans the device's launcher activities for the first one in this package and returns
            // its class name, or an empty string when none is found.
            String launcherClassName = "";
            PackageManager pm = context.getPackageManager();
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            List<ResolveInfo> resolveInfos = pm.queryIntentActivities(intent, 0);
            for (ResolveInfo resolveInfo : resolveInfos) {
                if (context.getPackageName().equalsIgnoreCase(resolveInfo.activityInfo.applicationInfo.packageName)) {
                    launcherClassName = resolveInfo.activityInfo.name;
                    break;
                }
            }
            return launcherClassName;
        }

        /**
         * HuaWei.
         *
         * @param count 图标角标数字
         */
        private void badgeHuaWei(int count) {
            try {
                // Calls the launcher's badge provider method with the package, the launcher class
                // and the count. Any exception, e.g. when no provider is registered for the URI,
                // is logged and swallowed.
                Uri uri = Uri.parse("content://com.huawei.android.launcher.settings/badge/");
                mContext.get().grantUriPermission(
                        mContext.get().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Bundle bundle = new Bundle();
                bundle.putString("package", mContext.get().getPackageName()); // 包名
                bundle.putString("class", launcherClassName(mContext.get())); // 包名 + 类名
                bundle.putInt("badgenumber", count); // 角标数字
                mContext.get().getContentResolver().call(uri, "change_badge", null, bundle);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        /**
         * Sony 索尼
         *
         * @param count 图标角标数字
         */
        private void badgeSony(int count) {
            try {
                // Tries an insert into the launcher's resource provider first. If that throws, it
                // falls back to the badge broadcast in the catch block.
                Uri uri = Uri.parse("content://com.sonymobile.home.resourceprovider/badge");
                mContext.get().grantUriPermission(
                        mContext.get().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                ContentValues cv = new ContentValues();
                cv.put("badge_count", count);
                cv.put("package_name", mContext.get().getPackageName());
                cv.put("activity_name", launcherClassName(mContext.get()));
                mContext.get().getContentResolver().insert(uri, cv);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
                Intent badgeIntent = new Intent("com.sonyericsson.home.action.UPDATE_BADGE");
                // A count of 0 hides the badge and sends empty message text; otherwise the count
                // is sent as text, e.g. 5 gives 5.
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.SHOW_MESSAGE",
                        count > 0); // 是否显示角标
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.ACTIVITY_NAME",
                        launcherClassName(mContext.get()));
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.MESSAGE",
                        String.valueOf(count > 0 ? count : ""));
                badgeIntent.putExtra("com.sonyericsson.home.intent.extra.badge.PACKAGE_NAME",
                        mContext.get().getPackageName());
                mContext.get().sendBroadcast(badgeIntent);
            }
        }

        /**
         * ZUK.
         *
         * @param count 图标角标数字
         */
        private void badgeZuk(int count) {
            try {
                // Same provider call as badgeOPPO: the count goes in a Bundle to the
                // setAppBadgeCount method, and failures are logged.
                Uri uri = Uri.parse("content://com.android.badge/badge");
                mContext.get().grantUriPermission(
                        mContext.get().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", count);
                mContext.get().getContentResolver().call(uri, "setAppBadgeCount", null, bundle);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }

        /**
         * Samsung 三星
         *
         * @param count 图标角标数字
         */
        private void badgeSamSung(int count) {
            Cursor cursor = null;
            try {
                Uri uri = Uri.parse("content://com.sec.badge/apps");
                mContext.get().grantUriPermission(
                        mContext.get().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                final String columnId = "_id";
                ContentResolver contentResolver = mContext.get().getContentResolver();
                // Looks up this package's row. If it is found, its badgeCount is updated by _id;
                // otherwise a row with package, launcher class and count is inserted. The cursor
                // is closed in finally on every path.
                cursor = contentResolver.query(uri, new String[]{columnId},
                        "package" + " = ?", new String[]{mContext.get().getPackageName()}, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int id = cursor.getColumnIndex(columnId);
                    ContentValues cvService = new ContentValues();
                    cvService.put("badgeCount", count);
                    contentResolver.update(uri, cvService, columnId + " = ?", new String[]{String.valueOf(cursor.getInt(id))});
                } else {
                    ContentValues cvService = new ContentValues();
                    cvService.put("package", mContext.get().getPackageName());
                    cvService.put("class", launcherClassName(mContext.get()));
                    cvService.put("badgeCount", count);
                    contentResolver.insert(uri, cvService);
                }
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            } finally {
                if (cursor != null) cursor.close();
            }
        }

        /**
         * HTC.
         *
         * @param count 图标角标数字
         */
        private void badgeHTC(int count) {
            // Broadcast-only write carrying the count, the package name and the launcher class.
            Intent intentNotificationNum = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
            intentNotificationNum.putExtra("badge_count", count);
            intentNotificationNum.putExtra("badge_count_package_name", mContext.get().getPackageName());
            intentNotificationNum.putExtra("badge_count_class_name", launcherClassName(mContext.get()));
            mContext.get().sendBroadcast(intentNotificationNum);
        }

        /**
         * VIVO.
         *
         * @param count 图标角标数字
         */
        private void badgeVIVO(int count) {
            // Broadcast-only write carrying the package, the launcher class and the count under
            // this launcher's extra names.
            Intent intent = new Intent("launcher.action.CHANGE_APPLICATION_NOTIFICATION_NUM");
            intent.putExtra("packageName", mContext.get().getPackageName());
            intent.putExtra("className", launcherClassName(mContext.get()));
            intent.putExtra("notificationNum", count);
            mContext.get().sendBroadcast(intent);
        }

        /**
         * OPPO.
         *
         * @param count 图标角标数字
         */
        private void badgeOPPO(int count) {
            try {
                // Identical to badgeZuk's provider call; any exception is logged and the badge is
                // left as it was.
                Uri uri = Uri.parse("content://com.android.badge/badge");
                mContext.get().grantUriPermission(
                        mContext.get().getPackageName(), uri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                Bundle bundle = new Bundle();
                bundle.putInt("app_badge_count", count);
                mContext.get().getContentResolver().call(uri, "setAppBadgeCount", null, bundle);
            } catch (Exception e) {
                Logger.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * The persistent id registry: a JSON array of NotificationType stored under notify_list in the
     * private notify preferences file. Every method is static synchronized on this class, so
     * read-modify-write steps such as newAndGetNotifyId do not interleave within the process.
     */
    private static class NotificationPreferences {

        private final static String key = "notify_list";

        private static synchronized SharedPreferences getSharedPreferences(Context context) {
            return context.getSharedPreferences("notify", Context.MODE_PRIVATE);
        }

        private static synchronized boolean setNotifyInfo(List<NotificationType> type, Context context) {
            SharedPreferences sp = getSharedPreferences(context);
            String strNotify = new Gson().toJson(type);
            // commit writes synchronously and reports success, so the next read sees the new list.
            return sp.edit().putString(key, strNotify).commit();
        }

        private static synchronized boolean removeNotifyInfo(Context context) {
            SharedPreferences sp = getSharedPreferences(context);
            // Removes the whole list, so the next newAndGetNotifyId starts again at 1.
            return sp.edit().remove(key).commit();
        }

        private static synchronized boolean removeNotifyInfo(Context context, int... ids) {
            List<NotificationType> types = getNotifyList(context);
            // An empty registry returns false without writing.
            if (types.isEmpty()) return false;
            HashMap<Integer, NotificationType> maps = new HashMap<>();
            for (NotificationType type : types) {
                // Entries are indexed by id, so duplicate ids collapse to the last one read.
                maps.put(type.id, type);
            }
            for (int id : ids) {
                maps.remove(id);
            }
            // HashMap order is arbitrary, but getNotifyList sorts on every read, so the stored
            // order does not matter.
            List<NotificationType> remains = new ArrayList<>(maps.values());
            // When nothing remains the key is removed, rather than an empty array being stored.
            if (remains.isEmpty()) {
                return removeNotifyInfo(context);
            }
            return setNotifyInfo(remains, context);
        }

        /**
         * 获取通知列表.
         **/
        private static synchronized List<NotificationType> getNotifyList(Context context) {
            SharedPreferences sp = getSharedPreferences(context);
            String strNotify = sp.getString(key, "");
            // Missing or empty data gives a new mutable list, so callers can add to it.
            if (strNotify == null || strNotify.isEmpty()) return new ArrayList<>();
            ArrayList<NotificationType> list = new Gson().fromJson(
                    strNotify, new TypeToken<ArrayList<NotificationType>>() {
                    }.getType());
            // Sorted by ascending id so newAndGetNotifyId can take the last entry as the highest
            // id. The subtraction comparator cannot overflow for the positive ids the counter
            // produces.
            Collections.sort(list, (o1, o2) -> o1.id - o2.id);
            return list;
        }

        private static synchronized int getNotifyCount(Context context) {
            // Used by Badger.update as the badge count below API 23.
            return getNotifyList(context).size();
        }

        private static synchronized List<Integer> getNotifyIdList(Context context) {
            List<NotificationType> notifyList = getNotifyList(context);
            List<Integer> ids = new ArrayList<>();
            for (NotificationType type : notifyList) ids.add(type.id);
            return ids;
        }

        private static synchronized List<Integer> getNotifyIdList(Context context, int type) {
            List<NotificationType> notifyList = getNotifyList(context);
            List<Integer> ids = new ArrayList<>();
            for (NotificationType notify : notifyList) {
                // Keeps the ids whose type matches, in ascending id order.
                if (notify.type == type) ids.add(notify.id);
            }
            return ids;
        }

        private static synchronized List<Integer> getNotifyIdList(Context context, int type, long value) {
            List<NotificationType> notifyList = getNotifyList(context);
            List<Integer> ids = new ArrayList<>();
            for (NotificationType notify : notifyList) {
                // Both type and value must match; the result is usually a single id, since
                // newAndGetNotifyId never adds a second entry for a key it already has.
                if (notify.type == type && notify.value == value) ids.add(notify.id);
            }
            return ids;
        }

        private static synchronized int newAndGetNotifyId(Context context, int type, long value) {
            List<NotificationType> notifyList = getNotifyList(context);
            // An empty registry starts numbering at 1 and stores that first entry.
            if (notifyList.isEmpty()) {
                notifyList.add(new NotificationType(1, type, value));
                setNotifyInfo(notifyList, context);
                return 1;
            } else {
                for (NotificationType notify : notifyList) {
                    // An existing (type, value) entry returns its id without writing, which is why
                    // repeated pushes for one key replace a single notice.
                    if (notify.type == type && notify.value == value) {
                        return notify.id;
                    }
                }
                int id = 1;
                // A new key gets the highest id plus 1, e.g. stored ids 1, 2 and 5 give 6. Gaps
                // left by removed entries are not filled until the registry is emptied.
                id += notifyList.get(notifyList.size() - 1).id;
                notifyList.add(new NotificationType(id, type, value));
                setNotifyInfo(notifyList, context);
                return id;
            }
        }

        private static synchronized void setNotifyId(Context context, int id, int type, long value) {
            // Appends an entry with an id chosen by the caller, without checking for an existing
            // id or key.
            List<NotificationType> notifyList = getNotifyList(context);
            notifyList.add(new NotificationType(id, type, value));
            setNotifyInfo(notifyList, context);
        }
    }

}
