/*
 * Opens server documents and local files from lists, dialogs and menus. A file is opened by id in
 * three steps: getFileInfo sends an asynchronous FolderListWebService request, GetFileInfoCallback
 * checks the result code, and the listener builds a SimpleFileInfo. open then picks between
 * PreviewListActivity and OpenDocActivity, using the user's open-mode preference and the item's
 * rights. Downloaded copies go to other apps through content or file URIs, using a per-type app
 * saved in the SQLite mime table, a single resolver or a chooser dialog. Helpers also pack and
 * unpack callback strings, turn URIs into paths and files into media URIs, and open folders;
 * mItems is the one list shared between calls.
 */
package com.bradarel.utils;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.bradarel.Constant;
import com.bradarel.R;
import com.bradarel.activity.MenuViewListenerImpl;
import com.bradarel.activity.files.OpenDocActivity;
import com.bradarel.activity.files.PreviewMediaListActivity;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.activity.files.PreviewListActivity;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.activity.works.AuthorizeDocApplyActivity;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.ServerInfo;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.dao.SQLite;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.model.biz.LogBizInfo;
import com.bradarel.model.biz.MimeBizInfo;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileInfoResult;
import com.bradarel.model.folder.SimpleFileInfo;
import com.bradarel.service.ObserverService;
import com.bradarel.widget.AppsDialog;
import com.bradarel.widget.dialog.ApplicationDialog;
import com.bradarel.widget.dialog.MessageDialog;
import com.bradarel.widget.dialog.OpenDocDialog;
import com.google.common.collect.Lists;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds no instance state: every method and nested class is static, and the lists handed between
 * calls live in static fields.
 */
public class OpenDoc {
    // app配置页的CODE
    public static final int CODE_REQUEST_SETTING_APK = 10000;
    /**
     * FileProvider authority used by every content-URI branch. It must match the provider declared
     * in the manifest, or getUriForFile throws and the callers fall into their catch blocks.
     * toPath declares a local variable of the same name that hides this field.
     */
    public static final String authority = "com.bradarel.provider";

    /**
     * isExistCacheFile only ever returns none or normal, so callers comparing against dated never
     * match a result from it.
     */
    public enum CacheFile {
        none, normal, dated
    }

    /**
     * 判断缓存文件是否存在(文件名，大小一致)
     *
     * @return 真:存在
     */
    public static boolean isExistFile(long fId, long fileSize, String version, String name, Context context) {
        // True only for the normal case: the cached copy exists and its byte length equals
        // fileSize.
        return isExistCacheFile(fId, fileSize, version, name, context) == CacheFile.normal;
    }

    /**
     * Returns none at once for a zero id or a null version or name. Otherwise it looks up the
     * cached download, which is keyed by id, version and name, so a new version resolves to a
     * different file. A size mismatch also gives none: for example, expected 1000 bytes with 1024
     * on disk. Exceptions are logged and also give none, so callers cannot tell a failure from a
     * cache miss.
     */
    public static CacheFile isExistCacheFile(long fId, long fileSize, String version, String name, Context context) {
        try {
            if (fId == 0 || version == null || name == null) {
                return CacheFile.none;
            }

            // The size check below is the only integrity test; a file with the same length but
            // different contents still counts as normal.
            File file = Cache.getDownloadFile(context, fId, version, name);
            if (file.exists() && file.length() == fileSize) {
                return CacheFile.normal;
            }
            return CacheFile.none;
        } catch (Exception e) {
            Logger.e(OpenDoc.class.getName(), e);
        }
        return CacheFile.none;
    }

    /** The activity in front (app.Application keeps it), or null. */
    public static Activity activity(android.app.Application application) {
        return com.bradarel.app.Application.getTopActivity(application);
    }

    public static void open(long fId, String code, Activity activity) {
        // Same as the four-argument overload with edit set to false.
        open(fId, code, false, activity);
    }

    public static void open(long fId, String code, boolean edit, Activity activity) {
        // Returns at once; the lambda runs later, and only after a successful lookup. On errors
        // GetFileInfoCallback shows a toast and nothing is opened. If the server or service cannot
        // be resolved, nothing happens at all.
        getFileInfo(fId, code, activity, info -> {
            // The caller's code is stored in the item, not the server's copy in info.serveCode, so
            // later requests go to the server the caller named.
            SimpleFileInfo item = SimpleFileInfo.newInstance(info.fId, info.fileSize, info.fName, info.version, code, info.rights, edit);
            open(item, activity);
        });
    }

    /**
     * 打开预览页面，预览同目录文件
     */
    public static void openPreview(long fId, String code, Activity activity) {
        // Same lookup as open, but it always goes to the preview list and never checks the
        // open-mode preference or the rights flag; edit is forced to false.
        getFileInfo(fId, code, activity, info -> {
            SimpleFileInfo item = SimpleFileInfo.newInstance(info.fId, info.fileSize, info.fName, info.version, code, info.rights, false);
            openPreview(item, activity);
        });
    }

    public static void open(SimpleFileInfo item, Activity activity) {
        // A one-element list, so the opener has no neighbouring files to page through.
        open(item.id, Lists.newArrayList(item), activity);
    }

    /**
     * Linear search that returns the first item with a matching id, so with duplicate ids the
     * earlier entry wins. It returns null when no item matches, and callers treat that as "do
     * nothing".
     */
    private static SimpleFileInfo getSimpleFileInfo(long fileId, ArrayList<SimpleFileInfo> fileList) {
        for (SimpleFileInfo item : fileList) {
            if (item.id == fileId) return item;
        }
        return null;
    }

