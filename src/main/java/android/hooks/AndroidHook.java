/*
 * Drives the UI from inside the app's own process. It reads the window manager's private
 * collection of root views by reflection, and it synthesizes touch and key input through
 * Instrumentation. extractAllViews looks up the window manager class and its two fields once,
 * keeps them in static fields, and after that only reads their values; the class and field names
 * depend on the SDK level. The click, long-click and drag helpers build MotionEvent sequences
 * (down, optional moves, up) that share one down time, and each event is passed to injectEvent.
 */
package android.hooks;

import android.app.Instrumentation;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.InputMethodManager;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

public class AndroidHook {

    /**
     * Set from getWindowManagerClassName on the first successful extractAllViews call; null before
     * that.
     */
    static Class windowManagerClass;

    static Field viewsField; // WindowManager mViews

    /**
     * Read with a null receiver, so it is used as a static field holding the window manager
     * instance.
     */
    static Field windowManagerField; // WindowManager sWindowManager

    static boolean viewsAreList = false; // WindowManager.mViews in some phones / platforms can be an array, while in other as an List

    /**
     * Set only after all lookups succeed. A failed lookup leaves it false, so the next call tries
     * again.
     */
    static boolean fieldsResolved = false;

    static MotionEvent downEvent;

    static MotionEvent upEvent;

