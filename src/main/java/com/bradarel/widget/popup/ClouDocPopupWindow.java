/*
 * Base popup that applies the user's saved language to the context before subclasses inflate their
 * views, so their menu text uses that language.
 */
package com.bradarel.widget.popup;

import android.content.Context;
import android.widget.PopupWindow;

import com.bradarel.app.Preferences;
import com.bradarel.utils.AppUtils;

/**
 * 基类弹窗。
 */
public class ClouDocPopupWindow extends PopupWindow {
    public ClouDocPopupWindow(Context context, int width, int height) {
        super(width, height);
        String language = Preferences.Basic.getLanguage(context);
        AppUtils.setLanguage(language, context);
    }
}
