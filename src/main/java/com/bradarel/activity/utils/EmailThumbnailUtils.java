/*
 * Shows thumbnails in RecyclerView rows. It tries an in-memory LRU cache first, then a thumbnail
 * file on disk, and finally downloads into that file through Retrofit. A download callback
 * remembers the row position and updates the ImageView only if that position is still visible,
 * because rows are recycled while scrolling. Only one request per cache key is kept: a new load
 * for the same key cancels the earlier call. The size from set is used both in the thumbnail URL
 * and as the minimum size of the view.
 */
package com.bradarel.activity.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bradarel.app.Cache;
import com.bradarel.core.http.URL;
import com.bradarel.core.http.api.PreviewWebService;
import com.bradarel.core.http.retrofit.ProgressCallback;
import com.bradarel.core.http.retrofit.Retrofit;
import com.bradarel.core.socket.utils.KeyUtils;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;

public class EmailThumbnailUtils {
    private final Context mContext;
    private int mWidth;
    private int mHeight;
    /**
     * Maps each cache key to its in-flight download call. It is a concurrent map, so lookups, puts
     * and removals are safe across threads.
     */
    private final ConcurrentHashMap<String, Call<ResponseBody>> mCall;
    private final MemoryCache mCache;

    private EmailThumbnailUtils(Context context) {
        mContext = context;
        mCall = new ConcurrentHashMap<>();
        mCache = new MemoryCache();
    }

    public static EmailThumbnailUtils newInstance(Context context) {
        return new EmailThumbnailUtils(context);
    }

    /**
     * Both values are 0 until this is called, and load uses them to build the URL and to size the
     * view.
     */
    public void set(int widget, int height) {
        mWidth = widget;
        mHeight = height;
    }

    public int width() {
        return mWidth;
    }

    public int height() {
        return mHeight;
    }

    public void clear() {
        mCache.clear();
    }

    /**
     * Serves the image from memory, then from the decoded disk file, and only then starts a
     * network download. Each stage that succeeds returns early.
     */
    public void load(int position, String ofid, long version, String src,
                     ImageView imageView, int resource, RecyclerView listView) {
        // The cache key is built from the same version, src and ofid values that select the disk
        // file below.
        String key = KeyUtils.toKey(version, src, ofid);
        Bitmap bitmap = mCache.get(key);
        if (bitmap != null) {
            setImageBitmap(imageView, bitmap);
            return;
        }
        File file = Cache.getThumbnailFile(mContext, version, src, ofid);
        if (makeBitmap(key, file, imageView)) {
            return;
        }
        // An older request for the same thumbnail is cancelled, so an earlier response cannot
        // overwrite a newer one.
        Call<ResponseBody> newCall = mCall.get(key);
        if (newCall != null) {
            newCall.cancel();
            mCall.remove(key);
        }
        String url = URL.getThumbnailUrl(ofid, mContext, version, mWidth, mHeight);
        // Building the callback already sets the placeholder resource on the view, so the row
        // shows it while the download runs.
        OnDownloadCallback callback = new OnDownloadCallback(key, file, position, listView,
                imageView, resource);
        PreviewWebService webService = Retrofit.getDownloadRetrofitUri(url, callback).create(
                PreviewWebService.class);
        newCall = webService.thumbnail(url);
        mCall.put(key, newCall);
        newCall.enqueue(callback);
    }

    /**
     * Returns false when the file is missing or BitmapFactory cannot decode it, which lets load
     * fall through to a download. A decoded bitmap is shown and also cached under the key.
     */
    private boolean makeBitmap(String key, File file, ImageView imageView) {
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null)
                return false;
            setImageBitmap(imageView, bitmap);
            mCache.put(key, bitmap);
            return true;
        }
        return false;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // When the bitmap is narrower or shorter than the configured size, the view still gets
        // that size as its minimum, so the row keeps a steady layout.
        if (bitmap == null || bitmap.getWidth() < mWidth || bitmap.getHeight() < mHeight) {
            imageView.setMinimumWidth(mWidth);
            imageView.setMinimumHeight(mHeight);
        }
        imageView.setImageBitmap(bitmap);
    }

    /**
     * Writes the downloaded thumbnail to the given file, then shows it only if the row position is
     * still on screen.
     */
    private class OnDownloadCallback extends ProgressCallback {
        private int mPosition;
        private RecyclerView mListView;
        private ImageView mImageView;
        private int mResId;
        private String key;

        OnDownloadCallback(String key, File file, int position, RecyclerView listView,
                           ImageView imageView, int resId) {
            super(file, Mode.download);
            this.key = key;
            mPosition = position;
            mListView = listView;
            mImageView = imageView;
            mResId = resId;
            imageView.setImageResource(resId);
        }

        @Override
        protected void onResponse(String result) {
            if (getFile().exists()) {
                // Visibility can only be checked through LinearLayoutManager and its subclasses
                // such as GridLayoutManager. With any other layout manager, nothing is updated.
                if (mListView.getLayoutManager() instanceof LinearLayoutManager) {
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                    int firstItem = layoutManager.findFirstVisibleItemPosition();
                    int lastItem = layoutManager.findLastVisibleItemPosition();
                    if (mPosition >= firstItem && mPosition <= lastItem) {
                        // The file exists but does not decode, so the placeholder is restored.
                        if (!makeBitmap(key, getFile(), mImageView)) {
                            mImageView.setImageResource(mResId);
                        }
                    }
                }
            }
        }

        @Override
        protected void onProgress(long trans, long total) {
        }

        @Override
        protected void onFailure(int code) {
            // On failure, a visible row gets the placeholder again; a row that has been scrolled
            // away is left alone.
            if (mListView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                int firstItem = layoutManager.findFirstVisibleItemPosition();
                int lastItem = layoutManager.findLastVisibleItemPosition();
                if (mPosition >= firstItem && mPosition <= lastItem) {
                    mImageView.setImageResource(mResId);
                }
            }
        }
    }

    /**
     * An LRU bitmap cache whose get and put lock on the inner cache. A null id reads as a miss,
     * and a null id or bitmap is never stored.
     */
    public static class MemoryCache {
        private final LruCache mLruCache;

        MemoryCache() {
            this(256);
        }

        MemoryCache(int size) {
            mLruCache = new LruCache(size);
        }

        public void clear() {
            mLruCache.evictAll();
        }

        public Bitmap get(String id) {
            synchronized (mLruCache) {
                if (id == null)
                    return null;
                return mLruCache.get(id);
            }
        }

        public void put(String id, Bitmap bitmap) {
            synchronized (mLruCache) {
                if (id != null && bitmap != null) {
                    mLruCache.put(id, bitmap);
                }
            }
        }

        private static final class LruCache extends android.util.LruCache<String, Bitmap> {

            LruCache(int size) {
                super(size);
            }

            /**
             * Delegates to the default, which counts each entry as 1. So the capacity of 256 means
             * 256 bitmaps, whatever their pixel size.
             */
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return super.sizeOf(key, bitmap);
            }
        }
    }
}
