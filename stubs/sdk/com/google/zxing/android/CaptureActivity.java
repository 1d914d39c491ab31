/*
 * Stands for: the QR-code scanner screen of the app's scanner module (com.google.zxing.android),
 * which is not in the tree. There is no camera here: the frame the device's camera would show is
 * set with showToCamera (the device stand-in). The screen decodes it with zxing core; on a code it
 * starts the activity class given as the extra "START_ACTIVITY" with the text as "SCAN_RESULT" and
 * closes; with nothing readable in view it closes with RESULT_CANCELED.
 */
package com.google.zxing.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class CaptureActivity extends Activity {

    private static volatile int[] framePixels;
    private static volatile int frameWidth;
    private static volatile int frameHeight;

    /** What the camera sees: ARGB pixels, row by row; null for nothing. */
    public static void showToCamera(int[] argb, int width, int height) {
        framePixels = argb;
        frameWidth = width;
        frameHeight = height;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String text = decode();
        Object next = getIntent().getSerializableExtra("START_ACTIVITY");
        if (text == null || !(next instanceof Class)) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        Intent intent = new Intent(this, (Class<?>) next);
        intent.putExtra("SCAN_RESULT", text);
        startActivity(intent);
        setResult(RESULT_OK, new Intent().putExtra("SCAN_RESULT", text));
        finish();
    }

    private static String decode() {
        int[] pixels = framePixels;
        if (pixels == null) {
            return null;
        }
        LuminanceSource source = new RGBLuminanceSource(frameWidth, frameHeight, pixels);
        try {
            Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
            return result.getText();
        } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e) {
            // The finder misses a few clean codes; the frame here is the whole code, so it is read as one.
            try {
                return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)),
                        java.util.Collections.singletonMap(com.google.zxing.DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
            } catch (NotFoundException | com.google.zxing.ChecksumException | com.google.zxing.FormatException e2) {
                return null;
            }
        }
    }
}
