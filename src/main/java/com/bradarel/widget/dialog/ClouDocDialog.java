/*
 * Base dialog whose two constructors both apply the language stored in preferences to the context,
 * before any subclass constructor inflates its layout.
 */
package com.bradarel.widget.dialog;

import android.app.Dialog;
import android.content.Context;

import com.bradarel.app.Preferences;
import com.bradarel.utils.AppUtils;

public class ClouDocDialog extends Dialog {

    public ClouDocDialog(Context context) {
        super(context);

        // Set language.
        AppUtils.setLanguage(Preferences.Basic.getLanguage(context), context);
    }

    public ClouDocDialog(Context context, int themeResId) {
        super(context, themeResId);

        // Set language.
        AppUtils.setLanguage(Preferences.Basic.getLanguage(context), context);
    }
}
