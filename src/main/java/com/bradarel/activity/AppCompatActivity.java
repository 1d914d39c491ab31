/*
 * Base activity that applies stored user preferences every time an activity is created: screen
 * orientation, app language and font scale, then a light status-bar style. It can register one
 * broadcast receiver. That receiver finishes the activity on the shared exit action and forwards
 * every other configured action to onReceive, and onDestroy unregisters it under the same enabled
 * check. Subclasses choose what to receive by overriding onReceiveInfo. Each setContentView call
 * also lays a full-window watermark over the decor view when the watermark setting is on; it shows
 * the signed-in user name, or the device serial, and the time it was created.
 */
package com.bradarel.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextPaint;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bradarel.app.Preferences;
import com.bradarel.utils.AppUtils;
import com.bradarel.utils.SettingsUtils;
import com.bradarel.utils.SystemStatusBarUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AppCompatActivity extends androidx.appcompat.app.AppCompatActivity {
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置屏幕方向
        int orientation = Preferences.Basic.getOrientation(this);
        // 设置APP语言
        String language = Preferences.Basic.getLanguage(this);
        this.setRequestedOrientation(orientation);
        AppUtils.setLanguage(language, this);
        // 设置字体大小
        Configuration configuration = getResources().getConfiguration();
        // The scale is written into the shared resources Configuration and pushed with
        // updateConfiguration. Subclasses call super.onCreate before their own setContentView, so
        // the scale is already in place when their layouts inflate.
        configuration.fontScale = Preferences.Basic.getFontSize(this);
        getResources().updateConfiguration(configuration, getResources().getDisplayMetrics());
        // 适配状态栏字体与系统状态的冲突
        SystemStatusBarUtils.light(this);
        // 注册接收广播Receiver
        if (this.onReceiveInfo().enabled) {
            // The exit action is always added, so any activity with receiving enabled can be
            // closed by that broadcast whatever its actionList holds.
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.bradarel.broadcast.exit");
            // 继续添加Activity内持有BroadcastReceiver的Action
            String[] actionList = this.onReceiveInfo().actionList;
            // A null actionList, which ReceiveInfo.get(String[]) accepts, is treated as no extra
            // actions.
            if (actionList != null) {
                for (String action : actionList) {
                    filter.addAction(action);
                }
            }
            // The RECEIVER_NOT_EXPORTED flag is passed on to AppUtils.registerReceiver. It asks
            // Android to keep broadcasts from other apps away from this receiver.
            AppUtils.registerReceiver(this, this.mAppCompatReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        // onReceiveInfo is called again here, so a subclass must return the same enabled value it
        // returned during onCreate. That keeps registration and unregistration paired.
        if (this.onReceiveInfo().enabled) {
            // 注销接收广播Receiver
            this.unregisterReceiver(this.mAppCompatReceiver);
        }
    }

    @Override
    public void setContentView(int layoutResId) {
        super.setContentView(layoutResId);
        // The overlay is added after super.setContentView, so it becomes the last child of the
        // decor view and draws above the content. Only this layout-resource overload adds it, and
        // each call adds a new overlay.
        AppCompatActivity.MarkView.initialize(this.getWindow());
    }

    /**
     * Holds the watermark content as captured when it is built: text, creation time, colour, size
     * in sp and rotation in degrees. show() turns this into a Mark drawable set as an overlay
     * background.
     */
    private static class MarkView {
        private final Window mWindow;
        private final String mText;
        private final String mTimeText;
        private final int mTextColor;
        private final int mTextSize;
        private final float mRotation;

        private static final String mTimePattern = "yyyy-MM-dd HH:mm:ss";

        public static void initialize(Window window) {
            new MarkView(window).show();
        }

        private MarkView(Window window) {
            String text = Preferences.Auth.getAccessUserName(window.getContext());
            this.mWindow = window;
            // Falls back to the device serial number when no user name is stored.
            this.mText = text == null ? AppUtils.getSerialNumber() : text;
            // The time is formatted once, so the watermark shows when the content view was set and
            // does not advance while the activity stays open.
            this.mTimeText = new SimpleDateFormat(mTimePattern, Locale.getDefault()).format(new Date());
            this.mTextColor = 0xFFEAEAEA;
            // Size is in sp; show() converts it to pixels with the current display metrics.
            this.mTextSize = 18;
            // Canvas.rotate turns clockwise for positive angles, so this tilts the text
            // counter-clockwise by 25 degrees.
            this.mRotation = -25;
        }

        private void show() {
            // Nothing is added when the setting is off or when the decor view is not a ViewGroup.
            if (SettingsUtils.isEnableAppWaterMark(this.mWindow.getContext())) {
                ViewGroup viewGroup;
                View view = this.mWindow.getDecorView();
                if (view instanceof ViewGroup) {
                    viewGroup = (ViewGroup) view;
                } else {
                    return;
                }

                DisplayMetrics displayMetrics = this.mWindow.getContext().getResources().getDisplayMetrics();
                // 创建Mark实例
                Mark mark = new Mark();
                mark.mText = this.mText;
                mark.mTimeText = this.mTimeText;
                mark.mTextColor = this.mTextColor;
                // SP conversion uses the scaled density. For example, 18 sp at density 2.0 with a
                // font scale of 1.0 gives 36 px.
                mark.mTextSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, this.mTextSize, displayMetrics);
                mark.mRotation = this.mRotation;
                FrameLayout frameLayout = new FrameLayout(this.mWindow.getContext());
                frameLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                frameLayout.setBackground(mark);
                viewGroup.addView(frameLayout);
            }
        }

        private static final class Mark extends Drawable {
            private final TextPaint mPaint;
            private String mText;
            private String mTimeText;
            private int mTextColor;
            private float mTextSize;
            private float mRotation;

            private Mark() {
                this.mPaint = new TextPaint();
            }

            @Override
            public void draw(@NonNull Canvas canvas) {
                Rect rect = getBounds();
                // Right and bottom serve as width and height, which takes the bounds as starting
                // at the origin.
                final int width = rect.right;
                final int height = rect.bottom;

                // The diagonal of the bounds, for example about 2203 px for 1080 by 1920. It
                // bounds the rows so the tilted pattern still reaches the corners.
                final float maxLength = Double.valueOf(Math.sqrt(Math.pow(width, 2) + Math.pow(height, 2))).floatValue();
                mPaint.setColor(mTextColor);
                mPaint.setTextSize(mTextSize);
                mPaint.setAntiAlias(true);

                canvas.drawColor(Color.TRANSPARENT);
                // 旋转画布
                canvas.rotate(mRotation);
                float textWidth = mPaint.measureText(mText);
                float timeWidth = mPaint.measureText(mTimeText);
                float maxWidth = Math.max(textWidth, timeWidth);
                // The time line sits 1.3 text sizes below the name line.
                float lineHeight = mTextSize * 1.3f;
                int index = 0;
                float lineY = 0f;
                // 逐行绘制，奇数行错开一个文字宽度
                while (lineY <= maxLength) {
                    index++;
                    lineY += maxLength / 8;
                    // On odd rows (index % 2 is 1) x is shifted by one maxWidth, and copies step
                    // by two maxWidth, so rows are staggered. For example, with maxWidth 200 and
                    // width 1080, odd rows start at -880, -480, -80 and even rows at -1080, -680,
                    // -280.
                    for (float x = -width + index % 2 * maxWidth; x <= width; x += 2 * maxWidth) {
                        canvas.drawText(mText, x, lineY, mPaint);
                        // Centres the time under the name by shifting its start by half the
                        // difference of the two widths.
                        canvas.drawText(mTimeText, textWidth / 2 + x - timeWidth / 2, lineHeight + lineY, mPaint);
                    }
                }
                canvas.save();
                canvas.restore();
            }

            @Override public void setAlpha(int alpha) {

            }

            @Override public void setColorFilter(@Nullable ColorFilter colorFilter) {

            }

            @Override public int getOpacity() {
                return PixelFormat.TRANSPARENT;
            }
        }
    }

    /**
     * Handles every registered action. A null action is ignored, the exit action finishes this
     * activity, and anything else goes to onReceive with the intent and its action.
     */
    private final BroadcastReceiver mAppCompatReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;

            if (action.equals("com.bradarel.broadcast.exit")) {
                AppCompatActivity.this.finish();
            } else {
                AppCompatActivity.this.onReceive(intent, action);
            }
        }
    };

    /**
     * 需要在子类出中重写，接收BrocastReceiver参数。
     * @return 广播接收信息。
     */
    protected ReceiveInfo onReceiveInfo() {
        // By default receiving is enabled with no extra actions, so every subclass listens for the
        // exit broadcast unless it overrides this.
        return new ReceiveInfo();
    }

    /**
     * 接收到指定标识的广播回调。
     * @param intent The Intent being received.
     * @param action action The {@link Intent#getAction} of the Intent being received.
     */
    protected void onReceive(Intent intent, String action) {

    }

    /**
     * The private constructor means instances come only from the default in onReceiveInfo or the
     * two factories below.
     */
    public static class ReceiveInfo {
        /**
         * true 注册广播BrocastReceiver
         * false 不注册任何广播BrocastReceiver
         * default true
         */
        public boolean enabled = true;
        /**
         * 注册广播BrocastReceiver的Intent的Action。当enabled = true 时生效
         */
        public String[] actionList = new String[0];

        private ReceiveInfo() { }

        /**
         * Sets only enabled; actionList stays an empty array.
         */
        public static ReceiveInfo get(boolean enabled) {
            ReceiveInfo receiveInfo = new ReceiveInfo();
            receiveInfo.enabled = enabled;
            return receiveInfo;
        }

        /**
         * Sets only actionList, keeping enabled true; a null array is allowed and adds no actions.
         */
        public static ReceiveInfo get(String[] actionList) {
            ReceiveInfo receiveInfo = new ReceiveInfo();
            receiveInfo.actionList = actionList;
            return receiveInfo;
        }
    }
}
