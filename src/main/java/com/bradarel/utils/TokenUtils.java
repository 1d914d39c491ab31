package com.bradarel.utils;

import java.util.ArrayList;

/**
 * Text helpers: empty checks, joining and splitting on a separator, file sizes.
 */
public class TokenUtils {

    /** True for null, "" and text of blanks only. */
    public static boolean isEmpty(CharSequence text) {
        return text == null || text.toString().trim().length() == 0;
    }

    public static boolean isNotEmpty(CharSequence text) {
        return !isEmpty(text);
    }

    /** Joins the values with the separator between them. */
    public static String getTokenString(Object[] values, String separator) {
        StringBuilder builder = new StringBuilder();
        if (values == null) return "";
        for (int i = 0; i < values.length; i++) {
            if (i > 0) builder.append(separator);
            builder.append(values[i]);
        }
        return builder.toString();
    }

    /** Splits on the literal separator, leaving out empty pieces; an empty array for empty text. */
    public static String[] getStringArray(String text, String separator) {
        if (text == null || text.isEmpty()) return new String[0];
        ArrayList<String> list = new ArrayList<>();
        int start = 0;
        while (start <= text.length()) {
            int index = text.indexOf(separator, start);
            if (index < 0) index = text.length();
            if (index > start) list.add(text.substring(start, index));
            start = index + separator.length();
        }
        return list.toArray(new String[0]);
    }

    /** A byte count as text, as {@link FileUtils#formatSize(long)} writes it. */
    public static String formatSize(long size) {
        return FileUtils.formatSize(size);
    }
}
