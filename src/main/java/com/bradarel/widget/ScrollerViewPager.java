/*
 * ViewPager that uses reflection to replace its private mScroller field with a Scroller whose
 * duration is fixed, so page animations last 1000 ms. It also installs a depth-style page
 * transformer. setCurrentItem(int) runs with duration 0 and then restores 1000 ms. If the
 * reflection throws, the error is logged and the pager keeps its default scroller.
 */
package com.bradarel.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewpager.widget.ViewPager;

import com.bradarel.app.Logger;

import java.lang.reflect.Field;

public class ScrollerViewPager extends ViewPager {

    private Scroller mScroller;
    private static final int _none = 0;
    private static final boolean _reverse = true;
    private static final int _duration = 1000;

    public ScrollerViewPager(@NonNull Context context) {
        super(context);
        initialize(context);
    }

    public ScrollerViewPager(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public void setCurrentItem(int item) {
        // Only this overload zeroes the duration; setCurrentItem(int, boolean) keeps the 1000 ms
        // animation.
        mScroller.setDuration(_none);
        super.setCurrentItem(item);
        mScroller.setDuration(_duration);
    }

    public void initialize(@NonNull Context context) {

        try {
            mScroller = new Scroller(context);
            mScroller.setDuration(_duration);
            // Reflection errors such as a missing field are caught below; mScroller is already
            // created by then.
            Field field = ViewPager.class.getDeclaredField("mScroller");
            field.setAccessible(true);
            field.set(this, mScroller);
            // true asks ViewPager to draw pages from last to first.
            setPageTransformer(_reverse, new DepthPageTransformer());
        }
        catch (Exception e) {
            Logger.e(ScrollerViewPager.class.getName(), e);
        }
    }

    private static class Scroller extends android.widget.Scroller {

        private int duration;

        private Scroller(Context context) {
            super(context);
        }

        public void setDuration(int duration) {
            this.duration = duration;
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy) {
            // Both overloads ignore any duration passed in and use the stored one, so ViewPager's
            // own timing is replaced.
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }

    private static class DepthPageTransformer implements PageTransformer {

        @Override
        public void transformPage(@NonNull View page, float position) {

            int pageWidth = page.getWidth();
            // Pages beyond one width to the left are hidden. The left or current page, from -1 to
            // 0, is shown untouched. The incoming right page is shifted back by -position widths
            // so it stays in place while it fades and shrinks: at 0.5, alpha is 0.5, scale is 0.75
            // + 0.5 * 0.25 = 0.875, and translation is half a width.
            if (position < -1.0F) {
                page.setAlpha(0.0F);
            }
            else if (position <= 0.0F) {
                page.setAlpha(1.0F);
                page.setTranslationX(0.0F);
                page.setScaleX(1.0F);
                page.setScaleY(1.0F);
            }
            else if (position <= 1.0F) {
                page.setAlpha(1 - position);
                page.setTranslationX((float) pageWidth * -position);
                float scale = 0.75F + (1 - Math.abs(position)) * 0.25F;
                page.setScaleX(scale);
                page.setScaleY(scale);
            }
            else {
                page.setAlpha(0.0F);
            }
        }
    }
}