    /**
     * 打开文件：优先判断是否可以预览
     * 普通文件走预览
     */
    public static void open(long fileId, ArrayList<SimpleFileInfo> fileList, Activity activity) {
        // An id that is not in the list makes the whole open call a silent no-op, with no toast or
        // dialog.
        SimpleFileInfo item = getSimpleFileInfo(fileId, fileList);
        if (item == null) {
            return;
        }

        // 配置：优先打开方式(0:优先预览)
        int openType = Preferences.Basic.getFileOpenModel(activity);
        // Only the preview mode looks at rights and format; any other mode goes straight to
        // OpenDocActivity with read set to false.
        if (openType == Constant.OpenModel.preview) {
            // 判断是否可以预览
            String fileName = item.name;
            String code = item.code;
            // Both must hold: the item's preview flag, which comes from its rights, and support
            // for the file name's format in the connected server's preview formats.
            boolean allowRead = item.preview && isPreviewFiles(fileName, activity);
            if (allowRead) {
                openPreview(fileId, fileList, activity);
            } else if (item.preview == false) {
                MessageDialog dialog = new MessageDialog(activity);
                dialog.setMessage(R.string.toast_open_error_rights);
                dialog.setPositive(R.string.menu_authorize_apply);
                dialog.OnItemClickListener(new MessageDialog.OnItemClickListener() {
                    @Override
                    public void onPositive() {
                        // The two 1s are the apply type and the requested right passed on to the
                        // authorisation request. The last argument is the item's server code.
                        MenuViewListenerImpl.newInstance(activity).openAuthorizeApply(fileId, 1, 1, fileName, code);
                    }

                    @Override
                    public void onNegative() {

                    }
                });
                // Nothing is opened here; the request screen starts only if the user taps the
                // positive button, and the negative button just closes the dialog.
                dialog.show();
            } else {
                // 打开文件
                openDoc(item.id, item.name, item.code, item.edit, false, activity);
            }
        } else {
            // 打开文件
            openDoc(item.id, item.name, item.code, item.edit, false, activity);
        }
    }

    /** A row of the middle generation's lists as the opener takes it (a copy of the item). */
    public static BaseBizExInfo make(BaseBizExInfo info) {
        return new BaseBizExInfo(info);
    }

    /** The files of a middle-generation list (folders left out), for the viewer to page through. */
    public static ArrayList<BaseBizExInfo> makeToBase(ArrayList<BaseBizExInfo> list) {
        ArrayList<BaseBizExInfo> files = new ArrayList<>();
        for (BaseBizExInfo info : list) {
            // Only rows whose type equals DOC_TYPE_FILE are copied; folders and any other types
            // are dropped.
            if (info.getfType() == Constant.Doc.DOC_TYPE_FILE) {
                files.add(make(info));
            }
        }
        return files;
    }

    /** The files of an operation-log list, as makeToBase takes a folder's. */
    public static ArrayList<BaseBizExInfo> makeToLog(ArrayList<LogBizInfo> list) {
        // The copy into an ArrayList of the base type is needed because ArrayList is invariant,
        // and it only compiles because LogBizInfo is a subtype of BaseBizExInfo.
        return makeToBase(new ArrayList<BaseBizExInfo>(list));
    }

    /** Opens a file of a middle-generation list, with the list's files beside it. */
    public static void open(BaseBizExInfo item, ArrayList<BaseBizExInfo> list, Activity activity) {
        // Every row becomes a SimpleFileInfo with edit set to false, folders included, since
        // nothing is filtered here; the preview filter in openPreview later narrows the list by
        // extension.
        ArrayList<SimpleFileInfo> files = new ArrayList<>();
        for (BaseBizExInfo info : list) {
            files.add(SimpleFileInfo.newInstance(info.getFid(), info.getFileSize(), info.getfName(),
                    info.getVersion(), info.getServerCode(), info.getRights(), false));
        }
        // If the tapped item is not in the list, it is put first; otherwise the lookup in open
        // would fail and the tap would do nothing.
        if (getSimpleFileInfo(item.getFid(), files) == null) {
            files.add(0, SimpleFileInfo.newInstance(item.getFid(), item.getFileSize(), item.getfName(),
                    item.getVersion(), item.getServerCode(), item.getRights(), false));
        }
        open(item.getFid(), files, activity);
    }

    /**
     * Sends no edit or read extras, so OpenDocActivity gets whatever defaults it uses for absent
     * booleans.
     */
    public static void openDoc(long fId, String name, String code, Activity activity) {
        Intent intent = new Intent(activity, OpenDocActivity.class);
        intent.putExtra("data_fileId", fId);
        intent.putExtra("data_name", name);
        intent.putExtra("data_code", code);
        activity.startActivity(intent);
    }

    /**
     * The extra keys must match the ones OpenDocActivity reads; renaming one on either side
     * silently drops that value.
     */
    public static void openDoc(long fId, String name, String code, boolean edit, boolean read, Activity activity) {
        Intent intent = new Intent(activity, OpenDocActivity.class);
        intent.putExtra("data_fileId", fId);
        intent.putExtra("data_name", name);
        intent.putExtra("data_code", code);
        intent.putExtra("data_edit", edit);
        intent.putExtra("data_read", read);
        activity.startActivity(intent);
    }


    /**
     * 打开预览
     */
    public static void openPreview(SimpleFileInfo item, Activity activity) {
        openPreview(item.id, Lists.newArrayList(item), activity);
    }

    /**
     * 打开预览页面，预览同目录文件
     */
    public static void openPreview(long fileId, ArrayList<SimpleFileInfo> fileList, Activity activity) {
        // The list is narrowed to names ending in the tapped file's type or that type plus "x".
        // For example, if getFileType gives "doc" for "plan.doc", then both "a.doc" and "b.docx"
        // stay and "c.pdf" goes. Only the list entries are lowercased, not the format.
        SimpleFileInfo item = getSimpleFileInfo(fileId, fileList);
        if (item == null) return;
        String format = FileUtils.getFileType(item.name);
        ArrayList<SimpleFileInfo> previews = new ArrayList<>();
        for (SimpleFileInfo it : fileList) {
            String name = it.name.toLowerCase(Locale.getDefault());
            if (name.endsWith(format) || name.endsWith(format + "x")) {
                previews.add(it);
            }
        }

        // Logs the whole serialized list at error level on every preview.
        Logger.e(fileId + " - " + Json.toJson(previews));

        Intent intent = new Intent(activity, PreviewListActivity.class);
        // The list travels as one JSON string, so its size adds directly to the intent's parcel;
        // data_current_id tells the activity which entry to show first.
        intent.putExtra("data_list", Json.toJson(previews));
        intent.putExtra("data_current_id", fileId);
        activity.startActivity(intent);
    }

