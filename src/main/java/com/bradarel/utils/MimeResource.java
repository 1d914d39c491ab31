/*
 * Resolves a file name to an Android drawable resource id for a file-type icon in one of three
 * sizes. The public methods get, large and huge each take the text after the last dot, lower-case
 * it, and look it up in their own size's suffix-to-drawable table. A missing name, missing suffix
 * or unlisted suffix returns that size's unknown-file drawable instead. Each table is held in a
 * static field and filled by a private builder on its first lookup, then reused, so the first call
 * per size pays the cost of building it.
 */
package com.bradarel.utils;

import com.bradarel.R;

import java.util.HashMap;
import java.util.Locale;

/**
 * All members are static, so callers reach the lookups through the class name and no instance
 * state is involved.
 */
public class MimeResource {
    /**
     * Suffix table for get. It starts as an empty map, and getNormalMap treats an empty map as not
     * yet built, so the first get call replaces this instance with a filled one.
     */
    private static HashMap<String, Integer> normal = new HashMap<>();
    /**
     * Table for large, holding the _144 drawables; getLargeMap builds it in the same lazy way.
     */
    private static HashMap<String, Integer> large = new HashMap<>();
    /**
     * Table for huge, holding the _180 drawables; getHugeMap builds it in the same lazy way.
     */
    private static HashMap<String, Integer> huge = new HashMap<>();

    /**
     * Returns the normal-size icon for a file name, and icon_file_unknown for a null, empty,
     * dotless or unlisted name. Example: "Report.DOCX" gives suffix "docx", which maps to
     * icon_file_doc.
     */
    public static int get(String name) {
        // Null is tested before length so that name.length() below cannot throw.
        if (name == null) {
            return R.drawable.icon_file_unknown;
        }
        // An empty name has no dot and would also fail the test below, so this only exits early.
        if (name.length() == 0) {
            return R.drawable.icon_file_unknown;
        }
        // The last dot decides the suffix, so "backup.tar.gz" yields "gz", which is not listed and
        // gives the unknown icon. A dot in a directory part counts too: "dir.v2/readme" yields
        // "v2/readme", which is also unknown.
        int position = name.lastIndexOf(".");
        // -1 means there is no dot at all, as in "Makefile".
        if (position == -1) {
            return R.drawable.icon_file_unknown;
        }
        // position + 1 never runs past the end. For "notes." it equals the length and yields an
        // empty suffix, which has no key. A leading dot still counts, so ".zip" yields "zip".
        // Lower-casing makes "IMG.JPG" match the "jpg" key.
        String suffix = name.substring(position + 1).toLowerCase(Locale.getDefault());
        // Goes through getNormalMap rather than the field, because before the first build the
        // field holds an empty map and every lookup would miss.
        Integer id = getNormalMap().get(suffix);
        // A null from the map means the suffix is not listed.
        if (id == null) {
            return R.drawable.icon_file_unknown;
        }
        // The Integer is unboxed to int; null was excluded just above, so the unboxing cannot
        // throw.
        return id;
    }

    /**
     * Follows the same steps as get, but reads the _144 table and falls back to
     * icon_file_unknown_144. Example: "clip.MP4" gives "mp4" and icon_file_mp4_144.
     */
    public static int large(String name) {
        if (name == null) {
            return R.drawable.icon_file_unknown_144;
        }
        if (name.length() == 0) {
            return R.drawable.icon_file_unknown_144;
        }
        // Uses the same last-dot rule as get: "a.b.PDF" yields "PDF", which lower-cases to "pdf".
        int position = name.lastIndexOf(".");
        if (position == -1) {
            return R.drawable.icon_file_unknown_144;
        }
        // A name ending in a dot yields an empty suffix here, which misses the table.
        String suffix = name.substring(position + 1).toLowerCase(Locale.getDefault());
        // getLargeMap fills the large table on its first use.
        Integer id = getLargeMap().get(suffix);
        if (id == null) {
            return R.drawable.icon_file_unknown_144;
        }
        // Unboxing is safe because the null case returned above.
        return id;
    }

