package com.bradarel.utils;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's own clipboard for documents and talk text, kept in preferences so it survives a
 * restart. Each entry is a string array: [0] mode (1 copy, 2 move), [1] type (1 text, 2 file,
 * 3 folder, 4 work group file), then for text [2] the text, and for documents [2] server id,
 * [3] item id, [4] parent folder id, [5] name, [6] owner id. Adding an entry of another mode
 * than the held ones starts the clipboard over, so copy and move are never mixed.
 */
public class ClipBoardUtils {
    private static final String PREFS = "clipboard";
    private static final String KEY = "entries";

    private static List<String[]> read(Context context) {
        List<String[]> list = new ArrayList<String[]>();
        String json = prefs(context).getString(KEY, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONArray e = arr.getJSONArray(i);
                String[] entry = new String[e.length()];
                for (int j = 0; j < e.length(); j++) {
                    entry[j] = e.getString(j);
                }
                list.add(entry);
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    private static void write(Context context, List<String[]> list) {
        JSONArray arr = new JSONArray();
        for (String[] entry : list) {
            JSONArray e = new JSONArray();
            for (String s : entry) {
                e.put(s);
            }
            arr.put(e);
        }
        prefs(context).edit().putString(KEY, arr.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static void add(Context context, String[] entry) {
        List<String[]> list = read(context);
        if (!list.isEmpty() && !list.get(0)[0].equals(entry[0])) {
            list.clear();
        }
        // The same item is held once.
        for (int i = list.size() - 1; i >= 0; i--) {
            String[] e = list.get(i);
            if (e.length == entry.length && e[1].equals(entry[1]) && e[2].equals(entry[2])
                    && (e.length < 4 || e[3].equals(entry[3]))) {
                list.remove(i);
            }
        }
        list.add(entry);
        write(context, list);
    }

    /** Holds a talk text. */
    public static void addClipboard(Context context, int mode, int type, String text) {
        add(context, new String[] { String.valueOf(mode), String.valueOf(type), text });
    }

    /** Holds a file, folder or work group file. */
    public static void addClipboard(Context context, int mode, int type, long serverId, long itemId, long parentId,
            String name, int ownerId) {
        add(context, new String[] { String.valueOf(mode), String.valueOf(type), String.valueOf(serverId),
                String.valueOf(itemId), String.valueOf(parentId), name, String.valueOf(ownerId) });
    }

    public static void clearClipboard(Context context) {
        prefs(context).edit().remove(KEY).apply();
    }

    /**
     * The documents a folder list of one server can paste: the file, folder and work group file
     * entries of that server. rootId names the asking list (-1 company, -2 mine, -3 share); they
     * all take the same entries.
     */
    public static List<String[]> getClipboard_Doc(Context context, long rootId, long serverId) {
        List<String[]> result = new ArrayList<String[]>();
        for (String[] e : read(context)) {
            int type = Integer.parseInt(e[1]);
            if (type >= 2 && type <= 4 && e.length > 3 && Long.parseLong(e[2]) == serverId) {
                result.add(e);
            }
        }
        return result;
    }

    /** What a talk can paste: every held text and document. */
    public static List<String[]> getClipboard_Chat(Context context) {
        return read(context);
    }
}
