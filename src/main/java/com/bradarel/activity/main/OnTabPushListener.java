/*
 * Listener that takes push state for works and an unread message count.
 */
package com.bradarel.activity.main;

public interface OnTabPushListener {

    void onWorks(boolean hasPush);

    void onMessage(int count);
}
