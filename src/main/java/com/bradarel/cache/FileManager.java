/*
 * Builds the on-device paths the app uses for documents, previews, messages, logs and resources,
 * and does file housekeeping: unpacking a ZIP stream, copying, recursive deletion and cache
 * clearing. Per-account data sits under the external storage folder named by root plus a code
 * segment, while resources live under the app's internal files directory. clearDecryptCache asks
 * LocalFileDao which files to keep. emptyLocalRecord wipes internal and external data, then
 * notifies the server through WebServiceManager and broadcasts an exit intent once the server
 * answers. All members are static and hold no state besides the constants.
 */
package com.bradarel.cache;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.bradarel.api.WebServiceManager;
import com.bradarel.db.LocalFileDao;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.TimeUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * @description : <p>本地文件工具类。</p>
 */
public class FileManager {

    /**
     * Folder and segment names joined into the paths below; changing one moves where files are
     * looked up, so files already written under the old name are no longer found.
     */
    public static final String root = "cloudoc";//云文档文件夹
    public static final String temp = "temp";//临时文件存放路径
    public static final String res = "CloudocRes";//资源文件夹
    public static final String log = "log";
    public static final String doc = "docfile";
    public static final String msg = "msg";
    public static final String pre = "docpre";


    /**
     * True only when external storage reports the mounted state; read-only media compares unequal
     * and counts as absent.
     */
    public static boolean isHasSdCard() {
        String status = Environment.getExternalStorageState();
        return status.equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * ＜根目录＞
     *
     * @param code
     * @return
     */
    public static String getRootDIR(String code) {
        // Example: code "A" gives <external storage>/cloudoc/A; every per-account getter below
        // extends this string.
        return Environment.getExternalStorageDirectory().getPath() + "/" + root + "/" + code;
    }

    /**
     * ＜临时目录＞
     *
     * @return
     */
    public static String getTempDIR() {
        // Not keyed by code, so this temp folder is shared by all accounts on the device.
        return Environment.getExternalStorageDirectory().getPath() + "/" + root + "/" + temp;
    }

    /**
     * ＜日志文件存放地址＞
     *
     * @param code
     * @return
     */
    public static String getLogDIR(String code) {
        return getRootDIR(code) + "/" + log;
    }

    /**
     * ＜云文档文件存储地址＞
     *
     * @param code
     * @return
     */
    public static final String getDocDIR(String code) {
        return getRootDIR(code) + "/" + doc;
    }

    /**
     * ＜消息文件存放地址＞
     *
     * @param code
     * @return
     */
    public static final String getMsgDIR(String code) {
        return getRootDIR(code) + "/" + msg;
    }

    /**
     * Same docpre folder that the thumbnail and shrink image paths below are placed under.
     */
    public static final String getPreviewDIR(String code) {
        return getRootDIR(code) + "/" + pre;
    }

    /**
     * ＜资源文件存放地址＞
     *
     * @param context
     * @return
     */
    public static final String getCloudocResDIR(Context context) {
        // Resolves against internal app storage rather than external, so this path does not depend
        // on isHasSdCard.
        File file = new File(context.getFilesDir(), res);
        return file.getPath();
    }

    public static final String getLogoPath(Context context, String name) {
        // The logo sits in a subfolder named by the name argument: <res>/<name>/logo_icon.png.
        File logoDir = new File(getCloudocResDIR(context), name);
        File file = new File(logoDir, "logo_icon.png");
        return file.getPath();
    }

    public static final String getIconPath(Context context) {
        File file = new File(getCloudocResDIR(context), "cloud_ico.png");
        return file.getPath();
    }

    /**
     * <p>获取资源文件</p>
     *
     * @param context
     * @param name
     * @param lang
     * @return
     */
    public static String getResourcePath(Context context, String name, String lang) {
        // Resources are grouped by language folder; lang "en" and name "a.html" give
        // <res>/en/a.html.
        File langDir = new File(getCloudocResDIR(context), lang);
        File file = new File(langDir, name);
        return file.getPath();
    }

    /**
     * 解压ZIP流到目标目录。
     *
     * @param source
     * @param target
     * @return 是否至少解压了一个条目且未出错
     */
    public static boolean unZip(InputStream source, String target) {
        // - 确保目标路径以"/"结尾
        if (!target.endsWith("/")) {
            // Needed because resolveEntry joins entry names by plain string concatenation; "/out"
            // plus "a.txt" would otherwise become "/outa.txt".
            target += "/";
        }
        // Becomes true after the first entry is handled, so an empty archive returns false; any
        // exception resets it to false even when earlier entries were already written to disk.
        boolean success = false;
        try {
            ZipEntry zipEntry;
            ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(source));
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                // Throws IOException for an entry that resolves outside target, which ends the
                // whole extraction through the catch below.
                File entryFile = resolveEntry(target, zipEntry);
                if (zipEntry.isDirectory()) {
                    // - 新建目录
                    entryFile.mkdirs();
                } else {
                    File file = entryFile;
                    // Parent folders are created here because an archive may list a file before
                    // its directory entry, or with no directory entry at all.
                    File parent = file.getParentFile();
                    if (!parent.exists()) {
                        parent.mkdirs();
                    }

                    // - 新建文件
                    FileOutputStream fout = new FileOutputStream(file);
                    byte[] buffer = new byte[BUFFER_DEFAULT];
                    int offset;
                    // Copies only the current entry: ZipInputStream.read returns -1 at the end of
                    // an entry, which stops the loop before the next one.
                    while ((offset = zipInputStream.read(buffer)) > 0) {
                        fout.write(buffer, 0, offset);
                    }
                    fout.flush();
                    fout.close();
                }
                // Skips any unread bytes of the entry so that getNextEntry starts at the following
                // header.
                zipInputStream.closeEntry();
                success = true;
            }
        } catch (Exception e) {
            success = false;
            Logs.print(e);
        }
        return success;
    }

    /**
     * 解析ZIP条目在目标目录下的文件，条目必须位于目标目录之内。
     */
    private static File resolveEntry(String target, ZipEntry entry) throws IOException {
        // Canonical forms resolve ".." segments and symbolic links, so the check compares real
        // locations; target "/d/out/" with entry "../x" gives "/d/x", which fails both tests and
        // throws.
        String base = new File(target).getCanonicalPath();
        File file = new File(target + entry.getName());
        String path = file.getCanonicalPath();
        // A separator is added before the prefix test so a sibling such as "/d/outer" is not taken
        // as lying inside "/d/out"; the equality test admits the target folder itself.
        if (!path.equals(base) && !path.startsWith(base.endsWith(File.separator) ? base : base + File.separator)) {
            throw new IOException("Zip entry outside target directory: " + entry.getName());
        }
        return file;
    }

    /**
     * 默认缓冲区大小。
     */
    private static final int BUFFER_DEFAULT = 5 * 1024;

    /**
     * 根据图像UID产生的路径[96x96]
     *
     * @param uid
     * @param ext
     * @param code
     * @return
     */
    public static String getImagePath_Thumb(long uid, String ext, String code) {
        // Example: uid 42, ext "jpg", code "A" give <external
        // storage>/cloudoc/A/docpre/96x96/42_jpg; ext is joined with an underscore, not a dot.
        String path = getRootDIR(code) + "/" + pre + "/" + "96x96";
        String file = uid + "_" + ext;
        path += "/" + file;
        return path;
    }

    /**
     * 根据图像UID产生的路径[256x256]
     *
     * @param uid
     * @param ext
     * @param code
     * @return
     */
    public static String getImagePath_Shrink(long uid, String ext, String code) {
        // Same layout as the thumbnail path, but in the 256x256 folder.
        String path = getRootDIR(code) + "/" + pre + "/" + "256x256";
        String file = uid + "_" + ext;
        path += "/" + file;
        return path;
    }

    /**
     * 根据文件ID与版本产生的临时文件名称(以.temp结尾)
     *
     * @param fid     文件id
     * @param ver     文件版本
     * @return
     */
    public static String getDocFileName_Temp(long fid, String ver) {
        // Example: fid 7 and ver "2" give "7_2.temp", the getDocFileName result plus a .temp
        // ending.
        return fid + "_" + ver + ".temp";
    }

    public static File getDocFile_Temp(long fid, String ver, String code) {
        return new File(getDocDIR(code), getDocFileName_Temp(fid, ver));
    }

    public static String getDocFileName(long fid, String ver) {
        // Example: fid 7 and ver "2" give "7_2", with no extension.
        return fid + "_" + ver;
    }

    public static File getDocFile(long fid, String ver, String code) {
        return new File(getDocDIR(code), getDocFileName(fid, ver));
    }

    /**
     * 获取文档解密后的文档名称
     *
     * @param fid
     * @param ver
     * @param name
     * @return
     */
    public static String getDocFileName_Decrypt(long fid, String ver, String name) {
        String prefix, suffix;
        // lastIndexOf splits off only the final extension; name "report.pdf" with ver "3" gives
        // "report_3_.pdf", and a name without a dot gives "report_3_".
        int flag = name.lastIndexOf(".");
        if (flag == -1) {
            prefix = name;
            suffix = "";
        } else {
            prefix = name.substring(0, flag);
            suffix = name.substring(flag);
        }
        return prefix + "_" + ver + "_" + suffix;
    }

    /**
     * 获取解密文件名称
     *
     * @param did   文件ID
     * @param mtime 文件保存时间
     * @param op    文件操作
     * @param ver   文件版本
     * @param name  文件原名称
     * @return 返回解密后文件名称
     */
    public static String getDocFileName_Decrypt(long did, long mtime, String op, String ver, String name) {
        String prefix, suffix;
        int flag = name.lastIndexOf(".");
        if (flag == -1) {
            prefix = name;
            suffix = "";
        } else {
            prefix = name.substring(0, flag);
            suffix = name.substring(flag);
        }
        // Example: name "a.doc", ver "1", op "edit" give "a_1_edit_<date>.doc", with the date text
        // coming from TimeUtils.getDateStr(mtime).
        return prefix + "_" + ver + "_" + op + "_" + com.bradarel.utils.TimeUtils.getDateStr(mtime) + suffix;
    }

    /**
     * 获取文档编辑文件路径
     *
     * @param filename
     * @param code
     * @return
     */
    public static String getDocFileEditPath(String filename, String code) {
        return new File(getDocDIR(code), filename).getPath();
    }

    /**
     * 获取消息文件
     */
    public static File getMsgFile(String name, String code) {
        File parent = new File(getMsgDIR(code));
        return new File(parent, name);
    }

    /**
     * <p>递归删除目录下的所有文件及子目录下所有文件</p>
     */
    public static void deleteDir(File dir) {
        // Children go first because File.delete fails on a non-empty directory; a plain file
        // passed in skips the loop and is deleted directly.
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File f : files) {
                if (f.isFile())
                    f.delete();
                else
                    deleteDir(f);
            }
        }
        dir.delete();
    }

    public static void deleteFile(File file) {
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * 获取文件类型
     *
     * @param name
     * @return
     */
    public static String getFileType(String name) {
        // Returns the extension with its dot, so "a.tar.gz" gives ".gz"; null or a name without a
        // dot gives "".
        if (name == null) {
            return "";
        }
        int flag = name.lastIndexOf(".");
        if (flag < 0) {
            return "";
        }
        return name.substring(flag);
    }

    /**
     * <p>清空解密缓存</p>
     *
     * @param context
     */
    public static boolean clearDecryptCache(Context context, String code) {
        try {
            // Returns true once the scan finishes, including when the folder is missing and
            // listFiles gives null; only an exception outside the per-file parse makes it return
            // false.
            File root = new File(getRootDIR(code));
            File[] root_item = root.listFiles();
            if (root_item != null) {
                LocalFileDao downloadDao = new LocalFileDao(context, LoginedUser.getId(context), code);
                // Only files directly in the account folder are examined; subfolders such as
                // docfile and log are left alone.
                for (File file : root_item) {
                    if (!file.isDirectory()) {
                        String name = file.getName();
                        int index = name.indexOf("_");
                        boolean inDb = false;
                        if (index > 0) {
                            // A file is kept only when its name splits into exactly two parts, a
                            // numeric id and a version, that IsExist reports; "15_3" survives if
                            // recorded, while "15_3_x.pdf", "notes", "_3" or "abc_3" are deleted.
                            String[] items = name.split("_");
                            if (items.length == 2) {
                                try {
                                    long id = Long.parseLong(items[0]);
                                    inDb = downloadDao.IsExist(id, items[1]);
                                    if (inDb) continue;
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        file.delete();
                    }
                }
            }
            return true;
        } catch (Exception e) {
            Logs.print(e);
        }
        return false;
    }

    /**
     * <p>清空本地记录</p>
     */
    public static void emptyLocalRecord(Application context, String code) {
        //[清理本地数据缓存目录]
        deleteDir(new File(context.getApplicationInfo().dataDir));
        //[清理SD卡中文档目录]
        if (isHasSdCard()) {
            // Removes the whole cloudoc folder, so every account code on the device loses its
            // files, not just the given code.
            File file = new File(Environment.getExternalStorageDirectory().getPath() + "/" + root);
            if (file.exists()) {
                deleteDir(file);
            }
        }

        // A final copy lets the anonymous listener reach the application context.
        final Application finalContext = context;
        String serialId = AppUtils.getSerialNumber(finalContext);
        // The serial number serves as the device id unless it equals "", in which case the Android
        // ID is sent instead.
        final String imeiId = "".equals(serialId) ? AppUtils.getAndroidID(finalContext) : serialId;
        // Local files are already deleted before this request; the exit broadcast goes out only
        // from onPost, once WebServiceManager delivers a result.
        WebServiceManager.getInstance(finalContext).cleanDeviceDone(imeiId, code, new WebServiceManager.WebServiceListener<Integer>() {
            @Override
            public void onPost(String server, Integer result) {
                Intent intent = new Intent("com.bradarel.service.PushService.BROADCAST_EXIT");
                finalContext.sendBroadcast(intent);
            }
        });
    }

    /**
     * <p>复制。</p>
     *
     * @param source
     * @param target
     */
    public static void copyFile(File source, String target) {
        try {
            File targetFile = new File(target);
            // An existing target is deleted and recreated, so the copy replaces its contents
            // rather than appending; missing parent folders are created first.
            if (targetFile.exists()) targetFile.delete();
            if (!targetFile.getParentFile().exists()) targetFile.getParentFile().mkdirs();
            targetFile.createNewFile();

            FileInputStream inStream = new FileInputStream(source);
            FileOutputStream outStream = new FileOutputStream(targetFile);
            byte[] buffer = new byte[1024];
            int len;
            while ((len = inStream.read(buffer)) != -1) {
                outStream.write(buffer, 0, len);
            }

            inStream.close();
            outStream.flush();
            outStream.close();
        } catch (Exception e) {
            // Any exception is logged and not rethrown, so this method returns normally either
            // way.
            Logs.print(e);
        }
    }
}
