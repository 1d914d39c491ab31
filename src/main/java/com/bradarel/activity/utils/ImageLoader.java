/*
 * Loads server preview thumbnails into RecyclerView rows through three tiers. It first checks an
 * in-memory LRU keyed by preview URL, then a disk file in the preview directory named by the URL's
 * MD5, and finally a Volley FileRequest that downloads into that same file. Call set before
 * preview, because the width and height go into the URL and into the minimum-size check. Pending
 * requests are kept per URL in a concurrent map, so a repeat preview of the same URL cancels the
 * earlier request. The listeners update the view only while the row's position is still visible,
 * because the recycled ImageView may by then show another item.
 */
package com.bradarel.activity.utils;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ImageView;

import com.android.volley.FileRequest;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bradarel.cache.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Md5Generator;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 网络图片加载
 */
public class ImageLoader {
    /**
     * Width and height sent with each preview URL. They also set the minimum view size for smaller
     * bitmaps.
     */
    private Context mContext;
    private MemoryCache mCache;
    private int mWidth;
    private int mHeight;
    /**
     * Download requests keyed by preview URL, so a repeat for the same URL can cancel its
     * predecessor.
     */
    private ConcurrentHashMap<String, FileRequest> mRequest;

    private ImageLoader(Context context) {
        mContext = context;
        mRequest = new ConcurrentHashMap<>();
        mCache = new MemoryCache();
    }

    public static ImageLoader newInstance(Context context) {
        return new ImageLoader(context);
    }

    /**
     * 设置图片显示的宽高
     *
     * @param width  图片宽度
     * @param height 图片高度
     */
    public void set(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    public void clear() {
        mCache.clear();
    }

    /**
     * 加载图片预览地址
     *
     * @param position  所在位置下标
     * @param code      服务地址code
     * @param fid       当前图片ID
     * @param version   版本号
     * @param imageView 显示图片视图
     * @param resource  占位图片
     * @param listView  视图控件
     */
    public void preview(int position, String code, long fid, String version, ImageView imageView, int resource, RecyclerView listView) {
        // With no connection for code, the method returns and leaves the view's current image
        // untouched.
        ConnectInfo connect = ServerManager.getConnect(code, mContext);
        if (connect == null) {
            return;
        }
        String url = URL.makePreviewImage(connect, fid, version, 2, mWidth, mHeight);
        // The URL is the key for both the memory cache and, through MD5, the disk file name. A
        // different size or version therefore means a separate entry.
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            setImageBitmap(imageView, bitmap);
            return;
        }
        String tFileName = Md5Generator.generate(url);
        File tempFile = new File(FileUtils.Preview(), tFileName);
        // A readable file left by an earlier download is decoded and shown without network access.
        if (makeBitmap(url, tempFile, imageView)) {
            return;
        }

        FileRequest request = mRequest.get(url);
        if (mRequest.get(url) != null) {
            request.cancel();
            mRequest.remove(url);
        }

        // Building the success listener sets the placeholder image right away. The view shows it
        // until the download finishes.
        request = FileRequest.get(url, new OnFileListener(position, listView, imageView, resource),
                new OnErrorListener(position, listView, imageView, resource));
        // The download is written to the same file that makeBitmap checks, so the next call for
        // this URL finds it on disk.
        request.setFile(tempFile);
        VolleyHelper.get(mContext).add(request);
        mRequest.put(url, request);
    }

    /**
     * Returns false when the file is missing or cannot be decoded. On success it shows the bitmap
     * and caches it under url.
     */
    private boolean makeBitmap(String url, File file, ImageView imageView) {
        if (file.exists()) {
            Bitmap bitmap = BitmapUtils.toBitmap(file, mContext);
            if (bitmap != null) {
                setImageBitmap(imageView, bitmap);
                mCache.put(url, bitmap);
                return true;
            }
        }
        return false;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        /*设置图片的高和宽*/
        if (bitmap == null || bitmap.getWidth() < mWidth || bitmap.getHeight() < mHeight) {
            imageView.setMinimumWidth(mWidth);
            imageView.setMinimumHeight(mHeight);
        }
        imageView.setImageBitmap(bitmap);
    }

    private class OnFileListener implements Response.Listener<File> {
        int mPosition;
        RecyclerView mListView;
        ImageView mImageView;
        int mResId;

        OnFileListener(int position, RecyclerView listView, ImageView imageView, int resId) {
            this.mPosition = position;
            this.mListView = listView;
            this.mImageView = imageView;
            this.mResId = resId;
            mImageView.setImageResource(resId);
        }

        @Override
        public void onResponse(String url, File file) {
            Log.i(ImageLoader.class.getName(), "load thumb image url > " + url + " file:" + file.exists());
            // Row visibility can only be checked with a LinearLayoutManager. With any other
            // manager, the result is dropped.
            if (!(mListView.getLayoutManager() instanceof LinearLayoutManager)) return;
            LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            // The row has scrolled out of view, so this ImageView may now belong to a different
            // item and is left alone.
            if (mPosition < firstVisibleItem || mPosition > lastVisibleItem) return;

            if (!makeBitmap(url, file, mImageView)) {
                // The file downloaded but could not be decoded, so the placeholder is restored.
                mImageView.setImageResource(mResId);
            }
        }
    }

    private class OnErrorListener implements Response.ErrorListener {
        int mPosition;
        RecyclerView mListView;
        ImageView mImageView;
        int mResId;

        OnErrorListener(int position, RecyclerView listView, ImageView imageView, int resId) {
            this.mPosition = position;
            this.mListView = listView;
            this.mImageView = imageView;
            this.mResId = resId;
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            // Uses the same visibility check as the success path before restoring the placeholder.
            if (!(mListView.getLayoutManager() instanceof LinearLayoutManager)) return;
            LinearLayoutManager layoutManager = (LinearLayoutManager) mListView.getLayoutManager();
            int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
            int lastVisibleItem = layoutManager.findLastVisibleItemPosition();
            if (mPosition < firstVisibleItem || mPosition > lastVisibleItem) return;
            mImageView.setImageResource(mResId);
        }
    }

    public static class MemoryCache {
        /**
         * The default sizeOf counts each entry as 1, so maxSize limits the number of bitmaps, not
         * bytes. The default is 256.
         */
        private final LruCache mLruCache;

        public MemoryCache() {
            this(256);
        }

        public MemoryCache(int maxSize) {
            mLruCache = new LruCache(maxSize);
        }

        public void clear() {
            mLruCache.evictAll();
        }

        public Bitmap get(String key) {
            synchronized (mLruCache) {
                // android.util.LruCache throws on a null key, so a null key returns null here
                // instead of reaching the cache.
                return key == null ? null : mLruCache.get(key);
            }
        }

        public void put(String key, Bitmap value) {
            synchronized (mLruCache) {
                // A null key or value would make LruCache.put throw, so it is skipped instead.
                if (key != null && value != null) {
                    mLruCache.put(key, value);
                }
            }
        }

        private final class LruCache extends android.util.LruCache<String, Bitmap> {
            LruCache(int maxSize) {
                super(maxSize);
            }

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Delegates to the base class, which counts each entry as 1.
                return super.sizeOf(key, bitmap);
            }
        }
    }
}
