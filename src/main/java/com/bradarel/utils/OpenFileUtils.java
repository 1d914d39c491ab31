package com.bradarel.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.service.io.DocOpenService;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

/**
 * Opens a downloaded document (or a talk attachment) in another app chosen by its MIME type.
 * A document is watched by DocOpenService while it is open, so an edit made there is reported
 * (DocOpenService.BROADCAST_ACTION_EDITED) and can be sent back to the server.
 */
public class OpenFileUtils {
    /** The FileProvider authority of the manifest (com.bradarel.provider), as utils.OpenDoc uses it. */
    static final String AUTHORITY = "com.bradarel.provider";

    /** Opens a file as it is, for viewing; false when no app takes it. */
    public static boolean openFile(File file, Context context) {
        return view(file, false, context);
    }

    /** Opens the local copy of a cloud document for viewing, watching it for changes. */
    public static boolean openFile(long fileId, long serverId, String version, String fileName, String mainCode,
            Context context) {
        return open(fileId, serverId, version, fileName, mainCode, false, context);
    }

    /** Opens the local copy of a cloud document for editing (the lock is held by the caller). */
    public static boolean openFile_Edit(long fileId, long serverId, String version, String fileName,
            String mainCode, Context context) {
        return open(fileId, serverId, version, fileName, mainCode, true, context);
    }

    private static boolean open(long fileId, long serverId, String version, String fileName, String mainCode,
            boolean edit, Context context) {
        File file = FileManager.getDocFile(fileId, version, mainCode);
        if (file == null || !file.exists()) {
            return false;
        }
        Intent watch = new Intent(context, DocOpenService.class);
        watch.setAction(DocOpenService.ACTION_START);
        watch.putExtra(DocOpenService.KEY_FILEID, fileId);
        watch.putExtra(DocOpenService.KEY_SERVERID, serverId);
        watch.putExtra(DocOpenService.KEY_FILENAME, fileName);
        watch.putExtra(DocOpenService.KEY_VERSION, version);
        watch.putExtra(DocOpenService.KEY_FILEPATH, file.getPath());
        watch.putExtra(DocOpenService.KEY_ISEDIT, edit);
        context.startService(watch);
        return view(file, edit, context, fileName);
    }

    private static boolean view(File file, boolean edit, Context context) {
        return view(file, edit, context, file.getName());
    }

    private static boolean view(File file, boolean edit, Context context, String name) {
        String ext = name == null || name.lastIndexOf('.') < 0 ? "" : name.substring(name.lastIndexOf('.') + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase(Locale.ROOT));
        Intent intent = new Intent(edit ? Intent.ACTION_EDIT : Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (edit) {
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
        Uri uri = Build.VERSION.SDK_INT > 23 ? FileProvider.getUriForFile(context, AUTHORITY, file) : Uri.fromFile(file);
        intent.setDataAndType(uri, type == null ? "*/*" : type);
        try {
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Toast.makeText(context, R.string.toast_open_file_error, Toast.LENGTH_LONG).show();
            return false;
        }
    }
}
