package com.bradarel.utils;

import android.webkit.MimeTypeMap;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * MIME type of a file from its suffix or file name; the any-type wildcard when unknown.
 */
public class MimeType {

    private static final Map<String, String> TYPES = new HashMap<>();

    static {
        String[][] t = {
                {"txt", "text/plain"}, {"log", "text/plain"}, {"xml", "text/xml"}, {"htm", "text/html"},
                {"html", "text/html"}, {"csv", "text/csv"}, {"pdf", "application/pdf"},
                {"doc", "application/msword"}, {"dot", "application/msword"},
                {"docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"},
                {"xls", "application/vnd.ms-excel"},
                {"xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"},
                {"ppt", "application/vnd.ms-powerpoint"},
                {"pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation"},
                {"wps", "application/vnd.ms-works"}, {"et", "application/vnd.ms-excel"},
                {"dps", "application/vnd.ms-powerpoint"}, {"rtf", "application/rtf"},
                {"zip", "application/zip"}, {"rar", "application/x-rar-compressed"},
                {"7z", "application/x-7z-compressed"}, {"apk", "application/vnd.android.package-archive"},
                {"jpg", "image/jpeg"}, {"jpeg", "image/jpeg"}, {"png", "image/png"}, {"gif", "image/gif"},
                {"bmp", "image/bmp"}, {"webp", "image/webp"}, {"tif", "image/tiff"}, {"tiff", "image/tiff"},
                {"mp3", "audio/mpeg"}, {"wav", "audio/x-wav"}, {"amr", "audio/amr"}, {"m4a", "audio/mp4"},
                {"ogg", "audio/ogg"}, {"mp4", "video/mp4"}, {"3gp", "video/3gpp"}, {"avi", "video/x-msvideo"},
                {"mov", "video/quicktime"}, {"mkv", "video/x-matroska"}, {"wmv", "video/x-ms-wmv"},
                {"cld", "application/cld"},
        };
        for (String[] e : t) TYPES.put(e[0], e[1]);
    }

    public static String getType(String nameOrSuffix) {
        if (nameOrSuffix == null) return "*/*";
        int dot = nameOrSuffix.lastIndexOf('.');
        String suffix = (dot >= 0 ? nameOrSuffix.substring(dot + 1) : nameOrSuffix).toLowerCase(Locale.ROOT);
        String type = TYPES.get(suffix);
        if (type == null) type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix);
        return type == null ? "*/*" : type;
    }
}