    /**
     * An interrupt ends the wait early and is swallowed, so callers carry on as if the full time
     * had passed.
     */
    private static void Sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException ex) {
        }
    }

    private static void SleepShort() {
        try {
            Thread.sleep(50);
        } catch (InterruptedException ex) {
        }
    }

    /**
     * Hides the keyboard for the window this view is attached to; flags 0 add no extra conditions.
     */
    public static void closeSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    /**
     * Returns the root view of each window the process's window manager holds. A list field is
     * copied into a new array, and an array field is returned as the field's own array. A null
     * list gives an empty array, and any failure gives null, so callers must handle both.
     */
    @SuppressWarnings("empty-statement")
    public static View[] extractAllViews() {
        View[] res = null;
        try {
            if (!fieldsResolved) {
                // From JELLY_BEAN_MR1 on this is WindowManagerGlobal with sDefaultWindowManager.
                // From HONEYCOMB_MR2 up to that level it is WindowManagerImpl with sWindowManager,
                // and before that WindowManagerImpl with mWindowManager.
                windowManagerClass = Class.forName(getWindowManagerClassName());
                viewsField = windowManagerClass.getDeclaredField(getViewCollectionMemberName());
                windowManagerField = windowManagerClass.getDeclaredField(getWindowManagerString());
                viewsField.setAccessible(true);
                windowManagerField.setAccessible(true);
                // now determine whether WindowManagerImpl.mViews is array or list
                viewsAreList = ArrayList.class.isAssignableFrom(viewsField.getType());
                fieldsResolved = true;
            }
            Object windowManager = windowManagerField.get(null);
            if (viewsAreList) {
                ArrayList viewList = (ArrayList) viewsField.get(windowManager);
                if (viewList == null) {
                    res = new View[0];
                } else {
                    res = new View[viewList.size()];
                    // Each element is cast to View; a non-View element throws ClassCastException,
                    // which the catch below turns into null.
                    for (int i = 0; i < viewList.size(); i++) {
                        res[i] = (View) viewList.get(i);
                    }
                }
            } else {
                res = (android.view.View[]) viewsField.get(windowManager);
            }
        } catch (Exception e) {
            System.out.println("GARSAVIO ERROR: failed to extract views. (" + e.getMessage() + ")");
            res = null;
        }
        return res;
    }

    /**
     * Reads the private visible rectangle of the window that holds v by treating v's parent as a
     * ViewRoot. If the parent is of another type, Field.get throws IllegalArgumentException. That
     * exception and every reflection failure is logged at SEVERE, and the method returns null.
     */
    public static Rect extractWinFrame(View v) {
        try {
            // rect of the visible portion of this view's container window
            Class vroot = Class.forName("android.view.ViewRoot");
            Field mVisRect = vroot.getDeclaredField("mVisRect");
            mVisRect.setAccessible(true);
            return (Rect) mVisRect.get(v.getParent());
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(AndroidHook.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(AndroidHook.class.getName()).log(Level.SEVERE, null, ex);
        } catch (NoSuchFieldException ex) {
            Logger.getLogger(AndroidHook.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(AndroidHook.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(AndroidHook.class.getName()).log(Level.SEVERE, null, ex);
        }
        return null;
    }

    /**
     * Sends the key's down and up events together and waits for them, through keyUpDown.
     */
    public static void generateKey(int key) {
        keyUpDown(key);
    }

    /**
     * Holds 1.5 times the platform long-press timeout so the press clearly exceeds it; a 500 ms
     * timeout gives 750.
     */
    public static int getLongPressTime() {
        return (int) (ViewConfiguration.getLongPressTimeout() * 1.5f);
    }

    public static int getPressTime() {
        return ViewConfiguration.getTapTimeout();
    }

    protected static String getViewCollectionMemberName() {
        return "mViews";
    }

    protected static String getWindowManagerClassName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return "android.view.WindowManagerGlobal";
        } else {
            return "android.view.WindowManagerImpl";
        }
    }

    /**
     * The SDK split matches getWindowManagerClassName, with an extra boundary at HONEYCOMB_MR2 for
     * the older class.
     */
    protected static String getWindowManagerString() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return "sDefaultWindowManager";
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            return "sWindowManager";
        } else {
            return "mWindowManager";
        }
    }

    /**
     * Down and up share one timestamp and have no pause between them, so the pair reads as a tap
     * rather than a hold.
     */
    public static void injectClick(float x, float y) {
        long downTime = SystemClock.uptimeMillis();
        long eventTime = SystemClock.uptimeMillis();
        injectEvent(MotionEvent.obtain(eventTime, downTime, MotionEvent.ACTION_DOWN, x, y, 0));
        injectEvent(MotionEvent.obtain(eventTime, downTime, MotionEvent.ACTION_UP, x, y, 0));
    }

    public static void injectClick(float x, float y, int pressMS) {
        long downTime = SystemClock.uptimeMillis();
        injectEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0));
        // Moves by half the touch slop on each axis; the diagonal offset is about 0.7 of the slop,
        // so it stays inside it. Integer division means a slop of 7 moves 3 px.
        injectEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                x + ViewConfiguration.getTouchSlop() / 2, y + ViewConfiguration.getTouchSlop() / 2, 0));
        Sleep(pressMS);
        // The up takes a fresh event time, so its gap from downTime is roughly pressMS plus the
        // time spent dispatching.
        injectEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        SleepShort();
    }

    /**
     * Straight-line drag in equal steps. From (0,0) to (100,50) with 4 steps, the moves land at
     * (25,12.5), (50,25), (75,37.5) and (100,50). With steps 0 or less, the loop never runs and
     * only the down and up are sent. The up always uses the exact target, even if float rounding
     * leaves the last move slightly off.
     */
    public static void injectDrag(float fromx, float fromy, float tox, float toy, int steps) {
        long downTime = SystemClock.uptimeMillis();
        long now = SystemClock.uptimeMillis();
        // calculate steps
        float stepX = (tox - fromx) / steps;
        float stepY = (toy - fromy) / steps;
        // first down
        injectEvent(MotionEvent.obtain(downTime, now, MotionEvent.ACTION_DOWN, fromx, fromy, 0));
        // move
        int i = 0;
        float currX = fromx;
        float currY = fromy;
        while (i < steps) {
            currX += stepX;
            currY += stepY;
            injectEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, currX, currY, 0));
            i++;
        }
        injectEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, tox, toy, 0));
    }

    public static void injectEvent(float x, float y, int event) {
        long now = SystemClock.uptimeMillis();
        // The first argument to obtain is the down time, so the down time here is taken fresh
        // after now.
        injectEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), now, event, x, y, 0));
    }

    public static void injectEvent(MotionEvent me) {
        // A new Instrumentation is created for each call. sendPointerSync waits until the event
        // has been handled and may not be called from the main thread.
        new Instrumentation().sendPointerSync(me);
    }

    public static void injectLongClick(float x, float y) {
        injectClick(x, y, getLongPressTime());
    }

    private static void keyUpDown(int key) {
        new Instrumentation().sendKeyDownUpSync(key);
    }

    /**
     * toggleSoftInput hides the keyboard if it is already shown, so this call is a toggle rather
     * than a guaranteed show.
     */
    public static void showSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.SHOW_FORCED);
        }
    }
}
