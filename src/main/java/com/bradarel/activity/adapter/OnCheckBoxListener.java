/*
 * Callback for a check box tap, given the view and row position.
 */
package com.bradarel.activity.adapter;

import android.view.View;

public interface OnCheckBoxListener {
    void onChecked(View v, int position);
}
