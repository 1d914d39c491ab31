package com.bradarel.widget;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that fits its picture and lets the user zoom it (pinch, double tap) and pan it
 * when zoomed; a single tap is reported to OnViewTapListener, a long press to the usual
 * OnLongClickListener. While the picture is not zoomed, touches are left to the parent (a pager).
 */
public class PhotoView extends AppCompatImageView {

    public interface OnViewTapListener {
        void onViewTap(android.view.View view, float x, float y);
    }

    private static final float MAX_SCALE = 4f;

    private final Matrix mBase = new Matrix();
    private final Matrix mZoom = new Matrix();
    private final Matrix mDraw = new Matrix();
    private final RectF mRect = new RectF();
    private OnViewTapListener mTapListener;
    private ScaleGestureDetector mScaleDetector;
    private GestureDetector mGestureDetector;

    public PhotoView(Context context) {
        this(context, null);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (mTapListener != null) mTapListener.onViewTap(PhotoView.this, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (getScale() > 1.01f) {
                    mZoom.reset();
                    apply();
                } else {
                    zoomBy(2f, e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (getScale() <= 1.01f) return false;
                mZoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setOnViewTapListener(OnViewTapListener listener) {
        mTapListener = listener;
    }

    public float getScale() {
        float[] v = new float[9];
        mZoom.getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (mZoom == null) return; // called from the base constructor before fields are set
        mZoom.reset();
        fit();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        fit();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(getScale() > 1.01f || mScaleDetector.isInProgress());
        }
        return true;
    }

    private void zoomBy(float factor, float x, float y) {
        float scale = getScale();
        float target = Math.max(1f, Math.min(MAX_SCALE, scale * factor));
        mZoom.postScale(target / scale, target / scale, x, y);
        apply();
    }

    /** Scales the picture to fit the view, centred. */
    private void fit() {
        Drawable d = getDrawable();
        int w = getWidth(), h = getHeight();
        mBase.reset();
        if (d != null && w > 0 && h > 0 && d.getIntrinsicWidth() > 0 && d.getIntrinsicHeight() > 0) {
            mBase.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                    new RectF(0, 0, w, h), Matrix.ScaleToFit.CENTER);
        }
        apply();
    }

    /** Keeps the zoomed picture covering the view where it can, then draws it. */
    private void apply() {
        Drawable d = getDrawable();
        if (d != null) {
            mDraw.set(mBase);
            mDraw.postConcat(mZoom);
            mRect.set(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            mDraw.mapRect(mRect);
            float dx = 0, dy = 0;
            int w = getWidth(), h = getHeight();
            if (mRect.width() <= w) dx = (w - mRect.width()) / 2 - mRect.left;
            else if (mRect.left > 0) dx = -mRect.left;
            else if (mRect.right < w) dx = w - mRect.right;
            if (mRect.height() <= h) dy = (h - mRect.height()) / 2 - mRect.top;
            else if (mRect.top > 0) dy = -mRect.top;
            else if (mRect.bottom < h) dy = h - mRect.bottom;
            mZoom.postTranslate(dx, dy);
            mDraw.postTranslate(dx, dy);
        } else {
            mDraw.reset();
        }
        setImageMatrix(mDraw);
    }
}
