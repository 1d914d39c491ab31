/*
 * Shows one local image in a zoomable view. The path comes from the "uri" extra and is decoded
 * through ImageUtils. Back closes the screen with a custom close animation.
 */
package com.bradarel.ui;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;

import com.bradarel.R;
import com.bradarel.utils.ImageUtils;
import com.bradarel.widget.ZoomImageView;

public class ImageViewActivity extends BaseActivity {
    ZoomImageView ziv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_zoom);
        ziv = (ZoomImageView) findViewById(R.id.zoomImageView);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String uri = bundle.getString("uri");
            Bitmap loacalBitmap = ImageUtils.getLoacalBitmap(uri);
            // A null bitmap, from a missing or unreadable file, leaves the view empty.
            if (loacalBitmap != null) {
                ziv.setImageBitmap(loacalBitmap);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            overridePendingTransition(R.anim.slide_fragment_fadein, R.anim.slide_image_close);
            // Returning true consumes the back key, so super does not handle it again.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
