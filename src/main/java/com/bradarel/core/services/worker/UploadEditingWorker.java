/*
 * Uploads an edited file and reports the outcome as a notification by chaining asynchronous
 * requests. It first fetches the item info, then locks the file when the editor list is empty or
 * its first editor is someone else, then uploads the file as multipart. doWork checks the input,
 * starts the chain in prepare and blocks on a latch. Each end of the chain, success or failure,
 * posts a notification and counts the latch down. The version from the item info travels along as
 * the psw form field. A service that cannot be created ends the chain with the generic failure
 * notice.
 */
package com.bradarel.core.services.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.bradarel.R;
import com.bradarel.activity.utils.ActivityUtils;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.EditWebService;
import com.bradarel.core.http.api.FolderListWebService;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.EditorLockBiz;
import com.bradarel.model.folder.FileInfo;
import com.bradarel.model.folder.FileInfoResult;
import com.bradarel.utils.NotificationUtils;

import java.io.File;
import java.util.concurrent.CountDownLatch;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * 上传编辑后的文件。
 */
public class UploadEditingWorker extends Worker {

    /**
     * Keys of the input Data. doWork fails without a code, a non-zero file id or a path; the name
     * and the process id are not checked.
     */
    public static final String KEY_CODE = "data_code";
    public static final String KEY_FILE_ID = "data_fileId";
    public static final String KEY_FILE_NAME = "data_fileName";
    public static final String KEY_PATH = "data_filepath";
    public static final String KEY_PROCESS_ID = "data_processId";

