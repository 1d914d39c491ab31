package com.bradarel.activity.utils;

import android.content.Context;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;

import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.model.im.GroupInfo;
import com.bradarel.model.im.LatestMessageInfo;
import com.bradarel.model.im.OrganizationInfo;
import com.bradarel.model.im.PushUnreadInfo;
import com.bradarel.model.im.UserInfo;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Helpers of the chat screens: the IM token header, the replies ImFragment caches per user
 * (owner, groups, latest conversations, online users), unread message ids, and text of messages.
 */
public final class IMUtils {

    private IMUtils() {
    }

    /**
     * The server code the IM token was fetched for.
     */
    public static String getCode(Context context) {
        return Preferences.Auth.getImCode(context);
    }

    /**
     * Header map with the IM token, or an empty map when no token is stored.
     */
    public static HashMap<String, String> getTokenMap(Context context) {
        HashMap<String, String> map = new HashMap<>();
        String token = Preferences.Auth.getImToken(context);
        if (!TextUtils.isEmpty(token)) {
            map.put("token", token);
        }
        return map;
    }

    /**
     * Stores a raw reply in the given cache file.
     */
    public static void setInitializeResponse(String response, File file) {
        if (response == null) return;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(response.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            Logger.e(IMUtils.class.getName(), e);
        }
    }

    private static String read(File file) {
        if (!file.exists()) return null;
        try {
            return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            Logger.e(IMUtils.class.getName(), e);
            return null;
        }
    }

    public static UserInfo getOwnerUserInfo(Context context) {
        String json = read(Cache.getImOwnerUserFile(context));
        if (Json.isNotJson(json)) return null;
        return Json.fromJson(json, UserInfo.class);
    }

    public static ArrayList<GroupInfo> getGroupList(Context context) {
        String json = read(Cache.getImGroupFile(context));
        if (Json.isNotJson(json)) return new ArrayList<>();
        return Json.fromJson(json, new TypeToken<ArrayList<GroupInfo>>() {
        }.getType());
    }

    public static ArrayList<Long> getOnLineList(Context context) {
        String json = read(Cache.getImOnLineFile(context));
        if (Json.isNotJson(json)) return new ArrayList<>();
        return Json.fromJson(json, new TypeToken<ArrayList<Long>>() {
        }.getType());
    }

    public static ArrayList<LatestMessageInfo> getLatestMessageList(Context context) {
        String json = read(Cache.getImLatestFile(context));
        if (Json.isNotJson(json)) return new ArrayList<>();
        return Json.fromJson(json, new TypeToken<ArrayList<LatestMessageInfo>>() {
        }.getType());
    }

    /**
     * The users (type 0) of an organization reply, at any depth.
     */
    public static ArrayList<UserInfo> getUserList(ArrayList<OrganizationInfo> list) {
        ArrayList<UserInfo> users = new ArrayList<>();
        if (list == null) return users;
        for (OrganizationInfo info : list) {
            if (info.type == 0) {
                UserInfo user = new UserInfo();
                user.id = info.id;
                user.name = info.name;
                users.add(user);
            }
            users.addAll(getUserList(info.children));
        }
        return users;
    }

    public static ArrayList<PushUnreadInfo> getUnReadList(Context context) {
        return Preferences.Basic.getImUnreadList(context);
    }

    /**
     * Records an unread message of one conversation (push GROUP or USER, id of the group or the
     * sender).
     */
    public static synchronized void incrementUnread(String push, long id, String messageId, Context context) {
        ArrayList<PushUnreadInfo> list = getUnReadList(context);
        PushUnreadInfo found = null;
        for (PushUnreadInfo info : list) {
            if (info.id == id && push.equals(info.pushType)) {
                found = info;
                break;
            }
        }
        if (found == null) {
            found = new PushUnreadInfo();
            found.id = id;
            found.pushType = push;
            found.unread = new ArrayList<>();
            list.add(found);
        }
        if (found.unread == null) found.unread = new ArrayList<>();
        if (!found.unread.contains(messageId)) found.unread.add(messageId);
        Preferences.Basic.setImUnreadList(list, context);
    }

    /**
     * Forgets a recalled message in whichever conversation holds it.
     */
    public static synchronized void decrementUnread(String messageId, Context context) {
        ArrayList<PushUnreadInfo> list = getUnReadList(context);
        for (PushUnreadInfo info : list) {
            if (info.unread != null && info.unread.remove(messageId)) {
                break;
            }
        }
        Preferences.Basic.setImUnreadList(list, context);
    }

    /**
     * Message text from the web client is HTML: line breaks become new lines, tags are dropped and
     * entities decoded.
     */
    public static String transformHtmlTag(String value) {
        if (value == null) return "";
        String text = value.replaceAll("(?i)<br\\s*/?>", "\n")
                .replaceAll("(?i)</(p|div)>", "\n");
        text = Html.fromHtml(text.replace("\n", "<br>"), Html.FROM_HTML_MODE_LEGACY).toString();
        return text.trim();
    }

    /**
     * Text for one-line places (list rows, notifications): line breaks become spaces.
     */
    public static CharSequence replace(String value, Context context) {
        if (value == null) return "";
        return value.replace('\n', ' ');
    }

    /**
     * The text of a chat bubble. Faces have no art here, so [name] stays as written.
     */
    public static SpannableStringBuilder builderFaceSpannable(String value, Context context) {
        return new SpannableStringBuilder(value == null ? "" : value);
    }
}
