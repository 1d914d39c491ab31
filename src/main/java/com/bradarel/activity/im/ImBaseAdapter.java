/*
 * Base adapter for IM lists. It fetches user profiles, downloads user or group avatars into the
 * cache, and turns a cached avatar file into a rounded bitmap tagged with a status string.
 * createAvatarBitmap tags the file UNKNOWN, EXPIRED, DEFAULT or NORMAL, and isNormalAvatar and
 * isInvalidAvatar classify those tags. Callers request a download for invalid ones and rebuild
 * once onAvatarResult reports that the file was written. onUserResult and onAvatarResult do
 * nothing by default; subclasses override them to react.
 */
package com.bradarel.activity.im;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.activity.utils.IMUtils;
import com.bradarel.app.Cache;
import com.bradarel.app.Logger;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.Json;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.IMWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.http.retrofit.StringCallback;
import com.bradarel.model.im.UserInfo;
import com.bradarel.widget.RecyclerViewAdapter;

import java.io.File;
import java.util.HashMap;

public abstract class ImBaseAdapter<V extends RecyclerView.ViewHolder> extends RecyclerViewAdapter<V> {
    protected final synchronized void requestUser(Context context, long userId) {
        HashMap<String, String> token = IMUtils.getTokenMap(context);
        // Without a token no request is made. Non-JSON replies and failures are dropped silently,
        // so onUserResult is then never called.
        if (token.isEmpty()) {
            return;
        }

        Retrofit.get(URL.getImWebUrl(context)).create(IMWebService.class)
                .getUserInfo(token, userId).enqueue(new StringCallback() {
            @Override
            protected void onResponse(String json) {
                if (Json.isNotJson(json)) {
                    return;
                }
                UserInfo user = Json.fromJson(json, UserInfo.class);
                onUserResult(user);
            }

            @Override
            protected void onFailure() {
            }
        });
    }

    /**
     * The cached file is deleted before downloading, so until the download finishes
     * createAvatarBitmap reports UNKNOWN for this id. The ProgressCallback in download mode writes
     * the response into dest.
     */
    protected final synchronized void requestAvatar(Context context, boolean group, long id) {
        String token = Preferences.Auth.getImToken(context);
        String baseUrl = URL.getImWebUrl(context);

        if (group) {
            File dest = Cache.getImGroupAvatarFile(context, id);
            if (dest.exists()) {
                boolean delete = dest.delete();
                Logger.w("delete im group avatar " + delete + " path " + dest.getPath());
            }
            ProgressCallback callback = new OnAvatarCallback(true, id, dest);
            Retrofit.getDownloadRetrofitBaseUri(baseUrl, callback).create(IMWebService.class)
                    .getGroupAvatar(token, id).enqueue(callback);
        } else {
            File dest = Cache.getImUserAvatarFile(context, id);
            if (dest.exists()) {
                boolean delete = dest.delete();
                Logger.w("delete im user avatar " + delete + " path " + dest.getPath());
            }
            ProgressCallback callback = new OnAvatarCallback(false, id, dest);
            Retrofit.getDownloadRetrofitBaseUri(baseUrl, callback).create(IMWebService.class)
                    .getUserAvatar(token, id).enqueue(callback);
        }
    }

    protected final boolean isNormalAvatar(String status) {
        // status must be non-null, or this throws; every AvatarBitmap this class builds sets it.
        return status.equals("NORMAL");
    }

    protected final boolean isInvalidAvatar(String status) {
        // DEFAULT counts as neither normal nor invalid, so it shows the placeholder without
        // triggering another download.
        return status.equals("UNKNOWN") || status.equals("EXPIRED");
    }