    /**
     * 打开权限申请界面
     *
     * @param fId     文件ID
     * @param type    申请类型
     * @param action  申请的权限
     * @param name    文件名
     * @param code    文件所在服务器的编码
     */
    public static void openAuthorizeApply(long fId, int type, int action, String name, String code, Context context) {
        // Used both directly and from the permission dialog. The extra keys, including data_rights
        // for the requested action, must match what AuthorizeDocApplyActivity reads.
        Intent intent = new Intent(context, AuthorizeDocApplyActivity.class);
        intent.putExtra("data_fId", fId);
        intent.putExtra("data_type", type);
        intent.putExtra("data_rights", action);
        intent.putExtra("data_name", name);
        intent.putExtra("data_code", code);
        context.startActivity(intent);
    }

    /**
     * 判断文件格式是否支持预览
     *
     * @param fileType 文件名
     * @return 真:预览
     */
    public static boolean isPreviewFiles(String fileType, Context context) {
        // Despite its name, the argument is the file name; the check is delegated to the preview
        // formats stored for the connected server.
        return Preferences.Connect.isSupportPreviewFormat(fileType, context);
    }

    /**
     * 通过第三方打开文件
     *
     * @param file      将要打开的文件的路径(本地目录)
     * @param suffix    文件名
     * @param context   调用者的Context
     * @return 是否能打开文件
     */
    public static boolean openFile(File file, String suffix, Activity context) {
        try {
            if (Build.VERSION.SDK_INT > 23) {
                Uri contentUri = FileProvider.getUriForFile(context, authority, file);
                Intent openFile = new Intent();
                openFile.setAction(Intent.ACTION_VIEW);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openFile.setDataAndType(contentUri, MimeType.getType(suffix));
                context.startActivity(openFile);
            } else {
                Intent openFile = new Intent();
                openFile.setAction(Intent.ACTION_VIEW);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                openFile.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                openFile.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openFile.addCategory(Intent.CATEGORY_DEFAULT);
                openFile.setDataAndType(Uri.fromFile(file), MimeType.getType(suffix));
                context.startActivity(openFile);
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.toast_open_file_error, Toast.LENGTH_LONG).show();
            Logger.e(OpenDoc.class.getName(), e);
        }
        return false;
    }

    /**
     * The middle generation's opening of a downloaded copy: the app saved for its type when still
     * installed, the only app that takes it, or a chooser (with a preview row when listener is
     * given). False only when no app takes the file. isFinish closes the activity once opened.
     */
    public static boolean openFile(File file, String suffix, Activity activity, boolean isFinish, AppsDialog.OnItemClickListener listener) {
        // The resolvers are checked first so that a saved app is never launched for a type that
        // nothing on the device claims.
        ArrayList<ResolveInfo> apps = AppUtils.apps(file, suffix, activity);
        if (apps.isEmpty()) {
            OpenDocDialog dialog = new OpenDocDialog(activity);
            dialog.setText(activity.getString(R.string.dialog_open_doc_message_1));
            dialog.show();
            return false;
        }
        // The saved app is used only while it is still installed. When a saved app is uninstalled,
        // the chooser is shown even if only one resolver remains, because the single-app shortcut
        // needs mime to be null.
        MimeBizInfo mime = SQLite.instance(activity).getMimeDao().get(FileUtils.getFileType(suffix));
        if (mime != null && AppUtils.isInstalled(activity, mime.getPackageName())) {
            openFileForPackageName(file, suffix, mime.getPackageName(), mime.getClassName(), null, activity);
            // Closing is delayed through finish, so the external app has time to come forward
            // first.
            if (isFinish) finish(activity);
        } else if (mime == null && apps.size() == 1) {
            ResolveInfo info = apps.get(0);
            openFileForPackageName(file, suffix, info.activityInfo.packageName, info.activityInfo.name, null, activity);
            if (isFinish) finish(activity);
        } else {
            // When isFinish is true the dialog takes over closing, and the listener may be null;
            // the outcome is reported as true because apps exist, whether or not the user picks
            // one.
            new AppsDialog(suffix, file, apps, activity).isFinish(isFinish).onItemClickListener(listener).show();
        }
        return true;
    }

    /**
     * The middle generation's opening from DocOpenActivity: ObserverService copies the downloaded
     * file, opens it and watches it; mode 2 opens for editing.
     */
    public static void openFile(String code, long fileId, long folderId, String name, String version, int mode, int rights, Activity activity) {
        ObserverService.start(code, fileId, folderId, version, name, mode, rights, activity);
    }

    /** Hands a list too long for an intent to PreviewMediaListActivity; it takes and clears it. */
    public static final ArrayList<Items> mItems = new ArrayList<>();

    /**
     * The middle generation's preview: pictures and videos in PreviewMediaListActivity with the
     * list's other pictures and videos to swipe through; other files as activity.h.UIHelper shows them.
     */
    public static void openPreview(Items item, ArrayList<Items> items, Activity activity) {
        // The tapped file decides the route. Only an image or video gets the swipe list, which
        // then holds every image and video in items, in list order. Any other file skips mItems
        // and gets the single-file preview.
        if (FileUtils.isImageFile(item.name) || FileUtils.isVideoFile(item.name)) {
            mItems.clear();
            for (Items it : items) {
                if (FileUtils.isImageFile(it.name) || FileUtils.isVideoFile(it.name)) mItems.add(it);
            }
            Intent intent = new Intent(activity, PreviewMediaListActivity.class);
            // Only the id is passed; the activity finds the entry in mItems, so the tapped item
            // must be in items as well as passing the type check.
            intent.putExtra(PreviewMediaListActivity.DATA_FILE_ID, item.id);
            activity.startActivity(intent);
        } else {
            UIHelper.openPreview(item.id, item.code, item.name, item.version, item.size, item.folderId, item.rights, activity);
        }
    }

