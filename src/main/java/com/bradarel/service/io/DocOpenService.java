/*
 * Started service that holds at most one active DocOpenListener and is driven by the action string
 * of each start intent. ACTION_START copies the file's metadata from the extras and starts
 * watching, but only while no nonzero fileId has been recorded. ACTION_STOP stops watching and
 * ends the service. ACTION_UNLOCK asks DocHandler to unlock a file and then either disables the
 * listener's edit broadcasts or, with no listener, stops the service.
 */
package com.bradarel.service.io;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.bradarel.cache.Logs;
import com.bradarel.logic.DocHandler;

import java.io.File;

public class DocOpenService extends Service {
    /**
     * The action and extra keys are shared with DocOpenListener, which fills them when it
     * broadcasts an edit.
     */
    public static final String BROADCAST_ACTION_EDITED = "BROADCAST_ACTION_DOCFILE_EDITED";
    public static final String KEY_FILEID = "fileId";
    public static final String KEY_SERVERID = "serverId";
    public static final String KEY_FILENAME = "fileName";
    public static final String KEY_VERSION = "version";
    public static final String KEY_FILEPATH = "filePath";
    public static final String KEY_ISEDIT = "isEdit";

    /**
     * Action strings that onStartCommand dispatches on; any other action falls through every
     * branch and is ignored.
     */
    public static final String ACTION_START = "ACTION_START";
    public static final String ACTION_STOP = "ACTION_STOP";
    public static final String ACTION_UNLOCK = "ACTION_UNLOCK";

    /**
     * These fields are set only in the ACTION_START branch and keep the first accepted file for
     * the lifetime of this service instance.
     */
    DocOpenListener listener;
    long fileId;
    long serverId;
    String fileName;
    String version;
    String filePath;
    boolean isEdit;

    public DocOpenService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is used only through start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // a restarted sticky service receives a null intent
        String action = intent != null ? intent.getAction() : null;
        Logs.v("DocOpenService", "onStartCommand action=" + action);
        if (action == null) {
            stopSelf();
        } else if (action.equals(ACTION_START)) {
            // A zero fileId means no file has been taken yet; once a nonzero id is stored, later
            // ACTION_START intents are ignored.
            if (fileId == 0) {
                fileId = intent.getLongExtra(KEY_FILEID, 0);
                serverId = intent.getLongExtra(KEY_SERVERID, 0);
                fileName = intent.getStringExtra(KEY_FILENAME);
                version = intent.getStringExtra(KEY_VERSION);
                filePath = intent.getStringExtra(KEY_FILEPATH);
                isEdit = intent.getBooleanExtra(KEY_ISEDIT, false);

                // The application context is handed over, so the listener sends its broadcasts
                // through it.
                listener = DocOpenListener.getInstance(fileId, serverId, fileName, version, filePath, isEdit, getApplicationContext());
                listener.startWatching();
            }
        } else if (action.equals(ACTION_STOP)) {
            // Without a prior ACTION_START there is no listener and nothing to stop.
            if (listener != null) {
                listener.stopWatching();
                File file = new File(filePath);
                if (file.exists()) {
                    file.exists();
                }
            }
            stopSelf();
        } else if (action.equals(ACTION_UNLOCK)) {
            // These locals shadow the fields: unlock uses the ids carried by this intent, not the
            // ones stored by ACTION_START.
            long fileId = intent.getLongExtra(KEY_FILEID, 0);
            long serverId = intent.getLongExtra(KEY_SERVERID, 0);
            DocHandler.unlockFile(fileId, serverId, getApplicationContext());
            // With a listener the service keeps running but stops sending edit broadcasts; without
            // one there is nothing to keep, so it stops.
            if (listener != null) {
                listener.setEditSate(false);
            } else {
                stopSelf();
            }
        }
        // The base implementation picks the restart mode.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * In edit mode it deletes every entry directly inside the file's parent directory, not only
     * the file. Non-empty subdirectories are not removed because File.delete fails on them. In
     * view mode only the file itself is deleted. Any exception, such as a null path or parent, is
     * printed and swallowed.
     */
    void clearCache() {
        try {
            if (isEdit) {
                File file = new File(filePath);
                File parent = file.getParentFile();
                File[] children = parent.listFiles();
                if (children != null) {
                    for (File child : children) {
                        child.delete();
                    }
                }
            } else {
                File file = new File(filePath);
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