    /**
     * Follows the same steps as get, but reads the _180 table and falls back to
     * icon_file_unknown_180.
     */
    public static int huge(String name) {
        if (name == null) {
            return R.drawable.icon_file_unknown_180;
        }
        if (name.length() == 0) {
            return R.drawable.icon_file_unknown_180;
        }
        // The last dot decides the suffix here as well, so "x.7Z" yields "7Z", which lower-cases
        // to "7z".
        int position = name.lastIndexOf(".");
        if (position == -1) {
            return R.drawable.icon_file_unknown_180;
        }
        String suffix = name.substring(position + 1).toLowerCase(Locale.getDefault());
        // getHugeMap fills the huge table on its first use.
        Integer id = getHugeMap().get(suffix);
        if (id == null) {
            return R.drawable.icon_file_unknown_180;
        }
        return id;
    }

    /**
     * Fills the normal-size table when it is found empty and returns it; later calls return the
     * same map. A null field would also lead to a rebuild. Keys are lower-case suffixes without
     * the dot, matching what get passes in, and several keys share one drawable.
     */
    private static HashMap<String, Integer> getNormalMap() {
        // Any entry at all marks the table as built, so an empty map falls through and is
        // replaced.
        if (normal != null && normal.size() > 0) {
            return normal;
        }
        // A fresh map replaces the field before it is filled, so the initial empty map is dropped.
        normal = new HashMap<>();
        // Document, 文档
        normal.put("doc", R.drawable.icon_file_doc);
        // docx shares the doc drawable. wps, wpt and dot share icon_file_wps, so "dot" does not
        // get the doc icon.
        normal.put("docx", R.drawable.icon_file_doc);
        normal.put("wps", R.drawable.icon_file_wps);
        normal.put("wpt", R.drawable.icon_file_wps);
        normal.put("dot", R.drawable.icon_file_wps);
        // 表格
        normal.put("xls", R.drawable.icon_file_xls);
        normal.put("xlsx", R.drawable.icon_file_xls);
        // et and ett share their own drawable, while xlt joins xls and xlsx.
        normal.put("et", R.drawable.icon_file_et);
        normal.put("ett", R.drawable.icon_file_et);
        normal.put("xlt", R.drawable.icon_file_xls);
        normal.put("rp", R.drawable.icon_file_rp);
        // PowerPoint, 演示文稿
        normal.put("ppt", R.drawable.icon_file_ppt);
        normal.put("pptx", R.drawable.icon_file_ppt);
        normal.put("dps", R.drawable.icon_file_dps);
        normal.put("dpt", R.drawable.icon_file_dps);
        // pot maps to the pps drawable, not to the ppt one.
        normal.put("pot", R.drawable.icon_file_pps);
        normal.put("pps", R.drawable.icon_file_pps);
        // PDF, 便携文档
        normal.put("pdf", R.drawable.icon_file_pdf);
        normal.put("rtf", R.drawable.icon_file_rtf);
        // log shares the txt drawable.
        normal.put("txt", R.drawable.icon_file_txt);
        normal.put("log", R.drawable.icon_file_txt);
        normal.put("vsd", R.drawable.icon_file_vsd);
        // vsdx shares the vsd drawable, just as mpx shares mpp below.
        normal.put("vsdx", R.drawable.icon_file_vsd);
        normal.put("csv", R.drawable.icon_file_csv);
        normal.put("xmind", R.drawable.icon_file_xmind);
        normal.put("mpp", R.drawable.icon_file_mpp);
        normal.put("mpx", R.drawable.icon_file_mpp);
        normal.put("prproj", R.drawable.icon_file_prproj);
        // These four suffixes share the single icon_file_obj_prt_asm_step drawable.
        normal.put("obj", R.drawable.icon_file_obj_prt_asm_step);
        normal.put("prt", R.drawable.icon_file_obj_prt_asm_step);
        normal.put("asm", R.drawable.icon_file_obj_prt_asm_step);
        normal.put("step", R.drawable.icon_file_obj_prt_asm_step);
        // 版式文件
        normal.put("ofd", R.drawable.icon_file_ofd);
        // 图片
        normal.put("bmp", R.drawable.icon_file_jpg);
        // bmp, jpeg and jpg all share icon_file_jpg; png, gif and ico each have their own.
        normal.put("jpeg", R.drawable.icon_file_jpg);
        normal.put("jpg", R.drawable.icon_file_jpg);
        normal.put("png", R.drawable.icon_file_png);
        normal.put("gif", R.drawable.icon_file_gif);
        normal.put("ico", R.drawable.icon_file_ico);
        // 图片
        normal.put("svg", R.drawable.icon_file_eps_svg);
        normal.put("eps", R.drawable.icon_file_eps_svg);
        // Most of the remaining raster suffixes share the tiff drawable; raw has its own.
        normal.put("tiff", R.drawable.icon_file_tiff);
        normal.put("tga", R.drawable.icon_file_tiff);
        normal.put("pcx", R.drawable.icon_file_tiff);
        normal.put("exif", R.drawable.icon_file_tiff);
        normal.put("fpx", R.drawable.icon_file_tiff);
        normal.put("pcd", R.drawable.icon_file_tiff);
        normal.put("ufo", R.drawable.icon_file_tiff);
        normal.put("hdr", R.drawable.icon_file_tiff);
        normal.put("raw", R.drawable.icon_file_raw);
        normal.put("wbmp", R.drawable.icon_file_tiff);
        normal.put("heif", R.drawable.icon_file_tiff);
        // 图片
        normal.put("wmf", R.drawable.icon_file_wmf);
        // Video, 视频
        normal.put("mp4", R.drawable.icon_file_mp4);
        normal.put("rm", R.drawable.icon_file_rm);
        normal.put("avi", R.drawable.icon_file_avi);
        // mpeg sits with the video keys on the avi drawable, while mpeg-4 further down is filed
        // with audio.
        normal.put("mpeg", R.drawable.icon_file_avi);
        normal.put("mpg", R.drawable.icon_file_avi);
        normal.put("mov", R.drawable.icon_file_avi);
        // dat is treated as video here, so any ".dat" name shows the avi icon.
        normal.put("dat", R.drawable.icon_file_avi);
        normal.put("asf", R.drawable.icon_file_avi);
        normal.put("wmv", R.drawable.icon_file_avi);
        normal.put("navi", R.drawable.icon_file_avi);
        normal.put("real", R.drawable.icon_file_avi);
        normal.put("mkv", R.drawable.icon_file_avi);
        normal.put("3gp", R.drawable.icon_file_avi);
        normal.put("flv", R.drawable.icon_file_avi);
        // 音频
        normal.put("mp3", R.drawable.icon_file_mp3);
        // Every audio suffix except mp3 shares the wma drawable.
        normal.put("wav", R.drawable.icon_file_wma);
        normal.put("wma", R.drawable.icon_file_wma);
        normal.put("aiff", R.drawable.icon_file_wma);
        normal.put("midi", R.drawable.icon_file_wma);
        normal.put("vqf", R.drawable.icon_file_wma);
        normal.put("aac", R.drawable.icon_file_wma);
        normal.put("ape", R.drawable.icon_file_wma);
        normal.put("ogg", R.drawable.icon_file_wma);
        // A key can hold a hyphen. "song.mpeg-4" splits only at its last dot, yields "mpeg-4", and
        // gets the wma drawable.
        normal.put("mpeg-4", R.drawable.icon_file_wma);
        normal.put("oups", R.drawable.icon_file_wma);
        normal.put("flac", R.drawable.icon_file_wma);
        // 脚本文件
        normal.put("html", R.drawable.icon_file_html);
        normal.put("htm", R.drawable.icon_file_html);
        normal.put("asp", R.drawable.icon_file_html);
        normal.put("jsp", R.drawable.icon_file_html);
        normal.put("php", R.drawable.icon_file_html);
        // url and xml share the html drawable; js and chm have their own.
        normal.put("url", R.drawable.icon_file_html);
        normal.put("xml", R.drawable.icon_file_html);
        normal.put("js", R.drawable.icon_file_js);
        normal.put("chm", R.drawable.icon_file_help);
        // 压缩包文件
        normal.put("rar", R.drawable.icon_file_rar);
        normal.put("zip", R.drawable.icon_file_zip);
        // jar shares the zip drawable, while rar and 7z each have their own.
        normal.put("jar", R.drawable.icon_file_zip);
        // This key begins with a digit; any text after the last dot is accepted as a suffix.
        normal.put("7z", R.drawable.icon_file_7z);
        normal.put("apk", R.drawable.icon_file_apk);
        normal.put("bak", R.drawable.icon_file_bak);
        normal.put("bat", R.drawable.icon_file_bat);
        normal.put("exe", R.drawable.icon_file_exe);
        normal.put("iso", R.drawable.icon_file_iso);
        // cd shares the iso drawable.
        normal.put("cd", R.drawable.icon_file_iso);
        normal.put("bt", R.drawable.icon_file_bt);
        normal.put("dll", R.drawable.icon_file_dll);
        // so shares the dll drawable.
        normal.put("so", R.drawable.icon_file_dll);
        normal.put("reg", R.drawable.icon_file_reg);
        normal.put("font", R.drawable.icon_file_font);
        normal.put("ini", R.drawable.icon_file_ini);
        // 其他
        normal.put("mmap", R.drawable.icon_file_mmap);
        normal.put("psd", R.drawable.icon_file_psd);
        normal.put("ai", R.drawable.icon_file_ai);
        normal.put("cdr", R.drawable.icon_file_cdr);
        // These four CAD suffixes share one drawable.
        normal.put("dwg", R.drawable.icon_file_dwg_dxf_dwt_dws);
        normal.put("dxf", R.drawable.icon_file_dwg_dxf_dwt_dws);
        normal.put("dwt", R.drawable.icon_file_dwg_dxf_dwt_dws);
        normal.put("dws", R.drawable.icon_file_dwg_dxf_dwt_dws);
        normal.put("fla", R.drawable.icon_file_fla);
        normal.put("swf", R.drawable.icon_file_swf);
        normal.put("aep", R.drawable.icon_file_aep);
        normal.put("exb", R.drawable.icon_file_exb);
        normal.put("fbx", R.drawable.icon_file_fbx);
        normal.put("max", R.drawable.icon_file_max);
        normal.put("sketch", R.drawable.icon_file_sketch);
        normal.put("solidworks", R.drawable.icon_file_solidworks);
        normal.put("eml", R.drawable.icon_file_eml);
        normal.put("emf", R.drawable.icon_file_emf);
        normal.put("cld", R.drawable.icon_file_cld);
        // dmcd shares the cld drawable.
        normal.put("dmcd", R.drawable.icon_file_cld);
        // The map is returned filled, so the size check at the top short-circuits every later
        // call.
        return normal;
    }

