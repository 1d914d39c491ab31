/*
 * Reshapes an image view's picture and background into a rounded rectangle with an optional
 * triangular tail on the left or right edge. Nothing changes until clip is called: it stores the
 * shape settings, redraws the current image into a normal and a pressed state, and redraws the
 * background to the same shape. Both redraws go through draw, which paints the drawable at its
 * intrinsic size through a shader filled along the bubble path, so clip must be called after the
 * image is set and again after any new image.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;

import com.bradarel.utils.DimensionUtils;

/**
 * 气泡ImageView
 */
public class BubbleImageView extends AppCompatImageView {
    public enum Orientation {NONE, LEFT, RIGHT}

    private Orientation orientation = Orientation.NONE;
    /**
     * Tail width in pixels; the rounded body is inset by this much on the tail side.
     */
    private float mClipWidth = 0f;
    private float mRadius = 0f;

    public BubbleImageView(Context context) {
        this(context, null);
    }

    public BubbleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BubbleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public Orientation getOrientation() {
        return orientation;
    }

    public float getClipWidth() {
        return mClipWidth;
    }

    public float getRadius() {
        return mRadius;
    }

    public void clip(Orientation orientation, float w_px, float r_px) {
        this.orientation = orientation;
        this.mClipWidth = w_px;
        this.mRadius = r_px;

        Drawable fg = this.getDrawable();
        if (fg != null) {
            BitmapDrawable drawableNormal = new BitmapDrawable(getResources(), draw(fg));
            // The filter is applied only after the normal bitmap is drawn, so only the pressed
            // copy is tinted by the multiply; the filter also stays on the original drawable.
            fg.setColorFilter(0xffd4d4d4, PorterDuff.Mode.MULTIPLY);
            BitmapDrawable drawablePressed = new BitmapDrawable(getResources(), draw(fg));

            StateListDrawable selector = new StateListDrawable();
            // The pressed entry must come first, since a state list uses the first matching entry
            // and the empty set matches every state.
            selector.addState(new int[]{android.R.attr.state_pressed}, drawablePressed);
            selector.addState(new int[]{}, drawableNormal);
            setImageDrawable(selector);
        }

        Drawable bg = this.getBackground();
        if (bg != null) {
            if (bg instanceof ColorDrawable && getDrawable() != null) {
                // A color background has no intrinsic size, so a bitmap of one fixed color is made
                // at the image size plus padding and then shaped like the foreground; the original
                // color is not kept.
                int w = getDrawable().getIntrinsicWidth() + getPaddingLeft() + getPaddingRight();
                int h = getDrawable().getIntrinsicHeight() + getPaddingTop() + getPaddingBottom();

                int[] colors = new int[w * h];
                for (int i = 0; i < colors.length; i++) {
                    colors[i] = 0xff888888;
                }
                Bitmap bitmap = Bitmap.createBitmap(colors, w, h, Bitmap.Config.ARGB_8888);
                bg = new BitmapDrawable(getResources(), bitmap);
            }
            // Other backgrounds need a positive intrinsic size, or draw() fails in createBitmap.
            // Without an image, a ColorDrawable has no size to use and is left as it is.
            if (!(bg instanceof ColorDrawable)) {
                setBackgroundDrawable(new BitmapDrawable(getResources(), draw(bg)));
            }
        }
    }

    public void clip(Orientation orientation) {
        clip(orientation, DimensionUtils.dp2px(8, getContext()), DimensionUtils.dp2px(8, getContext()));
    }

    private Bitmap draw(Drawable drawable) {
        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(new Canvas(bitmap));

        Paint paint = new Paint();
        paint.setAntiAlias(true);

        // The CLAMP shader maps the rendered bitmap one to one, so filling the path shows the
        // image only inside the bubble.
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);

        Path path = new Path();
        path.reset();
        path.setFillType(Path.FillType.EVEN_ODD);

        if (orientation == Orientation.LEFT) {
            float l = mClipWidth;
            float t = 0f;
            float r = w;
            float b = h;

            RectF rect = new RectF(l, t, r, b);
            path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);

            // The tail is a triangle from the body's left edge to the view's left edge at
            // mid-height, spanning mClipWidth above and below the center; for w=200, h=100 and
            // mClipWidth 16 the body starts at x=16 and the tail runs (16,66), (0,50), (16,34).
            float cy = h / 2.0f;

            float x1 = l;
            float y1 = cy + mClipWidth;

            float x2 = 0f;
            float y2 = h / 2.0f;

            float x3 = l;
            float y3 = cy - mClipWidth;

            float x4 = l;
            float y4 = cy + mClipWidth;
            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x4, y4);


        } else if (orientation == Orientation.RIGHT) {
            float l = 0;
            float t = 0f;
            // Mirror of the left case: the body ends mClipWidth before the right edge and the tail
            // tip sits at x=w, mid-height.
            float r = w - mClipWidth;
            float b = h;

            RectF rect = new RectF(l, t, r, b);
            path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);

            float cy = h / 2.0f;

            float x1 = r;
            float y1 = cy + mClipWidth;

            float x2 = w;
            float y2 = h / 2.0f;

            float x3 = r;
            float y3 = cy - mClipWidth;

            float x4 = r;
            float y4 = cy + mClipWidth;

            path.moveTo(x1, y1);
            path.lineTo(x2, y2);
            path.lineTo(x3, y3);
            path.lineTo(x4, y4);

        } else {
            // NONE draws only a rounded rectangle over the whole bitmap.
            RectF rect = new RectF(0, 0, w, h);
            path.addRoundRect(rect, mRadius, mRadius, Path.Direction.CW);

        }

        Bitmap bitmap2 = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap2);
        canvas.save();
        canvas.drawPath(path, paint);
        canvas.restore();

        return bitmap2;
    }
}