    public UploadEditingWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Data data = getInputData();
        String code = data.getString(KEY_CODE);
        long fileId = data.getLong(KEY_FILE_ID, 0);
        String fileName = data.getString(KEY_FILE_NAME);
        String filepath = data.getString(KEY_PATH);
        long processId = data.getLong(KEY_PROCESS_ID, 0);
        // A missing file id reads as 0, so 0 counts as absent. processId also defaults to 0, which
        // later selects the upload call without a process field.
        if (code == null || fileId == 0 || filepath == null) return Result.failure();
        try {
            CountDownLatch latch = new CountDownLatch(1);
            prepare(latch, code, fileId, fileName, filepath, processId);
            // The latch keeps doWork from returning, and so the worker from finishing, until a
            // callback or a missing service ends the chain.
            latch.await();
        } catch (Exception e) {
            Logger.e(e);
            return Result.failure();
        }
        return Result.success();
    }

    @Override
    public void onStopped() {
        super.onStopped();
    }

    /**
     * @param result -1 上传成功，-2 失败，-40 锁定失败
     */
    private void sendTextNotification(int result, String code, long fileId,
                                      String fileName, String filepath, long processId) {
        // Each of the three codes maps to one string resource; any other value posts nothing.
        if (result == -1) {
            String text = getApplicationContext().getString(R.string.task_file_editing_success);
            NotificationUtils.pushEditing(getApplicationContext(), fileId, fileName, text);
        } else if (result == -2) {
            String text = getApplicationContext().getString(R.string.task_file_editing_fail);
            NotificationUtils.pushEditing(getApplicationContext(), fileId, fileName, text);
        } else if (result == -40) {
            String text = getApplicationContext().getString(R.string.task_file_editing_fail_lock);
            NotificationUtils.pushEditing(getApplicationContext(), fileId, fileName, text);
        }
    }

    /**
     * Starts the chain. When the service cannot be created, the latch is released here, because no
     * callback will run.
     */
    private void prepare(CountDownLatch latch, String code, long fileId, String fileName,
                         String filepath, long processId) {
        FolderListWebService webService = Retrofit.create(code, FolderListWebService.class, getApplicationContext());
        if (webService == null) {
            sendTextNotification(-2, code, fileId, fileName, filepath, processId);
            latch.countDown();
        } else {
            String itemId = ActivityUtils.getItemId(code, fileId, 1, getApplicationContext());
            webService.getItem(itemId)
                    .enqueue(new OnFileInfoCallback(latch, code, fileId, fileName, filepath, processId));
        }
    }

    private void lock(CountDownLatch latch, String code, long fileId, String fileName,
                      String filepath, long processId, String psw) {
        EditWebService webService = Retrofit.create(code, EditWebService.class, getApplicationContext());
        if (webService == null) {
            sendTextNotification(-2, code, fileId, fileName, filepath, processId);
            latch.countDown();
        } else {
            String socketId = Preferences.Auth.getSocketId(code, getApplicationContext());
            // A null or empty socket id uses the lockFile overload without it. Otherwise the
            // socket id is sent along with the file id and the value 4.
            if (socketId == null || socketId.isEmpty()) {
                webService.lockFile(fileId, 4)
                        .enqueue(new OnEditorLockCallback(latch, code, fileId, fileName, filepath, processId, psw));
            } else {
                webService.lockFile(fileId, 4, socketId)
                        .enqueue(new OnEditorLockCallback(latch, code, fileId, fileName, filepath, processId, psw));
            }
        }
    }

    private void upload(CountDownLatch latch, String code, long fileId, String fileName,
                        String filepath, long processId, String psw) {
        StreamingWebService webService = Retrofit.create(code, StreamingWebService.class, getApplicationContext());
        if (webService == null) {
            sendTextNotification(-2, code, fileId, fileName, filepath, processId);
            latch.countDown();
        } else {
            OnUploadCallback callback = new OnUploadCallback(latch, code, fileId, fileName, filepath, processId);
            // The callback is built before fileName is encoded, so notifications show the raw name
            // while the multipart part carries the URL-encoded one.
            fileName = URL.encode(fileName);
            RequestBody fileLong = RequestBody.create(String.valueOf(fileId), MediaType.parse("text/plain"));
            RequestBody filePsw = RequestBody.create(psw, MediaType.parse("text/plain"));
            RequestBody fileProcess = RequestBody.create(String.valueOf(processId), MediaType.parse("text/plain"));
            RequestBody RequestBody2 = new com.bradarel.core.http.retrofit.RequestBody(
                    RequestBody.create(new File(filepath), MediaType.parse("multipart/form-data")), callback);
            MultipartBody.Part formBody = MultipartBody.Part.createFormData("file", fileName, RequestBody2);
            // A positive processId adds the process form field; 0 or a negative value uses the
            // call without it.
            if (processId > 0)
                webService.editing(fileLong, filePsw, fileProcess, formBody).enqueue(callback);
            else webService.editing(fileLong, filePsw, formBody).enqueue(callback);
        }
    }

    private final class OnFileInfoCallback extends StringCallback {
        private final CountDownLatch latch;
        private final String code;
        private final long fileId;
        private final String fileName;
        private final String filepath;
        private final long processId;

        OnFileInfoCallback(CountDownLatch latch, String code, long fileId,
                           String fileName, String filepath, long processId) {
            this.latch = latch;
            this.code = code;
            this.fileId = fileId;
            this.fileName = fileName;
            this.filepath = filepath;
            this.processId = processId;
        }

        @Override
        protected void onResponse(String json) {
            FileInfoResult biz;
            // A result of -1 marks success in this reply. Any other result, or a body that is not
            // JSON, takes the generic failure path.
            if (Json.isNotJson(json) || (biz = Json.fromJson(json, FileInfoResult.class)).result != -1) {
                onFailure();
                return;
            }
            FileInfo info = biz.data;
            // An empty or missing editor list, or a first editor whose userId differs from the
            // current user's id for this code, needs a lock before the upload. When the current
            // user is the first editor, the upload goes ahead directly. Only the first entry is
            // compared.
            if (info.editorList == null || info.editorList.isEmpty()) {
                lock(latch, code, fileId, fileName, filepath, processId, info.version);
            } else if (info.editorList.get(0).userId
                    != Preferences.Auth.getAccessUserId(code, getApplicationContext())) {
                lock(latch, code, fileId, fileName, filepath, processId, info.version);
            } else {
                upload(latch, code, fileId, fileName, filepath, processId, info.version);
            }
        }

        @Override
        protected void onFailure() {
            sendTextNotification(-2, code, fileId, fileName, filepath, processId);
            latch.countDown();
        }
    }

    private final class OnEditorLockCallback extends StringCallback {
        private final CountDownLatch latch;
        private final String code;
        private final long fileId;
        private final String fileName;
        private final String filepath;
        private final long processId;
        /**
         * Holds the psw argument, which is the version from the item info, and passes it unchanged
         * to upload.
         */
        private final String version;

        OnEditorLockCallback(CountDownLatch latch, String code, long fileId,
                             String fileName, String filepath, long processId, String psw) {
            this.latch = latch;
            this.code = code;
            this.fileId = fileId;
            this.fileName = fileName;
            this.filepath = filepath;
            this.processId = processId;
            this.version = psw;
        }

        @Override
        protected void onResponse(String json) {
            EditorLockBiz biz;
            // Here the result is nested. A missing inner result, or one other than -1, counts as a
            // lock failure and posts the lock-failure notice (-40) instead of the generic one.
            if (Json.isNotJson(json) || (biz = Json.fromJson(json, EditorLockBiz.class)).result == null
                    || biz.result.result != -1) {
                onFailure();
                return;
            }
            upload(latch, code, fileId, fileName, filepath, processId, version);
        }

        @Override
        protected void onFailure() {
            sendTextNotification(-40, code, fileId, fileName, filepath, processId);
            latch.countDown();
        }
    }

    /**
     * Ends the chain. A response posts the success notice (-1) and a failure posts the generic one
     * (-2), each releasing the latch; progress updates are ignored.
     */
    private final class OnUploadCallback extends ProgressCallback {
        private final CountDownLatch latch;
        private final String code;
        private final long fileId;
        private final String filename;
        private final String filepath;
        private final long processId;

        OnUploadCallback(CountDownLatch latch, String code, long fileId, String filename,
                         String filepath, long processId) {
            super(new File(filepath), Mode.upload);
            this.latch = latch;
            this.code = code;
            this.fileId = fileId;
            this.filename = filename;
            this.filepath = filepath;
            this.processId = processId;
        }

        @Override
        public void onResponse(String body) {
            // Any response that reaches here counts as success; the body is not inspected.
            sendTextNotification(-1, code, fileId, filename, filepath, processId);
            latch.countDown();
        }

        @Override
        public void onFailure(int retrofitCode) {
            sendTextNotification(-2, code, fileId, filename, filepath, processId);
            latch.countDown();
        }

        @Override
        public void onProgress(long current, long total) {
        }
    }
}
