/*
 * Reacts to the save and close events that WpsBroadcastReceiver relays. The "ThirdPackage" extra
 * is split by UIHelper.toWpsData: element 1 picks the document source, 1 for app-opened and 2 for
 * web-opened, and element 2 is JSON describing the document. A save shows a dialog whose listener
 * uploads or stops the edit, while a close sends an unlock request to the server. The service
 * stops itself when a dialog is dismissed or after a close has been handled.
 */
package com.bradarel.wps;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.StringRequest;
import com.bradarel.activity.h.UIHelper;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.model.OpenDocInfo;
import com.bradarel.model.OpenDocInfoByWeb;
import com.bradarel.service.IoService;
import com.bradarel.webservice.Converter;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;
import com.bradarel.widget.EditedDialog;
import com.bradarel.widget.WebEditedDialog;

import java.io.File;

/**
 * Wps 服务
 */
public class WpsService extends Service {

    /**
     * At most one dialog of each kind is kept: a new save dismisses the one still showing before
     * replacing it.
     */
    private EditedDialog mEditedDialog;
    private WebEditedDialog mWebEditedDialog;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(WpsService.class.getName(), "onCreate()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.v(WpsService.class.getName(), "onDestroy()");
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent can be null when the system restarts the service, and a missing action or
        // extra stops the service at once.
        String action = intent == null ? null : intent.getAction();
        if (action == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }
        String wpsData = intent.getStringExtra("ThirdPackage");
        if (wpsData == null) {
            stopSelf();
            return super.onStartCommand(intent, flags, startId);
        }

        // Any other action falls through without stopping the service.
        if (action.equals("cn.wps.moffice.file.save")) {  // wps保存事件
            save(wpsData);
        } else if (action.equals("cn.wps.moffice.file.close")) { // wps关闭事件
            close(wpsData);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * wps保存
     *
     * @param wpsData Wps回传数据
     */
    private void save(String wpsData) {
        try {
            String[] wps = UIHelper.toWpsData(wpsData);
            // For example, "2" here selects the web branch. A non-numeric value or a too-short
            // array throws, and the catch below prints it.
            int openDocType = Integer.parseInt(wps[1]);
            if (openDocType == 1) {  // app打开的文档
                if (mEditedDialog != null && mEditedDialog.isShowing()) {
                    mEditedDialog.dismiss();
                }

                OpenDocInfo info = Converter.fromJson(wps[2], OpenDocInfo.class);
                // Only type 100 documents get a dialog. Other types are parsed and then ignored.
                if (info.getType() == 100) {
                    mEditedDialog = new EditedDialog(this, info.getFileId(), info.getName(), info.getCode());
                    mEditedDialog.setOnDialogListener(new OnDialogListener(this, info));
                    mEditedDialog.show();
                }
            } else if (openDocType == 2) { // h5打开的文档
                if (mWebEditedDialog != null && mWebEditedDialog.isShowing()) {
                    mWebEditedDialog.dismiss();
                }

                OpenDocInfoByWeb info = Converter.fromJson(wps[2], OpenDocInfoByWeb.class);
                // A dialog appears only for documents opened for editing. It is given the local
                // file and the upload URL taken from the JSON.
                if (info.isEdit()) {
                    String fileName = info.getFilename();
                    File file = new File(info.getPath());
                    String uploadUrl = info.getUploadUrl();
                    mWebEditedDialog = new WebEditedDialog(this, fileName, file, uploadUrl);
                    mWebEditedDialog.setOnDialogListener(new OnWebDialogListener(this, info));
                    mWebEditedDialog.show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * wps关闭
     *
     * @param wpsData Wps回传数据
     */
    private void close(String wpsData) {
        try {
            String[] wps = UIHelper.toWpsData(wpsData);
            int openDocType = Integer.parseInt(wps[1]);
            if (openDocType == 1) {  // app打开的文档
                OpenDocInfo info = Converter.fromJson(wps[2], OpenDocInfo.class);
                // Only type 100 app-opened files are unlocked, matching the save branch.
                // Web-opened documents get no unlock call here.
                if (info.getType() == 100) {
                    unlock(info.getFileId(), info.getCode());
                }
            }
            // This is reached only when parsing and the unlock call did not throw.
            stopSelf();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 解锁文件
     *
     * @param fileId 文件id
     * @param code   连接代号
     */
    private void unlock(long fileId, String code) {
        // Builds a GET request against the connection resolved from code, with fileId and 4 as URL
        // arguments. The response is only logged, failures only print a stack trace, and the
        // request is then handed to VolleyHelper.auth.
        StringRequest request = StringRequest.get(URL.url(ServerManager.getConnect(code, getApplicationContext()),
                "/services/json/edit/unlockFile", fileId, 4), new Response.Listener<String>() {
            @Override
            public void onResponse(String url, String response) {
                Log.v(WpsService.class.getName(), "unlock file url " + url + " json:" + response);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
            }
        });
        VolleyHelper.instance().auth(request, getApplicationContext());
    }


    /**
     * Wps编辑弹窗监听器
     */
    private class OnDialogListener implements EditedDialog.OnDialogListener {
        /**
         * Context and info are captured at construction, so each callback acts on the document
         * whose save opened the dialog.
         */
        Context context;
        OpenDocInfo info;

        OnDialogListener(Context context, OpenDocInfo info) {
            this.context = context;
            this.info = info;
        }

        @Override
        public void onComplete(boolean success) {

        }

        @Override
        public void onCommit() {
            /* 编辑后上传(类型4): 文件id, 所属文件夹id, 连接代码, 文件版本, 下载到的文件路径 */
            IoService.upload(4, info.getFileId(), info.getFolderId(), info.getCode(), info.getVersion(), info.getPath(), context);
        }

        @Override
        public void onCancel() {
            // Cancelling passes IoService.stop the same file id, version and code that an upload
            // would use.
            IoService.stop(info.getFileId(), info.getVersion(), info.getCode(), context);
        }

        @Override
        public void onDismiss() {
            // Dismissing the dialog ends the service.
            stopSelf();
        }
    }

    /**
     * H5 Wps 编辑弹窗监听器
     */
    private class OnWebDialogListener implements WebEditedDialog.OnDialogListener {
        Context context;
        OpenDocInfoByWeb info;

        OnWebDialogListener(Context context, OpenDocInfoByWeb info) {
            this.context = context;
            this.info = info;
        }

        @Override
        public void onDismiss() {
            // The web dialog has only a dismiss callback. Any upload is left to WebEditedDialog,
            // which already holds the file and the upload URL.
            stopSelf();
        }
    }

}
