/*
 * Callback for a fragment that reacts when its already-selected tab is tapped again.
 */
package com.bradarel.activity.main;

public interface OnDoubleTapListener {
    boolean onDoubleTap();
}
