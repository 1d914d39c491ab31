/*
 * Shows a prompt that cannot be cancelled, offering to download and install a new Android client
 * build, then streams the package into the update cache file with a live progress bar and hands
 * the finished file to OpenDoc.openFile. onCreate checks once whether the app may install
 * packages. Without that right, the positive button opens the install settings instead and the
 * host activity is finished. With it, onClick calls upgrade, which keeps its single Retrofit call
 * in mCall so the negative button can cancel it and OnDownloadCallback can check it. Closing
 * through the negative button also finishes the activity.
 */
package com.bradarel.widget.dialog;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bradarel.R;
import com.bradarel.app.Cache;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.StreamingWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.utils.DimensionUtils;
import com.bradarel.utils.OpenDoc;
import com.bradarel.widget.NumberProgressBar;

import java.io.File;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 更新对话框
 */
public class UpgradeDialog extends ClouDocDialog implements View.OnClickListener {
    /**
     * Path appended to the stored connection address to fetch the Android client package.
     */
    static final String ANDROID_CLIENT_PATH = "/client?type=android";

    private final Activity mActivity;
    private final String mVersion;
    private final String mText;

    /**
     * Download in flight, set by upgrade; cancelled by the negative button and read in onResponse
     * to tell a cancelled download from a finished one.
     */
    private Call<ResponseBody> mCall;
    private TextView tv_version;
    private TextView tv_version_message;
    private NumberProgressBar mProgressBar;
    private TextView dialog_negative;
    private TextView dialog_positive;
    private LinearLayout layout_positive;

    /**
     * Set once in onCreate; it chooses both the message shown and what the positive button does.
     */
    private boolean mInstallsPermission;  // 是否有安装APK的权限

