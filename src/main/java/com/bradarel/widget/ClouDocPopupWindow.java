/*
 * Popup window of the given size that reapplies the language stored in BasicSetting to the context
 * when it is created.
 */
package com.bradarel.widget;

import android.content.Context;
import android.widget.PopupWindow;

import com.bradarel.preferences.BasicSetting;

public class ClouDocPopupWindow extends PopupWindow {

    public ClouDocPopupWindow(Context context, int width, int height) {
        super(width, height);
        BasicSetting.setLanguage(BasicSetting.language(context), context);
    }
}
