package com.garsavio.android.ids;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.Properties;

/**
 * "DrawableId": a number that tells the image a view shows (an ImageView's drawable, else its
 * background). The default one comes from the drawable's kind, colour and size; the full (strict)
 * one from its pixels, so two different pictures of one size differ too.
 */
public class DrawableIdCalculator implements IdCalculators.IdCalculator {

	private final boolean full;

	private DrawableIdCalculator(boolean full) {
		this.full = full;
	}

	public static DrawableIdCalculator createFull() {
		return new DrawableIdCalculator(true);
	}

	public static DrawableIdCalculator createDefault() {
		return new DrawableIdCalculator(false);
	}

	@Override
	public void calculate(View view, Properties properties) {
		Drawable drawable = view instanceof ImageView ? ((ImageView) view).getDrawable() : null;
		if (drawable == null)
			drawable = view.getBackground();
		if (drawable == null)
			return;
		int id = full ? pixelId(drawable) : kindId(drawable);
		properties.put("DrawableId", id);
	}

	private static int kindId(Drawable drawable) {
		int color = drawable instanceof ColorDrawable ? ((ColorDrawable) drawable).getColor() : 0;
		return Arrays.hashCode(new Object[] { drawable.getClass().getName(), color,
				drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight() });
	}

	private static int pixelId(Drawable drawable) {
		int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : drawable.getBounds().width();
		int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : drawable.getBounds().height();
		if (width <= 0 || height <= 0)
			return kindId(drawable);
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		android.graphics.Rect old = drawable.copyBounds();
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		drawable.setBounds(old);
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		bitmap.recycle();
		return 31 * Arrays.hashCode(pixels) + width * 7919 + height;
	}
}
