/*
 * Keeps per-conversation chat data in the private "Chat" preferences file: a file path per
 * message, keyed by talk and message id, and one draft per talk. Each setter, remover and getter
 * builds its key the same way, so the three must stay in step.
 */
package com.bradarel.cache;

import android.content.Context;
import android.content.SharedPreferences;

public class ChatPreferences {

    public static final SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Chat", Context.MODE_PRIVATE);
    }

    /**
     * 清空配置文件
     */
    public static final boolean clear(Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        boolean success = preferences.edit().clear().commit();
        return success;
    }

    public static boolean setPath(long talkId, long messageId, String path, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        // Talk 12 and message 345 give the key "12_345". Draft keys start with "draft_" instead of
        // a digit or minus sign, so the two kinds never collide.
        String key = talkId + "_" + messageId;
        return preferences.edit().putString(key, path).commit();
    }

    public static boolean removePath(long talkId, long messageId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);

        String key = talkId + "_" + messageId;
        return preferences.edit().remove(key).commit();
    }

    /**
     * 获取消息对应的路径
     */
    public static String getPath(long talkId, long messageId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String key = talkId + "_" + messageId;
        // null when no path was stored or it has been removed.
        return preferences.getString(key, null);
    }

    public static boolean setDraft(long talkId, String draft, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String key = "draft_" + talkId;
        return preferences.edit().putString(key, draft).commit();
    }

    public static boolean removeDraft(long talkId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String key = "draft_" + talkId;
        return preferences.edit().remove(key).commit();
    }

    public static String getDraft(long talkId, Context context) {
        SharedPreferences preferences = getSharedPreferences(context);
        String key = "draft_" + talkId;
        // null rather than an empty string when the talk has no draft.
        return preferences.getString(key, null);
    }
}
