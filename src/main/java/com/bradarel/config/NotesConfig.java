/*
 * Keeps note-related values in the private "Notes" preferences file: a file path per account and
 * note under "accountId_noteId", a draft per note under "draft_noteId", an "unlock" list of
 * class-code and account pairs, and a badge count. The unlock list is a single string of
 * "classCode-accountId" entries joined by "|", which setUnlock appends to, isUnlock scans and
 * removeUnlock rebuilds.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

public class NotesConfig {
    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Notes", Context.MODE_PRIVATE);
    }

    public static boolean clear(Context context) {
        return getSharedPreferences(context).edit().clear().commit();
    }

    public static boolean setPath(long accountId, long noteId, String path, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        // For account 7 and note 42 the key is "7_42", while the draft key for the same note is
        // "draft_42", so path and draft entries do not collide.
        String key = accountId + "_" + noteId;
        return sp.edit().putString(key, path).commit();
    }

    public static boolean removePath(long accountId, long noteId, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String key = accountId + "_" + noteId;
        return sp.edit().remove(key).commit();
    }

    public static String getPath(long accountId, long noteId, Context context) {
        String key = accountId + "_" + noteId;
        return getSharedPreferences(context).getString(key, null);
    }

    public static boolean setDraft(long noteId, String content, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String key = "draft_" + noteId;
        return sp.edit().putString(key, content).commit();
    }

    public static boolean removeDraft(long noteId, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String key = "draft_" + noteId;
        return sp.edit().remove(key).commit();
    }

    public static String getDraft(long noteId, Context context) {
        String key = "draft_" + noteId;
        return getSharedPreferences(context).getString(key, null);
    }

    public static boolean setUnlock(long accountId, String classCode, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String key = "unlock";
        String value = sp.getString(key, null);
        // Appends without looking for an existing entry, so the same pair can appear more than
        // once; e.g. "A-1" followed by class code B and account 2 gives "A-1|B-2".
        value = value != null ? value + "|" + classCode + "-" + accountId : classCode + "-" + accountId;
        return sp.edit().putString(key, value).commit();
    }

    public static boolean isUnlock(long accountId, String classCode, Context context) {
        String value = getSharedPreferences(context).getString("unlock", null);
        if (value == null) return false;

        String code = classCode + "-" + accountId;
        // The pipe is escaped because split takes a regular expression; entries are compared
        // whole, so "A-1" does not match "A-10".
        String[] strings = value.split("\\|");
        for (String s : strings) {
            if (s.equals(code)) return true;
        }
        return false;
    }

    public static boolean removeUnlock(long accountId, String classCode, Context context) {
        SharedPreferences sp = getSharedPreferences(context);
        String value = sp.getString("unlock", null);
        if (value != null) {
            List<String> stringList = new ArrayList<>();
            final String code = classCode + "-" + accountId;
            String[] strings = value.split("\\|");
            for (String s : strings) {
                // Drops every entry equal to the pair, duplicates included; e.g. removing B-2 from
                // "A-1|B-2|B-2" leaves ["A-1"].
                if (!s.equals(code)) stringList.add(s);
            }

            int size = stringList.size();
            // When nothing is left the key is removed rather than saved as an empty string, so
            // isUnlock returns false through its null check.
            if (size == 0) {
                return sp.edit().remove("unlock").commit();
            }

            value = "";
            for (int i = 0; i < size; i++) {
                if (i == 0) {
                    value = stringList.get(i);
                } else {
                    value = value + "|" + stringList.get(i);
                }
            }
            return sp.edit().putString("unlock", value).commit();
        }
        // With no list stored there is nothing to remove, and that is reported as false.
        return false;
    }

    public static boolean removeUnlock(Context context) {
        return getSharedPreferences(context).edit().remove("unlock").commit();
    }

    public static int badger(Context context) {
        // Badge count, 0 until it is set or after removeBadger.
        return getSharedPreferences(context).getInt("badger", 0);
    }

    public static boolean badger(Context context, int badge) {
        return getSharedPreferences(context).edit().putInt("badger", badge).commit();
    }

    public static boolean removeBadger(Context context) {
        return getSharedPreferences(context).edit().remove("badger").commit();
    }
}
