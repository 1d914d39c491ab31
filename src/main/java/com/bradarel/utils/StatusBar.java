package com.bradarel.utils;

import android.app.Activity;

/**
 * The middle generation's name for SystemStatusBarUtils: light(activity), and edges(activity) for a
 * screen drawn under a transparent status bar with light icons.
 */
public class StatusBar extends SystemStatusBarUtils {

    public static void edges(Activity activity) {
        SystemStatusBarUtils.edges(activity, false);
    }
}
