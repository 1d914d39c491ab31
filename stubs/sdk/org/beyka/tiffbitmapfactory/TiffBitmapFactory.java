/*
 * Stands for: TiffBitmapFactory of the Android TIFF decoder library (org.beyka.tiffbitmapfactory,
 * native code, not on Maven Central). A small working stand-in in Java: it reads the image
 * directories of a TIFF file (sizes and their count) and decodes uncompressed 8-bit grey, RGB and
 * RGBA images; other encodings decode to null.
 */
package org.beyka.tiffbitmapfactory;

import android.graphics.Bitmap;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

public class TiffBitmapFactory {

    public static class Options {
        public boolean inJustDecodeBounds;
        public int inSampleSize = 1;
        public int outWidth;
        public int outHeight;
        /** Number of image directories (pages), -1 when the file is not a readable TIFF. */
        public int outDirectoryCount;
    }

    public static Bitmap decodeFile(File file, Options options) {
        if (options == null) options = new Options();
        options.outDirectoryCount = -1;
        try {
            ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath()));
            char c0 = (char) b.get(0), c1 = (char) b.get(1);
            if (c0 == 'I' && c1 == 'I') b.order(ByteOrder.LITTLE_ENDIAN);
            else if (c0 == 'M' && c1 == 'M') b.order(ByteOrder.BIG_ENDIAN);
            else return null;
            if ((b.getShort(2) & 0xffff) != 42) return null;
            long first = b.getInt(4) & 0xffffffffL;
            int count = 0;
            for (long at = first; at != 0 && at < b.limit() && count < 10000; count++) {
                int n = b.getShort((int) at) & 0xffff;
                at = b.getInt((int) at + 2 + n * 12) & 0xffffffffL;
            }
            int width = 0, height = 0, compression = 1, spp = 1, bits = 8, rowsPerStrip = Integer.MAX_VALUE;
            long[] offsets = new long[0];
            int n = b.getShort((int) first) & 0xffff;
            for (int i = 0; i < n; i++) {
                int e = (int) first + 2 + i * 12;
                int tag = b.getShort(e) & 0xffff, type = b.getShort(e + 2) & 0xffff;
                int cnt = b.getInt(e + 4);
                switch (tag) {
                    case 256: width = value(b, e, type, 0); break;
                    case 257: height = value(b, e, type, 0); break;
                    case 258: bits = value(b, e, type, 0); break;
                    case 259: compression = value(b, e, type, 0); break;
                    case 277: spp = value(b, e, type, 0); break;
                    case 278: rowsPerStrip = value(b, e, type, 0); break;
                    case 273:
                        offsets = new long[cnt];
                        for (int k = 0; k < cnt; k++) offsets[k] = value(b, e, type, k) & 0xffffffffL;
                        break;
                    default:
                }
            }
            options.outWidth = width;
            options.outHeight = height;
            options.outDirectoryCount = count;
            if (options.inJustDecodeBounds || width <= 0 || height <= 0) return null;
            if (compression != 1 || bits != 8 || (spp != 1 && spp != 3 && spp != 4) || offsets.length == 0) return null;
            int sample = Math.max(1, options.inSampleSize);
            int w = Math.max(1, width / sample), h = Math.max(1, height / sample);
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                int row = y * sample;
                int strip = Math.min(offsets.length - 1, row / Math.max(1, Math.min(rowsPerStrip, height)));
                long base = offsets[strip] + (long) (row - strip * Math.min(rowsPerStrip, height)) * width * spp;
                for (int x = 0; x < w; x++) {
                    int p = (int) (base + (long) x * sample * spp);
                    if (p + spp > b.limit()) return null;
                    int r = b.get(p) & 0xff, g = spp == 1 ? r : b.get(p + 1) & 0xff, bl = spp == 1 ? r : b.get(p + 2) & 0xff;
                    int a = spp == 4 ? b.get(p + 3) & 0xff : 0xff;
                    pixels[y * w + x] = (a << 24) | (r << 16) | (g << 8) | bl;
                }
            }
            return Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static int value(ByteBuffer b, int entry, int type, int index) {
        int cnt = b.getInt(entry + 4);
        int size = type == 3 ? 2 : 4;
        int at = cnt * size <= 4 ? entry + 8 : b.getInt(entry + 8);
        at += index * size;
        return type == 3 ? b.getShort(at) & 0xffff : b.getInt(at);
    }
}