    /**
     * Mirrors getNormalMap with the _144 drawables and the same suffixes. It is built on the first
     * call to large, with the same emptiness test and field replacement.
     */
    private static HashMap<String, Integer> getLargeMap() {
        // Any entry marks the table as built; an empty or null field leads to a rebuild.
        if (large != null && large.size() > 0) {
            return large;
        }
        // Replacing the field drops the initial empty map.
        large = new HashMap<>();
        // Document, 文档
        large.put("doc", R.drawable.icon_file_doc_144);
        // docx again shares the doc drawable at this size.
        large.put("docx", R.drawable.icon_file_doc_144);
        large.put("wps", R.drawable.icon_file_wps_144);
        large.put("wpt", R.drawable.icon_file_wps_144);
        large.put("dot", R.drawable.icon_file_wps_144);
        // 表格
        large.put("xls", R.drawable.icon_file_xls_144);
        large.put("xlsx", R.drawable.icon_file_xls_144);
        large.put("et", R.drawable.icon_file_et_144);
        large.put("ett", R.drawable.icon_file_et_144);
        large.put("xlt", R.drawable.icon_file_xls_144);
        large.put("rp", R.drawable.icon_file_rp_144);
        // PowerPoint, 演示文稿
        large.put("ppt", R.drawable.icon_file_ppt_144);
        large.put("pptx", R.drawable.icon_file_ppt_144);
        large.put("dps", R.drawable.icon_file_dps_144);
        large.put("dpt", R.drawable.icon_file_dps_144);
        large.put("pot", R.drawable.icon_file_pps_144);
        large.put("pps", R.drawable.icon_file_pps_144);
        // PDF, 便携文档
        large.put("pdf", R.drawable.icon_file_pdf_144);
        large.put("rtf", R.drawable.icon_file_rtf_144);
        large.put("txt", R.drawable.icon_file_txt_144);
        large.put("log", R.drawable.icon_file_txt_144);
        large.put("vsd", R.drawable.icon_file_vsd_144);
        large.put("vsdx", R.drawable.icon_file_vsd_144);
        large.put("csv", R.drawable.icon_file_csv_144);
        large.put("xmind", R.drawable.icon_file_xmind_144);
        large.put("mpp", R.drawable.icon_file_mpp_144);
        large.put("mpx", R.drawable.icon_file_mpp_144);
        large.put("prproj", R.drawable.icon_file_prproj_144);
        // The four solid-model suffixes share one _144 drawable here too.
        large.put("obj", R.drawable.icon_file_obj_prt_asm_step_144);
        large.put("prt", R.drawable.icon_file_obj_prt_asm_step_144);
        large.put("asm", R.drawable.icon_file_obj_prt_asm_step_144);
        large.put("step", R.drawable.icon_file_obj_prt_asm_step_144);
        // 版式文件
        large.put("ofd", R.drawable.icon_file_ofd);
        // 图片
        large.put("bmp", R.drawable.icon_file_jpg_144);
        // bmp, jpeg and jpg share icon_file_jpg_144.
        large.put("jpeg", R.drawable.icon_file_jpg_144);
        large.put("jpg", R.drawable.icon_file_jpg_144);
        large.put("png", R.drawable.icon_file_png_144);
        large.put("gif", R.drawable.icon_file_gif_144);
        large.put("ico", R.drawable.icon_file_ico_144);
        // 图片
        large.put("svg", R.drawable.icon_file_eps_svg_144);
        large.put("eps", R.drawable.icon_file_eps_svg_144);
        large.put("tiff", R.drawable.icon_file_tiff_144);
        large.put("tga", R.drawable.icon_file_tiff_144);
        large.put("pcx", R.drawable.icon_file_tiff_144);
        large.put("exif", R.drawable.icon_file_tiff_144);
        large.put("fpx", R.drawable.icon_file_tiff_144);
        large.put("pcd", R.drawable.icon_file_tiff_144);
        large.put("ufo", R.drawable.icon_file_tiff_144);
        large.put("hdr", R.drawable.icon_file_tiff_144);
        large.put("raw", R.drawable.icon_file_raw_144);
        large.put("wbmp", R.drawable.icon_file_tiff_144);
        large.put("heif", R.drawable.icon_file_tiff_144);
        // 图片
        large.put("wmf", R.drawable.icon_file_wmf_144);
        // Video, 视频
        large.put("mp4", R.drawable.icon_file_mp4_144);
        large.put("rm", R.drawable.icon_file_rm_144);
        large.put("avi", R.drawable.icon_file_avi_144);
        // mpeg and the other video suffixes except mp4 and rm share the avi drawable at this size.
        large.put("mpeg", R.drawable.icon_file_avi_144);
        large.put("mpg", R.drawable.icon_file_avi_144);
        large.put("mov", R.drawable.icon_file_avi_144);
        large.put("dat", R.drawable.icon_file_avi_144);
        large.put("asf", R.drawable.icon_file_avi_144);
        large.put("wmv", R.drawable.icon_file_avi_144);
        large.put("navi", R.drawable.icon_file_avi_144);
        large.put("real", R.drawable.icon_file_avi_144);
        large.put("mkv", R.drawable.icon_file_avi_144);
        large.put("3gp", R.drawable.icon_file_avi_144);
        large.put("flv", R.drawable.icon_file_avi_144);
        // 音频
        large.put("mp3", R.drawable.icon_file_mp3_144);
        // Audio suffixes other than mp3 share icon_file_wma_144.
        large.put("wav", R.drawable.icon_file_wma_144);
        large.put("wma", R.drawable.icon_file_wma_144);
        large.put("aiff", R.drawable.icon_file_wma_144);
        large.put("midi", R.drawable.icon_file_wma_144);
        large.put("vqf", R.drawable.icon_file_wma_144);
        large.put("aac", R.drawable.icon_file_wma_144);
        large.put("ape", R.drawable.icon_file_wma_144);
        large.put("ogg", R.drawable.icon_file_wma_144);
        large.put("mpeg-4", R.drawable.icon_file_wma_144);
        large.put("oups", R.drawable.icon_file_wma_144);
        large.put("flac", R.drawable.icon_file_wma_144);
        // 脚本文件
        large.put("html", R.drawable.icon_file_html_144);
        large.put("htm", R.drawable.icon_file_html_144);
        large.put("asp", R.drawable.icon_file_html_144);
        large.put("jsp", R.drawable.icon_file_html_144);
        large.put("php", R.drawable.icon_file_html_144);
        large.put("url", R.drawable.icon_file_html_144);
        large.put("xml", R.drawable.icon_file_html_144);
        large.put("js", R.drawable.icon_file_js_144);
        large.put("chm", R.drawable.icon_file_help_144);
        // 压缩包文件
        large.put("rar", R.drawable.icon_file_rar_144);
        large.put("zip", R.drawable.icon_file_zip_144);
        // jar shares the zip drawable at this size too.
        large.put("jar", R.drawable.icon_file_zip_144);
        large.put("7z", R.drawable.icon_file_7z_144);
        large.put("apk", R.drawable.icon_file_apk_144);
        large.put("bak", R.drawable.icon_file_bak_144);
        large.put("bat", R.drawable.icon_file_bat_144);
        large.put("exe", R.drawable.icon_file_exe_144);
        large.put("iso", R.drawable.icon_file_iso_144);
        large.put("cd", R.drawable.icon_file_iso_144);
        large.put("bt", R.drawable.icon_file_bt_144);
        large.put("dll", R.drawable.icon_file_dll_144);
        large.put("so", R.drawable.icon_file_dll_144);
        large.put("reg", R.drawable.icon_file_reg_144);
        large.put("font", R.drawable.icon_file_font_144);
        large.put("ini", R.drawable.icon_file_ini_144);
        // 其他
        large.put("mmap", R.drawable.icon_file_mmap_144);
        large.put("psd", R.drawable.icon_file_psd_144);
        large.put("ai", R.drawable.icon_file_ai_144);
        large.put("cdr", R.drawable.icon_file_cdr_144);
        large.put("dwg", R.drawable.icon_file_dwg_dxf_dwt_dws_144);
        large.put("dxf", R.drawable.icon_file_dwg_dxf_dwt_dws_144);
        large.put("dwt", R.drawable.icon_file_dwg_dxf_dwt_dws_144);
        large.put("dws", R.drawable.icon_file_dwg_dxf_dwt_dws_144);
        large.put("fla", R.drawable.icon_file_fla_144);
        large.put("swf", R.drawable.icon_file_swf_144);
        large.put("aep", R.drawable.icon_file_aep_144);
        large.put("exb", R.drawable.icon_file_exb_144);
        large.put("fbx", R.drawable.icon_file_fbx_144);
        large.put("max", R.drawable.icon_file_max_144);
        large.put("sketch", R.drawable.icon_file_sketch_144);
        large.put("solidworks", R.drawable.icon_file_solidworks_144);
        large.put("eml", R.drawable.icon_file_eml_144);
        large.put("emf", R.drawable.icon_file_emf_144);
        large.put("cld", R.drawable.icon_file_cld_144);
        large.put("dmcd", R.drawable.icon_file_cld_144);
        // Returned filled, so later calls to large skip the rebuild.
        return large;
    }