    /** One file of the middle generation's preview lists. */
    public static class Items implements Parcelable {
        public long id;
        public long folderId;
        public long size;
        public int rights;
        public String name;
        public String version;
        public String code;

        public Items(long id, long folderId, long size, int rights, String name, String version, String code) {
            this.id = id;
            this.folderId = folderId;
            this.size = size;
            this.rights = rights;
            this.name = name;
            this.version = version;
            this.code = code;
        }

        /**
         * The read order (three longs, one int, three strings) must stay identical to
         * writeToParcel; reordering either side shifts every later field.
         */
        Items(Parcel in) {
            this(in.readLong(), in.readLong(), in.readLong(), in.readInt(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeLong(id);
            dest.writeLong(folderId);
            dest.writeLong(size);
            dest.writeInt(rights);
            dest.writeString(name);
            dest.writeString(version);
            dest.writeString(code);
        }

        @Override
        public int describeContents() {
            // No file descriptors are written, so no content flags are needed.
            return 0;
        }

        /**
         * Parcelable needs this public static field named CREATOR to rebuild Items from a parcel.
         */
        public static final Creator<Items> CREATOR = new Creator<Items>() {
            @Override
            public Items createFromParcel(Parcel in) {
                return new Items(in);
            }

            @Override
            public Items[] newArray(int size) {
                return new Items[size];
            }
        };
    }

    /**
     * Package names hidden from the app list, but only for the one server code checked in
     * openFileForApplication. Matching uses equals, so an entry hides only that exact package, not
     * packages that start with it.
     */
    public static final String[] hideAppArray = {
            "com.microsoft.skydrive",   //微软
            "com.egeio.fangcloud",      //方云
            "nutstore.android",         //坚果
            "com.baidu.netdisk",        //百度网盘
            "com.alicloud.databox",     //阿里云盘
            "com.qq.qcloud",            //腾讯微云
            "com.sina.VDisk",           //新浪微盘
            "com.qihoo.cloudisk",       //360云盘
            "com.ctfile",               //城通云
            "com.ylmf.androidclient",   //115网盘
            "com.mapp",
            "com.tencent.mobileqq",     //QQ
            "com.tencent.mm",           //微信
            "com.tencent.tim",          //企业QQ
            "com.UCMobile",             //UC浏览器
            "com.bradarel",            //本应用
    };

    /**
     * 使用第三方应用打开目标文件
     */
    public static void openFileForApplication(File file, String suffix, String versionCode, Activity activity, ApplicationDialog.OnItemClickListener l) {
        // Same choice as the list-based openFile, plus the server-code filter and the listener
        // call. The listener hears about a direct launch only when it succeeded; for the chooser
        // it is handed to ApplicationDialog.
        ArrayList<ResolveInfo> infos = AppUtils.apps(file, suffix, activity);

        if (Preferences.Connect.code(activity).equals("zgdxgj")) {
            ArrayList<ResolveInfo> hides = new ArrayList<>();
            for (ResolveInfo info : infos) {
                // Matches are gathered first and removed after the loop, because removing from
                // infos while iterating over it would throw ConcurrentModificationException.
                for (String pkg : hideAppArray) {
                    if (info.activityInfo.packageName.equals(pkg)) hides.add(info);
                }
            }
            infos.removeAll(hides);
        }

        // If every resolver was filtered out, the no-app dialog appears even though apps exist on
        // the device.
        if (infos.isEmpty()) {
            OpenDocDialog dialog = new OpenDocDialog(activity);
            dialog.setText(activity.getString(R.string.dialog_open_doc_message_1));
            dialog.show();
        } else {
            MimeBizInfo mimeBizInfo = SQLite.instance(activity).getMimeDao().get(FileUtils.getFileType(suffix));
            // A saved app that is installed is launched directly, without a chooser, even if the
            // filter above removed it from infos.
            if (mimeBizInfo != null) {
                if (AppUtils.isInstalled(activity, mimeBizInfo.getPackageName())) {
                    // onClick gets a null first argument here because no dialog row was tapped.
                    if (openFileForPackageName(file, suffix, mimeBizInfo.getPackageName(), mimeBizInfo.getClassName(), versionCode, activity) && l != null)
                        l.onClick(null, mimeBizInfo.getPackageName(), mimeBizInfo.getClassName());
                } else {
                    new ApplicationDialog(suffix, versionCode, file, infos, activity).setOnItemClickListener(l).show();
                }
            } else {
                // With no saved app and exactly one resolver, that app is launched directly; two
                // or more resolvers always show the dialog.
                if (infos.size() == 1) {
                    ResolveInfo info = infos.get(0);
                    if (openFileForPackageName(file, suffix, info.activityInfo.packageName, info.activityInfo.name, versionCode, activity) && l != null)
                        l.onClick(null, info.activityInfo.packageName, info.activityInfo.name);
                } else {
                    new ApplicationDialog(suffix, versionCode, file, infos, activity).setOnItemClickListener(l).show();
                }
            }
        }
    }

    /**
     * 通过第三方打开文件
     *
     * @param file        将要打开的文件的路径(本地目录)
     * @param suffix      将要打开的文件的后缀
     * @param packageName 包名
     * @param className   类名
     * @param context     调用者的Context
     * @return 是否能打开文件
     */
    public static boolean openFileForPackageName(File file, String suffix, String packageName, String className, String versionCode, Context context) {
        // Launches an explicit component, so only that app can receive the file. The extra bundle
        // is added only for the two package names compared here; any other app gets a plain view
        // intent. versionCode goes into the ThirdPackage extra and may be null. Returns true when
        // startActivity returns; on failure it shows a toast and returns false.
        try {
            boolean wps = packageName.equals("cn.wps.moffice_eng")
                    || packageName.equals("com.kingsoft.moffice_pro");

            // A content URI is used only above API 23 and when isCaiTingServer is false; otherwise
            // a file URI is sent, whatever the API level.
            if (Build.VERSION.SDK_INT > 23 && !Preferences.Connect.isCaiTingServer(context)) {
                Uri contentUri = FileProvider.getUriForFile(context, authority, file);
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                // setFlags replaces all flags at once, so the task flag and both grant flags must
                // stay in this one expression.
                openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openFile.setComponent(new ComponentName(packageName, className));
                openFile.setDataAndType(contentUri, MimeType.getType(suffix));
                if (wps) {
                    Bundle bundle = new Bundle();
                    bundle.putString("OpenMode", "Normal");
                    bundle.putBoolean("SendSaveBroad", true);
                    bundle.putBoolean("SendCloseBroad", true);
                    bundle.putString("ThirdPackage", versionCode);
                    bundle.putBoolean("ClearTrace", true);
                    bundle.putBoolean("ClearBuffer", true);
                    bundle.putBoolean("CacheFileInvisible", false);
                    bundle.putBoolean("isScreenshotForbid", true);
                    bundle.putString("SavePath", file.getPath());
                    openFile.putExtras(bundle);
                }
                // Grants the named package read and write access to the URI directly, so access
                // does not rest only on the grant flags in the intent.
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openFile);
            } else {
                Intent openFile = new Intent(Intent.ACTION_VIEW);
                openFile.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openFile.setComponent(new ComponentName(packageName, className));
                openFile.setDataAndType(Uri.fromFile(file), MimeType.getType(suffix));
                if (wps) {
                    Bundle bundle = new Bundle();
                    bundle.putString("OpenMode", "Normal");
                    bundle.putBoolean("SendSaveBroad", true);
                    bundle.putBoolean("SendCloseBroad", true);
                    bundle.putString("ThirdPackage", versionCode);
                    bundle.putBoolean("ClearTrace", true);
                    bundle.putBoolean("ClearBuffer", true);
                    bundle.putBoolean("CacheFileInvisible", false);
                    bundle.putBoolean("isScreenshotForbid", true);
                    bundle.putString("SavePath", file.getPath());
                    openFile.putExtras(bundle);
                }
                context.startActivity(openFile);
            }
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.toast_open_file_error, Toast.LENGTH_LONG).show();
            Logger.e(OpenDoc.class.getName(), e);
        }
        return false;
    }

