/*
 * Static helpers for the client's local file handling: formatting byte counts, splitting and
 * de-duplicating file names, copying files or streams to disk, reading text files after guessing
 * their charset, classifying paths by extension, extracting zip archives and locating the app's
 * folders under external storage. The class holds no state, so every method stands alone except
 * for a few fixed links. toString asks charsetName for the decoder name, the copyFile overloads
 * hand off to the matching transferTo, deleteDIR hands off to delete, and the folder helpers all
 * build on cloudoc.
 */
package com.bradarel.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * File操作工具类
 */
public class FileUtils {
    /**
     * 文件长度格式化
     */
    public static String formatSize(long size) {
        // Sizes below 1024 are printed as whole bytes; larger ones are divided by 1024 until under
        // 1024, and the number of divisions picks the unit from this table.
        String[] units = {"B", "KB", "MB", "GB", "TB", "PB", "EB", "ZB", "YB", "BB", "NB", "DB"};
        if (size < 1024) {
            return size + " " + units[0];
        } else {
            int i = 0;
            double d = size;
            // Worked example: 1536 divides once to 1.5, so i is 1 and the result is "1.50 KB";
            // 1048576 divides twice to 1.0 and gives "1.00 MB".
            while (d >= 1024) {
                d = d / 1024.0;
                i++;
            }
            // Caps the index at the last slot of the twelve-entry unit table, so the lookup below
            // stays inside the array.
            i = Math.min(i, 11);
            // The pattern always prints two decimals, and DecimalFormat takes its separator from
            // the default locale, so some devices show "1,50 KB".
            DecimalFormat df = new DecimalFormat("###.00");
            return df.format(d) + " " + units[i];
        }
    }

    /**
     * 遍历文件
     * @param parent 父目录
     * @param files 所有文件列表
     */
    public static void files(File parent, ArrayList<File> files) {
        // listFiles yields null when parent is not a readable directory, so a plain file or
        // unreadable folder adds nothing.
        File[] list = parent.listFiles();
        if (list == null || list.length == 0) {
            return;
        }
        // Walks depth first: each subfolder's files are appended before the entries that follow
        // it, and folders themselves are never added to the list.
        for (File file : list) {
            if(file.isDirectory()) {
                files(file, files);
            } else {
                files.add(file);
            }
        }
    }

    /**
     * 获取文件后缀名
     * @param file 目标文件名
     * @return 文件后缀名
     */
    public static String getFileType(String file) {
        if (file == null) {
            return "";
        }
        // The suffix keeps its dot and is lower-cased, e.g. "Report.PDF" gives ".pdf". The search
        // runs over the whole string, so a dot in a folder name with none in the file name still
        // counts.
        int index = file.lastIndexOf(".");
        if (index < 0) {
            return "";
        }
        return file.substring(index).toLowerCase();
    }

    /**
     * 获取文件名,不带后缀名
     * @param file 目标文件名
     * @return 不带后缀名的文件名
     */
    public static String getFileName(String file) {
        if (file == null) {
            return "";
        }
        // Only the text after the last dot is removed: "a.tar.gz" gives "a.tar" and ".bashrc"
        // gives an empty string.
        int index = file.lastIndexOf(".");
        if (index < 0) {
            return file;
        }
        return file.substring(0, index);
    }

    /**
     * 生成唯一文件名
     * @param directory 保存到本地的目录
     * @param filename 文件名称
     * @return 生成唯一文件名
     */
    public static String filename(File directory, String filename) {
        // A name not yet taken in directory is returned as it is; the numbered forms below are
        // tried only on a clash.
        if (!new File(directory, filename).exists()) {
            return filename;
        }
        int index = filename.lastIndexOf(".");
        // A name without a dot, or with only a leading dot, has nowhere to put a counter, so it is
        // returned unchanged even though that file already exists.
        if(index == -1 || index == 0) {
            return filename;
        }
        // The counter goes just before the last dot: with "a.txt" taken, "a(1).txt" is tried, then
        // "a(2).txt", up to "a(999).txt".
        for (int x = 1; x < 1000; x++) {
            String n = "(" + x + ")";
            String f = new StringBuilder(filename).insert(index, n).toString();
            if (!new File(directory, f).exists()) {
                return f;
            }
        }
        // When all 999 numbered names are taken, the current millisecond time is inserted before
        // the dot with no brackets instead; this name is not checked for existence.
        return new StringBuilder(filename).insert(index, System.currentTimeMillis()).toString();
    }