    /**
     * Version fills the title and text fills the message; back and outside touches are disabled,
     * so only the dialog's buttons can end it.
     */
    public UpgradeDialog(Activity activity, String version, String text) {
        super(activity, R.style.DialogStyle);
        this.mActivity = activity;
        this.mVersion = version;
        this.mText = text;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    /**
     * Without a version the title uses the generic message, and no extra text appears unless
     * install permission is missing.
     */
    public UpgradeDialog(Activity activity) {
        super(activity, R.style.DialogStyle);
        this.mActivity = activity;
        this.mVersion = null;
        this.mText = null;
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Dialog width is the screen width minus 80 dp as converted by DimensionUtils.dp2px; for
        // example, a 1080-pixel screen where the margin converts to 240 pixels gives 840.
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int viewWidth = width - DimensionUtils.dp2px(80.0F, getContext());

        View view = View.inflate(getContext(), R.layout.dialog_upgrate, null);
        view.setMinimumWidth(viewWidth);
        // Before Android 8.0 there is no per-app install permission, so it counts as granted; from
        // then on canRequestPackageInstalls decides.
        mInstallsPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.O ||
                mActivity.getPackageManager().canRequestPackageInstalls();

        tv_version = view.findViewById(R.id.tv_version);
        tv_version_message = view.findViewById(R.id.tv_version_message);
        mProgressBar = view.findViewById(R.id.progressBar);
        dialog_negative = view.findViewById(R.id.dialog_negative);
        dialog_positive = view.findViewById(R.id.dialog_positive);
        layout_positive = view.findViewById(R.id.layout_positive);

        // The progress bar stays hidden until the user confirms the download.
        mProgressBar.setVisibility(View.GONE);

        String version = mVersion;
        String versionText = version == null ?
                mActivity.getString(R.string.dialog_version_message_1) :
                mActivity.getString(R.string.dialog_version_message_2, version);

        tv_version.setText(versionText);
        // The missing-permission warning wins over the release text, which is then never shown,
        // and the positive button is relabelled to open settings.
        if (!mInstallsPermission) {
            tv_version_message.setText(R.string.dialog_apk_installs_error);
            tv_version_message.setTextColor(DimensionUtils.color(mActivity, R.color.color_ffff5858));
            tv_version_message.setVisibility(View.VISIBLE);
            dialog_positive.setText(R.string.dialog_apk_setting);

        } else if (!TextUtils.isEmpty(mText)) {
            tv_version_message.setText(mText);
            tv_version_message.setVisibility(View.VISIBLE);
        }

        dialog_negative.setOnClickListener(this);
        dialog_positive.setOnClickListener(this);

        // The window gets the same width as the view's minimum width, so the two match.
        Window window = getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.width = viewWidth;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            window.setAttributes(lp);
        }
        setContentView(view);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dialog_negative) {
            // Cancels any running download before closing, and the host activity finishes too.
            if (mCall != null) mCall.cancel();
            onDestroy();

        } else if (id == R.id.dialog_positive) {
            if (!mInstallsPermission) {
                // The permission is only checked again when a new dialog is created, so this path
                // closes everything.
                OpenDoc.installsSetting(mActivity);
                onDestroy();

            } else {
                // Switches to download mode: the positive button's container is hidden so only
                // cancel remains, and the message gives way to the progress bar.
                tv_version.setText(R.string.dialog_version_download_ing);
                tv_version_message.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
                dialog_negative.setBackgroundResource(R.drawable.item_state_gray_bottom);
                layout_positive.setVisibility(View.GONE);
                upgrade();
            }
        }
    }

    /**
     * Closes the dialog and finishes the host activity in that order.
     */
    private void onDestroy() {
        dismiss();
        mActivity.finish();
    }

    /**
     * Shows the error text and hides the progress bar; the positive container stays hidden, so
     * cancel is the only way out.
     */
    private void onError() {
        tv_version.setVisibility(View.VISIBLE);
        tv_version_message.setText(R.string.dialog_version_download_error);
        tv_version_message.setVisibility(View.VISIBLE);
        mProgressBar.setVisibility(View.GONE);
    }

    /**
     * Cancels any earlier call first so at most one download writes the update file at a time.
     */
    private synchronized void upgrade() {
        Call<ResponseBody> call = mCall;
        if (call != null) {
            call.cancel();
        }

        // The server address comes from the stored connection settings, and the target file from
        // Cache.getUpdateApkFile.
        String url = URL.url(Preferences.Connect.connect(mActivity), ANDROID_CLIENT_PATH);

        OnDownloadCallback callback = new OnDownloadCallback(Cache.getUpdateApkFile(mActivity));

        // The same callback goes to the Retrofit builder, which is how byte counts reach
        // onProgress, and to enqueue for the final result.
        call = Retrofit.getDownloadRetrofitUri(url, callback).create(StreamingWebService.class).download(url);
        mCall = call;
        call.enqueue(callback);
    }

    private class OnDownloadCallback extends ProgressCallback {
        /**
         * Highest whole percentage shown so far; starts at 0, so the bar only moves forward.
         */
        int mScale;

        OnDownloadCallback(File file) {
            super(file, Mode.download);
        }

        @Override
        public void onProgress(long total, long progress) {
            // Example: 2,500,000 of 10,000,000 bytes gives 25; calls that stay within the same
            // percent leave the bar alone.
            int scale = (int) (((double) progress / (double) total) * 100);
            if (scale > mScale) {
                mScale = scale;
                mProgressBar.setProgress(scale);
            }
        }

        @Override
        public void onResponse(String output) {
            // A cancelled call counts as a failure rather than opening a partial file.
            if (mCall.isCanceled()) {
                onFailure(-1);
                return;
            }

            if (!getFile().exists()) {
                onFailure(-1);
                return;
            }

            // Only the dialog is dismissed on success; the host activity keeps running.
            String name = getFile().getName();
            OpenDoc.openFile(getFile(), name, mActivity);
            dismiss();
        }

        @Override
        public void onFailure(int code) {
            // Every failure, including cancel and a missing file, shows the same error state; the
            // code is ignored.
            onError();
        }
    }
}
