/*
 * Base dialog for this widget package; each constructor applies the language from LanguageConfig
 * to the context through AppUtils before any subclass inflates its layout. The one-argument form
 * passes theme 0, which Dialog treats as its default theme.
 */
package com.bradarel.widget;

import android.app.Dialog;
import android.content.Context;
import android.support.annotation.NonNull;

import com.bradarel.config.LanguageConfig;
import com.bradarel.utils.AppUtils;

public class ClouDocDialog extends Dialog {

    public ClouDocDialog(@NonNull Context context) {
        this(context, 0);
    }

    public ClouDocDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        AppUtils.setLanguage(LanguageConfig.language(context), context);
    }
}
