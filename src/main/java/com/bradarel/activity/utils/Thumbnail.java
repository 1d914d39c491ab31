/*
 * Loads file thumbnails into ImageView rows of a RecyclerView, trying an in-memory bitmap cache
 * first, then a file on disk, then a Retrofit download that fills that file. All three tiers share
 * one key built from the file id, version and extension. The size given to set goes into the
 * download URL and into the minimum size applied to views, so it is read on every load. Each
 * download in flight is tracked per key, so a repeat load for the same key cancels the earlier
 * call; the download callback only updates a view whose position is still on screen.
 */
package com.bradarel.activity.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ImageView;

import com.bradarel.log.Cache;
import com.bradarel.retrofit.ProgressCallback;
import com.bradarel.retrofit.Retrofit;
import com.bradarel.service.core.KeyUtils;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.api.PreviewService;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.ResponseBody;

import retrofit2.Call;

/**
 * 文件缩略图加载工具。<br>
 */

public class Thumbnail {
    private Context mContext;
    private MemoryCache mCache;
    /**
     * Pending downloads by cache key; loading the same key again cancels and replaces its entry.
     */
    private ConcurrentHashMap<String, Call<ResponseBody>> mCall;
    private int mWidth;
    private int mHeight;

    private Thumbnail(Context context) {
        mContext = context;
        mCall = new ConcurrentHashMap<>();
        mCache = new MemoryCache();
    }

    /**
     * 新建实例。
     *
     * @param context {@code Context}
     * @return {@code Thumbnail}
     */
    public static Thumbnail newInstance(Context context) {
        return new Thumbnail(context);
    }

    /**
     * 设置缩略图的宽高。<br>
     *
     * @param width  宽
     * @param height 高
     */
    public void set(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * 获取缩略图的宽度。<br>
     *
     * @return 宽度
     */
    public int width() {
        return mWidth;
    }

    /**
     * 获取缩略图的高度。<br>
     *
     * @return 高度
     */
    public int height() {
        return mHeight;
    }

    /**
     * 清除缓存。<br>
     */
    public void clear() {
        // Drops only the in-memory bitmaps; thumbnail files on disk stay and are decoded again on
        // the next load.
        mCache.clear();
    }

    /**
     * 加载文件缩略图。<br>
     *
     * @param position  {@code int}
     * @param ext       拓展名
     * @param id        文件
     * @param version   版本
     * @param view      {@code ImageView}
     * @param ic_err    错误缩略图
     * @param recycleView 列表
     */
    public void load(int position, String ext, long id, String version,
                     ImageView view, int ic_err, RecyclerView recycleView) {
        // Lookup runs memory cache, then disk file, then network, and each earlier hit returns
        // without touching the later tiers.
        String key = KeyUtils.toKey(id, version, ext);
        Bitmap bitmap = mCache.get(key);

        if (bitmap != null) {
            setImageBitmap(view, bitmap);
            return;
        }

        // The disk location is derived from the key through Cache.generate and Cache.thumbnail, so
        // the download target and later disk lookups agree.
        String device_id = Cache.generate(key);
        File file = Cache.thumbnail(mContext, device_id);

        if (makeBitmap(key, file, view)) {
            return;
        }

        // Cancels a pending request for the same key before starting a new one, so at most one
        // call per key is tracked.
        Call<ResponseBody> clone = mCall.get(key);
        if (clone != null) {
            clone.cancel();
            mCall.remove(key);
        }

        String url = URL.thumbnail(ext, mContext, id, mWidth, mHeight);
        // Creating the callback puts ic_err on the view at once, so it shows until the download
        // completes.
        OnDownloadCallback callback = new OnDownloadCallback(key, file, position, recycleView, view, ic_err);

        Call<ResponseBody> call = Retrofit.download(mContext, url, callback).create(PreviewService.class).thumbnail(url);
        // Registered before enqueue so that a later load for this key can find and cancel it.
        mCall.put(key, call);
        call.enqueue(callback);
    }

    /**
     * 创建图片。<br>
     *
     * @param key  缓存关键字
     * @param file 文件
     * @param view {@code ImageView}
     * @return true-执行成功
     */
    private boolean makeBitmap(String key, File file, ImageView view) {
        // Decodes the whole file. A file that exists but fails to decode returns false, so load
        // falls through to a new download and onResponse shows the error image. Only decoded
        // bitmaps are cached.
        if (file.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
            if (bitmap == null) {
                return false;
            }

            setImageBitmap(view, bitmap);
            mCache.put(key, bitmap);
            return true;
        }
        return false;
    }

    private void setImageBitmap(ImageView view, Bitmap bitmap) {
        // When the bitmap is null or smaller than the configured size in either dimension, e.g.
        // 150x300 against 200x200, the view gets a minimum size so the row keeps its space; the
        // else branch does not reset a minimum set earlier on a reused view.
        if (bitmap == null || bitmap.getWidth() < mWidth || bitmap.getHeight() < mHeight) {
            view.setMinimumWidth(mWidth);
            view.setMinimumHeight(mHeight);
            view.setImageBitmap(bitmap);
        } else {
            view.setImageBitmap(bitmap);
        }
    }

    /**
     * LRU of decoded bitmaps keyed by thumbnail key; null keys and values are ignored, and the
     * default capacity is 256.
     */
    public static class MemoryCache {
        private final Thumbnail.MemoryCache.LruCache mLruCache;

        MemoryCache() {
            this(256);
        }

        MemoryCache(int size) {
            mLruCache = new Thumbnail.MemoryCache.LruCache(size);
        }

        public void clear() {
            mLruCache.evictAll();
        }

        public Bitmap get(String key) {
            synchronized (mLruCache) {
                if (key == null) {
                    return null;
                }

                return mLruCache.get(key);
            }
        }

        public void put(String key, Bitmap value) {
            synchronized (mLruCache) {
                if (key == null || value == null) {
                    return;
                }

                mLruCache.put(key, value);
            }
        }

        private final static class LruCache extends android.util.LruCache<String, Bitmap> {
            /**
             * Sets the size of the cache.
             *
             * @param maxSize The maximum size of the cache.
             */
            LruCache(int maxSize) {
                super(maxSize);
            }

            /**
             * Returning the base sizeOf counts each bitmap as 1, so maxSize is an entry count, not
             * bytes.
             */
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return super.sizeOf(key, value);
            }
        }
    }

