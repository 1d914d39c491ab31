/*
 * Stands for: the QR-code scanner screen of the app's scanner module (com.google.zxing.android),
 * which is not in the tree. Plain stand-in: there is no camera here, so it closes at once with
 * RESULT_CANCELED and opens nothing.
 */
package com.google.zxing.android;

import android.app.Activity;
import android.os.Bundle;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