    /**
     * 文件名特殊字符;
     * @param file 文件名或文件夹名
     * @return 过滤后的文件名
     */
    public static String replaceFileName(String file) {
        // Each of the nine characters below is swapped for a space, so "a/b:c" becomes "a b c" and
        // the length never changes. A null argument throws, since replace is called on it.
        file = file.replace("\\", " ");
        file = file.replace("/", " ");
        file = file.replace(":", " ");
        file = file.replace("*", " ");
        file = file.replace("?", " ");
        file = file.replace("\"", " ");
        file = file.replace("<", " ");
        file = file.replace(">", " ");
        file = file.replace("|", " ");
        return file;
    }

    /**
     * 复制文件;
     * @param source 被复制的文件
     * @param target 复制后的文件
     * @return true:复制成功,false:复制失败
     */
    public static boolean transferTo(File source, File target) {
        try {
            // FileOutputStream creates target or truncates an existing one before any byte is
            // copied.
            FileInputStream fis = new FileInputStream(source);
            FileOutputStream fos = new FileOutputStream(target);

            FileChannel in = fis.getChannel();
            FileChannel out = fos.getChannel();
            // Copies from position 0 for the source's full size as measured at this moment, in one
            // channel-to-channel transfer call.
            in.transferTo(0, in.size(), out);

            in.close();
            out.close();
            fis.close();
            fos.close();
            return true;
        } catch (Exception e) {
            // Any failure, including a missing source or unwritable target, is printed and
            // reported only as false.
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 复制文件;
     * @param inputStream 被复制的流
     * @param target 复制后的文件
     * @return true:复制成功,false:复制失败
     */
    public static boolean transferTo(InputStream inputStream, File target) {
        try {
            // Closing the buffered wrapper also closes the caller's stream, so callers give up the
            // stream once they pass it in.
            BufferedInputStream bis = new BufferedInputStream(inputStream);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(target));
            // Copies through a 100 KB buffer until read signals end of stream with -1.
            byte[] buf = new byte[100 * 1024];
            int len;
            while ((len = bis.read(buf)) != -1) {
                bos.write(buf, 0, len);
            }
            bis.close();
            bos.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 文本文件内容转字符串
     * @param file 目标文件
     * @return 字符串内容
     */
    public static String toString(File file) {
        StringBuilder content = new StringBuilder();
        try {
            // The decoder name comes from the first two bytes of the file; a failure here also
            // falls to the catch below and yields an empty string.
            String charset = charsetName(file);
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file), charset))) {
                String line;
                while((line = br.readLine()) != null) {
                    // readLine strips \r\n, \n and \r alike, so the result always uses \n and
                    // every line, the last included, ends with one; an empty file gives "".
                    content.append(line).append("\n");
                }
            }
        } catch (Exception e) {
            // On a read failure, whatever was read so far is returned, and callers cannot tell it
            // apart from a complete file. The reader is closed on this path and on the normal
            // one.
            e.printStackTrace();
        }
        return content.toString();
    }

    /**
     * 判断文件的编码格式
     * @param file 目标文件
     * @return 文件编码
     */
    public static String charsetName(File file) throws Exception {
        String code;
        BufferedInputStream bin = new BufferedInputStream(new FileInputStream(file));
        // Packs the first two bytes into one int. read returns -1 at end of file, so an empty file
        // gives (-1 << 8) + -1 = -257 and a one-byte file ends in -1; neither matches a case and
        // both fall to the default.
        int p = (bin.read() << 8) + bin.read();
        bin.close();
        // The first three values are the opening bytes of the UTF-8, UTF-16 little-endian and
        // UTF-16 big-endian byte order marks; the fourth maps to the name "ANSI|ASCII", and any
        // other start is read as GBK.
        switch (p) {
            case 0xefbb:
                code = "UTF-8";
                break;
            case 0xfffe:
                code = "Unicode";
                break;
            case 0xfeff:
                code = "UTF-16BE";
                break;
            case 0x5C75:
                code = "ANSI|ASCII";
                break;
            default:
                code = "GBK";
                break;
        }
        return code;
    }

    /**
     * 判断路径是否为图片文件
     * @param path 路径名
     * @return true:图片文件,false:非图片文件
     */
    public static boolean isImageFile(String path) {
        if (path == null) {
            return false;
        }
        // Matching is by lower-cased suffix only, so "PHOTO.JPG" counts and the file's contents
        // are never opened. ".dxf" is in this list and also in isDesignFile.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".png")) {
            return true;
        }
        if (lower.endsWith(".jpg")) {
            return true;
        }
        if (lower.endsWith(".jpeg")) {
            return true;
        }
        if (lower.endsWith(".gif")) {
            return true;
        }
        if (lower.endsWith(".bmp")) {
            return true;
        }
        if (lower.endsWith(".ico")) {
            return true;
        }
        if (lower.endsWith(".tif")) {
            return true;
        }
        if (lower.endsWith(".wbmp")) {
            return true;
        }
        if (lower.endsWith(".pcx")) {
            return true;
        }
        if (lower.endsWith(".tiff")) {
            return true;
        }
        if (lower.endsWith(".tga")) {
            return true;
        }
        if (lower.endsWith(".exif")) {
            return true;
        }
        if (lower.endsWith(".fpx")) {
            return true;
        }
        if (lower.endsWith(".svg")) {
            return true;
        }
        if (lower.endsWith(".pcd")) {
            return true;
        }
        if (lower.endsWith(".dxf")) {
            return true;
        }
        if (lower.endsWith(".ufo")) {
            return true;
        }
        if (lower.endsWith(".hdr")) {
            return true;
        }
        if (lower.endsWith(".raw")) {
            return true;
        }
        if (lower.endsWith(".heif")) {
            return true;
        }
        return false;
    }

    /** A plain text file: one whose MIME type is text/plain (.txt, .log). */
    public static boolean isTextFile(String path) {
        // The null check comes first so MimeType.getType is never called with null.
        return path != null && MimeType.getType(path).equals("text/plain");
    }

    /** True when the lower-cased name ends with one of the extensions given (a server's preview formats). */
    public static boolean isExistName(String name, ArrayList<String> names) {
        // An empty list gives false, and null entries in it are skipped rather than throwing.
        if (name == null || names == null) return false;
        String lower = name.toLowerCase(Locale.getDefault());
        for (String suffix : names) {
            if (suffix != null && lower.endsWith(suffix.toLowerCase(Locale.getDefault()))) return true;
        }
        return false;
    }

    /**
     * 判断路径是否为文档文件
     * @param path 路径名
     * @return true:文档文件,false:非文档文件
     */
    public static boolean isDocFile(String path) {
        if (path == null) {
            return false;
        }
        // Office and PDF names only; unlike previewToPDF this list leaves out ".txt", ".rtf" and
        // ".vsdx".
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".pdf")) {
            return true;
        }
        if (lower.endsWith(".doc")) {
            return true;
        }
        if (lower.endsWith(".docx")) {
            return true;
        }
        if (lower.endsWith(".xls")) {
            return true;
        }
        if (lower.endsWith(".xlsx")) {
            return true;
        }
        if (lower.endsWith(".ppt")) {
            return true;
        }
        if (lower.endsWith(".pptx")) {
            return true;
        }
        if (lower.endsWith(".vsd")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为视频文件
     * @param path 路径名
     * @return true:视频文件,false:非视频文件
     */
    public static boolean isVideoFile(String path) {
        if (path == null) {
            return false;
        }
        // Each suffix carries its dot, so ".rm" matches "clip.rm" but not a name that merely ends
        // in "rm".
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".3gp")) {
            return true;
        }
        if (lower.endsWith(".mp4")) {
            return true;
        }
        if (lower.endsWith(".flv")) {
            return true;
        }
        if (lower.endsWith(".avi")) {
            return true;
        }
        if (lower.endsWith(".mpg")) {
            return true;
        }
        if (lower.endsWith(".mov")) {
            return true;
        }
        if (lower.endsWith(".wmv")) {
            return true;
        }
        if (lower.endsWith(".rm")) {
            return true;
        }
        if (lower.endsWith(".dat")) {
            return true;
        }
        if (lower.endsWith(".asf")) {
            return true;
        }
        if (lower.endsWith(".real")) {
            return true;
        }
        if (lower.endsWith(".mkv")) {
            return true;
        }
        if (lower.endsWith(".webm")) {
            return true;
        }
        if (lower.endsWith(".mpeg")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为mp4文件
     * @param path 路径名
     * @return true:MP4文件,false:非MP4文件
     */
    public static boolean isMp4(String path) {
        if (path == null) {
            return false;
        }
        // Same lower-cased suffix test as isVideoFile, reduced to ".mp4" alone.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".mp4")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为音频文件
     * @param path 路径名
     * @return true:音频文件,false:非音频文件
     */
    public static boolean isAudioFile(String path) {
        if (path == null) {
            return false;
        }
        // Suffix test as in the other checks; ".flac" is accepted by isPreviewAudio but not here.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".mp3")) {
            return true;
        }
        if (lower.endsWith(".aac")) {
            return true;
        }
        if (lower.endsWith(".ogg")) {
            return true;
        }
        if (lower.endsWith(".wav")) {
            return true;
        }
        if (lower.endsWith(".wma")) {
            return true;
        }
        if (lower.endsWith(".ape")) {
            return true;
        }
        if (lower.endsWith(".midi")) {
            return true;
        }
        if (lower.endsWith(".vqf")) {
            return true;
        }
        if (lower.endsWith(".aiff")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为设计图纸
     * @param path 路径名
     * @return true:设计文件,false:非设计文件
     */
    public static boolean isDesignFile(String path) {
        if (path == null) {
            return false;
        }
        // Several suffixes here also appear in other lists (".dxf" in isImageFile, ".dwg" in
        // previewToExcel, ".asm" in isSupportWPS), so one path can fall into more than one group.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".psd")) {
            return true;
        }
        if (lower.endsWith(".ai")) {
            return true;
        }
        if (lower.endsWith(".eps")) {
            return true;
        }
        if (lower.endsWith(".cdr")) {
            return true;
        }
        if (lower.endsWith(".dwg")) {
            return true;
        }
        if (lower.endsWith(".exb")) {
            return true;
        }
        if (lower.endsWith(".dxf")) {
            return true;
        }
        if (lower.endsWith(".prt")) {
            return true;
        }
        if (lower.endsWith(".sldprt")) {
            return true;
        }
        if (lower.endsWith(".sldasm")) {
            return true;
        }
        if (lower.endsWith(".slddrw")) {
            return true;
        }
        if (lower.endsWith(".asm")) {
            return true;
        }
        if (lower.endsWith(".drw")) {
            return true;
        }
        if (lower.endsWith(".catpart")) {
            return true;
        }
        if (lower.endsWith(".catproduct")) {
            return true;
        }
        if (lower.endsWith(".catdrawing")) {
            return true;
        }
        if (lower.endsWith(".sch")) {
            return true;
        }
        if (lower.endsWith(".pcb")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为图片文件
     * @param path 路径名
     * @return true:是图片文件,false:非图片文件
     */
    public static boolean isPreviewImage(String path) {
        if (path == null) {
            return false;
        }
        // A smaller set than isImageFile, and it also accepts ".psd" and ".pic", which isImageFile
        // does not.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".png")) {
            return true;
        }
        if (lower.endsWith(".jpg")) {
            return true;
        }
        if (lower.endsWith(".jpeg")) {
            return true;
        }
        if (lower.endsWith(".gif")) {
            return true;
        }
        if (lower.endsWith(".bmp")) {
            return true;
        }
        if (lower.endsWith(".wbmp")) {
            return true;
        }
        if (lower.endsWith(".psd")) {
            return true;
        }
        if (lower.endsWith(".tiff")) {
            return true;
        }
        if (lower.endsWith(".tif")) {
            return true;
        }
        if (lower.endsWith(".pic")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为视频文件
     * @param path 路径名
     * @return true:是视频文件,false:非视频文件
     */
    public static boolean isPreviewVideo(String path) {
        if (path == null) {
            return false;
        }
        // A separate list from isVideoFile; it adds ".f4v", ".rmvb", ".264", ".ts", ".mts", ".vob"
        // and ".m4v" and leaves out ".rm", ".dat" and ".mpeg".
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".avi")) {
            return true;
        }
        if (lower.endsWith(".f4v")) {
            return true;
        }
        if (lower.endsWith(".mpg")) {
            return true;
        }
        if (lower.endsWith(".flv")) {
            return true;
        }
        if (lower.endsWith(".wmv")) {
            return true;
        }
        if (lower.endsWith(".3gp")) {
            return true;
        }
        if (lower.endsWith(".rmvb")) {
            return true;
        }
        if (lower.endsWith(".mkv")) {
            return true;
        }
        if (lower.endsWith(".asf")) {
            return true;
        }
        if (lower.endsWith(".264")) {
            return true;
        }
        if (lower.endsWith(".ts")) {
            return true;
        }
        if (lower.endsWith(".mts")) {
            return true;
        }
        if (lower.endsWith(".vob")) {
            return true;
        }
        if (lower.endsWith(".m4v")) {
            return true;
        }
        if (lower.endsWith(".mp4")) {
            return true;
        }
        if (lower.endsWith(".mov")) {
            return true;
        }
        if (lower.endsWith(".webm")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为音频文件
     * @param path 路径名
     * @return true:是音频件,false:非音频文件
     */
    public static boolean isPreviewAudio(String path) {
        if (path == null) {
            return false;
        }
        // A separate list from isAudioFile; order does not matter since any match returns true.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".mp3")) {
            return true;
        }
        if (lower.endsWith(".wav")) {
            return true;
        }
        if (lower.endsWith(".wma")) {
            return true;
        }
        if (lower.endsWith(".aac")) {
            return true;
        }
        if (lower.endsWith(".flac")) {
            return true;
        }
        if (lower.endsWith(".ape")) {
            return true;
        }
        if (lower.endsWith(".oups")) {
            return true;
        }
        if (lower.endsWith(".ogg")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为文档文件
     * @param path 路径名
     * @return true:是文档件,false:非文档文件
     */
    public static boolean isPreviewDoc(String path) {
        // True when either previewToExcel or previewToPDF accepts the path; neither guards against
        // null, so a null path throws here.
        if (previewToExcel(path)) {
            return true;
        }
        if (previewToPDF(path)) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为文档文件
     * @param path 路径名
     * @return true:是文档件,false:非文档文件
     */
    public static boolean previewToExcel(String path) {
        // Unlike the checks above there is no null guard, so path must not be null. Web, script
        // and drawing suffixes such as ".html", ".js" and ".dwg" are grouped here with
        // spreadsheets.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".xls")) {
            return true;
        }
        if (lower.endsWith(".xlsx")) {
            return true;
        }
        if (lower.endsWith(".et")) {
            return true;
        }
        if (lower.endsWith(".html")) {
            return true;
        }
        if (lower.endsWith(".htm")) {
            return true;
        }
        if (lower.endsWith(".js")) {
            return true;
        }
        if (lower.endsWith(".xml")) {
            return true;
        }
        if (lower.endsWith(".dwg")) {
            return true;
        }
        if (lower.endsWith(".xmind")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为文档文件
     * @param path 路径名
     * @return true:是文档件,false:非文档文件
     */
    public static boolean previewToPDF(String path) {
        // Also requires a non-null path; plain text and markdown (".txt", ".md") share this group
        // with office formats.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".pdf")) {
            return true;
        }
        if (lower.endsWith(".ofd")) {
            return true;
        }
        if (lower.endsWith(".doc")) {
            return true;
        }
        if (lower.endsWith(".docx")) {
            return true;
        }
        if (lower.endsWith(".ppt")) {
            return true;
        }
        if (lower.endsWith(".pptx")) {
            return true;
        }
        if (lower.endsWith(".vsd")) {
            return true;
        }
        if (lower.endsWith(".vsdx")) {
            return true;
        }
        if (lower.endsWith(".mpp")) {
            return true;
        }
        if (lower.endsWith(".wps")) {
            return true;
        }
        if (lower.endsWith(".wpt")) {
            return true;
        }
        if (lower.endsWith(".dps")) {
            return true;
        }
        if (lower.endsWith(".rtf")) {
            return true;
        }
        if (lower.endsWith(".txt")) {
            return true;
        }
        if (lower.endsWith(".md")) {
            return true;
        }
        return false;
    }

    /**
     * 判断路径是否为PDF文件
     * @param path 路径名
     * @return true:是PDF,false:不是PDF
     */
    public static boolean isPDF(String path) {
        // Throws on a null path, since the string is lower-cased without a check.
        return path.toLowerCase(Locale.getDefault()).endsWith(".pdf");
    }

    /**
     * 判断是否支持签章
     * @param path 路径名
     * @return true:只支持,false:不支持
     */
    public static boolean isSupportSigning(String path) {
        // Only ".pdf", ".doc" and ".docx" are accepted; a null path throws.
        String lower = path.toLowerCase(Locale.getDefault());
        if (lower.endsWith(".pdf")) {
            return true;
        }
        if (lower.endsWith(".doc")) {
            return true;
        }
        return lower.endsWith(".docx");
    }

    /**
     * 判断是否支持WPS打开
     * @param path 路径名
     * @return true:只支持,false:不支持
     */
    public static boolean isSupportWPS(String path) {
        // Any suffix in this table returns true on the first match. Short entries such as ".c",
        // ".h" and ".s" match any name ending that way, for example "main.c".
        String[] types = {".txt", ".log", ".lrc", ".c", ".cpp", ".h", ".asm", ".s", ".java", ".asp", ".bat", ".bas",
                ".prg", ".cmd", ".ppt", ".pps", ".dps", ".dpss", ".dpt", ".pptx", ".potx", ".ppsx", ".pptm", ".potm",
                ".ppsm", ".doc", ".dot", ".wps", ".wpss", ".wpt", ".docx", ".dotx", ".docm", ".dotm", ".rtf", ".xls",
                ".xlt", ".et", ".ets", ".ett", ".xlsx", ".xltx", ".csv", ".xlsb", ".xlsm", ".xltm", ".xml", ".htm",
                ".mht", ".mhtm", ".mhtml", ".pdf"};

        String lower = path.toLowerCase(Locale.getDefault());
        for (String type : types) {
            if(lower.endsWith(type)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 解压文件
     * @param zip 压缩文件
     * @param destination 解压路径
     * @return true:解压成功,false:解压失败
     */
    public static boolean unzip(File zip, File destination) {
        boolean unzipped = false;
        // A missing or zero-length archive skips all work and returns false.
        if (zip.exists() && zip.length() != 0) {
            try {
                ZipFile zipFile = new ZipFile(zip);
                // The destination's canonical path, with a trailing separator, is the prefix every
                // entry must resolve under; the separator stops "/data/out" from accepting
                // "/data/outside".
                String base = destination.getCanonicalPath();
                String prefix = base.endsWith(File.separator) ? base : base + File.separator;
                Enumeration<? extends ZipEntry> enumeration = zipFile.entries();
                while (enumeration.hasMoreElements()) {
                    try {
                        ZipEntry entry = enumeration.nextElement();
                        String name = entry.getName();
                        File file = new File(destination, name);
                        String target = file.getCanonicalPath();
                        // An entry whose resolved path is neither the destination nor under it,
                        // e.g. "../x.txt", throws here; the inner catch then stops the whole
                        // extraction with false.
                        if (!target.equals(base) && !target.startsWith(prefix)) {
                            throw new IOException("Zip entry outside of destination: " + name);
                        }
                        if (!entry.isDirectory()) {
                            // Zip files need not list folder entries before the files in them, so
                            // each file's parent folders are made on demand.
                            if (!file.getParentFile().exists()) {
                                file.getParentFile().mkdirs();
                            }
                            //文件输出流
                            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));

                            //文件输入流
                            BufferedInputStream bis = new BufferedInputStream(zipFile.getInputStream(entry));

                            // Copies the entry in 8 KB chunks until read signals end with -1.
                            byte[] buf = new byte[8192];
                            int len;
                            while ((len = bis.read(buf)) != -1) {
                                bos.write(buf, 0, len);
                            }
                            bos.close();
                        } else {
                            if (!file.exists()) {
                                file.mkdirs();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Entries extracted before the failure stay on disk, but the method
                        // reports false.
                        unzipped = false;
                        break;
                    }
                    // Set after each entry that succeeds, so an archive with no entries returns
                    // false and any later failure resets it.
                    unzipped = true;
                }
                // Only reached when the loop ends; an exception from opening the archive lands in
                // the outer catch with the result still false.
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return unzipped;
    }

    /** The client's folder on external storage. */
    public static File cloudoc() {
        // No folder is created here; links, Preview, DocOpen and DocFile make their subfolders
        // under this path on each call.
        return new File(android.os.Environment.getExternalStorageDirectory(), "cloudoc");
    }

    /** The folder My Files and the knowledge bases are mounted in (service.LinksService), created when missing. */
    public static File links() {
        // mkdirs runs on every call and its result is ignored, so the folder is returned whether
        // or not it could be made.
        File links = new File(cloudoc(), "links");
        links.mkdirs();
        return links;
    }

    /** The folder preview pictures are kept in, created when missing. */
    public static File Preview() {
        File dir = new File(cloudoc(), "preview");
        dir.mkdirs();
        return dir;
    }

    /** The folder documents are copied to for opening in another app, created when missing. */
    public static File DocOpen() {
        File dir = new File(cloudoc(), "open");
        dir.mkdirs();
        return dir;
    }

    /** Where a downloaded version of a server's file is kept: doc/<code>/<fileId>_<version>. */
    public static File DocFile(long fileId, String version, String code) {
        // String.valueOf turns a null code into the folder name "null". Example: fileId 42,
        // version "3", code "abc" gives cloudoc/doc/abc/42_3; only the folder is created, not the
        // file.
        File dir = new File(new File(cloudoc(), "doc"), String.valueOf(code));
        dir.mkdirs();
        return new File(dir, fileId + "_" + version);
    }

    public static boolean copyFile(File source, File target) {
        // Same result as transferTo(File, File), failures included.
        return transferTo(source, target);
    }

    public static boolean copyFile(InputStream source, File target) {
        // Same as transferTo(InputStream, File), which also closes source.
        return transferTo(source, target);
    }

    /** Deletes a file, or a folder with all it holds. */
    public static boolean delete(File file) {
        // A null or missing file gives false and nothing is touched.
        if (file == null || !file.exists()) return false;
        File[] children = file.listFiles();
        if (children != null) {
            // Children are removed first because File.delete fails on a folder that still holds
            // entries; their results are ignored.
            for (File child : children) delete(child);
        }
        // The result reflects only this top-level delete, so a folder whose contents could not all
        // be removed returns false.
        return file.delete();
    }

    public static boolean deleteDIR(File dir) {
        // Also accepts a plain file, since delete handles both.
        return delete(dir);
    }
}
