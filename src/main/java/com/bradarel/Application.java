package com.bradarel;

import android.app.Activity;

/**
 * The application as the middle generation reaches it: app.Application (which tracks the resumed
 * activities), with the ActivityManager view of the activity in front.
 */
public class Application extends com.bradarel.app.Application {

    public ActivityManager builder() {
        return ActivityManager.instance();
    }

    public static final class ActivityManager {
        private static final ActivityManager INSTANCE = new ActivityManager();

        private ActivityManager() {
        }

        public static ActivityManager instance() {
            return INSTANCE;
        }

        /** The activity in front, or null when none is resumed or the application is not running. */
        public Activity activity() {
            return current == null ? null : getTopActivity(current);
        }
    }
}
