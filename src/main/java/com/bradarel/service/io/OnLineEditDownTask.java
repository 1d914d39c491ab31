/*
 * Downloads one version of a server file to the local edit path on a background thread, then asks
 * for an edit lock and opens the file for editing only if the lock reply carries a positive user
 * id. doInBackground resolves the server from the stored id and picks socket or WebSocket
 * transport from the server's connect mode. It then configures a downloader and hands it the inner
 * listener. The listener's onComplete resolves the server again and sends the lock request, and
 * the request's callback opens the file. The main code is read once in the constructor and used
 * for the owner choice, the local path and the open call.
 */
package com.bradarel.service.io;

import android.app.Activity;
import android.os.AsyncTask;

import com.bradarel.api.WebServiceManager;
import com.bradarel.cache.FileManager;
import com.bradarel.cache.Logs;
import com.bradarel.logic.manage.StateManager;
import com.bradarel.model.ServerInfo;
import com.bradarel.model.biz.EditLockBizInfo;
import com.bradarel.utils.HostUtils;
import com.bradarel.utils.OpenFileUtils;

public class OnLineEditDownTask extends AsyncTask<Void, Void, Void> {
    static final String TAG = OnLineEditDownTask.class.getName();

    Activity activity;
    String mainCode;
    long mFileId;
    long mServerId;
    String mFilename;
    String mVersion;

    public OnLineEditDownTask(long fileId, long serverId, String filename, String version, Activity activity) {
        this.mFileId = fileId;
        this.mServerId = serverId;
        this.mFilename = filename;
        this.mVersion = version;
        mainCode = StateManager.getMainCode(activity);
        this.activity = activity;
    }


    @Override
    protected void onPreExecute() {

    }

    @Override
    protected Void doInBackground(Void... params) {
        // If the server id does not resolve, no downloader or listener is created and the task
        // does nothing.
        ServerInfo server = HostUtils.getServerInfo(activity, mServerId);
        if (null != server) {
            // connect mode 5 means the file transfer goes over WebSocket
            boolean isWebSocket = StateManager.getConnectMode(server.getServerCode(), activity) == 5;
            boolean isMain = server.getServerCode().equals(mainCode);
            // A file on the main server gets owner 0, and any other server gets the main account
            // id cast to int, so a main id of 7 gives ownerId 7.
            int ownerId = isMain ? 0 : (int) StateManager.getMainId(activity);
            int visibleUserId = StateManager.getVisibleUserId(server.getServerCode(), activity);
            Downloader downloader = new Downloader(ownerId, visibleUserId, mFileId, mVersion, isWebSocket, activity);
            downloader.setSocketHost(HostUtils.getHost(server, activity));
            downloader.setSocketPort(server.getFilePort());
            // Both the socket endpoint and the WebSocket URL are set, whatever the connect mode
            // is.
            downloader.setWebsocketUrl(HostUtils.getPoxyURL(server.getServerCode(), server.getFilePortWs()));
            downloader.setOnDownloadListener(new OnDownloadListener());
            // The target path is built from the filename and the main code, so the same filename
            // under a different main code is stored at a different path.
            downloader.download(Downloader.Mode.EDIT, FileManager.getDocFileEditPath(mFilename, mainCode));
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {

    }

    final class OnDownloadListener implements Downloader.OnDownloadListener {
        int progress;

        public OnDownloadListener() {

        }

        @Override
        public void onSatrt(long serverId, long fileId, String version) {
        }

        @Override
        public void onStop(long serverId, long fileId, String version) {
        }

        @Override
        public void onDownLength(long serverId, long lenght, long fileSize, long fileId, String version) {
            // The percentage is computed in double before truncation: 512 of 2048 bytes gives 25.
            // A zero fileSize yields NaN or Infinity, which the int cast turns into 0 or
            // Integer.MAX_VALUE.
            int p = (int) ((double) lenght / fileSize * 100);
            // progress only ever rises, so a lower report leaves it unchanged, while the log line
            // still prints the raw p.
            if (p > progress)
                progress = p;
            Logs.i(TAG, "fileId:" + fileId + " version:" + version + " lenght:" + lenght + " fileSize :" + fileSize + " progress:" + p);
        }

        @Override
        public void onComplete(long serverId, long fileId, String version) {
            // The server is looked up by the task's mServerId, not by the callback's serverId
            // argument.
            ServerInfo server = HostUtils.getServerInfo(activity, mServerId);
            if (null != server) {
                WebServiceManager webService = WebServiceManager.getInstance(activity);
                webService.lockFile(fileId, 4, server.getServerCode(), new WebServiceManager.WebServiceListener<EditLockBizInfo>() {
                    @Override
                    public void onPost(String id, EditLockBizInfo lockInfo) {
                        // A null reply, or a user id of zero or less, leaves the editor unopened.
                        if (null != lockInfo && lockInfo.getUserId() > 0) {
                            // The open call uses the task's own id, version and filename, not the
                            // callback's fileId and version.
                            OpenFileUtils.openFile_Edit(mFileId, mServerId, mVersion, mFilename, mainCode, activity);
                        }
                    }
                });
            }
        }

        @Override
        public void onError(long serverId, int code, long lenght, long fileId, String version) {
        }
    }
}