    /**
     * 使用WPS打开文件
     *
     * @param file     将要打开的文件的路径(本地目录)
     * @param suffix   将要打开的文件的后缀
     * @param callback 保存回调成功数据
     * @param context  调用者的Context
     */
    public static boolean openFileForWPS(File file, String suffix, String callback, Context context) {
        try {
            // Prefers the first package and switches to the second only when the first is not
            // installed. The second is not checked, so if neither exists startActivity throws and
            // the method returns false after logging, without the toast the other openers show.
            String packageName = "com.kingsoft.moffice_pro";
            Bundle bundle = new Bundle();
            bundle.putString("OpenMode", "Normal");
            bundle.putBoolean("SendSaveBroad", true);
            bundle.putBoolean("SendCloseBroad", true);
            bundle.putString("ThirdPackage", callback);
            bundle.putBoolean("ClearTrace", true);
            bundle.putBoolean("ClearBuffer", true);
            bundle.putBoolean("CacheFileInvisible", false);
            bundle.putBoolean("isScreenshotForbid", true);
            bundle.putString("SavePath", file.getPath());

            if (!AppUtils.isInstalled(context, packageName)) {
                packageName = "cn.wps.moffice_eng";
            }

            if (Build.VERSION.SDK_INT > 23 && !Preferences.Connect.isCaiTingServer(context)) {
                Uri contentUri = FileProvider.getUriForFile(context, authority, file);
                Intent openFile = new Intent();
                openFile.setAction(Intent.ACTION_VIEW);
                openFile.addCategory(Intent.CATEGORY_DEFAULT);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                // Names a fixed activity class inside the chosen package, so a package without
                // that class fails at startActivity and ends in the catch block.
                openFile.setClassName(packageName, "cn.wps.moffice.documentmanager.PreStartActivity2");
                openFile.setDataAndType(contentUri, MimeType.getType(suffix));
                openFile.putExtras(bundle);
                context.grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                context.startActivity(openFile);
            } else {
                Intent openFile = new Intent();
                openFile.setAction(Intent.ACTION_VIEW);
                openFile.addCategory(Intent.CATEGORY_DEFAULT);
                openFile.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                openFile.setClassName(packageName, "cn.wps.moffice.documentmanager.PreStartActivity2");
                openFile.setDataAndType(Uri.fromFile(file), MimeType.getType(suffix));
                openFile.putExtras(bundle);
                context.startActivity(openFile);
            }
            return true;
        } catch (Exception e) {
            Logger.e(OpenDoc.class.getName(), e);
        }
        return false;
    }

    // WPS支持的格式
    public static boolean isSupportWPS(String fileName) {
        // Matches on name endings after lowercasing, so "Report.DOCX" becomes "report.docx" and
        // matches ".docx". Short entries such as ".c" or ".s" match any name with that final
        // extension, while "file.abc" does not match ".c", because the dot must come right before
        // it.
        String[] types = {".txt", ".log", ".lrc", ".c", ".cpp", ".h", ".asm", ".s",
                ".java", ".asp", ".bat", ".bas", ".prg", ".cmd", ".ppt", ".pps", ".dps",
                ".dpss", ".dpt", ".pptx", ".potx", ".ppsx", ".pptm", ".potm", ".ppsm",
                ".doc", ".dot", ".wps", ".wpss", ".wpt", ".docx", ".dotx", ".docm", ".dotm",
                ".rtf", ".xls", ".xlt", ".et", ".ets", ".ett", ".xlsx", ".xltx", ".csv", ".xlsb",
                ".xlsm", ".xltm", ".xml", ".htm", ".mht", ".mhtm", ".mhtml", ".pdf"};
        fileName = fileName.toLowerCase(Locale.getDefault());
        boolean flag = false;
        for (String type : types) {
            if (fileName.endsWith(type)) {
                flag = true;
                break;
            }
        }
        return flag;
    }

