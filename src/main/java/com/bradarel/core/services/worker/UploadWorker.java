/*
 * Uploads one local file into a remote folder for a given connection code as a WorkManager worker,
 * and reports the outcome through upload notifications and app-wide broadcasts. doWork reads the
 * input and hashes the file. If the connection allows it, doWork first asks the server whether a
 * file with that hash already exists (OnIdentityCallback); otherwise, or when none is found, it
 * prepares the upload (OnPrepareListener) and then streams a multipart body (OnUploadCallback).
 * Every network call is enqueued asynchronously, so doWork blocks on a one-count latch that is
 * handed down the chain and counted down wherever a callback reaches an outcome. mStreamingCall is
 * shared with onStopped so that a running upload can be cancelled.
 */
package com.bradarel.core.services.worker;

import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.R;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.DocWebService;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.PrepareResult;
import com.bradarel.model.UploadBiz;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Generator;
import com.bradarel.utils.NotificationUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;

public class UploadWorker extends Worker {
    /**
     * The three actions below announce outcomes and progress; their extras use the KEY_* names,
     * which double as input-data keys.
     */
    public static final String BROADCAST_ACTION_COMPLETE = "com.bradarel.core.broadcast.action.complete";
    public static final String BROADCAST_ACTION_ERROR = "com.bradarel.core.broadcast.action.error";
    public static final String BROADCAST_ACTION_PROGRESS = "com.bradarel.core.broadcast.action.progress";
    /*
     * broadcast and input data parameters.
     */
    public static final String KEY_CODE = "data_code";
    public static final String KEY_PATH = "data_filepath";
    public static final String KEY_FOLDER_ID = "data_folderId";
    public static final String KEY_FILE_ID = "data_fileId";
    public static final String KEY_PROGRESS = "data_progress";
    /**
     * Assigned only once the streaming upload is started in OnPrepareListener, and read by
     * onStopped to cancel it; before that point it is null.
     */
    private Call<ResponseBody> mStreamingCall;

    public UploadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Worker.Result doWork() {
        final Data input = getInputData();
        final String code = input.getString(KEY_CODE);
        // A folder id of 0, the default when the key is absent, is treated as missing input.
        final long folderId = input.getLong(KEY_FOLDER_ID, 0);
        final String path = input.getString(KEY_PATH);
        // Missing input fails at once, with no notification or broadcast, because no file name is
        // known to report.
        if (code == null || folderId == 0 || path == null)
            return Worker.Result.failure();
        try {
            // A count of one: the first callback that reaches a final outcome releases doWork;
            // later chained calls reuse this same latch.
            final CountDownLatch latch = new CountDownLatch(1);
            final File file = new File(path);
            // The hash is computed before any network call; an exception here, or anywhere in this
            // block, ends in the generic failure report below.
            final String sha1 = Generator.sha1(file);
            if (isFastEnabled(code))
                uploadFromIdentity(latch, code, folderId, file, sha1);
            else
                uploadFromPrepare(latch, code, folderId, file, sha1);
            // Waits with no timeout, so doWork returns only after some path calls countDown; an
            // interrupt throws and is handled by the catch.
            latch.await();
            // Success here means only that the flow finished; failures reported by the callbacks
            // reach the user through notifications and broadcasts, not through the work result.
            return Worker.Result.success();
        } catch (Exception e) {
            Logger.e(e);
            // upload failed.
            sendTextNotification(-2, code, folderId, new File(path));
            return Worker.Result.failure();
        }
    }

    /**
     * This method is invoked when this Worker has been told to stop.
     * This could be because it was actually canceled.
     */
    @Override
    public void onStopped() {
        super.onStopped();
        // Null until prepare has succeeded; if stop arrives earlier, OnPrepareListener sees
        // isStopped and never starts the call.
        if (mStreamingCall != null)
            mStreamingCall.cancel();
        // Uses the same id as every other notification of this work, so the upload notification is
        // removed.
        NotificationUtils.cancel(getApplicationContext(), getNotificationId());
    }

    private int getNotificationId() {
        // Derived from the work request id, so progress, success and failure notifications of one
        // upload share a single id and replace each other.
        return Math.abs(getId().hashCode());
    }

