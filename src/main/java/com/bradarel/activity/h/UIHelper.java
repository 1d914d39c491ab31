/*
 * Static helpers that turn folder ids and paths into breadcrumb arrays, read a rights bit mask to
 * choose between preview, opening in an external app or an authorization request, and start the
 * matching activities, services or share choosers. The LogBizInfo overloads wrap each entry in a
 * BaseBizExInfo and delegate, so one decision path handles both kinds of item. open chooses among
 * openPreview, open_download and two authorization dialogs; open_download first asks isOpenFile
 * whether any app can handle the file. The remaining methods read server feature flags, test
 * rights masks after secretFilter strips the 0x100000 flag, and map file or content URIs to local
 * paths.
 */
package com.bradarel.activity.h;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.files.DocOpenActivity;
import com.bradarel.activity.files.PreviewDocActivity;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.files.PreviewMediaListActivity;
import com.bradarel.activity.files.VideoActivity;
import com.bradarel.config.AuthorizationConfig;
import com.bradarel.config.BasicConfig;
import com.bradarel.config.ServerConfig;
import com.bradarel.config.ServerManager;
import com.bradarel.dao.SQLiteHelper;
import com.bradarel.model.LoginBiz.LoginAccountInfo;
import com.bradarel.model.ServerSettings;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.DocCacheInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.MimeBizInfo;
import com.bradarel.service.IoService;
import com.bradarel.service.NetWorkValidator;
import com.bradarel.service.OpenDocService;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.utils.MimeType;
import com.bradarel.webservice.ServerInfo;
import com.bradarel.widget.AppsDialog;
import com.bradarel.widget.OpenDocDialog;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;

public class UIHelper {

    /**
     * Builds a numeric breadcrumb of folder ids by joining segments with '/' and splitting them
     * again. -1, -2 and -3 are special roots. For userId 0 folderPath follows directly, the
     * current user's own folders use folderPath as is, and other users' folders go under -1.
     * isLogic adds a leading 0 on every branch except -2 and the current user's own path. Example:
     * userId 7 (not current), folderPath "12/30", folderId 45, isLogic true gives [0, -1, 12, 30,
     * 45].
     */
    public static long[] toPath(int userId, long folderId, String folderPath, boolean isLogic, Context context) {
        StringBuilder tPath = new StringBuilder();
        if (folderId == -1L) {
            if (isLogic) {
                tPath.append(0).append("/");
            }
            tPath.append(-1L);
        } else if (folderId == -2L) {
            tPath.append(-2L);
        } else if (folderId == -3L) {
            if (isLogic) {
                tPath.append(0).append("/");
            }
            tPath.append(-1L).append("/").append(-3L);
        } else if (userId == 0) {
            if (isLogic) {
                tPath.append(0).append("/");
            }
            tPath.append(folderPath).append("/").append(folderId);
        } else if (userId == AuthorizationConfig.userId(context)) {
            tPath.append(folderPath).append("/").append(folderId);
        } else {
            if (isLogic) {
                tPath.append(0).append("/");
            }
            tPath.append(-1L).append("/").append(folderPath).append("/").append(folderId);
        }

        // Every segment must parse as a long; an empty folderPath turns "/45" into an empty first
        // segment, and Long.valueOf then throws NumberFormatException.
        String[] path = tPath.toString().split("/");
        long[] paths = new long[path.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = Long.valueOf(path[i]);
        }
        return paths;
    }

    /**
     * Display-name counterpart of toPath for the same cases, using CustomNames labels in place of
     * the special ids and cOrgName for the organization level under isLogic. Without isLogic,
     * String.replace swaps every occurrence of cOrgName inside cOrgPath for the company label.
     * Because the result is split on '/', a name that itself contains '/' becomes several
     * segments.
     */
    public static String[] toPathString(int userId, long folderId, String folderPath, String cOrgName, String cOrgPath, boolean isLogic, Context context) {
        StringBuilder tPath = new StringBuilder();
        if (folderId == -1L) {
            tPath.append(CustomNames.company(context));
            if (isLogic) tPath.append("/").append(cOrgName);
        } else if (folderId == -2L) {
            tPath.append(CustomNames.mine(context));
        } else if (folderId == -3L) {
            tPath.append(CustomNames.company(context));
            if (isLogic) tPath.append("/").append(cOrgName);
            tPath.append("/").append(CustomNames.share(context));
        } else if (userId == 0) {
            if (isLogic) {
                tPath.append(CustomNames.company(context)).append("/").append(cOrgPath).append("/").append(folderPath);
            } else {
                String replace = cOrgPath.replace(cOrgName, CustomNames.company(context));
                tPath.append(replace).append("/").append(folderPath);
            }
        } else if (userId == AuthorizationConfig.userId(context)) {
            tPath.append(cOrgPath).append("/").append(folderPath);
        } else {
            if (isLogic) {
                tPath.append(CustomNames.company(context)).append("/").append(cOrgName).append("/").append(cOrgPath).append("/").append(folderPath);
            } else {
                String replace = cOrgPath.replace(cOrgName, CustomNames.company(context));
                tPath.append(replace).append("/").append(folderPath);
            }
        }
        return tPath.toString().split("/");
    }

