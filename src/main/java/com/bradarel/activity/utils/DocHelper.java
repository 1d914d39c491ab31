/*
 * Static helpers that turn a folder location into numeric breadcrumb ids or display segments, and
 * send a chosen file to the matching screen, service or outside app. The list overload of open
 * decides by file name: images go to a list preview, mp4 files to the video player, and everything
 * else to the full-argument open that packs OpenDocActivity's extras. The LogBizInfo overload
 * converts its items to BaseBizExInfo and then delegates. cacheState compares the local file
 * against its SQLite cache record. The class holds no state of its own; each method reads its
 * arguments and the auth, config or server caches.
 */
package com.bradarel.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.activity.files.ImageActivity;
import com.bradarel.activity.files.OpenDocActivity;
import com.bradarel.activity.files.PreviewImageListActivity;
import com.bradarel.activity.files.VideoActivity;
import com.bradarel.cache.AuthManager;
import com.bradarel.cache.BasicConfig;
import com.bradarel.cache.ServerManager;
import com.bradarel.core.http.Json;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.ServerSettings;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.service.IoService;
import com.bradarel.service.NetWorkValidator;
import com.bradarel.service.OpenDocService;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.MimeType;

import java.io.File;
import java.util.ArrayList;

public class DocHelper {

    /**
     * Builds a '/'-joined string of ids and parses each segment as a long. Example: folderId -3
     * with isUp true gives "0/-1/-3", which becomes [0, -1, -3]. With userId 0, path "5/8",
     * folderId 12 and isUp false, it gives [5, 8, 12]. path must hold only '/'-separated numbers.
     * An empty path yields "/12", whose leading empty segment makes Long.valueOf throw
     * NumberFormatException.
     */
    public static long[] toPath(int userId, long folderId, String path, boolean isUp, Context context) {
        StringBuilder builder = new StringBuilder();
        if (folderId == -1L) {
            if (isUp) {
                builder.append(0).append('/');
            }
            builder.append(-1L);
        } else if (folderId == -2L) {
            builder.append(-2L);
        } else if (folderId == -3L) {
            if (isUp) {
                builder.append(0).append('/');
            }
            builder.append(-1L).append('/');
            builder.append(-3L);
        } else {
            // The branches differ only in their prefix. userId 0 and other users get "0/" when
            // isUp is set, and other users also get -1. The current user's own path gets no
            // prefix, even when isUp is true.
            if (userId == 0) {
                if (isUp) {
                    builder.append(0).append('/');
                }
                builder.append(path).append('/').append(folderId);
            } else {
                if (userId == AuthManager.userId(context)) {
                    builder.append(path).append('/').append(folderId);
                } else {
                    if (isUp) {
                        builder.append(0).append('/');
                    }
                    builder.append(-1L).append('/').append(path).append('/').append(folderId);
                }
            }
        }
        String pathString = builder.toString();
        String[] segments = pathString.split("/");
        long[] ids = new long[segments.length];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = Long.valueOf(segments[i]);
        }
        return ids;
    }

    /**
     * Builds the same kind of breadcrumb as toPath, but as display names from string resources,
     * userPath, path and fName, and splits it on '/'. Any name that itself contains '/' becomes
     * extra segments.
     */
    public static String[] toPathString(int userId, long fId, String fName,
                                        String userPath, String path, boolean isGroup, Context context) {
        StringBuilder builder = new StringBuilder();
        if (fId == -1L) {
            builder.append(context.getString(R.string.companyRootName));
            if (isGroup) {
                builder.append('/').append(userPath);
            }
        } else if (fId == -2L) {
            builder.append(context.getString(R.string.files_mine));
        } else if (fId == -3L) {
            builder.append(context.getString(R.string.companyRootName));
            if (isGroup) {
                builder.append('/').append(userPath);
            }
            builder.append('/').append(context.getString(R.string.files_share));
        } else {
            if (userId == 0) {
                if (isGroup) {
                    builder.append(context.getString(R.string.companyRootName))
                            .append('/').append(path).append('/').append(fName);
                } else {
                    // replace swaps every occurrence of userPath in path, not only a leading one.
                    // Example: path "U/Docs", userPath "U" and fName "a.txt" give
                    // "<root>/Docs/a.txt", which splits to three segments.
                    builder.append(path.replace(userPath, context.getString(R.string.companyRootName)));
                    builder.append('/').append(fName);
                }
            } else {
                if (userId == AuthManager.userId(context)) {
                    builder.append(path).append('/').append(fName);
                } else {
                    if (isGroup) {
                        builder.append(context.getString(R.string.companyRootName)).append('/')
                                .append(userPath).append('/').append(path).append('/').append(fName);
                    } else {
                        builder.append(path.replace(userPath, context.getString(R.string.companyRootName)));
                        builder.append('/').append(fName);
                    }
                }
            }
        }
        return builder.toString().split("/");
    }

    /**
     * 跳转文档打开界面
     *
     * @param fId      文档ID
     * @param folderId 父文件夹ID
     * @param rights   所对应的权限值
     * @param fileSize 文件大小
     * @param code     服务器安全码
     * @param fName    文件名称
     * @param version  版本号
     * @param context  上下文
     * @param edit     是否以编辑方式打开
     */
    public static void open(long fId, long folderId, int rights, long fileSize,
                            String code, String fName, String version, Activity context, boolean edit) {
        // OpenDocActivity receives the arguments as these named extras. data_type is 100 for edit
        // mode and 2 for read-only.
        Intent intent = new Intent(context, OpenDocActivity.class);
        intent.putExtra("data_fileId", fId);
        intent.putExtra("data_folderId", folderId);
        intent.putExtra("data_rights", rights);
        intent.putExtra("data_size", fileSize);
        intent.putExtra("data_code", code);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_version", version);
        intent.putExtra("data_type", edit ? 100 : 2);
        context.startActivity(intent);
    }

    public static void open(BaseBizExInfo info, ArrayList<BaseBizExInfo> list, Activity a) {
        long fId = info.getFid();
        long folderId = info.getParentFolderId();
        int rights = info.getRights();
        long fileSize = info.getFileSize();
        String code = info.getServerCode();
        String fName = info.getfName();
        String version = info.getVersion();
        // Images are checked before mp4, so the branch is chosen by the clicked file's name alone.
        if (FileUtils.isImageFile(fName)) {
            // The preview gets every image in list, in list order, including the clicked one.
            // data_fileId tells the preview which entry to show first. A non-image sibling is
            // skipped.
            ArrayList<SimpleFileInfo> images = new ArrayList<>();
            for (BaseBizExInfo fInfo : list) {
                if (FileUtils.isImageFile(fInfo.getfName())) {
                    images.add(SimpleFileInfo.newInstance(fInfo.getFid(), fInfo.getFileSize(), fInfo.getfName(),
                            fInfo.getVersion(), fInfo.getServerCode(), fInfo.getRights(), false));
                }
            }
            // PreviewImageListActivity reads its list as JSON of SimpleFileInfo.
            Intent intent = new Intent(a, PreviewImageListActivity.class);
            intent.putExtra(PreviewImageListActivity.DATA_LIST, Json.toJson(images));
            intent.putExtra("data_fileId", fId);
            a.startActivity(intent);
            a.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else if (FileUtils.isMp4(fName)) {
            Intent intent = new Intent(a, VideoActivity.class);
            intent.putExtra("data_fileId", fId);
            intent.putExtra("data_name", fName);
            intent.putExtra("data_code", code);
            a.startActivity(intent);
            // Passing 0, 0 turns off the transition animation for the video screen.
            a.overridePendingTransition(0, 0);
        } else {
            // Anything that is neither an image nor mp4 opens read-only, because edit is false.
            DocHelper.open(fId, folderId, rights, fileSize, code, fName, version, a, false);
        }
    }

    public static void open(LogBizInfo operatedInfo, ArrayList<LogBizInfo> list, Activity a) {
        // Each log entry is wrapped as a BaseBizExInfo so the type-based routing above can be
        // reused unchanged.
        ArrayList<BaseBizExInfo> exInfos = new ArrayList<>();
        for (LogBizInfo info : list) {
            BaseBizExInfo exInfo = new BaseBizExInfo(info);
            exInfos.add(exInfo);
        }
        DocHelper.open(new BaseBizExInfo(operatedInfo), exInfos, a);
    }

    /**
     * 跳转图片预览界面
     *
     * @param code         code
     * @param fId          文件ID
     * @param version      版本号
     * @param fName        文件名称
     * @param context      上下文
     * @param isFinishPrev 是否finish之前的界面
     */
    public static void openImage(String code, long fId, String version, String fName,
                                 Activity context, boolean isFinishPrev) {
        // The previous screen is finished before the new one starts, and its exit animation is
        // suppressed.
        if (isFinishPrev) {
            context.finish();
            context.overridePendingTransition(0, 0);
        }
        Intent intent = new Intent(context, ImageActivity.class);
        intent.putExtra("data_code", code);
        intent.putExtra("data_fileId", fId);
        intent.putExtra("data_version", version);
        intent.putExtra("data_name", fName);
        context.startActivity(intent);
    }

    public static void openFile(String code, long fId, long folderId, String fName, String version, int type, Context context) {
        // Hands the open to OpenDocService under ACTION_START. Note the id key here is "data_fid",
        // while the activity launches use "data_fileId".
        Intent intent = new Intent(context, OpenDocService.class);
        intent.setAction(OpenDocService.ACTION_START);
        intent.putExtra("data_code", code);
        intent.putExtra("data_fid", fId);
        intent.putExtra("data_folderId", folderId);
        intent.putExtra("data_name", fName);
        intent.putExtra("data_version", version);
        intent.putExtra("data_type", type);
        context.startService(intent);
    }

    /**
     * 根据文件类型打开本地文件
     *
     * @param file    本地化文件
     * @param context 上下文
     * @return 是否调整外部程序打开文件
     */
    public static boolean openFile(File file, Context context) {
        // Uses the file's own name to pick the MIME type.
        return openFile(file, file.getName(), context);
    }

    /**
     * 根据文件类型打开本地文件
     *
     * @param file    本地化文件
     * @param fName   文件名称
     * @param context 上下文
     * @return 是否调整外部程序打开文件
     */
    public static boolean openFile(File file, String fName, Context context) {
        // fName, not the file's name, decides the MIME type. This lets a cache file with any name
        // open with the type of the real document.
        boolean isSuccess = true;
        try {
            /*设置页面*/
            Intent intent = new Intent();

            /*设置打开方式*/
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);

            String type = MimeType.getType(fName);
            Uri uri = Uri.fromFile(file);
            intent.setDataAndType(uri, type);

            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_file_open_error, Toast.LENGTH_LONG).show();
            isSuccess = false;
        }
        return isSuccess;
    }

    /**
     * 获取缓存状态
     * <p>0未下载、1已下载、2有新版本</p>
     *
     * @return 文件缓存
     */
    public static int cacheState(long fId, String version, String code, Context ctx) {
        try {
            // The result is 0 when an argument is missing, when no cache record exists, or when
            // any exception is thrown.
            if (fId == 0 || TextUtils.isEmpty(version) || TextUtils.isEmpty(code)) {
                return 0;
            }
            File file = FileUtils.DocFile(fId, version, code);
            DocCacheInfo info = SQLiteHelper.instance(ctx).getDocCacheDao().complete(fId, version, code);
            if (info == null) {
                return 0;
            }
            // Cached only when the file exists and its byte length equals the recorded size.
            if (file.exists() && file.length() == info.getSize()) {
                return 1;
            }
            // Versions are compared by dropping the dots and reading the digits as an integer.
            // Example: "2.1" becomes 21 and a recorded "1.3" becomes 13, so 2 is returned. A
            // non-numeric version throws, which is caught, and 0 is returned.
            int num = Integer.valueOf(version.replace(".", ""));
            String ver = info.getVersion();
            // An empty recorded version counts as 0, so any positive requested version reports a
            // new version.
            if (num > (TextUtils.isEmpty(ver) ? 0 : Integer.valueOf(ver.replace(".", "")))) {
                return 2;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void startOpenDocService(Context context) {
        // Starts the service with no action, unlike openFile, which sets ACTION_START.
        Intent intent = new Intent(context, OpenDocService.class);
        context.startService(intent);
    }

    public static void stopOpenDocService(Context context) {
        Intent intent = new Intent(context, OpenDocService.class);
        context.stopService(intent);
    }

    /**
     * 上传
     *
     * @param code     服务器code
     * @param folderId 父文件夹ID
     * @param fId      文件ID
     * @param path     文件路径
     * @param context  上下文
     */
    public static void upload(String code, long folderId, long fId, String path, Context context) {
        // Passes the constant 3 and a fixed version of "1.0", whatever version the file already
        // has.
        IoService.upload(3, fId, folderId, code, "1.0", path, context);
    }

    /**
     * Returns true only when the wifi-only setting is on and the current network is not wifi. The
     * network is not queried when the setting is off.
     */
    public static boolean isShowWIFI(Context context) {
        boolean isWifi = BasicConfig.isSettingWifi(context);
        if (!isWifi) {
            return false;
        }
        boolean isWifiNetWork = NetWorkValidator.isWifiNetWork(context);
        return !isWifiNetWork;
    }

    /**
     * 流程功能是否打开
     *
     * @param context 上下文
     * @return false未打开
     */
    public static boolean isProcessOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        // Any nonzero process value counts as enabled.
        return settings.getFeature().getProcess() != 0;
    }
}
