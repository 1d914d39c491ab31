/*
 * Stores the chosen UI language code in the private "Language" preferences file and supplies a
 * default on the first read.
 */
package com.bradarel.config;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Locale;

public class LanguageConfig {
    static final String LANGUAGE = "language";

    private static SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences("Language", Context.MODE_PRIVATE);
    }

    public static boolean setLanguage(String language, Context context) {
        return getSharedPreferences(context).edit().putString(LANGUAGE, language).commit();
    }

    public static String language(Context context) {
        String language = getSharedPreferences(context).getString(LANGUAGE, null);
        // On the first read the device's default language is saved, so later calls return it even
        // if the device locale changes; "zh" is used when no language comes back.
        if (language == null) {
            language = Locale.getDefault().getLanguage();
            if (language == null) language = "zh";
            setLanguage(language, context);
        }
        return language;
    }
}