    /**
     * 将回调数据编码为 包名:Base64数据
     */
    public static String formatWpsData(Context context, String callback) {
        // Produces "<package>:<Base64 of UTF-8 bytes>". For "ab" the data part is "YWI=" plus a
        // trailing newline, because Base64.DEFAULT ends its output with a line break. If encoding
        // throws, the raw callback is used instead, so a null callback gives "<package>:null".
        String data = callback;
        try {
            data = Base64.encodeToString(callback.getBytes(StandardCharsets.UTF_8), Base64.DEFAULT);
            return context.getPackageName() + ":" + data;
        } catch (Exception e) {
            return context.getPackageName() + ":" + data;
        }
    }

    /**
     * Splits at the first colon: the package name before it, Base64 data after it, decoded with
     * the default flags, which accept the line breaks formatWpsData leaves in. With no colon it
     * returns an empty array, and data that is not valid Base64 makes Base64.decode throw
     * IllegalArgumentException.
     */
    public static String[] decodeWpsData(String callback) {
        // [  0   : 1 ]
        // [packageName:callback]
        int index = callback.indexOf(":");
        if (index == -1) {
            return new String[0];
        }
        String pkg = callback.substring(0, index);
        String data = callback.substring(index + 1);
        return new String[]{pkg, new String(Base64.decode(data, 0), StandardCharsets.UTF_8)};
    }

    /**
     * callback:WPS返回callback
     * callbackId:Bundle传回的callback
     * context:Activity或Application
     */
    public static String getWpsCallbackData(String callback, String callbackId, Context context) {
        // The prefix check on the own package name and formatWpsData's ":" picks which source to
        // decode (the middle generation hands WPS "<package>-<id> = <data>"). The Uri value is
        // tried before the Bundle value, and null comes back when neither carries the prefix.
        String pkg = context.getPackageName() + ":";
        // The prefix ends in a colon, so decodeWpsData always finds one here and index [1] exists.
        if (callback != null && callback.startsWith(pkg)) {
            //解析Uri传回的数据
            return decodeWpsData(callback)[1];
        } else if (callbackId != null && callbackId.startsWith(pkg)) {
            //解析Bundle传回的数据
            return decodeWpsData(callbackId)[1];
        }
        return null;
    }

    public static void finish(Activity activity) {
        // The runnable keeps only the Application and looks up the front activity when it fires
        // 800 ms later. The closed activity is the one in front at that moment, not necessarily
        // the caller, and only if it is an OpenDocActivity.
        activity.getWindow().getDecorView().postDelayed(new OnFinishRunnable(activity.getApplication()), 800);
    }

    private static class OnFinishRunnable implements Runnable {

        Application app;

        OnFinishRunnable(Application app) {
            this.app = app;
        }

        @Override
        public void run() {
            // Any other front activity is left open, so a screen that came forward during the
            // delay is never closed by mistake.
            Activity activity = getTopActivity(app);
            if (activity instanceof OpenDocActivity) {
                activity.finish();
                //不执行结束动画
                activity.overridePendingTransition(0, 0);
            }
        }

    }

    /**
     * The same lookup as activity(), under a second name used by OnFinishRunnable.
     */
    public static Activity getTopActivity(Application application) {
        return com.bradarel.app.Application.getTopActivity(application);
    }