    /**
     * Success path: a notification with the success text, a folder refresh broadcast, then the
     * complete broadcast carrying the server file id.
     */
    private void sendTextNotification(String code, long folderId, File file, long fileId) {
        String content = getApplicationContext().getString(R.string.task_file_uploading_success);
        NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(),
                file.getName(), content);
        // send broadcast to refresh.
        sendBroadcast(folderId);
        // send complete broadcast.
        sendCompleteBroadcast(code, folderId, file.getPath(), fileId);
    }

    /**
     * Maps a result code to a message: -2 generic failure; -23, -24 and -25 share the space-limit
     * text; -22 size limit; -20 type limit; 211 encryption. Any other code produces neither a
     * notification nor a broadcast.
     */
    private void sendTextNotification(int result, String code, long folderId, File file) {
        final String title = file.getName();
        String content;
        if (result == -2) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == -23) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_limit_space);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == -24) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_limit_space);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == -25) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_limit_space);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == -22) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_limit_size);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == -20) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_limit_type);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        } else if (result == 211) {
            content = getApplicationContext().getString(R.string.task_file_uploading_fail_encrypt);
            NotificationUtils.pushUpload(getApplicationContext(), getNotificationId(), title, content);
            sendErrorBroadcast(code, folderId, file);
        }
    }

    /**
     * send error broadcast to notify the upload failed.
     *
     * @param code connect code
     * @param file file
     */
    private void sendErrorBroadcast(String code, long folderId, File file) {
        // Unlike the complete broadcast, this carries no file id, since none exists on failure.
        Intent intent = new Intent(BROADCAST_ACTION_ERROR);
        intent.putExtra(KEY_CODE, code);
        intent.putExtra(KEY_FOLDER_ID, folderId);
        intent.putExtra(KEY_PATH, file.getPath());
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * send complete broadcast to notify the upload is complete.
     *
     * @param code   connect code
     * @param fileId file id
     */
    private void sendCompleteBroadcast(String code, long folderId, String path, long fileId) {
        // Listeners can match this to an upload by code, folder id and local path.
        Intent intent = new Intent(BROADCAST_ACTION_COMPLETE);
        intent.putExtra(KEY_CODE, code);
        intent.putExtra(KEY_FOLDER_ID, folderId);
        intent.putExtra(KEY_PATH, path);
        intent.putExtra(KEY_FILE_ID, fileId);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * send progress broadcast to notify the uploaded bytes.
     *
     * @param code code
     * @param path path
     */
    private void sendProgressBroadcast(String code, long folderId, String path, long progress) {
        // The progress extra is the byte count uploaded so far, not a percentage.
        Intent intent = new Intent(BROADCAST_ACTION_PROGRESS);
        intent.putExtra(KEY_CODE, code);
        intent.putExtra(KEY_FOLDER_ID, folderId);
        intent.putExtra(KEY_PATH, path);
        intent.putExtra(KEY_PROGRESS, progress);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * send broadcast to refresh the document list of the folder.
     *
     * @param folderId the folder id parameter.
     */
    private void sendBroadcast(final long folderId) {
        // A separate refresh action whose extra key is the literal "folderId", not KEY_FOLDER_ID.
        Intent intent = new Intent("com.bradarel.broadcast.action.refresh.doc");
        intent.putExtra("folderId", folderId);
        getApplicationContext().sendBroadcast(intent);
    }

    /**
     * if file exist in the cloud, is not required to upload.
     *
     * @param code connect code
     * @return true enable.
     */
    private boolean isFastEnabled(String code) {
        // Reads the file_identity flag from the stored settings for this connection code.
        return Preferences.Connect.getSettings(code, getApplicationContext()).setting.file_identity;
    }

    private void uploadFromIdentity(CountDownLatch countDownLatch, String code, long folderId, File file, String sha1) {
        DocWebService docWebService = Retrofit.create(code, DocWebService.class, getApplicationContext());
        // A null service for this code counts as a generic failure; the latch must still be
        // released or doWork would wait forever.
        if (docWebService == null) {
            sendTextNotification(-2, code, folderId, file);
            countDownLatch.countDown();
            return;
        }
        // Sends the file name and hash so the server can report an existing copy; the response
        // goes to OnIdentityCallback with the same latch.
        docWebService.uploadFileIdentity(folderId, file.getName(), sha1, 0, 0, 1)
                .enqueue(new OnIdentityCallback(countDownLatch, code, folderId, file, sha1));
    }

    private void uploadFromPrepare(CountDownLatch countDownLatch, String code, long folderId, File file, String sha1) {
        DocWebService docWebService = Retrofit.create(code, DocWebService.class, getApplicationContext());
        if (docWebService == null) {
            sendTextNotification(-2, code, folderId, file);
            countDownLatch.countDown();
            return;
        }
        // Sends the name and byte length first, so the server can reject the upload on limits
        // before any content is transferred.
        docWebService.prepareFileUpload(folderId, file.getName(), file.length())
                .enqueue(new OnPrepareListener(countDownLatch, code, folderId, file, sha1));
    }

    /**
     * transfer an upload file to download directory.
     */
    private final class TransferState implements Runnable {
        /**
         * Id the server assigned; it selects the cache file the local copy is written to.
         */
        private final long fileId;
        private final String code;
        private final File file;

        TransferState(long fileId, String code, File file) {
            this.fileId = fileId;
            this.code = code;
            this.file = file;
        }

        @Override
        public void run() {
            try {
                // save to cache directory.
                File downloadFile = Cache.getDownloadFile(UploadWorker.this
                        .getApplicationContext(), fileId, "1.0", code);
                // Copies the uploaded local file to the cache download file for this id, version
                // "1.0" and code.
                FileUtils.transferTo(new FileInputStream(file), downloadFile);
            } catch (Exception e) {
                // Failures are only logged; the upload has already been reported as complete by
                // then.
                Logger.e(e);
            }
        }
    }

    /**
     * on upload callback.
     */
    private final class OnUploadCallback extends ProgressCallback {
        private final CountDownLatch latch;
        private final String code;
        private final long folderId;
        private final String filename, filepath;
        /**
         * Last percentage reported; starts at 0 so the first report happens at 1%.
         */
        private int mScale;

        OnUploadCallback(CountDownLatch latch, String code, long folderId, File file) {
            super(file, Mode.upload);
            this.latch = latch;
            this.code = code;
            this.folderId = folderId;
            filename = file.getName();
            filepath = file.getPath();
            mScale = 0;
        }

        @Override
        public void onProgress(long length, long step) {
            // Example: length 2,000,000 and step 500,000 give 25; the notification and broadcast
            // fire only when the value rises, so there are at most about 100 updates.
            int scale = (int) (step / (double) length * 100);
            if (scale > mScale) {
                NotificationUtils.pushUpload(UploadWorker.this.getApplicationContext(),
                        UploadWorker.this.getNotificationId(), filename, scale);
                // send progress broadcast.
                UploadWorker.this.sendProgressBroadcast(code, folderId, filepath, step);
                mScale = scale;
            }
        }

        @Override
        public void onResponse(String body) {
            // A non-JSON body is reported as -1, which onFailure turns into the generic -2.
            if (Json.isNotJson(body)) {
                onFailure(-1);
                return;
            }
            UploadBiz.UploadResult result = Json.fromJson(body, UploadBiz.UploadResult.class);
            // A file id of 0 is read as the server not having stored the file.
            if (result.fileId == 0) {
                onFailure(-1);
                return;
            }
            // Order matters: the success report comes first, the cache copy then runs on its own
            // thread, and the latch is released last, so the copy may still be running after
            // doWork returns.
            UploadWorker.this.sendTextNotification(code, folderId, getFile(), result.fileId);
            new Thread(new TransferState(result.fileId, code, getFile())).start();
            latch.countDown();
        }

        @Override
        public void onFailure(int code) {
            // a generic failure is reported as an upload failure.
            if (code == -1)
                code = -2;
            // Other codes pass through unchanged; only the ones sendTextNotification lists produce
            // output.
            UploadWorker.this.sendTextNotification(code, this.code, folderId, getFile());
            latch.countDown();
        }
    }

    /**
     * on file prepare listener.
     */
    private final class OnPrepareListener extends StringCallback {
        private final CountDownLatch latch;
        private final String code, sha1;
        private final long folderId;
        private final File file;

        OnPrepareListener(CountDownLatch latch, String code, long folderId, File file, String sha1) {
            this.latch = latch;
            this.code = code;
            this.folderId = folderId;
            this.file = file;
            this.sha1 = sha1;
        }

        @Override
        protected void onResponse(String body) {
            if (Json.isNotJson(body)) {
                onFailure();
                return;
            }
            PrepareResult.File result = Json.fromJson(body, PrepareResult.File.class);
            // prepare file upload result.
            int code = result.result.result;
            // Each limit code gets its specific message and ends the flow without uploading.
            if (code == -23) {
                UploadWorker.this.sendTextNotification(code, this.code, folderId, file);
                latch.countDown();
                return;
            } else if (code == -24) {
                UploadWorker.this.sendTextNotification(code, this.code, folderId, file);
                latch.countDown();
                return;
            } else if (code == -25) {
                UploadWorker.this.sendTextNotification(code, this.code, folderId, file);
                latch.countDown();
                return;
            } else if (code == -22) {
                UploadWorker.this.sendTextNotification(code, this.code, folderId, file);
                latch.countDown();
                return;
            } else if (code == -20) {
                UploadWorker.this.sendTextNotification(code, this.code, folderId, file);
                latch.countDown();
                return;
            } else if (code != -1) {
                onFailure();
                return;
            }
            // check stopped state.
            // if stopped, callback.
            // otherwise, goto upload.
            if (UploadWorker.this.isStopped()) {
                latch.countDown();
                return;
            }

            StreamingWebService webService = Retrofit.create(this.code, StreamingWebService.class,
                    UploadWorker.this.getApplicationContext());
            if (webService == null) {
                UploadWorker.this.sendTextNotification(-2, this.code, folderId, file);
                latch.countDown();
                return;
            }
            // build a upload call.
            OnUploadCallback listener = new OnUploadCallback(latch, this.code, folderId, file);
            // The name is URL-encoded before it goes into the multipart part header.
            String filename = URL.encode(file.getName());
            // The id returned by prepare and the hash computed in doWork are sent as plain-text
            // parts alongside the file.
            RequestBody fileId = RequestBody.create(String.valueOf(result.fileId), MediaType.parse("text/plain"));
            RequestBody sha1Code = RequestBody.create(sha1, MediaType.parse("text/plain"));
            okhttp3.RequestBody req = RequestBody.create(file, MediaType.parse("multipart/form-data"));
            MultipartBody.Part part = MultipartBody.Part.createFormData("file", filename, new com
                    .bradarel.core.http.retrofit.RequestBody(req, listener));
            // Stored before enqueue so that a stop arriving from now on can cancel this call.
            mStreamingCall = webService.upload(fileId, sha1Code, part);
            mStreamingCall.enqueue(listener);

        }

        @Override
        protected void onFailure() {
            // Covers non-JSON prepare bodies and unexpected statuses as well as transport
            // failures.
            UploadWorker.this.sendTextNotification(-2, code, folderId, file);
            latch.countDown();
        }
    }

    /**
     * on identity callback.
     */
    private final class OnIdentityCallback extends StringCallback {
        private final CountDownLatch latch;
        private final String code, sha1;
        private final long folderId;
        private final File file;

        OnIdentityCallback(CountDownLatch latch, String code, long folderId, File file, String sha1) {
            this.latch = latch;
            this.code = code;
            this.folderId = folderId;
            this.file = file;
            this.sha1 = sha1;
        }

        @Override
        protected void onResponse(String body) {
            if (Json.isNotJson(body)) {
                onFailure();
                return;
            }
            UploadBiz.IdentityResult result = Json.fromJson(body, UploadBiz.IdentityResult.class);
            // exist fileId.
            long fileId = 0;
            if (result.fileIdArray != null && result.fileIdArray.length > 0)
                fileId = result.fileIdArray[0];
            // Server already holds this content: no bytes are sent, and it is reported as a normal
            // completion with the existing id.
            if (fileId > 0) {
                // send text notification.
                UploadWorker.this.sendTextNotification(code, folderId, file, fileId);
                // transfer file.
                new Thread(new TransferState(fileId, code, file)).start();
                latch.countDown();
            } else {
                // uploading file.
                UploadWorker.this.uploadFromPrepare(latch, code, folderId, file, sha1);
            }
        }

        @Override
        protected void onFailure() {
            // Identity-check failures do not fall back to a normal upload; they end the flow as a
            // generic failure.
            UploadWorker.this.sendTextNotification(-2, code, folderId, file);
            latch.countDown();
        }
    }
}
