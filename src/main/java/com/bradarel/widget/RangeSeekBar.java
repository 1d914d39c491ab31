/*
 * A seek bar that works as a five-level picker: it draws its own line, tick dots and labels, and
 * snaps the thumb to the nearest level when a drag ends. init sets the paints, the sizes and the
 * labels from string resources. onMeasure makes room above the bar for the labels, and onDraw
 * paints the line, dots and labels over the stock bar. Snapping and the index callback run only
 * after setOnTickMarkListener, which also registers this view as its own change listener.
 */
package com.bradarel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.core.content.ContextCompat;

import com.bradarel.R;

/**
 * SeekBar组件
 */
@SuppressWarnings("unused")
public class RangeSeekBar extends AppCompatSeekBar implements SeekBar.OnSeekBarChangeListener {
    // 刻度等级数量。
    private static final int mTickMarkCount = 5;
    /**
     * May be null if setOnTickMarkListener was given null; snapping then still happens, but no
     * index is reported.
     */
    private OnTickMarkListener mListener;
    // 刻度颜色
    private final Paint mTickMarkPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // 刻度文本颜色
    private final Paint mTickMarkTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    // 刻度文本。
    private String[] mTickMarkText = new String[]{"A", "A", "A", "A", "A"};
    // 刻度文本与刻度距离
    private float mOffsetY;
    // 刻度文字大小
    private float mTickMarkTextSize;
    private final Rect mRect = new Rect();

    /**
     * 监听刻度回调。
     */
    public interface OnTickMarkListener {

        /**
         * 刻度回调。
         *
         * @param index 刻度索引。0~4。
         */
        void onTickMark(int index);
    }

    public RangeSeekBar(Context context) {
        super(context);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RangeSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    protected void init(Context context) {
        mTickMarkTextSize = applyDimension(14);
        mOffsetY = applyDimension(15);
        mTickMarkPaint.setTextAlign(Paint.Align.CENTER);
        mTickMarkPaint.setColor(0xff1abc9c);
        mTickMarkTextPaint.setTextSize(mTickMarkTextSize);
        mTickMarkTextPaint.setTextAlign(Paint.Align.CENTER);
        mTickMarkTextPaint.setColor(0xff666666);
        // The labels replace the five placeholders; the ranges beside them are the progress bands
        // that onStopTrackingTouch snaps to each level.
        mTickMarkText = new String[]{
                context.getString(R.string.font_size_level_08),// [0.. 15]
                context.getString(R.string.font_size_level_10),// [16.. 40]
                context.getString(R.string.font_size_level_12),// [41.. 60]
                context.getString(R.string.font_size_level_16),// [61.. 85]
                context.getString(R.string.font_size_level_20)// [86..100]
        };
        // setSplitTrack exists only from API 21; turning it off keeps the track from being split
        // around the thumb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setSplitTrack(false);
        }
        setProgressDrawable(ContextCompat.getDrawable(context, R.drawable.seek_bar_style));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int width = getWidth();
        final int height = getHeight();
        mRect.left = getPaddingLeft();
        mRect.right = width - getPaddingRight();
        // The line is a band about 1.5 dp tall starting 1 dp above the vertical centre; at density
        // 2 that is top = h/2 - 2 and bottom = top + 3 px.
        mRect.top = (height / 2) - applyDimension(1);
        mRect.bottom = mRect.top + applyDimension(1.5f);
        // 绘制线段
        canvas.drawRect(mRect, mTickMarkPaint);
        int progress;
        // Four gaps span the padded width for five dots: 400 px between the paddings gives a gap
        // of 100 and dots at left + 0, 100, 200, 300 and 400, while integer division can leave the
        // last dot a few pixels short of the right end.
        int gap = (mRect.right - mRect.left) / (mTickMarkCount - 1);
        float radius = applyDimension(3);
        // 绘制刻度。
        for (int i = 0; i < mTickMarkCount; i++) {
            progress = mRect.left + i * gap;
            int cy = mRect.top + (mRect.bottom - mRect.top) / 2;
            canvas.drawCircle(progress, cy, radius, mTickMarkPaint);
            // Labels are drawn only when exactly five are set, so setText with null or any other
            // length shows dots without text.
            if (null != mTickMarkText && mTickMarkText.length == mTickMarkCount)
                canvas.drawText(mTickMarkText[i], progress, cy - mOffsetY, mTickMarkTextPaint);
        }
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        final int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        final int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        final int width = getMeasuredWidth();
        // Adds the label text size and twice the offset to the stock height, so the labels drawn
        // mOffsetY above the line have space; the mode of each spec is kept.
        final float height = getMeasuredHeight() + mTickMarkTextSize + mOffsetY + mOffsetY;
        setMeasuredDimension(MeasureSpec.makeMeasureSpec(width, widthMode),
                MeasureSpec.makeMeasureSpec((int) height, heightMode));
    }

    /**
     * Converts dp to pixels for the current display, truncating toward zero; 1.5 dp at density 2.0
     * gives 3 px.
     */
    protected int applyDimension(float value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value,
                getResources().getDisplayMetrics());
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        // Each band maps to one level: progress 33 falls in 16..40, so the thumb jumps to 25 and
        // index 1 is reported. Values above 100 match no branch.
        if (progress <= 15) {
            setProgress(0);
            if (null != mListener) {
                mListener.onTickMark(0);
            }
        } else if (progress <= 40) {
            setProgress(25);
            if (null != mListener) {
                mListener.onTickMark(1);
            }
        } else if (progress <= 60) {
            setProgress(50);
            if (null != mListener) {
                mListener.onTickMark(2);
            }
        } else if (progress <= 85) {
            setProgress(75);
            if (null != mListener) {
                mListener.onTickMark(3);
            }
        } else if (progress <= 100) {
            setProgress(100);
            if (null != mListener) {
                mListener.onTickMark(4);
            }
        }
    }

    /**
     * 设置刻度文本内容
     *
     * @param text 刻度文本内容。全部刻度为5个文本。
     */
    public void setText(String[] text) {
        mTickMarkText = text;
    }

    /**
     * 设置刻度索引。
     *
     * @param index 刻度索引。0~4。
     */
    public void setIndex(int index) {
        // Levels sit at multiples of 25, so index 3 gives progress 75; the index is not
        // range-checked and onTickMark is not called.
        setProgress(index * 25);
    }

    /**
     * 设置刻度回调。
     *
     * @param listener 回调。
     */
    public void setOnTickMarkListener(OnTickMarkListener listener) {
        mListener = listener;
        // Snapping depends on this registration; a later setOnSeekBarChangeListener call elsewhere
        // would replace it, and drags would then end wherever they are released.
        setOnSeekBarChangeListener(this);
    }
}
