package com.bradarel.activity.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Process;

import androidx.core.content.FileProvider;

import com.bradarel.activity.LoginActivity;
import com.bradarel.activity.MainActivity;
import com.bradarel.activity.StartActivity;
import com.bradarel.Constant;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.model.ExchangePreLaunchResult;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.utils.SettingsUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Navigation of the app (sign-in, main screen, restart), sharing, HTML text and the rights
 * checks of the newest screens.
 */
public class ActivityUtils {

    /** Authority of the app's FileProvider. */
    private static final String PROVIDER = "com.bradarel.provider";
    /** Bit that marks a confidential item; the rights checks leave it out. */
    private static final int RIGHTS_SECRET = 0x100000;
    /** Rights value of a reader with full access to an item. */
    private static final int RIGHTS_READ_ALL = 2048;

    /** Opens the sign-in screen in a new task. */
    public static void startLoginActivity(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /** Opens the sign-in screen in a new task with the account filled in. */
    public static void startLoginActivity(Context context, String account) {
        Intent intent = new Intent(context, LoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(LoginActivity.DATA_ACCOUNT, account);
        intent.putExtra(LoginActivity.DATA_PASSWORD, "");
        context.startActivity(intent);
    }

    /**
     * Asks for a sign-in and comes back: the sign-in screen reports the result to
     * {@code activity} under {@code requestCode} instead of opening the main screen.
     */
    public static void startLoginActivity(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra(LoginActivity.data_result, true);
        activity.startActivityForResult(intent, requestCode);
    }

    /** Opens the main screen as the only screen of the task and closes {@code activity}. */
    public static void startMainActivity(Activity activity) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
        activity.overridePendingTransition(0, 0);
    }

    /** Stores the language and starts the app again so every screen takes it. */
    public static void restartApplicationFromLanguage(String language, Context context) {
        Preferences.Basic.setLanguage(language, context);
        restartApplication(context);
    }

    /** Stores the font scale and starts the app again. */
    public static void restartApplicationFromFont(float scale, Context context) {
        Preferences.Basic.setFontSize(scale, context);
        restartApplication(context);
    }

    /** Stores the screen orientation and starts the app again. */
    public static void restartApplicationFromOrientation(int orientation, Context context) {
        Preferences.Basic.setOrientation(context, orientation);
        restartApplication(context);
    }

    private static void restartApplication(Context context) {
        Intent intent = new Intent(context, StartActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
        context.sendBroadcast(new Intent("com.bradarel.broadcast.exit"));
    }

    /** Shares a link file (.cld) with other apps. */
    public static void shareLink(Context context, File file) {
        share(context, file, "application/cld", null);
    }

    /** Shares a file with other apps under the given name. */
    public static void shareFile(Context context, File file, String fileName) {
        share(context, file, "*/*", fileName);
    }

    private static void share(Context context, File file, String type, String title) {
        Uri uri = FileProvider.getUriForFile(context, PROVIDER, file);
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType(type);
        send.putExtra(Intent.EXTRA_STREAM, uri);
        if (title != null) send.putExtra(Intent.EXTRA_SUBJECT, title);
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        Intent chooser = Intent.createChooser(send, title);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** Shares the text of an external link with other apps. */
    public static void shareExternal(Context context, String content) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, content);
        Intent chooser = Intent.createChooser(send, null);
        chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(chooser);
    }

    /** A page with a device-width viewport around the given HTML. */
    public static String toHtml(String content) {
        Document doc = Jsoup.parse(content == null ? "" : content);
        doc.head().append("<meta name='viewport' content='width=device-width, initial-scale=1.0', charset='UTF-8'>");
        return doc.html();
    }

    /** Plain text as HTML that keeps its line breaks, tabs and spaces. */
    public static String makeHtml(String text) {
        String html = text == null ? "" : text;
        html = html.replace("\n", "<br>");
        html = html.replace("\t", "&nbsp;");
        html = html.replace(" ", "&nbsp;");
        return "<div style='width:100%; text-align:left; margin-left:2px; color:#333333; font-size:16px'>" + html + "</div>";
    }

    private static int secretFilter(int rights) {
        return (rights & RIGHTS_SECRET) == RIGHTS_SECRET ? rights - RIGHTS_SECRET : rights;
    }

    /** Preview right (0x4), or full reader access. */
    public static boolean isExistPreviewRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x4) == 0x4;
    }

    /** Download right (0x8), or full reader access. */
    public static boolean isExistDownloadRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x8) == 0x8;
    }

    /** Modify right (0x40), or full reader access. */
    public static boolean isExistEditRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x40) == 0x40;
    }

    /** External-link right (0x100), or full reader access. */
    public static boolean isExistExternalRights(int rights) {
        rights = secretFilter(rights);
        return rights == RIGHTS_READ_ALL || (rights & 0x100) == 0x100;
    }

    /**
     * Upload right into the folder {@code pId}: the team root (-1) follows the account's own
     * rights (bit 1), "my documents" (-2) always allows, project documents (-3) never; any other
     * folder needs full reader access or the upload bit (0x10).
     */
    public static boolean isExistUploadRights(long pId, int rights, String code, Context context) {
        rights = secretFilter(rights);
        if (pId == -1L) {
            return (Preferences.Auth.getAccessUserRights(code, context) & 1) != 0;
        } else if (pId == -2L) {
            return true;
        } else if (pId == -3L) {
            return false;
        } else if (rights == RIGHTS_READ_ALL) {
            return true;
        }
        return (rights & 0x10) == 0x10;
    }

    /** Only display or preview rights: the exact values 0, 1, 4 and 6 once the secret bit is out. */
    public static boolean isOnlyPreviewRights(int rights) {
        rights = secretFilter(rights);
        return rights == 0 || rights == 1 || rights == 4 || rights == 6;
    }

    /** Rights of the preview group: display and preview. */
    public static int getPreviewGroupRights() {
        return Constant.Doc.Right.GROUP_PREVIEW;
    }

    /** Rights of the read (download) group; with print when the server grants printing. */
    public static int getDownloadGroupRights(String code, Context context) {
        return SettingsUtils.isEnablePrintRights(code, context)
                ? Constant.Doc.Right.GROUP_DOWNLOAD_PRINT : Constant.Doc.Right.GROUP_DOWNLOAD;
    }

    /** Rights of the write group; with print when the server grants printing. */
    public static int getWriteGroupRights(String code, Context context) {
        return SettingsUtils.isEnablePrintRights(code, context)
                ? Constant.Doc.Right.GROUP_WRITE_PRINT : Constant.Doc.Right.GROUP_WRITE;
    }

    /** Rights of the full (share) group; with print when the server grants printing. */
    public static int getShareGroupRights(String code, Context context) {
        return SettingsUtils.isEnablePrintRights(code, context)
                ? Constant.Doc.Right.GROUP_SHARE_PRINT : Constant.Doc.Right.GROUP_SHARE;
    }

    /** The signed-in account of server {@code code} manages the company documents. */
    public static boolean isCompanyDocumentManager(String code, Context context) {
        return (Preferences.Auth.getAccessUserRights(code, context) & Constant.Doc.Right.RIGHT_COMPANY_DOCUMENT) != 0;
    }

    /** Item status: logically deleted (in the recycle bin). */
    public static boolean isDelete(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.DELETE) != 0;
    }

    /** Item status: in the user's favourites. */
    public static boolean isFavorite(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.FAVORITE) != 0;
    }

    /** Item status: followed, for downloads or for changes. */
    public static boolean isInterest(long itemStatus) {
        return (itemStatus & (Constant.Doc.Status.INTEREST_DOWNLOAD | Constant.Doc.Status.INTEREST_MODIFY)) != 0;
    }

    /** Item status: opened for editing by several people at once. */
    public static boolean isMultipleEditor(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.EDITOR_MULTIPLE) != 0;
    }

    /** Item status: the user is a document manager of this item. */
    public static boolean isDocumentManager(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.DOCUMENT_MANAGER) != 0;
    }

    /** Item status: being signed. */
    public static boolean isSigning(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.SIGNING) != 0;
    }

    /** Item status: the external channel may not create folders or upload here. */
    public static boolean isDisableExternal(long itemStatus) {
        return (itemStatus & Constant.Doc.Status.EXTERNAL_DISABLED_CREATE) != 0;
    }

    /** The file is in an approval process. */
    public static boolean isProcess(long processId, String code, Context context) {
        return processId > 0;
    }

    /**
     * Files that can only be downloaded, not edited on line: every type but the office documents
     * and plain text.
     */
    public static boolean isOnlyDownloadRights(String fileName) {
        if (fileName == null) return true;
        int dot = fileName.lastIndexOf('.');
        String extension = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (extension) {
            case "doc": case "docx": case "wps": case "xls": case "xlsx": case "et":
            case "ppt": case "pptx": case "dps": case "txt":
                return false;
            default:
                return true;
        }
    }

    /**
     * The server's id of an item: "d" for a file (type 1) or "f" for a folder (type 2), the
     * item's id and the server's id, as "d123-1".
     */
    public static String getItemId(long serverId, long id, int type) {
        return (type == Constant.Doc.DOC_TYPE_FILE ? "d" : "f") + id + "-" + serverId;
    }

    /** {@link #getItemId(long, long, int)} for the server with code {@code code}. */
    public static String getItemId(String code, long id, int type, Context context) {
        ServerInfo server = Preferences.Connect.getServer(code, context);
        return getItemId(server == null ? 0 : server.serverId, id, type);
    }

    /** Name of the folder an item is in: the last part of its path "A/B/C". */
    public static String getParentFileName(String pathString) {
        if (pathString == null) return "";
        String path = pathString;
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        int slash = path.lastIndexOf('/');
        return slash < 0 ? path : path.substring(slash + 1);
    }

    /** Name of the item's secret level, or null when it has none. */
    public static String getSecretName(FileInfo info) {
        return info.secretInfo == null ? null : info.secretInfo.secretName;
    }

    /** Secret level a user needs for the item: 1 for a confidential item, else 0. */
    public static int getSecretLevel(FileInfo info) {
        return (info.rights & Constant.Doc.Right._SECRET) != 0 ? 1 : 0;
    }

    /** Ids of the checked items: [0] files, [1] folders, [2] links. */
    public static ArrayList<long[]> getLongArray(ArrayList<FileInfo> list) {
        ArrayList<Long> files = new ArrayList<>();
        ArrayList<Long> folders = new ArrayList<>();
        ArrayList<Long> links = new ArrayList<>();
        for (FileInfo info : list) {
            if (info.linkId > 0) {
                links.add(info.linkId);
            } else if (info.fType == Constant.Doc.DOC_TYPE_FILE) {
                files.add(info.fId);
            } else {
                folders.add(info.fId);
            }
        }
        ArrayList<long[]> result = new ArrayList<>();
        result.add(toArray(files));
        result.add(toArray(folders));
        result.add(toArray(links));
        return result;
    }

    private static long[] toArray(ArrayList<Long> list) {
        long[] array = new long[list.size()];
        for (int i = 0; i < array.length; i++) array[i] = list.get(i);
        return array;
    }

    /** The files (type 1) of a list, with what the user may do with each. */
    public static ArrayList<SimpleFileInfo> getSimpleFileList(ArrayList<FileInfo> list) {
        ArrayList<SimpleFileInfo> result = new ArrayList<>();
        for (FileInfo info : list) {
            if (info.fType != Constant.Doc.DOC_TYPE_FILE) continue;
            result.add(SimpleFileInfo.newInstance(info.fId, info.fileSize, info.fName, info.version,
                    info.serveCode, info.rights, false));
        }
        return result;
    }

    /**
     * Folder ids from the space root down to the item: the numbers of its path (separated by "/"
     * or "|"), then the item itself.
     */
    public static ArrayList<Long> toPathList(Context context, String path, int ownerId, long fId) {
        ArrayList<Long> list = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("[/|]")) {
                try {
                    if (!part.trim().isEmpty()) list.add(Long.parseLong(part.trim()));
                } catch (NumberFormatException ignored) {
                    // names in a path are not ids
                }
            }
        }
        if (list.isEmpty() || list.get(list.size() - 1) != fId) list.add(fId);
        return list;
    }

    /**
     * Exchange is offered for what the server allows for the connection (getAllowApplyDocIdList,
     * stored per code): an allowed file, an allowed folder, or anything inside one.
     */
    public static boolean isDisplayExchangeMenu(Context context, String code, boolean isFile, ArrayList<Long> pathList) {
        if (pathList == null || pathList.isEmpty()) return false;
        long id = pathList.get(pathList.size() - 1);
        for (ExchangePreLaunchResult exchange : Preferences.Basic.getExchangeList(context)) {
            if (!code.equals(exchange.code) || exchange.data == null) continue;
            if (isFile && exchange.data.fileIds != null && exchange.data.fileIds.contains(id)) return true;
            if (exchange.data.folderIds == null) continue;
            for (Long folder : pathList) {
                if (exchange.data.folderIds.contains(folder)) return true;
            }
        }
        return false;
    }
}
