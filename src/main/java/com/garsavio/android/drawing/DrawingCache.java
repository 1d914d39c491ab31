package com.garsavio.android.drawing;

import android.graphics.Bitmap;

/**
 * A picture of one view and where it is on screen.
 */
public class DrawingCache {

	final Bitmap bitmap;
	final Bounds bounds;

	DrawingCache(Bitmap bitmap, Bounds bounds) {
		this.bitmap = bitmap;
		this.bounds = bounds;
	}
}
