/*
 * Loads the logo and tab icons from per-language files on disk and scales them with ImageUtils.
 * The bundled drawable is used instead when the file is missing or the decoded and scaled bitmap
 * is null. A null ImageView is ignored.
 */
package com.bradarel.logic;

import android.app.Application;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.bradarel.R;
import com.bradarel.cache.FileManager;
import com.bradarel.utils.ImageUtils;
import com.bradarel.utils.PreferencesUtils;

import java.io.File;

public class CustomStyleLoader {
    /**
     * The file path depends on the language saved in preferences, so each language can have its
     * own logo.
     */
    public static void loadLogoIcon(ImageView iv, Application app) {
        if (iv != null) {
            String language  = PreferencesUtils.getLanguage(app);
            File file = new File(FileManager.getLogoPath(app, language));
            if (file.exists()) {
                Bitmap bitmap = ImageUtils.getLoacalBitmap(file);
                // zoomBitmap may return null, and that null also falls back to the bundled
                // drawable.
                bitmap = ImageUtils.zoomBitmap(bitmap, app);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                } else {
                    iv.setImageResource(R.drawable.logo_icon);
                }
            } else {
                iv.setImageResource(R.drawable.logo_icon);
            }
        }
    }

    public static void loadTabIcon(ImageView iv, Application app) {
        if (iv != null) {
            String language  = PreferencesUtils.getLanguage(app);
            // The tab icon is looked up by the fixed name "tab_folder.png" in the language's
            // resource directory.
            File file = new File(FileManager.getResourcePath(app, "tab_folder.png", language));
            if (file.exists()) {
                Bitmap bitmap = ImageUtils.getLoacalBitmap(file);
                bitmap = ImageUtils.zoomBitmap(bitmap, app);
                if (bitmap != null) {
                    iv.setImageBitmap(bitmap);
                } else {
                    iv.setImageResource(R.drawable.tab_folder);
                }
            } else {
                iv.setImageResource(R.drawable.tab_folder);
            }
        }
    }
}