    protected final AvatarBitmap createAvatarBitmap(Context context, long id, int drawable, boolean group) {
        try {
            File dest = group ? Cache.getImGroupAvatarFile(context, id) : Cache.getImUserAvatarFile(context, id);
            if (!dest.exists()) {
                AvatarBitmap bitmap = new AvatarBitmap();
                bitmap.mDefault = drawable;
                bitmap.mBitmap = null;
                bitmap.mStatus = "UNKNOWN";
                return bitmap;
            }
            // Group files expire after 30 days (2,592,000,000 ms) and user files after 7 days
            // (604,800,000 ms). For example, a user file last modified 8 days ago is 691,200,000
            // ms old, so it is reported EXPIRED.
            if (System.currentTimeMillis() - dest.lastModified() > (group ? 30 * 24 * 60 * 60 * 1000L : 7 * 24 * 60 * 60 * 1000L)) {
                AvatarBitmap bitmap = new AvatarBitmap();
                bitmap.mDefault = drawable;
                bitmap.mBitmap = null;
                bitmap.mStatus = "EXPIRED";
                return bitmap;
            }
            // Files of exactly these lengths (1100 bytes for a group, 2322 bytes for a user) are
            // reported DEFAULT without being decoded.
            if (dest.length() == (group ? 1100L : 2322L)) {
                AvatarBitmap bitmap = new AvatarBitmap();
                bitmap.mDefault = drawable;
                bitmap.mBitmap = null;
                bitmap.mStatus = "DEFAULT";
                return bitmap;
            }
            Drawable dr = ResourcesCompat.getDrawable(context.getResources(), drawable, null);
            // Here the result is null rather than an AvatarBitmap, unlike every other path.
            if (null == dr)
                return null;
            int width = dr.getIntrinsicWidth();
            int height = dr.getIntrinsicHeight();
            // The radii are half the width and height, so a square placeholder such as 72×72 gives
            // radius 36 and a round avatar.
            int roundPx = width / 2;
            int roundPy = height / 2;

            // 从文件中加载原始的位图
            Bitmap bitmap = BitmapFactory.decodeFile(dest.getPath());
            // A file that cannot be decoded is reported DEFAULT, so no download is retried.
            if (null == bitmap) {
                AvatarBitmap avatar = new AvatarBitmap();
                avatar.mDefault = drawable;
                avatar.mBitmap = null;
                avatar.mStatus = "DEFAULT";
                return avatar;
            }
            // Scaled to the placeholder's size, so the source rectangle covers the whole output.
            bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
            // 创建一个与目标大小相同的空白位图
            Bitmap output = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint();
            Canvas canvas = new Canvas(output);
            Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xFF424242);
            // The opaque rounded shape acts as a mask. SRC_IN then keeps the photo's pixels only
            // inside it, leaving the corners transparent.
            canvas.drawRoundRect(rectF, roundPx, roundPy, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            AvatarBitmap avatar = new AvatarBitmap();
            avatar.mDefault = drawable;
            avatar.mBitmap = output;
            avatar.mStatus = "NORMAL";
            return avatar;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached only after an exception, which yields DEFAULT with no bitmap.
        AvatarBitmap avatar = new AvatarBitmap();
        avatar.mDefault = drawable;
        avatar.mBitmap = null;
        avatar.mStatus = "DEFAULT";
        return avatar;
    }

    protected void onAvatarResult(boolean group, long id) {

    }

    protected void onUserResult(UserInfo user) {

    }

    public final static class AvatarBitmap {
        public int mDefault;
        public Bitmap mBitmap;
        public String mStatus;

        protected AvatarBitmap() {
        }
    }

    /**
     * When the download succeeds, onAvatarResult is called with the stored id and kind. Failures
     * are ignored, so the cached file stays absent and the next build reports UNKNOWN again.
     */
    private final class OnAvatarCallback extends ProgressCallback {
        private final boolean group;
        private final long id;

        public OnAvatarCallback(boolean group, long id, File file) {
            super(file, Mode.download);
            this.group = group;
            this.id = id;
        }

        @Override
        protected void onResponse(String json) {
            onAvatarResult(group, id);
        }

        @Override
        protected void onProgress(long progress, long length) {
        }

        @Override
        protected void onFailure(int httpCode) {
        }
    }
}