    /**
     * Download callback bound to one row: it keeps the adapter position, target view and error
     * resource captured at load time.
     */
    private class OnDownloadCallback extends ProgressCallback {
        String key;
        int mPosition;
        RecyclerView mListView;
        ImageView mImageView;
        int mResId;

        OnDownloadCallback(String key, File file, int position,
                           RecyclerView listView, ImageView imageView, int resId) {
            super(file, type.write);
            this.key = key;
            mPosition = position;
            mListView = listView;
            mImageView = imageView;
            mResId = resId;
            imageView.setImageResource(resId);
        }

        @Override
        protected void onProgress(long total, long current) {

        }

        /**
         * The key parameter is not used; this.key from load is what gets decoded and cached.
         * Results apply only when the layout manager is a LinearLayoutManager and mPosition lies
         * between the first and last visible items, so a view scrolled away is left alone and the
         * file waits on disk for the next load.
         */
        @Override
        protected void onResponse(String key) {
            if (mFile.exists()) {
                if (!(mListView.getLayoutManager() instanceof LinearLayoutManager)) {
                    return;
                }

                LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
                int start = layoutManager.findFirstVisibleItemPosition();
                int end = layoutManager.findLastVisibleItemPosition();

                if (mPosition < start || mPosition > end) {
                    return;
                }

                if (!makeBitmap(this.key, mFile, mImageView)) {
                    mImageView.setImageResource(mResId);
                }
            }
        }

        /**
         * Shows the error image again under the same visibility check as onResponse.
         */
        @Override
        protected void onFailure(int status) {
            if (!(mListView.getLayoutManager() instanceof LinearLayoutManager)) {
                return;
            }

            LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
            int start = layoutManager.findFirstVisibleItemPosition();
            int end = layoutManager.findLastVisibleItemPosition();

            if (mPosition < start || mPosition > end) {
                return;
            }

            mImageView.setImageResource(mResId);
        }
    }
}