    /**
     * Rebases an id path and its name path so that they start at fileId under the mine label, then
     * appends userId and userName. If either path is empty it returns a fallback pair instead:
     * fileId when it is positive, otherwise -2, together with the mine label.
     */
    public static String[] replace(String folderPath, String folderPathString, long fileId, long userId, String userName, Context context) {
        String[] result = new String[2];
        if (TextUtils.isEmpty(folderPath) || TextUtils.isEmpty(folderPathString)) {
            long code = fileId <= 0 ? -2L : fileId;
            result[0] = String.valueOf(code);
            result[1] = CustomNames.mine(context);
            return result;
        }
        StringBuilder newParentId = new StringBuilder();
        StringBuilder newParentName = new StringBuilder();
        long[] id = toPath(folderPath);
        String[] name = toPathString(folderPathString);
        // A single-segment path has no ancestors to trim, so only fileId and the mine label are
        // kept and userId and userName are not appended.
        if (id.length == 1 && name.length == 1) {
            newParentId.append(fileId);
            newParentName.append(CustomNames.mine(context));
        } else {
            // If fileId does not occur in the id path, position stays 0 and the whole path is
            // kept. Example: folderPath "5/9/14", fileId 9, userId 3 gives "9/14/3".
            int position = 0;
            for (int i = 0; i < id.length; i++) {
                if (id[i] == fileId) {
                    position = i;
                    break;
                }
            }
            for (int i = position; i < id.length; i++) {
                newParentId.append(id[i]).append("/");
            }
            newParentId.append(userId);
            for (int j = position; j < name.length; j++) {
                if (j == position) newParentName.append(CustomNames.mine(context));
                else newParentName.append(name[0]);
                newParentName.append("/");
            }
            newParentName.append(userName);
        }
        result[0] = String.valueOf(newParentId);
        result[1] = String.valueOf(newParentName);
        return result;
    }

    /**
     * Splits a '/'-separated id path into longs; an empty string splits to one empty segment, so
     * Long.valueOf throws NumberFormatException.
     */
    public static long[] toPath(String path) {
        String[] segments = path.split("/");
        long[] result = new long[segments.length];
        for (int i = 0; i < segments.length; i++) {
            result[i] = Long.valueOf(segments[i]);
        }
        return result;
    }

    /**
     * No parsing takes place, so any segment text is kept; String.split drops trailing empty
     * segments, so "a/b/" yields two items.
     */
    public static String[] toPathString(String path) {
        return path.split("/");
    }

    /**
     * Both checks must pass: the name must fall in one of the five local file categories and also
     * match a preview format the current server reports.
     */
    public static boolean isPreviewFiles(String name, Context context) {
        boolean previewableType = FileUtils.isImageFile(name) || FileUtils.isVideoFile(name) || FileUtils.isDocFile(name) || FileUtils.isDesignFile(name) || FileUtils.isTextFile(name);
        boolean serverFormat = FileUtils.isExistName(name, ServerManager.getPreviewFormatNames(context));
        return previewableType && serverFormat;
    }

    /**
     * Hands the file to DocOpenActivity by id, name and server code, with the keys data_fileId,
     * data_name and data_code.
     */
    public static void openDoc(long fileId, String fileName, String serverCode, Activity context) {
        Intent intent = new Intent(context, DocOpenActivity.class);
        intent.putExtra("data_fileId", fileId);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_code", serverCode);
        context.startActivity(intent);
    }

    /**
     * Reads the rights mask in three ways: exactly 2048 counts as full, bit 4 as view and bit 8 as
     * download. Images and videos that pass isPreviewFiles always go either to preview or to the
     * authorization dialog. For other files, download takes precedence over preview when the
     * open-to-app setting is on; when it is off, preview takes precedence whenever the file is
     * previewable and viewable. Example: a previewable document with rights 12 goes to openPreview
     * with the setting off and to open_download with it on.
     */
    public static void open(final BaseBizExInfo info, final ArrayList<BaseBizExInfo> infoList, final Activity context) {
        boolean isFull = info.getRights() == 2048;
        boolean isView = (info.getRights() & 4) == 4;
        boolean isDownload = (info.getRights() & 8) == 8;
        String name = info.getfName();
        boolean preview = isPreviewFiles(name, context);
        if (preview && (FileUtils.isImageFile(name) || FileUtils.isVideoFile(name))) {
            if (isFull || isView) {
                openPreview(info, infoList, context);
            } else {
                open_showAuthorizeApply_preview(info, context);
            }
        } else if (BasicConfig.isOpenToApp(context)) {
            if (isFull || isDownload) {
                open_download(info, context);
            } else if (isView && isPreviewFiles(name, context)) {
                openPreview(info, infoList, context);
            } else {
                open_showAuthorizeApply_download(info, infoList, context);
            }
        } else {
            // Reached only with the setting off; the download path is taken when the file cannot
            // be previewed or the user may not view it.
            if (!preview || (!isFull && !isView)) {
                if (isFull || isDownload) {
                    open_download(info, context);
                } else {
                    open_showAuthorizeApply_download(info, infoList, context);
                }
            } else {
                openPreview(info, infoList, context);
            }
        }
    }

