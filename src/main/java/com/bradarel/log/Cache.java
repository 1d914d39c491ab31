/*
 * Keeps app data as files on external storage. Most of it sits in a per-user directory named by
 * the user id, and some of it sits in the external cache directory. Small JSON stores (sort
 * choices, search history, notification ids, roles) go through the shared set/get pair. Each
 * message folder gets its own directory, msg/<folderId>, holding a journal, a draft and one path
 * file per fileId. The read and write methods are static synchronized, so they share the class
 * lock and a read-modify-write such as the journal update runs without another of them in between.
 * Lock marker files, downloads, previews and a generated .cld descriptor are placed as plain
 * files.
 */
package com.bradarel.log;

import android.content.Context;
import android.os.Environment;
import android.util.LongSparseArray;

import com.bradarel.model.BaseBizExList;
import com.bradarel.model.History;
import com.bradarel.model.NotifyID;
import com.bradarel.model.Role;
import com.bradarel.model.biz.RoleBizInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.Servers;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.Json;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;

public class Cache {
    /**
     * File and directory names inside the per-user directory. The public ones let callers pass
     * them to get, save and delete directly.
     */
    private static final String msg = "msg";
    private static final String json_notify = "n";
    private static final String json_search = "h";
    private static final String json_sort = "s";

    private static final String files = "files";
    private static final String download = "download";
    private static final String web = "web";
    private static final String preview = "preview";
    private static final String thumbnail = "thumbnail";
    private static final String journal = "journal";
    private static final String draft = "draft";
    public static final String json_log_file = "1";
    public static final String json_log_file_more = "2";
    public static final String json_log_work = "3";
    public static final String json_log_work_more = "4";
    public static final String json_role = "r";
    public static final String json_doc_favorite = "5";
    public static final String json_doc_interest = "6";

    /**
     * Passed as the root to mean the per-user directory itself, and passed to getExternalFilesDir
     * to get that directory's root, which holds every user's directory.
     */
    public static final String none = null;

    public static boolean offlineSupport(String key, Context context) {
        boolean browser = Servers.getSettings(key, context).setting.offline_browser;
        ConnectInfo connect = Servers.getConnect(key, context);
        // Offline use counts as supported when a connection exists with a nonzero mode, or when
        // the offline_browser setting is on.
        boolean exist = connect != null && connect.mode != 0;
        return exist || browser;
    }

    public static String generate(String key) {
        try {
            /*生成MD5*/
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(key.getBytes());
            /*转base36减小字符串占用*/
            BigInteger bigInteger = new BigInteger(md.digest());
            bigInteger = bigInteger.abs();
            key = bigInteger.toString(36);

        } catch (Exception e) {
            e.printStackTrace();
        }
        // If the digest step throws, the input key is returned unchanged.
        return key;
    }

    public static void delete(File file) {
        if (file == null) return;
        File[] children = file.listFiles();
        // listFiles returns null for a plain file or an unreadable directory, so in those cases
        // nothing is deleted, not even the argument itself.
        if (children == null) return;
        for (File child : children) {
            if (child.isDirectory()) delete(child);
            else child.delete();
        }
        // Each directory is removed only after its children, because File.delete fails on a
        // non-empty directory.
        file.delete();
    }

    public static void delete(Context context) {
        // Removes the cache and only the current user's files, while clear removes the whole
        // external files root.
        delete(context.getExternalCacheDir());
        delete(files(context));
    }

    public static void delete(String sign, Context context) {
        new File(files(context), sign).delete();
    }

    public static void delete(String root, String fileName, Context context) {
        File file = new File(files(context), root);
        new File(file, fileName).delete();
    }

    public static void clear(Context context) {
        delete(context.getExternalCacheDir());
        delete(context.getExternalFilesDir(none));
    }

    public static File files(Context context) {
        String userid = String.valueOf(AuthorizationConfig.userId(context));
        // Each user id gets its own directory, so switching users switches every path built from
        // this.
        return context.getExternalFilesDir(userid);
    }

