/*
 * Callback for a row's menu tap; LastVisitAdapter passes the icon view and position.
 */
package com.bradarel.activity.adapter;

import android.view.View;

public interface OnMenuListener {
    void onMenu(View v, int position);
}
