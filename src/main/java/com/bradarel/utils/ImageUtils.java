package com.bradarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.bradarel.R;

import java.io.File;

/**
 * Icons and bitmaps of the document lists: the file-type icon of a name (48 and 96 dp sets, from
 * MimeResource), the icon of a log or interest operation, and local pictures loaded and scaled
 * to the screen density.
 */
public class ImageUtils {

    /** Icon of a file name at list size. */
    public static int getFileResId_48(Context context, String name) {
        return MimeResource.get(name);
    }

    /** Icon of a file name at grid size. */
    public static int getFileResId_96(Context context, String name) {
        return MimeResource.large(name);
    }

    public static boolean isImageFile(String name) {
        return FileUtils.isImageFile(name);
    }

    /** Decodes a picture file; null when it is missing or not a picture. */
    public static Bitmap getLoacalBitmap(String path) {
        if (path == null) {
            return null;
        }
        return getLoacalBitmap(new File(path));
    }

    public static Bitmap getLoacalBitmap(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getPath());
    }

    /**
     * Scales a picture made at baseline density (one pixel per dp) to the screen's density, so
     * downloaded art matches the built-in icons. Null stays null.
     */
    public static Bitmap zoomBitmap(Bitmap bitmap, Context context) {
        if (bitmap == null) {
            return null;
        }
        float density = context.getResources().getDisplayMetrics().density;
        int w = Math.max(1, Math.round(bitmap.getWidth() * density));
        int h = Math.max(1, Math.round(bitmap.getHeight() * density));
        return Bitmap.createScaledBitmap(bitmap, w, h, true);
    }

    /**
     * Icon of a logged operation named by the server ("add", "copy", "move", "delete", "rename",
     * "restore", "download", "edit", "solveConflict"); any other name gets the talk icon. An
     * unread entry (read false) gets the unread marker instead.
     */
    public static int operateToIcon(String operate, boolean read) {
        if (!read) {
            return R.drawable.ico_operate_unread;
        }
        if (operate == null) {
            return R.drawable.log_version_item_ico_talk;
        }
        switch (operate) {
            case "add":
            case "create":
                return R.drawable.log_version_item_ico_add;
            case "copy":
                return R.drawable.log_version_item_ico_copy;
            case "move":
                return R.drawable.log_version_item_ico_cut;
            case "delete":
                return R.drawable.log_version_item_ico_delete;
            case "rename":
                return R.drawable.log_version_item_ico_rename;
            case "restore":
                return R.drawable.log_version_item_ico_restore;
            case "download":
                return R.drawable.log_version_item_ico_download;
            case "edit":
                return R.drawable.log_version_item_ico_edit;
            case "solveConflict":
                return R.drawable.log_version_item_ico_soluteconflict;
            default:
                return R.drawable.log_version_item_ico_talk;
        }
    }

    /**
     * Icon of an interest notice's operation code (1 download, 2 add, 3 edit, 4 delete, 5 restore,
     * 6 copy, 7 move, 8 rename, 9 conflict, 10 conflict solved, others talk); unread (read false)
     * gets the unread marker.
     */
    public static int operateToIcon(int operate, boolean read) {
        final String[] names = { null, "download", "add", "edit", "delete", "restore", "copy", "move", "rename",
                "solveConflict", "solveConflict" };
        return operateToIcon(operate > 0 && operate < names.length ? names[operate] : null, read);
    }
}