    /**
     * Tries the sources in order: document URIs by provider, then file URIs, then general content
     * URIs; any other scheme gives null. For external storage, only the primary volume is mapped;
     * for example, "primary:Download/a.pdf" becomes the external storage root plus
     * "/Download/a.pdf". Documents from other volumes or providers give null.
     */
    public static String toPath(Uri uri, Context context) {
        if (uri == null) return null;
        // 判断是否是Document URI
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // 判断Uri的域名
            String authority = uri.getAuthority();
            if (authority == null) return null;
            if (authority.equals("com.android.externalstorage.documents")) {
                // The document id has the form type:rest; the part after the first colon is the
                // relative path or the media row id.
                String[] docId = DocumentsContract.getDocumentId(uri).split(":");
                String type = docId[0];
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + docId[1];
                }
            }
            if (authority.equals("com.android.providers.downloads.documents")) {
                String id = DocumentsContract.getDocumentId(uri);
                String[] columns = new String[]{MediaStore.Images.Media.DATA};
                try {
                    // Long.parseLong throws on non-numeric download ids ("msf:12", "raw:/..."),
                    // which then give null.
                    Uri downloadUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(id));
                    // A null or empty cursor does not return here; control falls past the media
                    // check, which cannot match this provider, and ends with null.
                    Cursor cursor = context.getContentResolver().query(downloadUri, columns, null, null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int col = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        String path = col != -1 ? cursor.getString(col) : null;
                        cursor.close();
                        return path;
                    }
                } catch (Exception e) {
                    Logger.e(OpenDoc.class.getName(), e);
                }
            }
            if (authority.equals("com.android.providers.media.documents")) {
                // For example, "image:42" selects the images table and the row whose _id is 42.
                // Types other than image, video or audio return null.
                String[] docId = DocumentsContract.getDocumentId(uri).split(":");
                String type = docId[0];
                Uri mediaUri = null;
                if ("image".equals(type)) {
                    mediaUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (mediaUri == null) {
                    return null;
                }

                String[] columns = new String[]{MediaStore.Images.Media.DATA};
                String[] selectionArgs = new String[]{docId[1]};
                try {
                    Cursor cursor = context.getContentResolver().query(mediaUri, columns, "_id = ?", selectionArgs, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        int col = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        String path = col != -1 ? cursor.getString(col) : null;
                        cursor.close();
                        return path;
                    }
                } catch (Exception e) {
                    Logger.e(OpenDoc.class.getName(), e);
                }
            }
            return null;
        }
        // File URIs already hold the path, so no query is needed.
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equals(uri.getScheme())) {
            try {
                String[] columns = new String[]{MediaStore.Images.Media.DATA};
                // The _data column can be absent or empty for many providers. In that case the
                // code falls through to copying the stream instead of failing.
                Cursor cursor = context.getContentResolver().query(uri, columns, null, null, null);
                String path = null;
                if (cursor != null) {
                    if (cursor.moveToFirst() && cursor.getColumnCount() > 0) {
                        int col = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                        path = col != -1 ? cursor.getString(col) : null;
                    }
                    cursor.close();
                }
                if (path != null) return path;
            } catch (Exception e) {
                Logger.e(OpenDoc.class.getName(), e);
            }
            // 无法查询到路径时，复制到缓存目录
            try {
                // The copy is named after the last segment of the decoded path; for example
                // "/files/report.pdf" becomes "report.pdf" in the external cache directory. A
                // later URI with the same last segment targets the same file.
                String path = uri.getPath();
                String val = null;
                if (path != null) {
                    String name = Uri.decode(path);
                    int index = name.lastIndexOf("/");
                    if (index != -1) {
                        name = name.substring(index + 1);
                    }
                    File file = new File(context.getExternalCacheDir(), name);
                    boolean flag = FileUtils.transferTo(context.getContentResolver().openInputStream(uri), file);
                    if (flag) val = file.getPath();
                }
                // If the copy fails or the URI has no path, control falls through to the final
                // null.
                if (val != null) return val;
            } catch (Exception e) {
                Logger.e(OpenDoc.class.getName(), e);
            }
        }
        return null;
    }

    /**
     * For image, video and audio names, it looks up the media row whose _data equals the file's
     * path, first in the external table and then in the internal one. A found row whose id column
     * is absent yields id 0. If neither table has the file and it exists, a new external row is
     * inserted and its URI returned; that insert may return null. Other files, or media files that
     * do not exist, fall through to a FileProvider URI.
     */
    public static Uri toUri(File file, Context context) {
        String[] columns = new String[]{MediaStore.Images.Media._ID};
        String[] selectionArgs = new String[]{file.getPath()};
        String name = file.getName();
        if (FileUtils.isImageFile(name)) {
            Cursor cursorExternal = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
            if (cursorExternal != null && cursorExternal.moveToFirst()) {
                int col = cursorExternal.getColumnIndex(columns[0]);
                long id = col == -1 ? 0 : cursorExternal.getLong(col);
                cursorExternal.close();
                return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                Cursor cursorInternal = context.getContentResolver().query(MediaStore.Images.Media.INTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
                if (cursorInternal != null && cursorInternal.moveToFirst()) {
                    int col = cursorInternal.getColumnIndex(columns[0]);
                    long id = col == -1 ? 0 : cursorInternal.getLong(col);
                    cursorInternal.close();
                    return ContentUris.withAppendedId(MediaStore.Images.Media.INTERNAL_CONTENT_URI, id);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Images.Media.DATA, file.getPath());
                        return context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            }
        }
        // An image file that matched nothing and does not exist reaches here as well; it passes on
        // only because its name fails the video and audio checks.
        if (FileUtils.isVideoFile(name)) {
            Cursor cursorExternal = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
            if (cursorExternal != null && cursorExternal.moveToFirst()) {
                int col = cursorExternal.getColumnIndex(columns[0]);
                long id = col == -1 ? 0 : cursorExternal.getLong(col);
                cursorExternal.close();
                return ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                Cursor cursorInternal = context.getContentResolver().query(MediaStore.Video.Media.INTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
                if (cursorInternal != null && cursorInternal.moveToFirst()) {
                    int col = cursorInternal.getColumnIndex(columns[0]);
                    long id = col == -1 ? 0 : cursorInternal.getLong(col);
                    cursorInternal.close();
                    return ContentUris.withAppendedId(MediaStore.Video.Media.INTERNAL_CONTENT_URI, id);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Video.Media.DATA, file.getPath());
                        return context.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            }
        }
        if (FileUtils.isAudioFile(name)) {
            Cursor cursorExternal = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
            if (cursorExternal != null && cursorExternal.moveToFirst()) {
                int col = cursorExternal.getColumnIndex(columns[0]);
                long id = col == -1 ? 0 : cursorExternal.getLong(col);
                cursorExternal.close();
                return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
            } else {
                Cursor cursorInternal = context.getContentResolver().query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, columns, "_data = ? ", selectionArgs, "");
                if (cursorInternal != null && cursorInternal.moveToFirst()) {
                    int col = cursorInternal.getColumnIndex(columns[0]);
                    long id = col == -1 ? 0 : cursorInternal.getLong(col);
                    cursorInternal.close();
                    return ContentUris.withAppendedId(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, id);
                } else {
                    if (file.exists()) {
                        ContentValues values = new ContentValues();
                        values.put(MediaStore.Audio.Media.DATA, file.getPath());
                        return context.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    }
                }
            }
        }
        //FileProvider
        return FileProvider.getUriForFile(context, authority, file);
    }

    /**
     * Only on Android 8.0 and later does this open the system page where the user allows this app
     * to install packages. The result comes back to the activity's onActivityResult with
     * CODE_REQUEST_SETTING_APK. On older versions nothing starts and no result arrives, so callers
     * must not wait for one.
     */
    public static void installsSetting(Activity mActivity) {
        // 8.0及以上需要请求安装APK权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            intent.setData(Uri.parse("package:" + mActivity.getPackageName()));
            mActivity.startActivityForResult(intent, CODE_REQUEST_SETTING_APK);
        }
    }

    /**
     * Removes one leading "[dir]" prefix when dir is non-empty and the secret-name setting is off.
     * For example, "[Reports]q1.pdf" with dir "Reports" becomes "q1.pdf". The match is
     * case-sensitive, and names without the exact prefix come back unchanged.
     */
    public static String getDownloadFileName(String name, String dir, Context context) {
        if (dir != null && !dir.isEmpty() && !SettingsUtils.isDownloadSecretName(context)) {
            String pre = "[" + dir + "]";
            if (name.startsWith(pre)) {
                name = name.substring(pre.length());
            }
        }
        return name;
    }

    /**
     * Fetches the item to learn its parent, then opens the parent's list with the item's id passed
     * as well. A parent folder id of -3, the case the code calls share, switches to the owner's id
     * and mode 4; any other parent uses its own id and mode 2. Because the callback is built with
     * the folder type, failures show the folder toast even when fType is a file.
     */
    public static void openParentFolder(long id, int fType, String code, Context context) {
        ServerInfo server = Preferences.Connect.getServer(code, context);
        if (server == null) return;
        FolderListWebService service = Retrofit.create(code, FolderListWebService.class, context);
        if (service == null) return;
        String itemId = ActivityUtils.getItemId(server.serverId, id, fType);
        service.getItem(itemId).enqueue(new GetFileInfoCallback(Constant.Doc.DOC_TYPE_FOLDER, code, context, info -> {
            String itemIdStr = info.parentItemIdStr;
            long fid = info.parentFolderId;
            String name = ActivityUtils.getParentFileName(info.pathString);
            boolean share = fid == -3L;
            MenuViewListenerImpl.startDocActivity(code, itemIdStr, share ? info.ownerId : fid, id, share ? 4 : 2, name, context);
        }));
    }

    /**
     * The request serves only to get the folder's name; the screen opens with the folder's own
     * item id, id fId, 0 in the fourth argument and mode 2.
     */
    public static void openFolder(long fId, String code, Context context) {
        ServerInfo server = Preferences.Connect.getServer(code, context);
        if (server == null) return;
        FolderListWebService service = Retrofit.create(code, FolderListWebService.class, context);
        if (service == null) return;
        String itemId = ActivityUtils.getItemId(server.serverId, fId, Constant.Doc.DOC_TYPE_FOLDER);
        service.getItem(itemId).enqueue(new GetFileInfoCallback(Constant.Doc.DOC_TYPE_FOLDER, code, context, info -> {
            MenuViewListenerImpl.startDocActivity(code, itemId, fId, 0, 2, info.fName, context);
        }));
    }

    /**
     * Returns silently, with no toast or callback, when the code has no stored server or Retrofit
     * cannot build the service. Otherwise the request is queued and this method returns before any
     * result.
     */
    public static void getFileInfo(long fId, String code, Context context, GetFileInfoCallback.Listener listener) {
        ServerInfo server = Preferences.Connect.getServer(code, context);
        if (server == null) return;
        FolderListWebService service = Retrofit.create(code, FolderListWebService.class, context);
        if (service == null) return;
        String itemId = ActivityUtils.getItemId(server.serverId, fId, Constant.Doc.DOC_TYPE_FILE);
        service.getItem(itemId).enqueue(new GetFileInfoCallback(Constant.Doc.DOC_TYPE_FILE, code, context, listener));
    }

    /**
     * Handles the item request for all three lookups above. fileType only decides which failure
     * toast appears; file and folder requests otherwise follow the same path. The context is held
     * weakly, so a pending request does not keep a closed activity alive.
     */
    public final static class GetFileInfoCallback extends StringCallback {

        private final int fileType;
        private final String code;
        private final WeakReference<Context> context;
        private final Listener listener;

        GetFileInfoCallback(int fileType, String code, Context context, Listener listener) {
            this.fileType = fileType;
            this.code = code;
            this.context = new WeakReference<>(context);
            this.listener = listener;
        }

        @Override
        protected void onResponse(String content) {
            // A body that is not JSON is treated like a network failure.
            if (Json.isNotJson(content)) {
                onFailure();
                return;
            }
            FileInfoResult result = Json.fromJson(content, FileInfoResult.class);
            // The result codes are checked in this order: -3 and -4 each show their own toast, -1
            // is the only success, and any other value goes to onFailure. For example, a result of
            // 0 on a file request shows the general open-file error.
            if (result.result == -3) {
                Toast.makeText(context.get(), R.string.toast_open_file_error_exist, Toast.LENGTH_SHORT).show();
            } else if (result.result == -4) {
                Toast.makeText(context.get(), R.string.toast_open_error_rights, Toast.LENGTH_SHORT).show();
            } else if (result.result != -1) {
                onFailure();
            } else {
                FileInfo info = result.data;
                // Records which server the data came from, so listeners can send follow-up
                // requests to the same server.
                info.serveCode = code;
                // The listener is called only on success; the error paths above end with a toast
                // alone.
                if (listener != null) listener.onFileInfo(info);
            }
        }

        @Override
        protected void onFailure() {
            if (fileType == Constant.Doc.DOC_TYPE_FILE)
                Toast.makeText(context.get(), R.string.toast_open_file_error, Toast.LENGTH_SHORT).show();
            // A fileType other than file or folder shows no toast, so that failure passes without
            // any message.
            if (fileType == Constant.Doc.DOC_TYPE_FOLDER)
                Toast.makeText(context.get(), R.string.toast_open_folder_error, Toast.LENGTH_SHORT).show();
        }

        /**
         * Has a single method, so callers pass lambdas, as open, openPreview and the folder
         * helpers do.
         */
        public interface Listener {

            void onFileInfo(FileInfo info);
        }
    }
}