    public static File preview(Context context, long dbid, String sign, String suffix) {
        File root = new File(files(context), preview);
        root.mkdirs();
        String key = KeyUtils.toKey(dbid, sign, suffix);
        // The key built from dbid, sign and suffix is hashed, so the same three values always give
        // the same file name.
        key = generate(key);
        return new File(root, key);
    }

    public static File thumbnail(Context context, String key) {
        File root = new File(files(context), thumbnail);
        root.mkdirs();
        return new File(root, key);
    }

    public static File msg(Context context, long folderId, long fileId) {
        File parent = new File(files(context), msg);
        File file = new File(parent, String.valueOf(folderId));
        file.mkdirs();
        // This is the same file that path(c, folderId, fileId) writes and reads.
        return new File(file, String.valueOf(fileId));
    }

    /**
     * Entry of the journal file, which holds a JSON array of fileId and filename pairs for one
     * message folder.
     */
    private static class Journal { long fileId; String filename;
        Journal(long fileId, String filename) {
            this.fileId = fileId;
            this.filename = filename;
        }
    }

    public static synchronized LongSparseArray<String> journal(Context c, long folderId) {
        LongSparseArray<String> array = new LongSparseArray<>();
        try {
            File parent = new File(files(c), msg);
            File file = new File(parent, String.valueOf(folderId));
            file.mkdirs();
            File journal = new File(file, Cache.journal);
            // A folder with no journal yet gives an empty map.
            if (!journal.exists()) return array;
            BufferedInputStream in;
            byte[] buffer;

            in = new BufferedInputStream(new FileInputStream(journal));
            // The buffer is 64 bytes larger than the file and is filled by a single read. An empty
            // file makes read return -1, and the resulting exception is logged and an empty map
            // returned.
            buffer = new byte[Long.valueOf(journal.length()).intValue() + 64];
            int len = in.read(buffer);
            in.close();
            String json = new String(buffer, 0, len, StandardCharsets.UTF_8);
            ArrayList<Journal> journals = Json.fromJson(json, new TypeToken<ArrayList<Journal>>(){}.getType());
            for (Journal j : journals) array.put(j.fileId, j.filename);
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return array;
    }

    public static synchronized void journal(Context c, long folderId, long fileId, String filename) {
        try {
            // Read, modify, write. The nested synchronized call takes the class lock this method
            // already holds, which Java allows.
            LongSparseArray<String> array = journal(c, folderId);
            // put replaces the filename already stored for this fileId instead of adding a second
            // entry.
            array.put(fileId, filename);
            BufferedOutputStream out;
            ArrayList<Journal> journals = new ArrayList<>();
            // LongSparseArray keeps its keys sorted, so the journal is written in ascending fileId
            // order.
            for (int i = 0; i < array.size(); i++) {
                Journal j = new Journal(array.keyAt(i), array.valueAt(i));
                journals.add(j);
            }
            String json = Json.toJson(journals);

            File parent = new File(files(c), msg);
            File dir = new File(parent, String.valueOf(folderId));
            File disc = new File(dir, Cache.journal);
            // No mkdirs is needed here, because the journal read above already created this folder
            // directory.
            out = new BufferedOutputStream(new FileOutputStream(disc));
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            out.close();
       } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
    }

    public static synchronized void draft(Context c, long folderId, String txt) {
        try {
            BufferedOutputStream out;

            File parent = new File(files(c), msg);
            File file = new File(parent, String.valueOf(folderId));
            file.mkdirs();
            file = new File(file, draft);
            // FileOutputStream truncates, so each call replaces the previous draft.
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = txt.getBytes(StandardCharsets.UTF_8);

            out.write(buffer);
            out.flush();
            out.close();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
    }

    public static synchronized String draft(Context c, long folderId) {
        try {
            File parent = new File(files(c), msg);
            File file = new File(parent, String.valueOf(folderId));
            file.mkdirs();
            file = new File(file, draft);
            // A missing draft gives null, while path gives an empty string in the same case.
            if (!file.exists()) return null;

            BufferedInputStream in;
            byte[] buffer;

            in = new BufferedInputStream(new FileInputStream(file));
            buffer = new byte[Long.valueOf(file.length()).intValue() + 64];
            int len = in.read(buffer);
            in.close();
            return new String(buffer, 0, len, StandardCharsets.UTF_8);

        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return null;
    }

    public static synchronized void removeDraft(Context c, long folderId) {
        File parent = new File(files(c), msg);
        File file = new File(parent, String.valueOf(folderId));
        file = new File(file, draft);
        file.delete();
    }

    public static synchronized void path(Context c, long folderId, long fileId, String path) {
        try {
            BufferedOutputStream out;

            File parent = new File(files(c), msg);
            File file = new File(parent, String.valueOf(folderId));
            file.mkdirs();
            file = new File(file, String.valueOf(fileId));
            out = new BufferedOutputStream(new FileOutputStream(file));
            byte[] buffer = path.getBytes(StandardCharsets.UTF_8);

            out.write(buffer);
            out.flush();
            out.close();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
    }

    public static synchronized String path(Context c, long folderId, long fileId) {
        try {
            File parent = new File(files(c), msg);
            File file = new File(parent, String.valueOf(folderId));
            file.mkdirs();
            file = new File(file, String.valueOf(fileId));
            // A missing path file, like a failed read, gives an empty string.
            if (!file.exists()) return "";

            BufferedInputStream in;
            byte[] buffer;

            in = new BufferedInputStream(new FileInputStream(file));
            buffer = new byte[Long.valueOf(file.length()).intValue() + 64];
            int len = in.read(buffer);
            in.close();
            return new String(buffer, 0, len, StandardCharsets.UTF_8);

        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return "";
    }

    public static synchronized void removePath(Context c, long folderId, long fileId) {
        File parent = new File(files(c), msg);
        File file = new File(parent, String.valueOf(folderId));
        file = new File(file, String.valueOf(fileId));
        file.delete();
    }

    public static File decrypt(Context context) {
        // A files directory under the external cache directory, shared by all users because it
        // does not go through files(context).
        File file = new File(context.getExternalCacheDir(), files);
        file.mkdirs();
        return file;
    }

    public static File download(Context context) {
        // Unlike the overload below, this does not create the directory.
        return new File(files(context), download);
    }

    public static File download(Context context, long dbid, String sign, String suffix) {
        File root = download(context);
        root.mkdirs();
        String key = KeyUtils.toKey(dbid, sign, suffix);
        key = generate(key);
        return new File(root, key);
    }

    public static File web(Context context) {
        File root = new File(files(context), web);
        root.mkdirs();
        return root;
    }

    public static File dcim() {
        File dcim;
        // Public DCIM storage, outside the app's own directories, so files here are not removed by
        // delete or clear.
        dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim = new File(dcim, "cloudoc");
        dcim.mkdirs();
        return dcim;
    }

    public static File camera(Context context) {
        // Named by the current time in milliseconds, so two calls in the same millisecond give the
        // same file.
        String filename = System.currentTimeMillis() + ".jpg";
        return new File(context.getExternalCacheDir(), filename);
    }

    public static File apk(Context context) {
        return new File(context.getExternalCacheDir(), "update.apk");
    }

    public static long length(Context context) {
        /*内部文件计算*/
        long length = length(files(context));
        length += length(context.getExternalCacheDir());
        return length;
    }

    private static long length(File parent) {
        if (parent == null) return 0;
        File[] children = parent.listFiles();
        if (children == null) return 0;
        long length = 0;
        for (File child : children) {
            // Directories are summed recursively; a directory that cannot be listed counts as 0.
            length += child.isFile() ? child.length() : length(child);
        }
        return length;
    }

    private static synchronized void set(String root, String file, String json, Context c) {
        try {
            BufferedOutputStream out;
            File parent;
            // A null or empty root writes straight into the per-user directory, and any other root
            // becomes a subdirectory of it.
            if (root != null && !root.isEmpty()) {
                parent = new File(files(c), root);
            } else {
                parent = files(c);
            }
            parent.mkdirs();
            out = new BufferedOutputStream(new FileOutputStream(new File(parent, file)));
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            out.close();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
    }

    public static synchronized String get(String root, String file, Context context) {
        StringBuilder json = new StringBuilder();
        try {
            File parent;
            byte[] buffer;
            if (root != null && !root.isEmpty()) {
                parent = new File(files(context), root);
            } else {
                parent = files(context);
            }
            parent.mkdirs();
            File cache = new File(parent, file);
            if (cache.exists()) {
                /*比文件体积稍大一些*/
                buffer = new byte[Long.valueOf(cache.length()).intValue() + 64];
                BufferedInputStream in = new BufferedInputStream(new FileInputStream(cache));
                int len = in.read(buffer);
                json.append(new String(buffer, 0, len, StandardCharsets.UTF_8));
                in.close();
            }
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        // A missing file or a failed read yields an empty string, never null.
        return json.toString();
    }

    public static String get(String file, Context context) {
        return get(none, file, context);
    }

    public static void save(String file, String json, Context context) {
        // Each save writes synchronously, so a get made right after it returns the new contents.
        set(none, file, json, context);
    }

    public static void save(String root, String file, String json, Context context) {
        set(root, file, json, context);
    }

    public static ArrayList<RoleBizInfo> getRoleList(Context context) {
        String list = get(json_role, context);
        // With no stored role data, or text that Json.check rejects, an empty list is returned.
        if (Json.check(list)) {
            Role role = Json.fromJson(list, Role.class);
            return role.getList();
        }
        return new ArrayList<>();
    }

    public static void sort(Context context, BaseBizExList.SortInfo sort) {
        if (sort == null) return;
        String json = get(json_sort, context);
        ArrayList<BaseBizExList.SortInfo> list;
        // With nothing valid stored yet, the store is started with this single entry.
        if (!Json.check(json)) {
            list = new ArrayList<>();
            list.add(sort);
            json = Json.toJson(list);
            save(json_sort, json, context);
            return;
        }
        list = Json.fromJson(json, new TypeToken<ArrayList<BaseBizExList.SortInfo>>(){}.getType());
        if (list.isEmpty()) {
            list.add(sort);
            json = Json.toJson(list);
            save(json_sort, json, context);
        } else {
            /*移除以前重复的记录*/
            for (BaseBizExList.SortInfo item : list) {
                String code = item.getCode();
                long folderId = item.getFolderId();
                if (code != null) {
                    // An entry matches on both code and folderId. Only the first match is removed,
                    // and the loop stops right away, before the iterator is used again.
                    if (code.equals(sort.getCode()) && folderId == sort.getFolderId()) {
                        list.remove(item);
                        break;
                    }
                }
            }
            /*插入最新*/
            list.add(sort);
            /*保存到本地*/
            json = Json.toJson(list);
            save(json_sort, json, context);
        }
    }

    public static BaseBizExList.SortInfo sort(Context context, long folderId, String code) {
        // Default returned when nothing is stored or no entry matches.
        BaseBizExList.SortInfo sort = new BaseBizExList.SortInfo(false, 1, 1);
        String json = get(json_sort, context);
        if (!Json.check(json)) return sort;
        ArrayList<BaseBizExList.SortInfo> list;
        list = Json.fromJson(json, new TypeToken<ArrayList<BaseBizExList.SortInfo>>(){}.getType());
        for (BaseBizExList.SortInfo item : list) {
            String itemCode = item.getCode();
            long id = item.getFolderId();
            // Entries are matched by comparing code against each entry's code, so a null code
            // argument throws here.
            if (code.equals(itemCode) && folderId == id) return item;
        }
        return sort;
    }

    public static void search(Context context, History history) {
        if (history == null) return;
        String json = get(json_search, context);
        ArrayList<History> list;
        if (!Json.check(json)) {
            list = new ArrayList<>();
            list.add(history);
            json = Json.toJson(list);
            save(json_search, json, context);
            return;
        }
        list = Json.fromJson(json, new TypeToken<ArrayList<History>>(){}.getType());
        if (list.isEmpty()) {
            list.add(history);
            json = Json.toJson(list);
            save(json_search, json, context);
        } else {
            /*移除以前重复的记录*/
            for (History item : list) {
                // Duplicates are detected by text alone.
                if (item.text.equals(history.text)) {
                    list.remove(item);
                    break;
                }
            }
            /*插入最新*/
            list.add(0, history);
            /*保存到本地 最多保留20条*/
            if (list.size() > 20) {
                /*更新*/
                ArrayList<History> temp = new ArrayList<>();
                // The cap keeps the first 20, the newest. For example, 20 stored plus one new
                // non-duplicate gives 21, and the oldest, at index 20, is dropped.
                for (int i = 0; i < 20; i++) temp.add(list.get(i));
                json = Json.toJson(temp);
                save(json_search, json, context);
            } else {
                /*更新*/
                json = Json.toJson(list);
                save(json_search, json, context);
            }
        }
    }

    public static ArrayList<History> search(Context context) {
        String list = get(json_search, context);
        if (Json.check(list)) {
            return Json.fromJson(list, new TypeToken<ArrayList<History>>(){}.getType());
        }
        return new ArrayList<>();
    }

    public static void removeSearch(Context context, History history) {
        if (history == null) return;
        String json = Cache.get(json_search, context);
        ArrayList<History> list;
        if (!Json.check(json)) {
            /*当寻取不到数据且需要删除此项 说明搜索项不存在*/
            return;
        }
        list = Json.fromJson(json, new TypeToken<ArrayList<History>>(){}.getType());
        /*移除重复的记录*/
        for (History item : list) {
            if (item.text.equals(history.text)) {
                list.remove(item);
                break;
            }
        }
        /*保存修改之后的记录*/
        if (list.isEmpty()) {
            // An emptied history is removed as a file instead of being saved as an empty array.
            Cache.delete(json_search, context);
        } else {
            json = Json.toJson(list);
            set(none, json_search, json, context);
        }
    }

    public static int setNotify(Context context, int type, long value) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList = new ArrayList<>();
        if (Json.check(list)) {
            arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        }
        int size = arrayList.size();
        int id = 1;
        // A (type, value) pair already stored gets its old id back. Otherwise the new id is the
        // last entry's id plus one, starting from 1 when the list is empty.
        if (size > 0) {
            /*判断是否存在*/
            int result = 0;
            for (NotifyID nid : arrayList) {
                if (nid.type == type && nid.value == value) {
                    result = nid.id;
                    break;
                }
            }
            if (result != 0) return result;
            /*id自增1*/
            id = arrayList.get(size - 1).id;
            // For example, stored ids 1, 2, 3 give 4. After 3 is removed, the list 1, 2 gives 3
            // again, so an id can be handed out twice over time.
            id++;
        }
        arrayList.add(new NotifyID(id, type, value));
        save(Cache.json_notify, Json.toJson(arrayList), context);
        return id;
    }

    public static int getNotifyId(Context context, int type, long value) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList;
        if (!Json.check(list)) {
            // 0 means not found; ids from setNotify start at 1.
            return 0;
        }
        arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        for (NotifyID nid : arrayList) {
            if (nid.type == type && nid.value == value) return nid.id;
        }
        return 0;
    }

    public static int getNotifyCount(Context context, int type) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList;
        if (!Json.check(list)) {
            return 0;
        }
        int count = 0;
        arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        for (NotifyID nid : arrayList) {
            if (nid.type == type) count++;
        }
        return count;
    }

    public static int removeAndGetNotifyId(Context context, int type, long value) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList = new ArrayList<>();
        if (Json.check(list)) {
            arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        }
        if (arrayList.isEmpty()) return 0;
        int result = 0;
        for (NotifyID nid : arrayList) {
            if (nid.type == type && nid.value == value) {
                result = nid.id;
                // Only the first matching entry is removed, and the loop stops right away, before
                // the iterator is used again.
                arrayList.remove(nid);
                break;
            }
        }
        if (result == 0) return 0;
        // When the last entry is removed, the file is deleted, so the next setNotify starts again
        // from id 1.
        if (arrayList.isEmpty()) {
            Cache.delete(Cache.json_notify, context);
        } else {
            Cache.save(Cache.json_notify, Json.toJson(arrayList), context);
        }
        return result;
    }

    public static ArrayList<NotifyID> removeAndGetNotifyList(Context context, int type) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList = new ArrayList<>();
        if (Json.check(list)) {
            arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        }
        if (arrayList.isEmpty()) return new ArrayList<>();
        ArrayList<NotifyID> kept = new ArrayList<>();
        ArrayList<NotifyID> removed = new ArrayList<>();
        // Entries are split by type. If none match, the store is left untouched and the empty list
        // is returned.
        for (NotifyID nid : arrayList) {
            if (nid.type == type) {
                removed.add(nid);
            } else {
                kept.add(nid);
            }
        }
        if (removed.isEmpty()) return removed;
        if (kept.isEmpty()) {
            Cache.delete(Cache.json_notify, context);
        } else {
            Cache.save(Cache.json_notify, Json.toJson(kept), context);
        }
        return removed;
    }

    public static ArrayList<NotifyID> removeAndGetNotifyList(Context context) {
        String list = Cache.get(json_notify, context);
        ArrayList<NotifyID> arrayList = new ArrayList<>();
        if (Json.check(list)) {
            arrayList = Json.fromJson(list, new TypeToken<ArrayList<NotifyID>>(){}.getType());
        }
        // Every entry is returned and the store is deleted, whatever the contents.
        Cache.delete(Cache.json_notify, context);
        return arrayList;
    }

    public static boolean lock(Context context, long id) {
        try {
            String key = "lock_" + id;
            File file = new File(context.getExternalCacheDir(), key);
            // createNewFile returns true only when the marker did not exist, so the first lock
            // call for an id succeeds and later ones return false until removeLock.
            return file.createNewFile();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return false;
    }

    public static boolean isLock(Context context, long id) {
        try {
            String key = "lock_" + id;
            File file = new File(context.getExternalCacheDir(), key);
            return file.exists();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return false;
    }

    public static boolean removeLock(Context context, long id) {
        try {
            String key = "lock_" + id;
            File file = new File(context.getExternalCacheDir(), key);
            return file.delete();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return false;
    }

    public static void removeUnlock(Context context) {
        try {
            File parent = context.getExternalCacheDir();
            if (parent == null) return;
            File[] files = parent.listFiles();
            if (files == null) return;
            for (File file : files) {
                String key = file.getName();
                // Clears every lock marker in the cache directory, whatever the id.
                if (key.startsWith("lock_")) file.delete();
            }
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
    }

    public static String cld(long dbid, int folder, String remark, String srv, Context c) {
        try {
            ConnectInfo connect = Servers.getConnect(srv, c);
            if (connect == null) return null;
            long userId = AuthorizationConfig.userId(c);
            long cldLength = 1;
            long fileLength = 2;
            String scheme = "ClouDoc";
            String cloudocName = "ClouDoc";
            // A single space-separated line: scheme, host, user id, 2 when folder is 2 and 1
            // otherwise, server id, dbid, srv and name.
            String json = scheme + " " + connect.host + " " + userId + " " + (folder == 2 ? fileLength : cldLength) + " ";
            json += connect.serverId + " " + dbid + " " + srv + " " + (cloudocName);

            BufferedOutputStream out;
            // Written to the cache directory under the remark plus ".cld". The path is returned,
            // or null when there is no connection for srv or writing fails.
            File cld = new File(c.getExternalCacheDir(), remark + ".cld");
            out = new BufferedOutputStream(new FileOutputStream(cld));
            byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
            out.write(bytes);
            out.flush();
            out.close();
            return cld.getPath();
        } catch (Exception e) { Log.e(Cache.class.getName(), Log.get(e)); }
        return null;
    }
}
