/*
 * Loads list-row thumbnails, looking first in an in-memory LRU cache, then in a disk file named by
 * the MD5 of the preview URL, and only then creating a file request that downloads into that disk
 * file. The target size set beforehand goes into the URL and into the minimum-size check. Request
 * listeners touch the ImageView only while its row position is still inside the RecyclerView's
 * visible range, since the view may have been recycled for another row by then. Pending requests
 * are tracked per URL so a repeat preview of the same URL cancels the earlier one.
 */
package com.bradarel.activity.h;

import android.content.Context;
import android.graphics.Bitmap;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.request.FileRequest;
import com.bradarel.config.ServerManager;
import com.bradarel.log.Log;
import com.bradarel.utils.BitmapUtils;
import com.bradarel.utils.FileUtils;
import com.bradarel.utils.Md5Generator;
import com.bradarel.webservice.ConnectInfo;
import com.bradarel.webservice.URL;
import com.bradarel.webservice.VolleyHelper;

import java.io.File;
import java.util.concurrent.ConcurrentHashMap;

public class ImageLoader {
    /**
     * Target size in pixels; both stay 0 until set is called.
     */
    private int mWidth;
    private int mHeight;
    private Context mContext;
    private MemoryCache mCache;
    /**
     * Requests keyed by preview URL; an entry is replaced when the same URL is previewed again.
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

    public void set(int width, int height) {
        this.mWidth = width;
        this.mHeight = height;
    }

    /**
     * Empties only the memory cache; disk files and pending requests remain.
     */
    public void clear() {
        mCache.clear();
    }

    public void preview(int position, String code, long fileId, String version, ImageView imageView, int resId, RecyclerView listView) {
        ConnectInfo connectInfo = ServerManager.getConnect(code, mContext);
        // Without connection info for the code nothing happens, not even a placeholder.
        if (connectInfo == null) return;
        // The size is part of the URL, so the same file at another size gets its own cache entry
        // and disk file.
        String url = URL.makePreviewImage(connectInfo, fileId, version, 2, mWidth, mHeight);
        Bitmap bitmap = mCache.get(url);
        if (bitmap != null) {
            setImageBitmap(imageView, bitmap);
            return;
        } else {
            // Hashing the URL gives a stable file name, so a later preview of the same URL finds
            // the earlier download on disk.
            String name = Md5Generator.generate(url);
            File file = new File(FileUtils.Preview(), name);
            // A disk file that fails to decode falls through to a fresh download into the same
            // file.
            if (makeBitmap(url, file, imageView)) return;

            FileRequest request = mRequest.get(url);
            // The older request for this URL is cancelled so only the newest ImageView and
            // position receive the result.
            if (mRequest.get(url) != null) {
                request.cancel();
                mRequest.remove(url);
            }

            // Creating OnFileListener puts the placeholder resId on the ImageView at once, before
            // any response.
            request = FileRequest.get(url, new OnFileListener(position, listView, imageView, resId),
                    new OnErrorListener(position, listView, imageView, resId));
            request.setFile(file);
            VolleyHelper.instance().auth(request, mContext);
            // Stored so a later preview of this URL can find and cancel it.
            mRequest.put(url, request);
        }
    }

    /**
     * Returns true only when the file exists and decodes; the bitmap is also cached under the URL
     * so the next preview skips the disk.
     */
    private boolean makeBitmap(String url, File file, ImageView imageView) {
        if (file.exists()) {
            Bitmap bitmap = BitmapUtils.toBitmap(file, mContext);
            if (bitmap == null) return false;
            else {
                setImageBitmap(imageView, bitmap);
                mCache.put(url, bitmap);
                return true;
            }
        }
        return false;
    }

    private void setImageBitmap(ImageView imageView, Bitmap bitmap) {
        // A missing or smaller bitmap gets the target size as minimum; with 200x200 set, a 120x90
        // thumbnail still leaves the view at least 200x200.
        if (bitmap == null || bitmap.getWidth() < mWidth || bitmap.getHeight() < mHeight) {
            imageView.setMinimumWidth(mWidth);
            imageView.setMinimumHeight(mHeight);
        }
        imageView.setImageBitmap(bitmap);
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
            // Only a LinearLayoutManager or subclass exposes the visible range here; with any
            // other layout manager the error leaves the view unchanged.
            if (mListView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) mListView.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                int last = manager.findLastVisibleItemPosition();
                // A position outside first..last means the row scrolled away and this ImageView
                // may now show another item, so it is left alone.
                if (mPosition >= first && mPosition <= last) {
                    mImageView.setImageResource(mResId);
                }
            }
        }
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
            this.mImageView.setImageResource(resId);
        }

        @Override
        public void onResponse(String url, File file) {
            Log.i(ImageLoader.class.getName(), "load thumb image url > " + url + " file:" + file.exists());
            if (mListView.getLayoutManager() instanceof LinearLayoutManager) {
                LinearLayoutManager manager = (LinearLayoutManager) mListView.getLayoutManager();
                int first = manager.findFirstVisibleItemPosition();
                int last = manager.findLastVisibleItemPosition();
                if (mPosition >= first && mPosition <= last) {
                    // A downloaded file that fails to decode puts the placeholder back.
                    if (!makeBitmap(url, file, mImageView)) {
                        mImageView.setImageResource(mResId);
                    }
                }
            }
        }
    }

    /**
     * Bitmap cache keyed by preview URL; get and put synchronize on the LRU instance.
     */
    public static class MemoryCache {
        private final LruCache mLruCache;

        public MemoryCache() {
            // sizeOf keeps android.util.LruCache's default of 1 per entry, so 256 means at most
            // 256 bitmaps whatever their byte size.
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
                if (key == null) return null;
                return mLruCache.get(key);
            }
        }

        public void put(String key, Bitmap value) {
            synchronized (mLruCache) {
                // Null keys or bitmaps are dropped here, since android.util.LruCache rejects
                // nulls.
                if (key == null || value == null) return;
                mLruCache.put(key, value);
            }
        }

        private final class LruCache extends android.util.LruCache<String, Bitmap> {
            LruCache(int maxSize) {
                super(maxSize);
            }

            @Override
            protected int sizeOf(String key, Bitmap value) {
                return super.sizeOf(key, value);
            }
        }
    }
}
