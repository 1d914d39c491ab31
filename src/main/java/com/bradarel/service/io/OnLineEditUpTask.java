/*
 * Uploads an edited local file back to its server on a background thread and releases the file's
 * edit lock when the transfer stops, fails or completes. doInBackground resolves the server and
 * picks socket or WebSocket transport from the connect mode. It then sets the version and both
 * endpoints on an uploader and passes it the inner listener. The listener sends stop, error and
 * completion through one unlock helper, and only completion also sends ACTION_STOP to
 * DocOpenService.
 */
package com.bradarel.service.io;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.bradarel.logic.DocHandler;
import com.bradarel.logic.manage.LoginedUser;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.utils.HostUtils;

public class OnLineEditUpTask extends AsyncTask<Void, Void, Void> {
    static final String TAG = OnLineEditUpTask.class.getName();

    Activity activity;
    String mainCode;
    int userId;
    long mFileId;
    long mServerId;
    String mFilename;
    String mVersion;
    String filePath;

    public OnLineEditUpTask(long fileId, long serverId, String filename, String version, String filePath, Activity activity) {
        this.mFileId = fileId;
        this.mServerId = serverId;
        this.mFilename = filename;
        this.mVersion = version;
        this.filePath = filePath;
        userId = LoginedUser.getId(activity);
        mainCode = StateManager.getMainCode(activity);
        this.activity = activity;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        ServerInfo server = HostUtils.getServerInfo(activity, mServerId);
        // If the server id does not resolve, nothing is uploaded, no listener exists and no unlock
        // is requested.
        if (null != server) {
            // connect mode 5 means the file transfer goes over WebSocket
            boolean isWebSocket = StateManager.getConnectMode(server.getServerCode(), activity) == 5;
            boolean isMain = server.getServerCode().equals(mainCode);
            // As in the download task, the main server gets owner 0 and other servers get the main
            // account id cast to int.
            int ownerId = isMain ? 0 : (int) StateManager.getMainId(activity);
            // The second argument is mFileId cast to int and the third is the same id as a long,
            // so an id of 42 supplies 42 to both.
            Uploader uploader = new Uploader(ownerId, (int) mFileId, mFileId, isWebSocket, activity);
            uploader.setVersion(mVersion);
            uploader.setSocketHost(HostUtils.getHost(server, activity));
            uploader.setSocketPort(server.getFilePort());
            uploader.setWebsocketUrl(HostUtils.getPoxyURL(server.getServerCode(), server.getFilePortWs()));
            uploader.setOnUploadListener(new OnUploadListener());
            // filePath is the edited local copy that was passed to the constructor.
            uploader.upload(Uploader.Mode.EDIT, filePath);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }

    final class OnUploadListener implements Uploader.OnUploadListener {
        int progress;

        public OnUploadListener() {

        }

        @Override
        public void onSatrt(int taskId, long serverId) {

        }

        @Override
        public void onStop(int taskId, long serverId) {
            unlockFile();
        }

        @Override
        public void onUpLength(long lenght, long fileSize, int taskId, long serverId) {
            // For 300 of 1200 bytes, p is 25. progress keeps the highest value seen, while the log
            // prints each raw p.
            int p = (int) ((double) lenght / fileSize * 100);
            if (p > progress)
                progress = p;

            Log.i(TAG, "taskId:" + taskId + " lenght:" + lenght + " progress:" + p);
        }

        @Override
        public void onComplete(int taskId, long fileId, String version, long serverId) {
            unlockFile();
            // Only a completed upload sends ACTION_STOP, and it does so after the unlock has been
            // requested.
            Intent intent = new Intent(activity, DocOpenService.class);
            intent.setAction("ACTION_STOP");
            activity.startService(intent);
        }

        @Override
        public void onError(int code, long lenght, int taskId, long serverId) {
            unlockFile();
        }

        /**
         * The unlock uses the task's own file and server ids, so stop, error and completion all
         * release the same lock whatever arguments the callback carries.
         */
        void unlockFile() {
            DocHandler.unlockFile(mFileId, mServerId, activity);
        }
    }
}
