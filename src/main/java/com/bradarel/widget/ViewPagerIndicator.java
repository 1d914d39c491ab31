/*
 * Draws one filled bar that is 1/mCount of the view's width and its full height, at a horizontal
 * offset set by smoothScrollTo. mCount comes from the first styleable attribute (default 3) or
 * from setCount, and the bar's color from setColor.
 */
package com.bradarel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.bradarel.R;

public class ViewPagerIndicator extends View {
    Paint mPaint = new Paint();
    RectF mRectF = new RectF();
    float mMoveMargin;
    int mCount;

    public ViewPagerIndicator(Context context) {
        this(context, null);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ViewPagerIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint.setColor(0xff1abc9c);
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setAntiAlias(true);
        mPaint.setStrokeWidth(10.f);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ViewPagerIndicator,
                defStyle, 0);

        mCount = a.getInteger(0, 3);
        a.recycle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With zero pages there is no slice width to divide out, so nothing is drawn.
        if (mCount == 0) {
            return;
        }

        float step = (float) getWidth() / mCount;
        mRectF.left = mMoveMargin;
        mRectF.top = 0;
        mRectF.right = mMoveMargin + step;
        mRectF.bottom = getHeight();

        canvas.drawRect(mRectF, mPaint);
    }

    public void setCount(int count) {
        mCount = count;
        invalidate();
    }

    public void setColor(int color) {
        mPaint.setColor(color);
        invalidate();
    }

    public void smoothScrollTo(int position) {
        smoothScrollTo(position, 0);
    }

    /**
     * Moves the bar at once to (position + offset) slices from the left and redraws. With width
     * 900 and mCount 3 a slice is 300, so position 1 with offset 0.5 puts the left edge at 450.
     * Any motion comes from repeated calls with changing offsets.
     */
    public void smoothScrollTo(int position, float offset) {
        float step = (float) getWidth() / mCount;
        mMoveMargin = position * step + offset * step;
        invalidate();
    }
}