    /**
     * Wraps every log entry, and the selected one, as BaseBizExInfo so the same decision logic
     * applies to them.
     */
    public static void open(final LogBizInfo info, final ArrayList<LogBizInfo> infoList, final Activity context) {
        ArrayList<BaseBizExInfo> data = new ArrayList<>();
        for (LogBizInfo e : infoList) {
            data.add(new BaseBizExInfo(e));
        }
        BaseBizExInfo _info = new BaseBizExInfo(info);
        open(_info, data, context);
    }

    /**
     * The dialog offers preview only when the file is previewable. Position 1 previews and
     * position 3 starts an authorization request with the file's id, type, rights, name and server
     * code; other positions do nothing here.
     */
    private static void open_showAuthorizeApply_download(final BaseBizExInfo info, final ArrayList<BaseBizExInfo> infoList, final Activity context) {
        OpenDocDialog dialog = new OpenDocDialog(context);
        dialog.preview(isPreviewFiles(info.getfName(), context));
        dialog.apply(true);
        dialog.setText(context.getString(R.string.dialog_open_doc_message_2));
        dialog.OnItemListener(new OpenDocDialog.OnItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 1) {
                    openPreview(info, infoList, context);
                } else if (position == 3)
                    MenuViewListenerImpl.newInstance(context).openAuthorizeApply(info.getFid(), info.getfType(), info.getRights(), info.getfName(), info.getServerCode());
            }
        });
        dialog.show();
    }

    /**
     * Used for media the user may not view. Only position 3 is handled, and it forwards the values
     * captured above to the authorization request.
     */
    private static void open_showAuthorizeApply_preview(BaseBizExInfo info, final Activity context) {
        long fileId = info.getFid();
        int _fileType = info.getfType();
        int _rights = info.getRights();
        String serverCode = info.getServerCode();
        String name = info.getfName();

        OpenDocDialog dialog = new OpenDocDialog(context);
        dialog.setText(context.getString(R.string.dialog_open_doc_message_4));
        dialog.apply(true);
        dialog.OnItemListener(new OpenDocDialog.OnItemListener() {
            @Override
            public void onItemClick(View v, int position) {
                if (position == 3)
                    MenuViewListenerImpl.newInstance(context).openAuthorizeApply(fileId, _fileType, _rights, name, serverCode);
            }
        });
        dialog.show();
    }

    /**
     * Checks the file in the DocOpen directory with isOpenFile. A result of 0 goes straight to
     * DocOpenActivity; any other result shows a dialog where position 1 previews and position 2
     * still opens the document. The fields are copied into finals so the listener can capture
     * them.
     */
    private static void open_download(BaseBizExInfo info, final Activity context) {
        final long fileId = info.getFid();
        final long folderId = info.getParentFolderId();
        final int rights = info.getRights();
        final long size = info.getFileSize();
        final String serverCode = info.getServerCode();
        final String name = info.getfName();
        final String version = info.getVersion();

        File file = new File(FileUtils.DocOpen(), name);
        if (isOpenFile(file, name, context) == 0) {
            openDoc(fileId, name, serverCode, context);
        } else {
            OpenDocDialog dialog = new OpenDocDialog(context);
            dialog.preview(isPreviewFiles(name, context));
            dialog.download(true);
            dialog.setText(context.getString(R.string.dialog_open_doc_message_1));
            dialog.OnItemListener(new OpenDocDialog.OnItemListener() {
                @Override
                public void onItemClick(View v, int position) {
                    if (position == 1)
                        openPreview(fileId, serverCode, name, version, size, folderId, rights, context);
                    else if (position == 2)
                        openDoc(fileId, name, serverCode, context);
                }
            });
            dialog.show();
        }
    }

    /**
     * Builds a one-item list with the type fixed to DOC_TYPE_FILE so the list-based openPreview
     * can be reused; a media preview started this way holds only this file.
     */
    public static void openPreview(long fileId, String serverCode, String name, String version, long fileSize, long parentFolderId, int newFileRights, Activity context) {
        BaseBizExInfo info = new BaseBizExInfo();
        info.setFid(fileId);
        info.setfType(Constant.Doc.DOC_TYPE_FILE);
        info.setServerCode(serverCode);
        info.setfName(name);
        info.setVersion(version);
        info.setFileSize(fileSize);
        info.setParentFolderId(parentFolderId);
        info.setRights(newFileRights);
        ArrayList<BaseBizExInfo> infos = new ArrayList<BaseBizExInfo>();
        infos.add(info);
        openPreview(info, infos, context);
    }

    /**
     * Converts the log entries to BaseBizExInfo the same way the log overload of open does, then
     * delegates.
     */
    public static void openPreview(LogBizInfo info, ArrayList<LogBizInfo> infoList, Activity context) {
        ArrayList<BaseBizExInfo> data = new ArrayList<>();
        for (LogBizInfo e : infoList) {
            data.add(new BaseBizExInfo(e));
        }
        BaseBizExInfo _info = new BaseBizExInfo(info);
        openPreview(_info, data, context);
    }

    /**
     * Routes by extension. Media goes to the media list viewer, audio to VideoActivity, and
     * document, design and text files to PreviewDocActivity; any other type starts nothing. Images
     * and videos are checked first, so a name that matches several categories takes the first
     * matching branch.
     */
    public static void openPreview(BaseBizExInfo info, ArrayList<BaseBizExInfo> infoList, Activity context) {
        final long fileId = info.getFid();
        final String serverCode = info.getServerCode();
        final String name = info.getfName();
        final String version = info.getVersion();
        final long fileSize = info.getFileSize();
        final long parentFolderId = info.getParentFolderId();
        final int rights = info.getRights();
        if (FileUtils.isImageFile(name) || FileUtils.isVideoFile(name)) {
            // PreviewMediaListActivity reads its list as OpenDoc.Items.
            ArrayList<OpenDoc.Items> baseInfoList = new ArrayList<OpenDoc.Items>();
            // Only image and video entries are kept, so non-media items in infoList are left out
            // of the list; data_fileId identifies the selected item among the rest.
            for (BaseBizExInfo _info : infoList) {
                if (FileUtils.isImageFile(_info.getfName()) || FileUtils.isVideoFile(_info.getfName()))
                    baseInfoList.add(new OpenDoc.Items(_info.getFid(), _info.getParentFolderId(), _info.getFileSize(),
                            _info.getRights(), _info.getfName(), _info.getVersion(), _info.getServerCode()));
            }

            Intent intent = new Intent(context, PreviewMediaListActivity.class);
            intent.putParcelableArrayListExtra("data_list", baseInfoList);
            intent.putExtra("data_fileId", fileId);
            context.startActivity(intent);
            context.overridePendingTransition(R.anim.fadein, R.anim.fadeout);
        } else if (FileUtils.isAudioFile(name)) {
            Intent intent = new Intent(context, VideoActivity.class);
            intent.putExtra("data_fileId", fileId);
            intent.putExtra("data_name", name);
            intent.putExtra("data_code", serverCode);
            intent.putExtra("data_version", version);
            intent.putExtra("data_folderId", parentFolderId);
            intent.putExtra("data_rights", rights);
            intent.putExtra("data_source", 1);
            context.startActivity(intent);
            // overridePendingTransition(0, 0) starts VideoActivity without a transition animation.
            context.overridePendingTransition(0, 0);
        } else if (FileUtils.isDocFile(name) || FileUtils.isDesignFile(name)) {
            Intent intent = new Intent(context, PreviewDocActivity.class);
            intent.putExtra("data_fileId", fileId);
            intent.putExtra("data_fileName", name);
            intent.putExtra("data_code", serverCode);
            intent.putExtra("data_version", version);
            intent.putExtra("data_folderId", parentFolderId);
            intent.putExtra("data_rights", rights);
            intent.putExtra("data_size", fileSize);
            context.startActivity(intent);
        } else if (FileUtils.isTextFile(name)) {
            Intent intent = new Intent(context, PreviewDocActivity.class);
            intent.putExtra("data_fileId", fileId);
            intent.putExtra("data_fileName", name);
            intent.putExtra("data_code", serverCode);
            intent.putExtra("data_version", version);
            intent.putExtra("data_folderId", parentFolderId);
            intent.putExtra("data_rights", rights);
            intent.putExtra("data_size", fileSize);
            context.startActivity(intent);
        }
    }

    /**
     * Delegates to the full overload with isEdit set to false.
     */
    public static void openFile(String serverCode, long fileId, long folderId, String fileName, String version, int openFileMode, int refreshType, Activity context) {
        openFile(serverCode, fileId, folderId, fileName, version, openFileMode, refreshType, context, false);
    }

    /**
     * Starts OpenDocService with ACTION_START. refreshType travels under the data_rights key and
     * isEdit under data_wps, so the service has to read those keys.
     */
    public static void openFile(String serverCode, long fileId, long folderId, String fileName, String version, int openFileMode, int refreshType, Activity context, boolean isEdit) {
        Intent intent = new Intent(context, OpenDocService.class);
        intent.setAction(OpenDocService.ACTION_START);
        intent.putExtra("data_code", serverCode);
        intent.putExtra("data_fid", fileId);
        intent.putExtra("data_folderId", folderId);
        intent.putExtra("data_name", fileName);
        intent.putExtra("data_version", version);
        intent.putExtra("data_type", openFileMode);
        intent.putExtra("data_rights", refreshType);
        intent.putExtra("data_wps", isEdit);
        context.startService(intent);
    }

    /**
     * Shares the file once the DecryptHelper callback supplies a result; a null or missing file
     * ends the share silently, and otherwise the file URI is sent through a chooser with the MIME
     * type taken from the name.
     */
    public static void shareFile(long fileId, String serverCode, String fileName, String version, final Activity activity) {
        DecryptHelper.newInstance(fileId, serverCode, fileName, version).setOnDecryptListener(new DecryptHelper.OnDecryptListener() {
            @Override
            public void onDecrypt(File file, String name) {
                if (file == null || !file.exists()) return;

                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                share.setType(MimeType.getType(name));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, ""));
            }
        }).decrypt();
    }

    /**
     * Writes a small text link file named after the item plus ".cld" and shares it. Nothing
     * happens unless both the current server and the item's server resolve. The content holds,
     * between two ClouDoc markers, the current server's local IP, the user id, mode 1 for a file
     * or 2 for a folder, the target server id, the file id and the server code.
     */
    public static void shareCLD(long fileId, int fileType, String fileName, String serverCode, final Activity activity) {
        try {
            ServerInfo server1 = ServerManager.getServer(ServerConfig.code(activity), activity);
            ServerInfo server2 = ServerManager.getServer(serverCode, activity);
            if (server1 == null || server2 == null) return;

            String localIp = server1.getLocalIp();
            int userId = AuthorizationConfig.userId(activity);
            int fileMode = fileType != Constant.Doc.DOC_TYPE_FOLDER ? 1 : 2;
            long serverId = server2.getServerId();

            File cacheDir = FileUtils.links();
            // cacheDir goes to FileUtils.delete before the link file is written, and
            // FileUtils.links() is called again below to supply the target directory.
            FileUtils.delete(cacheDir);

            String content = "ClouDoc " + localIp + " " + userId + " " + fileMode + " " + serverId + " " + fileId + " " + serverCode + " ClouDoc";
            String filename = fileName + ".cld";

            File cacheFile = new File(FileUtils.links(), filename);
            if (FileUtils.copyFile(new ByteArrayInputStream(content.getBytes("UTF-8")), cacheFile)) {
                Intent share = new Intent(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(cacheFile));
                share.setType(MimeType.getType(filename));
                share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                activity.startActivity(Intent.createChooser(share, ""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static int isOpenFile(File file, String name, Activity context) {
        if (MimeType.getType(name).equals("*/*")) return -1;
        if (AppUtils.apps(file, name, context).isEmpty()) return -2;
        return 0;
    }

    /**
     * With no candidate apps it shows the open-doc message dialog and returns false. Otherwise a
     * default app stored for the extension is used if it is still installed; with no stored
     * default and exactly one candidate, that candidate is launched; in every other case
     * AppsDialog lets the user choose. The method then returns true, even when
     * openFileForPackageName reports a failure.
     */
    public static boolean openFile(File file, String name, Activity context, boolean isFinish, AppsDialog.OnPreviewListener onPreviewListener) {
        ArrayList<ResolveInfo> appsList = AppUtils.apps(file, name, context);
        if (appsList.isEmpty()) {
            OpenDocDialog dialog = new OpenDocDialog(context);
            dialog.setText(context.getString(R.string.dialog_open_doc_message_1));
            dialog.show();
            return false;
        }

        String filetype = FileUtils.getFileType(name);
        MimeBizInfo mimeInfo = SQLiteHelper.instance(context).getMimeDao().get(filetype);
        if (mimeInfo != null) {
            String packageName = mimeInfo.getPackageName();
            String className = mimeInfo.getClassName();
            if (AppUtils.isInstalled(context, packageName)) {
                openFileForPackageName(file, name, packageName, className, context);
                // With isFinish set, the calling activity closes through finish after its 500 ms
                // delay.
                if (isFinish) finish(context);
            } else {
                // The stored app is no longer installed, so the chooser is shown with all
                // candidates.
                new AppsDialog(name, file, appsList, context).isFinish(isFinish).OnPreviewListener(onPreviewListener).show();
            }
        } else if (appsList.size() == 1) {
            ResolveInfo info = appsList.get(0);
            String packageName = info.activityInfo.packageName;
            String className = info.activityInfo.name;
            openFileForPackageName(file, name, packageName, className, context);
            if (isFinish) finish(context);
        } else {
            new AppsDialog(name, file, appsList, context).isFinish(isFinish).OnPreviewListener(onPreviewListener).show();
        }
        return true;
    }

    /**
     * Sends ACTION_VIEW to an explicit component with the file URI and the MIME type from the
     * name. Any exception, such as a missing activity, shows a toast and returns false.
     */
    public static boolean openFileForPackageName(File file, String name, String packageName, String className, Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setClassName(packageName, className);
            intent.setDataAndType(Uri.fromFile(file), MimeType.getType(name));
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(context, R.string.toast_file_open_error, Toast.LENGTH_LONG).show();
        }
        return false;
    }

    /**
     * Produces "package-id = data"; toWpsData parses that format back.
     */
    public static String formatWpsData(int id, String data, Context context) {
        return context.getPackageName() + "-" + id + " = " + data;
    }

    /**
     * Returns an empty array when there is no '='. Otherwise it cuts the text before " = ", splits
     * it on '-' and uses the first two parts. Example: "com.bradarel-5 = x" gives ["com.bradarel",
     * "5", "x"].
     */
    public static String[] toWpsData(String str) {
        int positionIndex = str.indexOf("=");
        if (positionIndex == -1) return new String[0];
        else {
            String[] origin = str.substring(0, positionIndex - 1).split("-");
            String pkgName = origin[0];
            String id = origin[1];
            String data = str.substring(positionIndex + 2);
            return new String[]{pkgName, id, data};
        }
    }

    /**
     * 使用WPS打开文件
     */
    public static boolean openFileForWPS(File file, String name, String pkgName, Context context) {
        // The professional package is preferred when it is installed; otherwise the standard
        // package's component is targeted. If that component is absent, startActivity throws and
        // false is returned.
        try {
            Bundle bundle = new Bundle();
            bundle.putString("OpenMode", "Normal"); // 直接打开
            bundle.putBoolean("SendSaveBroad", true); // 发送保存广播
            bundle.putBoolean("SendCloseBroad", true); // 发送关闭广播
            bundle.putString("ThirdPackage", pkgName); // 第三方应用的包名
            bundle.putBoolean("ClearTrace", true);//清除打开记录
            bundle.putBoolean("isScreenshotForbid", true);//禁止截屏

            Intent intent = new Intent();
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            if (AppUtils.isInstalled(context, "com.kingsoft.moffice_pro")) {
                intent.setClassName("com.kingsoft.moffice_pro", "cn.wps.moffice.documentmanager.PreStartActivity2");
            } else {
                intent.setClassName("cn.wps.moffice_eng", "cn.wps.moffice.documentmanager.PreStartActivity2");
            }
            intent.setDataAndType(Uri.fromFile(file), MimeType.getType(name));
            intent.putExtras(bundle);
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * finish Activity
     */
    public static void finish(final Activity activity) {
        // Finishing is posted to the decor view with a 500 ms delay and no exit animation; a null
        // decor view skips finishing.
        final View decorView = activity.getWindow().getDecorView();
        if (decorView == null) return;
        decorView.postDelayed(new Runnable() {

            @Override
            public void run() {
                activity.finish();
                activity.overridePendingTransition(0, 0);
            }
        }, 500);
    }

    /**
     * Returns 1 when a cache record matches this id, version and name and the local file length
     * equals the recorded size. It returns 2 when the file is missing or differs and the requested
     * version is higher than the cached one. Otherwise it returns 0, including for a zero id, an
     * empty version or name, or a parse error. Versions are compared as integers with the dots
     * removed: "2.1" becomes 21 and a cached "1.5" becomes 15, so the result is 2.
     */
    public static int cacheState(long fileId, String version, String name, Context context) {
        try {
            if (fileId == 0 || TextUtils.isEmpty(version) || TextUtils.isEmpty(name)) return 0;
            File file = FileUtils.DocFile(fileId, version, name);
            DocCacheInfo info = SQLiteHelper.instance(context).getDocCacheDao().complete(fileId, version, name);
            if (info == null) return 0;
            else { // 存在数据库缓存
                if (file.exists() && file.length() == info.getSize()) { // 存在本地缓存
                    return 1; // 已缓存(最新)
                }
                int current = Integer.valueOf(version.replace(".", ""));
                String _version = info.getVersion();
                int local = TextUtils.isEmpty(_version) ? 0 : Integer.valueOf(_version.replace(".", ""));
                if (current > local) return 2; // 更新(当前服务器版本大于缓存版本)
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Passes the fixed values 3 and "1.0" together with the file's ids, server code and name.
     */
    public static void upload(String serverCode, long folderId, long fileId, String name, Context context) {
        // IoService takes a new task as one JSON extra under its own start action.
        IoService.upload(3, fileId, folderId, serverCode, "1.0", name, context);
    }

    /**
     * Returns a filesystem path for a file or content URI, or null. A file URI yields its decoded
     * path. A content URI first tries the media DATA column; if that gives nothing, the content is
     * copied into the app cache under the last segment of the URI path. Any other scheme returns
     * null.
     */
    public static String toPath(Uri uri, Context context) {
        if (uri == null) return null;
        String path = null;
        String scheme = uri.getScheme();
        if (scheme == null) return null;
        if (scheme.equals("file")) {
            path = uri.getPath();
            path = Uri.decode(path);
            return path;
        } else if (scheme.equals("content")) {
            try {
                String[] projection = {MediaStore.Images.Media.DATA};
                ContentResolver contentResolver = context.getContentResolver();
                Cursor cursor = contentResolver.query(uri, projection, null, null, null);
                if (cursor == null) return null;
                if (cursor.moveToFirst()) {
                    int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                    if (columnIndex != -1)
                        path = cursor.getString(columnIndex);
                }
                cursor.close();
                if (path == null) {
                    // no file path in the provider: copy the content into the cache directory
                    String fileName = new File(uri.getPath()).getName();
                    File cacheDir = context.getCacheDir();
                    File file = new File(cacheDir, fileName);
                    // The canonical-parent check keeps the copy inside the cache directory: a name
                    // such as ".." resolves outside it, so no copy is made and path stays null.
                    File parent = file.getCanonicalFile().getParentFile();
                    if (parent != null && parent.equals(cacheDir.getCanonicalFile())) {
                        InputStream in = context.getContentResolver().openInputStream(uri);
                        if (FileUtils.copyFile(in, file)) {
                            path = file.getPath();
                        }
                    }
                }
            } catch (Exception e) {
                // An exception leaves path at whatever value was set before it, which is null if
                // the cursor gave no path.
                e.printStackTrace();
            }
        }
        return path;
    }

    /**
     * 设置了仅WiFi且当前不是WiFi网络
     */
    public static boolean isWiFiOn(Context context) {
        return BasicConfig.isSettingWifi(context) && !NetWorkValidator.isWifiNetWork(context);
    }

    public static boolean isExternalOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        // External sharing counts as on only when the server feature value is exactly 1.
        int external = settings.getFeature().getExternal();
        return external == 1;
    }

    /**
     * 是否包含工作流功能
     */
    public static boolean isProcessOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        int process = settings.getFeature().getProcess();
        // Both 1 and 2 count as on for the process feature; any other value counts as off.
        return process == 1 || process == 2;
    }

    public static boolean isNotifyOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        return settings.getSetting().isTemp_file_folder_notify();
    }

    /**
     * 团队文件是否开启
     */
    public static boolean isTeamFilesOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        return settings.getSetting().isShow_company_root();
    }

    /**
     * 我的文件是否开启
     */
    public static boolean isMineFilesOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        return settings.getSetting().isShow_my_root();
    }

    /**
     * 分享到社交工具是否开启
     */
    public static boolean isShareToOn(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        // The server setting disables social sharing, so its value is negated.
        return !settings.getSetting().isDisable_social_app();
    }

    /**
     * 自定义登录提示
     */
    public static String loginRemindText(Context context) {
        ServerSettings settings = ServerManager.getServerSettings(context);
        // The reminder text is returned only when open_login_remind equals 1; any other value
        // returns null.
        int isOpen = settings.getSetting().getOpen_login_remind();
        if (isOpen == 1) return settings.getSetting().getLogin_remind_content();
        return null;
    }

    /**
     * 处理加密文件权限标识
     */
    public static int secretFilter(final int rights) {
        // Removes the 0x100000 flag by subtraction, which only works because secret has just
        // confirmed the bit is set. Example: 1048576 + 2048 becomes 2048.
        if (secret(rights)) return rights - 1048576;
        else return rights;
    }

    public static boolean isUploadRights(long fileId, int rights, String serverCode, Context context) {
        // Special roots come first. -1 needs bit 1 in the account rights for serverCode, and no
        // account counts as 0. -2 always allows upload and -3 never does. Other items need exactly
        // 2048 or bit 0x10. Example: 0x100010 is filtered to 16 and allowed.
        rights = secretFilter(rights);
        if (fileId == -1L) {
            LoginAccountInfo accountInfo = AuthorizationConfig.account(serverCode, context);
            int serverRights = accountInfo != null ? accountInfo.getRights() : 0;
            return (serverRights & 1) == 1;
        } else if (fileId == -2L) {
            return true;
        } else if (fileId == -3L) {
            return false;
        } else if (rights == 2048) {
            return true;
        } else {
            return (rights & 0x10) == 16;
        }
    }

    public static boolean onlyPreviewRights(int sysFuncRights) {
        sysFuncRights = secretFilter(sysFuncRights);
        // Only the filtered values 0, 1, 4 and 6 count as preview-only; every other value,
        // including any with higher bits set, returns false.
        if (sysFuncRights == 0) return true;
        if (sysFuncRights == 1) return true;
        if (sysFuncRights == 4) return true;
        if (sysFuncRights == 6) return true;
        return false;
    }

    /**
     * Every item must be full (2048 after filtering) or carry both bit 8 and bit 0x20. One failing
     * item fails the whole selection, and an empty list returns true.
     */
    public static boolean copyRights(ArrayList<BaseBizExInfo> values) {
        ArrayList<Integer> rights = new ArrayList<>();
        for (BaseBizExInfo info : values) {
            rights.add(info.getRights());
        }

        for (int sysFuncRights : rights) {
            sysFuncRights = secretFilter(sysFuncRights);
            boolean full = sysFuncRights == 2048;
            boolean isCopyTo = (sysFuncRights & 8) == 8;
            boolean isMoveTo = (sysFuncRights & 0x20) == 32;
            if (!full && (!isCopyTo || !isMoveTo)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every item must be full or carry bits 0x20, 0x80 and 8 together. One failing item fails the
     * whole selection, and an empty list returns true.
     */
    public static boolean moveRights(ArrayList<BaseBizExInfo> values) {
        ArrayList<Integer> rights = new ArrayList<>();
        for (BaseBizExInfo info : values) {
            rights.add(info.getRights());
        }

        for (int sysFuncRights : rights) {
            sysFuncRights = secretFilter(sysFuncRights);
            boolean full = sysFuncRights == 2048;
            boolean isMoveTo = (sysFuncRights & 0x20) == 32;
            boolean isDelete = (sysFuncRights & 0x80) == 128;
            boolean isCopyTo = (sysFuncRights & 8) == 8;
            if (!full && (!isMoveTo || !isDelete || !isCopyTo)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Every item must be full or carry bit 0x80; an empty list returns true.
     */
    public static boolean deleteRights(ArrayList<BaseBizExInfo> values) {
        ArrayList<Integer> rights = new ArrayList<>();
        for (BaseBizExInfo info : values) {
            rights.add(info.getRights());
        }
        for (int sysFuncRights : rights) {
            sysFuncRights = secretFilter(sysFuncRights);
            boolean full = sysFuncRights == 2048;
            boolean isDelete = (sysFuncRights & 0x80) == 128;
            if (!full && !isDelete) {
                return false;
            }
        }

        return true;
    }

    /**
     * 旧权限模式
     */
    public static boolean isOldRights(String serverCode, Context context) {
        ServerSettings settings;
        // Settings for the current server are read directly, and any other server code is looked
        // up by code; missing settings give false.
        if (ServerConfig.code(context).equals(serverCode)) {
            settings = ServerManager.getServerSettings(context);
        } else { // 根据网站编号
            settings = ServerManager.getServerSettingsByCode(serverCode, context);
        }
        return (settings != null && settings.getSetting().isOld_right());
    }

    /**
     * 是否下载文件(判定包含privilege)
     */
    public static boolean isDownloadRights(int sysFuncRights) {
        // 510, 1022 and 2048 are accepted as exact values before the bit-8 test. 510 and 1022
        // already have bit 8 set, so only 2048 changes the outcome. This mask is not passed
        // through secretFilter.
        if (sysFuncRights == 510) return true;
        if (sysFuncRights == 1022) return true;
        if (sysFuncRights == 2048) return true;
        return (sysFuncRights & 8) == 8;
    }

    /**
     * 是否具有编辑权限(判定包含privilege)
     */
    public static boolean isEditRights(int sysFuncRights) {
        // Uses the same exact values as isDownloadRights; 510 and 1022 already have bit 0x40 set,
        // so again only 2048 changes the outcome.
        if (sysFuncRights == 510) return true;
        if (sysFuncRights == 1022) return true;
        if (sysFuncRights == 2048) return true;
        // 编辑
        return (sysFuncRights & 0x40) == 64;
    }

    /**
     * In old-rights mode, single old values map to new masks: 4 to 1, 32 to 6, 1 to 270, 2 to 510,
     * 8 to 1022 and 16 to 2048. Any other value, and every value when isOldRights is false, passes
     * through unchanged. Example: old 2 becomes 510, which isDownloadRights and isEditRights both
     * accept.
     */
    public static int makeRights(int sysFuncRights, boolean isOldRights) {
        if (isOldRights) {
            if (sysFuncRights == 4) return 1;
            if (sysFuncRights == 32) return 6;
            if (sysFuncRights == 1) return 270;
            if (sysFuncRights == 2) return 510;
            if (sysFuncRights == 8) return 1022;
            if (sysFuncRights == 16) return 2048;
        }
        return sysFuncRights;
    }

    public static boolean secret(int sysFuncRights) {
        // Tests the 0x100000 bit (1048576), which secretFilter removes before the other rights
        // checks.
        return (sysFuncRights & 0x100000) == 1048576;
    }
}
