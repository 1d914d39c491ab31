package com.bradarel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.widget.ImageView;

/**
 * Shows local pictures in list and grid rows: the placeholder goes in at once, the picture is
 * decoded off the main thread, sampled down to the size set by setImageSize, and kept in a
 * memory cache. A recycled row is tagged with its path so a late picture never lands in a row
 * that now shows another one.
 */
public class ImagesLoader_Local {
    private final LruCache<String, Bitmap> cache;
    private int width = 200, height = 200;

    public ImagesLoader_Local() {
        int max = (int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L * 1024 * 1024);
        cache = new LruCache<String, Bitmap>(max) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return value.getByteCount();
            }
        };
    }

    /** The size in pixels the pictures are sampled down to (at least). */
    public void setImageSize(int width, int height) {
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
    }

    public void download(final String path, final ImageView view, int placeholder) {
        view.setTag(path);
        Bitmap cached = path == null ? null : cache.get(path);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        view.setImageResource(placeholder);
        if (path == null) {
            return;
        }
        new AsyncTask<Void, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(Void... params) {
                return decode(path, width, height);
            }

            @Override
            protected void onPostExecute(Bitmap bitmap) {
                if (bitmap != null) {
                    cache.put(path, bitmap);
                    if (path.equals(view.getTag())) {
                        view.setImageBitmap(bitmap);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void clearCache() {
        cache.evictAll();
    }

    /** Decodes a picture file with the largest power-of-two sampling that keeps it at least w x h. */
    static Bitmap decode(String path, int w, int h) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        if (o.outWidth <= 0 || o.outHeight <= 0) {
            return null;
        }
        int sample = 1;
        while (o.outWidth / (sample * 2) >= w && o.outHeight / (sample * 2) >= h) {
            sample *= 2;
        }
        o = new BitmapFactory.Options();
        o.inSampleSize = sample;
        return BitmapFactory.decodeFile(path, o);
    }
}
