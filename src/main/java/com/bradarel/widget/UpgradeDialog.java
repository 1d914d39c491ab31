/*
 * Runs the app-update prompt that the user cannot cancel, with two paths. If the activity has the
 * app-store permission that onCreate checks, confirming sends an intent to the store and finishes
 * the activity. Otherwise confirming downloads the client APK with a progress bar and then opens
 * the file to install it. A failed download turns the confirm button into a retry button. A
 * blocked install turns it into a shortcut to the install settings, marked by tag -1. Declining,
 * or leaving the store path, cancels any download and finishes the owning activity.
 */
package com.bradarel.widget;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.log.Cache;
import com.bradarel.preferences.Servers;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.FileService;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class UpgradeDialog extends LanguageDialog implements View.OnClickListener {

    /**
     * Path appended to the connected server's base URL by URL.url to form the APK download
     * address.
     */
    static final String ANDROID_CLIENT_PATH = "/client?type=android";

    private Activity mActivity;
    /**
     * Set once in onCreate. It chooses both the message text and what the positive button does.
     */
    private boolean is360Safe;
    private TextView tv_message, dialog_negative;
    private TextView dialog_positive;

    private NumberProgressBar mProgressBar;

    private LinearLayout layout_positive;

    private Call<ResponseBody> mCall;

    public UpgradeDialog(Activity context) {
        super(context, R.style.DialogStyle);
        mActivity = context;
        // Not cancelable by back or outside touch, so the dialog leaves only through its buttons
        // or the download result.
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        is360Safe = AppUtils.registeredPermission(mActivity, "com.qihoo360.byod.permission.APPSTORE");

        int width = getContext().getResources().getDisplayMetrics().widthPixels
                - DimensionUtils.dp2px(80, getContext());

        View view = View.inflate(getContext(), R.layout.dialog_upgrate, null);
        view.setMinimumWidth(width);

        tv_message = (TextView) view.findViewById(R.id.dialog_message);
        mProgressBar = (NumberProgressBar) view.findViewById(R.id.progressBar);

        dialog_negative = (TextView) view.findViewById(R.id.dialog_negative);
        dialog_positive = (TextView) view.findViewById(R.id.dialog_positive);
        layout_positive = (LinearLayout) view.findViewById(R.id.layout_positive);

        if (is360Safe) {
            tv_message.setText(mActivity.getString(R.string.dialog_version_message_360_safe));
            dialog_negative.setText(R.string.dialog_positive);
            dialog_positive.setBackgroundResource(R.drawable.item_state_gray_bottom);
        } else {
            tv_message.setText(mActivity.getString(R.string.dialog_version_message,
                    mActivity.getString(R.string.app_name)));
        }

        tv_message.setVisibility(View.VISIBLE);
        // The progress bar appears only after a download starts.
        mProgressBar.setVisibility(View.GONE);

        dialog_negative.setOnClickListener(this);
        dialog_positive.setOnClickListener(this);

        setContentView(view);

        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams params = window.getAttributes();
            params.width = width;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(params);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.dialog_negative) {
            if (mCall != null) mCall.cancel();
            // Cancelling a running download before finishing means its callback sees isCanceled
            // and does not try to install.
            onDestroy();
        } else if (id == R.id.dialog_positive) {
            if (is360Safe) {//360 跳转至应用商店升级
                Intent intent = new Intent("com.qihoo360.byod.intent.action.GOTO_APPSTORE");
                mActivity.startActivity(intent);
                onDestroy();
            } else {//跳转提交下载
                Object tag = v.getTag();
                // Tag -1 is set only by installsError. A tap after an install was blocked
                // therefore opens settings instead of downloading again.
                if (tag instanceof Integer && ((Integer) tag == -1)) {
                    OpenDoc.installsSetting(mActivity);
                    dismiss();
                } else {
                    // Swaps to the download view: progress shown, positive row hidden, negative
                    // button kept so the user can abort.
                    tv_message.setText(R.string.dialog_version_download_ing);
                    mProgressBar.setVisibility(View.VISIBLE);
                    dialog_negative.setBackgroundResource(R.drawable.item_state_gray_bottom);
                    layout_positive.setVisibility(View.GONE);
                    upgrade();
                }
            }
        }
    }

    /**
     * Dismisses the dialog and finishes the owning activity, so declining the update also leaves
     * the screen behind it.
     */
    private void onDestroy() {
        dismiss();
        mActivity.finish();
    }

    private void onError() {
        tv_message.setText(R.string.dialog_version_download_error);
        mProgressBar.setVisibility(View.GONE);
        // Restores the two-button row with the positive button as retry. The tag is untouched, so
        // retry downloads again.
        dialog_negative.setBackgroundResource(R.drawable.item_state_gray_left);
        dialog_positive.setText(R.string.dialog_version_download_re);
        layout_positive.setVisibility(View.VISIBLE);
    }

    private void installsError() {
        tv_message.setText(R.string.dialog_apk_installs_error);
        mProgressBar.setVisibility(View.GONE);
        dialog_negative.setBackgroundResource(R.drawable.item_state_gray_left);
        dialog_positive.setText(R.string.dialog_apk_setting);
        // Marks the positive button so the next click in onClick opens install settings.
        dialog_positive.setTag(-1);
        layout_positive.setVisibility(View.VISIBLE);
    }

    //下载文件
    private synchronized void upgrade() {
        // Any earlier call is cancelled before a new one replaces mCall, so only the latest
        // download feeds the UI.
        if (mCall != null) mCall.cancel();
        ConnectInfo host = Servers.connect(mActivity);
        String url = URL.url(host, ANDROID_CLIENT_PATH);
        // The callback writes the response body into the cache file from Cache.apk.
        OnDownloadCallback callback = new OnDownloadCallback(Cache.apk(mActivity));
        mCall = Retrofit.download(mActivity, url, callback).create(FileService.class).
                download(url);
        mCall.enqueue(callback);
    }

    //下载回调
    private class OnDownloadCallback extends ProgressCallback {
        int mScale;

        OnDownloadCallback(File save) {
            super(save, ProgressCallback.type.write);
        }

        @Override
        public void onProgress(long total, long current) {
            // Integer percent of bytes received. For example, 3,000,000 of 12,000,000 gives 25.
            int scale = (int) ((double) current / total * 100);
            // Updates only when the percent rises, so the bar never moves back and repeats are
            // skipped.
            if (scale > mScale) {
                mScale = scale;
                mProgressBar.setProgress(scale);
            }
        }

        @Override
        public void onResponse(String data) {
            // A cancelled call, or a missing file, goes to the retry UI through onFailure instead
            // of installing.
            if (mCall.isCanceled()) {
                onFailure(-1);
                return;
            }

            if (!mFile.exists()) {
                onFailure(-1);
                return;
            }

            boolean validate = true;
            // From Android O on, installing needs the user to allow installs from this app.
            // Without that, installsError offers the settings shortcut.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                PackageManager packageManager = mActivity.getPackageManager();
                validate = packageManager.canRequestPackageInstalls();
            }
            if (validate) {
                String name = mFile.getName();
                OpenDoc.openFile(mFile, name, mActivity);
                // After handing the file off, only the dialog is dismissed; the activity keeps
                // running.
                dismiss();
            } else {
                installsError();
            }
        }

        @Override
        public void onFailure(int code) {
            onError();
        }
    }
}
