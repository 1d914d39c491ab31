/*
 * Decodes image files and base64 strings into Android bitmaps, reads image sizes and shrinks large
 * image files. Each file path first runs a bounds-only decode, which fills outWidth and outHeight
 * on an Options object. A sample size is then worked out from those sizes, and for some paths from
 * the file length. The same Options object, with inJustDecodeBounds cleared, drives the real
 * downsampled decode. Two private inSampleSize helpers hold the size rules. Failures in the TIFF
 * and compress paths are logged through Logger rather than thrown.
 */
package com.bradarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import com.bradarel.app.Logger;

import java.io.File;
import java.io.FileOutputStream;

import org.beyka.tiffbitmapfactory.TiffBitmapFactory;

/** 位图工具类。 */
public class BitmapUtils {

    /** 文件最大是6M。 */
    private static final float B6M = 6.0f * 1024.0f * 1024.0f;
    /** 压缩最大是2M。 */
    private static final float B2M = 2.0f * 1024.0f * 1024.0f;

    /**
     * 转换为位图。
     *
     * @param file 文件。
     * @return 返回bitmap。
     */
    public static Bitmap toBitmap(File file) {
        long originLen = file.length();
        String filePath = file.getPath();

        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, the next decode returns no bitmap but fills
        // options.outWidth and outHeight, which the sample size below needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(filePath, options);

        // Against the 6 MiB target, a 12 MiB 8000x4500 file gives a scale of 0.5 and side ratios
        // 8000/4096 ≈ 1.95 and 4500/2160 ≈ 2.08. The larger value rounds to 2, so each side is
        // halved.
        int inSampleSize = inSampleSize(originLen, B6M, options.outWidth, options.outHeight);
        // The Options object from the bounds pass is reused, so this flag must be cleared or the
        // second decode would again return no pixels.
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * 转换为位图，按屏幕大小取样。
     *
     * @param file 文件。
     * @param context 取屏幕宽高。
     * @return 返回bitmap，文件读不出时为null。
     */
    public static Bitmap toBitmap(File file, Context context) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // Halves the size until the picture fits twice the screen's width and height.
        android.util.DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        // Example: a 9000-pixel-wide image on a 1080-wide screen goes to 2 (4500 ≥ 2160), then to
        // 4 (2250 ≥ 2160). It stops there because 9000/8 = 1125 is below 2160.
        int inSampleSize = 1;
        while (options.outWidth / (inSampleSize * 2) >= metrics.widthPixels * 2
                || options.outHeight / (inSampleSize * 2) >= metrics.heightPixels * 2) {
            inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * base64转成位图。
     *
     * @param base64 base64字符串。
     * @return bitmap。
     */
    public static Bitmap toBitmap(String base64) {
        // Any string containing the PNG data-URI marker has its first 22 characters dropped, the
        // length of "data:image/png;base64,". Other strings are decoded whole as plain base64. A
        // null argument throws at contains.
        if (base64.contains("data:image/png;base64")) {
            byte[] decode = Base64.decode(base64.substring(22), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        } else {
            byte[] decode = Base64.decode(base64, Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(decode, 0, decode.length);
        }
    }

    /**
     * 转为位图。
     *
     * @param file 文件。
     * @return 返回位图。
     */
    public static Bitmap toTiffBitmap(File file) {
        try {
            // A null or zero-length file returns null before any decoding is tried.
            if (file == null || (file.length() == 0)) {
                return null;
            }
            TiffBitmapFactory.Options options = new TiffBitmapFactory.Options();
            options.inJustDecodeBounds = true;
            TiffBitmapFactory.decodeFile(file, options);
            // A directory count of -1 after the bounds pass returns null without attempting the
            // full decode.
            if (options.outDirectoryCount == -1) {
                return null;
            }
            options.inJustDecodeBounds = false;
            // The TIFF rule ignores the file length. For example, 8192x6480 gives ratios 2.0 and
            // 2.0, so the sample size is 2. Images not over both caps decode at sample size 1.
            options.inSampleSize = inSampleSize(options.outWidth, options.outHeight);
            return TiffBitmapFactory.decodeFile(file, options);
        } catch (Exception e) {
            Logger.e(BitmapUtils.class.getName(), e);
            return null;
        }
    }

    /**
     * 压缩图片。
     *
     * @param src 源文件。
     * @param dest 目标文件。
     */
    public static void compress(File src, File dest) {
        try {
            long originLen = src.length();
            // Files under 2 MiB are copied unchanged with FileUtils.transferTo and keep their
            // format. Only larger files are decoded and re-encoded.
            if (originLen < B2M) {
                FileUtils.transferTo(src, dest);
                return;
            }
            String filePath = src.getPath();
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(filePath, options);
            // Example: a 4608x3456 photo over 2 MiB exceeds both 4096 and 2160, with ratios 1.125
            // and 1.6. The larger ratio rounds to 2, so it is decoded at half size.
            int inSampleSize = inSampleSize(originLen, B2M, options.outWidth, options.outHeight);
            options.inJustDecodeBounds = false;
            options.inSampleSize = inSampleSize;
            Bitmap bitmap = BitmapFactory.decodeFile(filePath, options);
            FileOutputStream outputStream = new FileOutputStream(dest);
            // Output is always JPEG at quality 80, whatever the source format, so dest holds JPEG
            // data even when src was a PNG over 2 MiB.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, outputStream);
            outputStream.close();
        } catch (Exception e) {
            Logger.e(BitmapUtils.class.getName(), e);
        }
    }

    /**
     * 获取位图宽和高。
     *
     * @param file 文件。
     * @return 返回宽和高。
     */
    public static int[] getImageWidthHeight(File file) {
        // A null or nonexistent file yields {0, 0}. An existing file is only measured, never
        // decoded into pixels.
        if (file == null || !file.exists()) {
            return new int[] {0, 0};
        } else {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            return new int[] {options.outWidth, options.outHeight};
        }
    }

    /**
     * 设置压缩系数。
     *
     * @param originLen 文件长度。
     * @param targetLen 目标长度。
     * @return inSampleSize
     */
    private static int inSampleSize(
            long originLen, float targetLen, int outWidth, int outHeight) {
        float scale;
        // scale is the target length over the actual length, so it never exceeds 1; for example,
        // 12 MiB against a 6 MiB target gives 0.5.
        if (originLen > targetLen) {
            scale = targetLen / originLen;
        } else {
            scale = 1f;
        }
        // Landscape images over 4096x2160, and portrait images over 2160x4096, use the largest of
        // scale and the two side ratios, rounded to the nearest integer.
        if (outWidth > 4096 && outHeight > 2160) {
            return Math.round(Math.max(scale, Math.max((float) outWidth / 4096f, (float) outHeight / 2160f)));
        } else if (outWidth > 2160 && outHeight > 4096) {
            return Math.round(Math.max(scale, Math.max((float) outWidth / 2160f, (float) outHeight / 4096f)));
        } else {
            return Math.round(scale);
        }
    }

    private static int inSampleSize(int outWidth, int outHeight) {
        // Same shape as the length-based rule but with a 4096x3240 cap and no length term. A
        // 5000x4000 TIFF gives ratios 1.22 and 1.23, which round to 1.
        if (outWidth > 4096 && outHeight > 3240) {
            return Math.round(Math.max((float) outWidth / 4096f, (float) outHeight / 3240f));
        } else if (outWidth > 3240 && outHeight > 4096) {
            return Math.round(Math.max((float) outWidth / 3240f, (float) outHeight / 4096f));
        } else {
            return 1;
        }
    }
}
