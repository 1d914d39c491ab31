package com.bradarel.utils;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

/**
 * Slide animations of the edit bars at the top and bottom of list screens.
 */
public class AnimationUtils {

    private static final long DURATION = 300L;

    private static Animation slide(float fromY, float toY) {
        TranslateAnimation animation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, fromY,
                Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(DURATION);
        return animation;
    }

    /** Slides a view in from below to its place. */
    public static Animation moveToViewBottomLocation() {
        return slide(1f, 0f);
    }

    /** Slides a view out downwards. */
    public static Animation moveToViewBottom() {
        return slide(0f, 1f);
    }

    /** Slides a view in from above to its place. */
    public static Animation moveToViewTopLocation() {
        return slide(-1f, 0f);
    }

    /** Slides a view out upwards. */
    public static Animation moveToViewTop() {
        return slide(0f, -1f);
    }
}