    /**
     * Mirrors getNormalMap with the _180 drawables and the same suffixes. It is built on the first
     * call to huge and reused afterwards.
     */
    private static HashMap<String, Integer> getHugeMap() {
        // The same emptiness test decides whether to rebuild.
        if (huge != null && huge.size() > 0) {
            return huge;
        }
        // The filled map replaces the initial empty one.
        huge = new HashMap<>();
        // Document, 文档
        huge.put("doc", R.drawable.icon_file_doc_180);
        // docx shares the doc drawable at this size.
        huge.put("docx", R.drawable.icon_file_doc_180);
        huge.put("wps", R.drawable.icon_file_wps_180);
        huge.put("wpt", R.drawable.icon_file_wps_180);
        huge.put("dot", R.drawable.icon_file_wps_180);
        // 表格
        huge.put("xls", R.drawable.icon_file_xls_180);
        huge.put("xlsx", R.drawable.icon_file_xls_180);
        huge.put("et", R.drawable.icon_file_et_180);
        huge.put("ett", R.drawable.icon_file_et_180);
        huge.put("xlt", R.drawable.icon_file_xls_180);
        huge.put("rp", R.drawable.icon_file_rp_180);
        // PowerPoint, 演示文稿
        huge.put("ppt", R.drawable.icon_file_ppt_180);
        huge.put("pptx", R.drawable.icon_file_ppt_180);
        huge.put("dps", R.drawable.icon_file_dps_180);
        huge.put("dpt", R.drawable.icon_file_dps_180);
        huge.put("pot", R.drawable.icon_file_pps_180);
        huge.put("pps", R.drawable.icon_file_pps_180);
        // PDF, 便携文档
        huge.put("pdf", R.drawable.icon_file_pdf_180);
        huge.put("rtf", R.drawable.icon_file_rtf_180);
        huge.put("txt", R.drawable.icon_file_txt_180);
        huge.put("log", R.drawable.icon_file_txt_180);
        huge.put("vsd", R.drawable.icon_file_vsd_180);
        huge.put("vsdx", R.drawable.icon_file_vsd_180);
        huge.put("csv", R.drawable.icon_file_csv_180);
        huge.put("xmind", R.drawable.icon_file_xmind_180);
        huge.put("mpp", R.drawable.icon_file_mpp_180);
        huge.put("mpx", R.drawable.icon_file_mpp_180);
        huge.put("prproj", R.drawable.icon_file_prproj_180);
        // The four solid-model suffixes share one _180 drawable.
        huge.put("obj", R.drawable.icon_file_obj_prt_asm_step_180);
        huge.put("prt", R.drawable.icon_file_obj_prt_asm_step_180);
        huge.put("asm", R.drawable.icon_file_obj_prt_asm_step_180);
        huge.put("step", R.drawable.icon_file_obj_prt_asm_step_180);
        // 版式文件
        huge.put("ofd", R.drawable.icon_file_ofd_180);
        // 图片
        huge.put("bmp", R.drawable.icon_file_jpg_180);
        // jpeg and jpg, with bmp above them, share icon_file_jpg_180.
        huge.put("jpeg", R.drawable.icon_file_jpg_180);
        huge.put("jpg", R.drawable.icon_file_jpg_180);
        huge.put("png", R.drawable.icon_file_png_180);
        huge.put("gif", R.drawable.icon_file_gif_180);
        huge.put("ico", R.drawable.icon_file_ico_180);
        // 图片
        huge.put("svg", R.drawable.icon_file_eps_svg_180);
        huge.put("eps", R.drawable.icon_file_eps_svg_180);
        huge.put("tiff", R.drawable.icon_file_tiff_180);
        huge.put("tga", R.drawable.icon_file_tiff_180);
        huge.put("pcx", R.drawable.icon_file_tiff_180);
        huge.put("exif", R.drawable.icon_file_tiff_180);
        huge.put("fpx", R.drawable.icon_file_tiff_180);
        huge.put("pcd", R.drawable.icon_file_tiff_180);
        huge.put("ufo", R.drawable.icon_file_tiff_180);
        huge.put("hdr", R.drawable.icon_file_tiff_180);
        huge.put("raw", R.drawable.icon_file_raw_180);
        huge.put("wbmp", R.drawable.icon_file_tiff_180);
        huge.put("heif", R.drawable.icon_file_tiff_180);
        // 图片
        huge.put("wmf", R.drawable.icon_file_wmf_180);
        // Video, 视频
        huge.put("mp4", R.drawable.icon_file_mp4_180);
        huge.put("rm", R.drawable.icon_file_rm_180);
        huge.put("avi", R.drawable.icon_file_avi_180);
        // Video suffixes other than mp4 and rm share the avi drawable at this size.
        huge.put("mpeg", R.drawable.icon_file_avi_180);
        huge.put("mpg", R.drawable.icon_file_avi_180);
        huge.put("mov", R.drawable.icon_file_avi_180);
        huge.put("dat", R.drawable.icon_file_avi_180);
        huge.put("asf", R.drawable.icon_file_avi_180);
        huge.put("wmv", R.drawable.icon_file_avi_180);
        huge.put("navi", R.drawable.icon_file_avi_180);
        huge.put("real", R.drawable.icon_file_avi_180);
        huge.put("mkv", R.drawable.icon_file_avi_180);
        huge.put("3gp", R.drawable.icon_file_avi_180);
        huge.put("flv", R.drawable.icon_file_avi_180);
        // 音频
        huge.put("mp3", R.drawable.icon_file_mp3_180);
        // Audio suffixes other than mp3 share icon_file_wma_180.
        huge.put("wav", R.drawable.icon_file_wma_180);
        huge.put("wma", R.drawable.icon_file_wma_180);
        huge.put("aiff", R.drawable.icon_file_wma_180);
        huge.put("midi", R.drawable.icon_file_wma_180);
        huge.put("vqf", R.drawable.icon_file_wma_180);
        huge.put("aac", R.drawable.icon_file_wma_180);
        huge.put("ape", R.drawable.icon_file_wma_180);
        huge.put("ogg", R.drawable.icon_file_wma_180);
        huge.put("mpeg-4", R.drawable.icon_file_wma_180);
        huge.put("oups", R.drawable.icon_file_wma_180);
        huge.put("flac", R.drawable.icon_file_wma_180);
        // 脚本文件
        huge.put("html", R.drawable.icon_file_html_180);
        huge.put("htm", R.drawable.icon_file_html_180);
        huge.put("asp", R.drawable.icon_file_html_180);
        huge.put("jsp", R.drawable.icon_file_html_180);
        huge.put("php", R.drawable.icon_file_html_180);
        huge.put("url", R.drawable.icon_file_html_180);
        huge.put("xml", R.drawable.icon_file_html_180);
        huge.put("js", R.drawable.icon_file_js_180);
        huge.put("chm", R.drawable.icon_file_help_180);
        // 压缩包文件
        huge.put("rar", R.drawable.icon_file_rar_180);
        huge.put("zip", R.drawable.icon_file_zip_180);
        // jar shares the zip drawable here as well.
        huge.put("jar", R.drawable.icon_file_zip_180);
        huge.put("7z", R.drawable.icon_file_7z_180);
        huge.put("apk", R.drawable.icon_file_apk_180);
        huge.put("bak", R.drawable.icon_file_bak_180);
        huge.put("bat", R.drawable.icon_file_bat_180);
        huge.put("exe", R.drawable.icon_file_exe_180);
        huge.put("iso", R.drawable.icon_file_iso_180);
        huge.put("cd", R.drawable.icon_file_iso_180);
        huge.put("bt", R.drawable.icon_file_bt_180);
        huge.put("dll", R.drawable.icon_file_dll_180);
        huge.put("so", R.drawable.icon_file_dll_180);
        huge.put("reg", R.drawable.icon_file_reg_180);
        huge.put("font", R.drawable.icon_file_font_180);
        huge.put("ini", R.drawable.icon_file_ini_180);
        // 其他
        huge.put("mmap", R.drawable.icon_file_mmap_180);
        huge.put("psd", R.drawable.icon_file_psd_180);
        huge.put("ai", R.drawable.icon_file_ai_180);
        huge.put("cdr", R.drawable.icon_file_cdr_180);
        huge.put("dwg", R.drawable.icon_file_dwg_dxf_dwt_dws_180);
        huge.put("dxf", R.drawable.icon_file_dwg_dxf_dwt_dws_180);
        huge.put("dwt", R.drawable.icon_file_dwg_dxf_dwt_dws_180);
        huge.put("dws", R.drawable.icon_file_dwg_dxf_dwt_dws_180);
        huge.put("fla", R.drawable.icon_file_fla_180);
        huge.put("swf", R.drawable.icon_file_swf_180);
        huge.put("aep", R.drawable.icon_file_aep_180);
        huge.put("exb", R.drawable.icon_file_exb_180);
        huge.put("fbx", R.drawable.icon_file_fbx_180);
        huge.put("max", R.drawable.icon_file_max_180);
        huge.put("sketch", R.drawable.icon_file_sketch_180);
        huge.put("solidworks", R.drawable.icon_file_solidworks_180);
        huge.put("eml", R.drawable.icon_file_eml_180);
        huge.put("emf", R.drawable.icon_file_emf_180);
        huge.put("cld", R.drawable.icon_file_cld_180);
        huge.put("dmcd", R.drawable.icon_file_cld_180);
        // Returned filled, so later calls to huge skip the rebuild.
        return huge;
    }
}
