package com.garsavio.android.drawing;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.garsavio.android.AndroidElement;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Pictures of elements: drawn from their views (on the UI thread), put together as they lie on
 * screen, and compressed.
 */
public class ImageUtil {

	/** Draws the element's view; null when it has no view or no size. */
	public static DrawingCache getDrawingCache(AndroidElement element) {
		View view = element.getView();
		if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0)
			return null;
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return new DrawingCache(bitmap, new Bounds(at[0], at[1], view.getWidth(), view.getHeight()));
	}

	/** One picture covering all, each drawn where it lies; null when there is none. */
	public static Bitmap combine(ArrayList caches) {
		if (caches == null || caches.isEmpty())
			return null;
		if (caches.size() == 1)
			return copy(((DrawingCache) caches.get(0)).bitmap);
		int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
		for (Object o : caches) {
			Bounds b = ((DrawingCache) o).bounds;
			left = Math.min(left, b.x);
			top = Math.min(top, b.y);
			right = Math.max(right, b.x + b.width);
			bottom = Math.max(bottom, b.y + b.height);
		}
		Bitmap combined = Bitmap.createBitmap(right - left, bottom - top, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(combined);
		for (Object o : caches) {
			DrawingCache cache = (DrawingCache) o;
			canvas.drawBitmap(cache.bitmap, cache.bounds.x - left, cache.bounds.y - top, null);
		}
		return combined;
	}

	private static Bitmap copy(Bitmap bitmap) {
		return bitmap.copy(Bitmap.Config.ARGB_8888, false);
	}

	public static void recycle(ArrayList caches) {
		if (caches == null)
			return;
		for (Object o : caches)
			((DrawingCache) o).bitmap.recycle();
	}

	/**
	 * @param format "png", "jpeg"/"jpg" or "webp"
	 * @param quality 0 to 100 (png ignores it)
	 */
	public static byte[] compress(Bitmap bitmap, String format, int quality) throws IOException {
		Bitmap.CompressFormat compressFormat;
		String name = format == null ? "png" : format.toLowerCase();
		if (name.equals("png"))
			compressFormat = Bitmap.CompressFormat.PNG;
		else if (name.equals("jpeg") || name.equals("jpg"))
			compressFormat = Bitmap.CompressFormat.JPEG;
		else if (name.equals("webp"))
			compressFormat = Bitmap.CompressFormat.WEBP;
		else
			throw new IOException("Unknown image format: " + format);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		if (!bitmap.compress(compressFormat, Math.max(0, Math.min(100, quality)), out))
			throw new IOException("Could not compress the image as " + format);
		return out.toByteArray();
	}
}
