/*
 * Builds a per-user file layout under a root folder on external storage, keyed by the signed-in
 * user's id from Preferences.Auth. Each folder is created on demand, and a log line is written
 * only when mkdirs actually creates one. Cache file names come from an MD5-based base-36 key of
 * file id, name and version, so each version of a file gets its own path. Small text blobs are
 * stored through a synchronized set/get pair in the user folder: save hands the write to a new
 * thread, while get reads at once. On top of that it keeps a search history capped at 20 entries
 * in a file named "h", writes .cld link files into the app's external cache, and returns fixed
 * SharedPreferences names.
 */
package com.bradarel.app;

import android.content.Context;
import android.os.Environment;

import com.bradarel.core.http.ConnectInfo;
import com.bradarel.core.http.Json;
import com.bradarel.core.socket.utils.KeyUtils;
import com.bradarel.model.History;
import com.bradarel.utils.FileUtils;
import com.google.gson.reflect.TypeToken;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class Cache {
    private static final String LOG_MKDIRS = "FILE-MKDIRS";
    private static final String LOG_DELETE = "FILE-DELETE";

    private static final String TAG = Cache.class.getName();
    /**
     * Passed as the folder name so that set and get fall back to the user folder itself.
     */
    public static final String none = null;

    private static final String root = "com.bradarel";
    private static final String download = "download";
    private static final String cache = "cache";
    private static final String preview = "preview";
    private static final String thumbnail = "thumbnail";
    private static final String web = "web";
    private static final String avatar = "avatar";
    private static final String im = "im";
    private static final String databases = "databases";

    /**
     * Produces the log text "PREFIX=path", e.g. "FILE-MKDIRS=" followed by the created folder's
     * path.
     */
    private static String outLog(String prefix, File folder) {
        return prefix + "=" + folder.getPath();
    }

    /*生成Md5*/
    public static String generate(String source) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(source.getBytes());
            // The digest's first byte decides the sign of the BigInteger, and abs below folds
            // negative values so the name never starts with a minus sign.
            BigInteger bi = new BigInteger(md.digest());
            bi = bi.abs();
            return bi.toString(36);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return source;
    }

    /*存储文件路径*/
    public static File getStorageDirectory() {
        // mkdirs returns true only when it creates the folder, so the log fires once per creation
        // while an existing folder passes silently.
        File file = new File(Environment.getExternalStorageDirectory(), root);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*返回当前登入用户文件路径*/
    public static File getCurrentUserDirectory(Context context) {
        // The access user id picks the folder, so every per-user path below moves when a different
        // user signs in.
        String userId = String.valueOf(Preferences.Auth.getAccessUserId(context));
        File file = new File(Cache.getStorageDirectory(), userId);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*缓存文件夹*/
    public static File getCacheDirectory(Context context) {
        File file = new File(Cache.getCurrentUserDirectory(context), cache);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*数据库名称*/
    public static String getDatabaseName(Context context) {
        // Yields the full path <storage root>/<user id>/databases/data.db, creating the databases
        // folder first.
        File file = new File(Cache.getCurrentUserDirectory(context), databases);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return new File(file, "data.db").getPath();
    }

    /*返回当前登入用户的“设置”Preferences名称*/
    public static String getPreferencesSettingName(Context context) {
        // The user id suffix gives each user a separate preferences file; the style and sync names
        // below follow the same pattern.
        return "com.bradarel.setting." + Preferences.Auth.getAccessUserId(context);
    }

    /*返回当前登入用户的“界面样式”Preferences名称*/
    public static String getPreferencesStyleName(Context context) {
        return "com.bradarel.style." + Preferences.Auth.getAccessUserId(context);
    }

    /*返回当前登入用户的“同步”Preferences名称*/
    public static String getPreferencesSyncName(Context context) {
        return "com.bradarel.sync." + Preferences.Auth.getAccessUserId(context);
    }

    /*预览文件名路径*/
    public static File getPreviewFile(Context context, long fileId, String fileName, String fileVersion) {
        File file = new File(getCurrentUserDirectory(context), preview);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        // Id, name and version are combined by KeyUtils.toKey and hashed, so a new version of the
        // same file maps to a new preview path rather than reusing the old one.
        String nodeKey = KeyUtils.toKey(fileId, fileName, fileVersion);
        String nodeHash = generate(nodeKey);
        return new File(file, nodeHash);
    }

    /*缩略图文件路径*/
    public static File getThumbnailFile(Context context, long fileId, String fileName, String fileVersion) {
        File file = new File(getCurrentUserDirectory(context), thumbnail);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        String nodeKey = KeyUtils.toKey(fileId, fileName, fileVersion);
        String nodeHash = generate(nodeKey);
        return new File(file, nodeHash);
    }

    /*下载文件路径*/
    public static File getDownloadDirectory(Context context) {
        File file = new File(getCurrentUserDirectory(context), download);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*下载文件名称*/
    public static File getDownloadFile(Context context, long fileId, String fileName, String fileVersion) {
        // getDownloadDirectory creates the folder; the file itself is only named here, not
        // created.
        File folder = getDownloadDirectory(context);
        String nodeKey = KeyUtils.toKey(fileId, fileName, fileVersion);
        String nodeHash = Cache.generate(nodeKey);
        return new File(folder, nodeHash);
    }

    /*解密文件存储路径*/
    public static File getDecryptDirectory(Context context) {
        // Resolves to the same "cache" folder as getCacheDirectory, so decrypted files share it
        // with camera images and update.apk.
        File file = new File(Cache.getCurrentUserDirectory(context), cache);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*网页临时存储文件路径*/
    public static File getWebDirectory(Context context) {
        File file = new File(getCurrentUserDirectory(context), web);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    public static File getImGroupAvatarFile(Context context, long groupId) {
        // Group avatars sit under im/avatar/g and user avatars under im/avatar/u, each file named
        // by the plain numeric id.
        File file = new File(new File(new File(getCurrentUserDirectory(context), im), avatar), "g");
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return new File(file, String.valueOf(groupId));
    }

    public static File getImUserAvatarFile(Context context, long userId) {
        File file = new File(new File(new File(getCurrentUserDirectory(context), im), avatar), "u");
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return new File(file, String.valueOf(userId));
    }

    public static File getImDownloadDirectory(Context context) {
        File file = new File(new File(getCurrentUserDirectory(context), im), download);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    public static File getImOwnerUserFile(Context context) {
        File folder = new File(getCurrentUserDirectory(context), im);
        if (folder.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, folder));
        }
        return new File(folder, "owner.json");
    }

    public static File getImLatestFile(Context context) {
        File folder = new File(getCurrentUserDirectory(context), im);
        if (folder.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, folder));
        }
        return new File(folder, "latest.json");
    }

    public static File getImOnLineFile(Context context) {
        File folder = new File(getCurrentUserDirectory(context), im);
        if (folder.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, folder));
        }
        return new File(folder, "online.json");
    }

    public static File getImGroupFile(Context context) {
        File folder = new File(getCurrentUserDirectory(context), im);
        if (folder.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, folder));
        }
        return new File(folder, "group.json");
    }

    public static String getImDownloadFilePath(Context context, String name) {
        // The name is passed through FileUtils.filename together with the IM download folder
        // before being joined to that folder; the folder is resolved twice.
        String filename = FileUtils.filename(getImDownloadDirectory(context), name);
        return new File(getImDownloadDirectory(context), filename).getPath();
    }

    public static File getImDownloadFileJournal(Context context) {
        // Only the folder is created; the journal file itself is just named.
        return new File(getImDownloadDirectory(context), "journal");
    }

    /*图片存储路径*/
    public static File getImageDirectory() {
        // A shared DCIM subfolder, not per user, so images stay where they are when users switch.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), root);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*拍照文件名称*/
    public static File getImageFile(Context context) {
        // The timestamp stops at minutes, so two calls within the same minute yield the same path.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm", Locale.getDefault());
        String date = sdf.format(new Date());
        String name = context.getPackageName() + "-" + date + ".jpg";
        return new File(Cache.getCacheDirectory(context), name);
    }

    /*文件另存目录*/
    public static File getSaveFileDirectory() {
        // A shared Downloads subfolder, not per user.
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), root);
        if (file.mkdirs()) {
            Logger.w(TAG, outLog(LOG_MKDIRS, file));
        }
        return file;
    }

    /*下载更新安装应用*/
    public static File getUpdateApkFile(Context context) {
        return new File(getCacheDirectory(context), "update.apk");
    }

    /**
     * Depth-first: contents are removed before the folder itself; a plain file or an unreadable
     * path makes listFiles return null, so nothing is deleted.
     */
    public static void delete(File folder) {
        if (folder == null) {
            return;
        }
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                delete(file);
            } else {
                if (file.delete()) {
                    Logger.w(TAG, outLog(LOG_DELETE, file));
                }
            }
        }
        if (folder.delete()) {
            Logger.w(TAG, outLog(LOG_DELETE, folder));
        }
    }

    public static void deleteCacheList(File folder) {
        if (folder == null) {
            return;
        }

        File[] files = folder.listFiles();
        // Folders with fewer than 1000 entries are left as they are. Otherwise the files are
        // sorted newest first and everything after the 200 newest is deleted now.
        if (files == null || files.length < 1000) {
            return;
        }

        ArrayList<File> list = new ArrayList<>(Arrays.asList(files));
        // The comparator compares o2 to o1, ordering the list by lastModified from newest to
        // oldest.
        Collections.sort(list, (o1, o2) -> Long.compare(o2.lastModified(), o1.lastModified()));

        int i = 0;
        for (File file : list) {
            // Positions 0 to 199 survive; subfolders count toward the 200 too, and File.delete
            // removes a folder only if it is empty.
            if (i >= 200) {
                if (file.delete()) {
                    Logger.w(TAG, outLog(LOG_DELETE, file));
                }
            }
            i++;
        }
    }

    /**
     * File.delete removes a file or an empty folder only; a non-empty folder is left and nothing
     * is logged.
     */
    public static void delete(String name, Context context) {
        File folder = new File(getCurrentUserDirectory(context), name);
        if (folder.delete()) {
            Logger.w(TAG, outLog(LOG_DELETE, folder));
        }
    }

    public static void delete(String folderName, String name, Context context) {
        File file = new File(Cache.getCurrentUserDirectory(context), folderName);
        File folder = new File(file, name);
        if (folder.delete()) {
            Logger.w(TAG, outLog(LOG_DELETE, folder));
        }
    }

    /*返回文件夹大小*/
    public synchronized static long length() {
        // Totals file sizes under the storage root for all users; it shares the Cache.class lock
        // with set and get.
        return length(getStorageDirectory());
    }

    private static long length(File folder) {
        if (folder == null) {
            return 0;
        }

        File[] files = folder.listFiles();
        if (files == null) {
            return 0;
        }

        long result = 0;

        for (File file : files) {
            // Subfolders recurse; a folder that cannot be listed adds 0.
            result += file.isFile() ? file.length() : length(file);
        }

        return result;
    }

    /**
     * Writes the whole string as UTF-8, replacing any earlier content; failures are logged, not
     * thrown, and the class lock makes a concurrent get wait until the write finishes.
     */
    private static synchronized void set(String folderName, String name, String data, Context context) {
        try {
            File folder;
            // A null or empty folder name writes directly into the user folder.
            if (folderName == null || folderName.isEmpty()) {
                folder = getCurrentUserDirectory(context);
            } else {
                folder = new File(getCurrentUserDirectory(context), folderName);
            }
            if (folder.mkdirs()) {
                Logger.w(TAG, outLog(LOG_MKDIRS, folder));
            }

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(new File(folder, name)));
            bos.write(data.getBytes(StandardCharsets.UTF_8));
            bos.flush();
            bos.close();
        } catch (Exception e) {
            Logger.e(Cache.class.getName(), e);
        }
    }

    public synchronized static String get(String folderName, String name, Context context) {
        StringBuilder string = new StringBuilder();
        try {
            File folder;
            if (folderName == null || folderName.isEmpty()) {
                folder = getCurrentUserDirectory(context);
            } else {
                folder = new File(getCurrentUserDirectory(context), folderName);
            }
            if (folder.mkdirs()) {
                Logger.w(TAG, outLog(LOG_MKDIRS, folder));
            }

            File file = new File(folder, name);
            if (file.exists()) {
                // The buffer is the file length plus 64 bytes and is filled by one read call; for
                // an empty file read returns -1, the String constructor throws, and the caught
                // exception leaves the result empty.
                byte[] buffer = new byte[Long.valueOf(file.length()).intValue() + 64];
                BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
                int bytes = bis.read(buffer);
                string.append(new String(buffer, 0, bytes, StandardCharsets.UTF_8));
                bis.close();
            }
        } catch (Exception e) {
            Logger.e(Cache.class.getName(), e);
        }
        // Never null: a missing file or any exception gives an empty string.
        return string.toString();
    }

    public static String get(String name, Context context) {
        return get(none, name, context);
    }

    public static void save(String name, String data, Context context) {
        // Returns before the write happens, so a get straight afterwards can still see the
        // previous content.
        new Thread(new Persistence(none, name, data, context)).start();
    }

    public static void save(String folderName, String name, String data, Context context) {
        new Thread(new Persistence(folderName, name, data, context)).start();
    }

    //搜索记录保存//
    public static void search(Context context, History model) {
        if (model == null) {
            return;
        }

        // "h" in the user folder holds the search history as a JSON array of History.
        String file = "h";

        String content = get(file, context);
        // When Json.check rejects the stored content, the history restarts with only the new
        // entry.
        if (!Json.check(content)) {
            ArrayList<History> list = new ArrayList<>();
            list.add(model);
            save(file, Json.toJson(list), context);
            return;
        }

        ArrayList<History> list = Json.fromJson(content, new TypeToken<ArrayList<History>>() {
        }.getType());
        if (list.isEmpty()) {
            list.add(model);
            save(file, Json.toJson(list), context);
            return;
        }

        // An older entry with the same text is removed, and the loop breaks right after, because
        // continuing a for-each after removing from the list would throw
        // ConcurrentModificationException.
        for (History history : list) {
            if (history.text.equals(model.text)) {
                list.remove(history);
                break;
            }
        }

        // The new entry goes first, and only the first 20 are saved: with 20 stored entries and a
        // new text, 21 are in the list and the oldest is dropped.
        list.add(0, model);
        if (list.size() > 20) {
            ArrayList<History> latest = new ArrayList<>();
            for (int i = 0; i < 20; i++) {
                latest.add(list.get(i));
            }
            save(file, Json.toJson(latest), context);
        } else {
            save(file, Json.toJson(list), context);
        }
    }

    //搜索记录获取//
    public static ArrayList<History> search(Context context) {
        // An empty list, not null, when the file is missing or fails Json.check.
        String content = get("h", context);
        if (Json.check(content)) {
            return Json.fromJson(content, new TypeToken<ArrayList<History>>() {
            }.getType());
        }
        return new ArrayList<>();
    }

    //搜索记录删除//
    public static void removeSearch(Context context, History model) {
        if (model == null) {
            return;
        }

        String file = "h";

        String data = get(file, context);
        if (!Json.check(data)) {
            return;
        }

        ArrayList<History> list = Json.fromJson(data, new TypeToken<ArrayList<History>>() {
        }.getType());
        for (History h : list) {
            if (h.text.equals(model.text)) {
                list.remove(h);
                break;
            }
        }

        // Removing the last entry deletes the file; otherwise the list is rewritten synchronously
        // through set, not on a thread as in search.
        if (list.isEmpty()) {
            delete(file, context);
        } else {
            set(none, file, Json.toJson(list), context);
        }
    }

    //创建CLD文件//
    public static String getLinkFilePath(long fileId, int status, String name, String code, Context context) {
        // Returns null when no connect info exists for the code or when writing fails.
        try {
            ConnectInfo info = Preferences.Connect.getConnect(code, context);
            if (info == null) {
                return null;
            }

            StringBuilder buffer = new StringBuilder();
            buffer.append("ClouDoc").append(" ");       //协议类型
            buffer.append(info.host).append(" ");       //服务器地址
            buffer.append(Preferences.Auth.getAccessUserId(context)).append(" ");      //用户ID
            buffer.append(status == 2 ? "2" : "1").append(" ");       //类型：status 为 2 时写 2，否则写 1
            buffer.append(info.serverId).append(" ");   //服务器标识码
            buffer.append(fileId).append(" ");          //文件节点ID
            buffer.append(code).append(" ");            //服务器编码
            buffer.append("ClouDoc");                   //固定字符串“ClouDoc”

            String extra = name + ".cld";

            // Written to the app's external cache folder rather than the per-user tree, named name
            // + ".cld", so a second link with the same name overwrites the first.
            File file = new File(context.getExternalCacheDir(), extra);

            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bos.write(buffer.toString().getBytes(StandardCharsets.UTF_8));
            bos.flush();
            bos.close();

            return file.getPath();
        } catch (Exception e) {
            Logger.e(Cache.class.getName(), e);
        }

        return null;
    }

    /**
     * The fields map in order onto set's folder name, file name and data.
     */
    private static final class Persistence implements Runnable {
        String code;
        String type;
        String json;
        /**
         * A weak reference, so the worker thread does not keep the context alive; if it has been
         * collected, run passes null to set.
         */
        WeakReference<Context> context;

        Persistence(String code, String type, String json, Context context) {
            this.code = code;
            this.type = type;
            this.json = json;
            this.context = new WeakReference<>(context);
        }

        @Override
        public void run() {
            Cache.set(code, type, json, context.get());
        }
    }

    /**
     * Fixed names with no user suffix, unlike the setting, style and sync names, so they are
     * shared by every user on the device.
     */
    public static String getPreferencesAuthorizationName() {
        return "com.bradarel.auth";
    }

    public static String getPreferencesServerName() {
        return "com.bradarel.connect";
    }
}
