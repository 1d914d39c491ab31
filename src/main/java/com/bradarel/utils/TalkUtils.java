package com.bradarel.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.bradarel.R;
import com.bradarel.model.biz.TalkBizFileInfo;
import com.bradarel.model.biz.TalkBizFolderInfo;
import com.bradarel.model.biz.TalkBizGroupInfo;
import com.bradarel.model.biz.TalkBizParticipantInfo;
import com.bradarel.model.biz.TalkBizServerInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**(讨论区)工具单元
 */
public class TalkUtils {

    /**
     * 匹配规则
     */
    public static final String REGEX_IMAGE;
    public static final String REGEX_FACE;
    public static final String REGEX_FILE;

    static {
        // The unescaped "." before the extension matches any character. The name part is digits
        // "_" digits, as produced by makeImage, for example "</image:101_1001.jpg>".
        REGEX_IMAGE = "(</image:)([0-9]*_[0-9]*.(png|jpeg|jpg|gif|bmp|ico))(>)";
        // The class also allows spaces and '_'. Callers always compile this pattern
        // case-sensitively except in isTag.
        REGEX_FACE = "(</face:)([a-z 0-9 _]*)(>)";
        // This pattern also matches an empty string; isFileType rejects empty text before using
        // it.
        REGEX_FILE = "[0-9]*";
    }

    /**
     * 是否为讨论区图片/表情标签
     *
     * @param lexicon 词条.
     * @return true;
     */
    public static boolean isTag(String lexicon, String mime) {
        if (lexicon == null) {
            return false;
        }

        boolean flag = false;
        String match = "";

        if ("image".equals(mime)) {
            match = REGEX_IMAGE;
        } else if ("face".equals(mime)) {
            match = REGEX_FACE;
        }

        Pattern pattern = Pattern.compile(match, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lexicon);
        flag = matcher.matches();

        return flag;
    }

    /**
     * 是否为讨论区表情标签
     *
     * @param lexicon 词条.
     * @return true;
     */
    public static boolean isFace(String lexicon) {
        if (lexicon == null) {
            return false;
        }
        return isTag(lexicon, "face");
    }

    /**
     * 是否为讨论区图片标签
     *
     * @param lexicon 词条.
     * @return true;
     */
    public static boolean isImage(String lexicon) {
        if (lexicon == null) {
            return false;
        }
        return isTag(lexicon, "image");
    }

    /**
     * 生成图片标签名称
     *
     * @return </image:101_1001.JPG>
     */
    public static String makeImage(long serverId, long logId, String filename) {

        // The extension is taken from FileUtils.getFileType, so it must include the leading dot.
        // Otherwise the result will not match REGEX_IMAGE.
        return "</image:" + serverId + "_" + logId + FileUtils.getFileType(filename) + ">";
    }

    /**
     * 是否存在讨论区图片标签
     *
     * @param lexicon 词条.
     * @return true;
     */
    public static boolean existImageTag(String lexicon) {
        if (lexicon == null) {
            return false;
        }

        Pattern pattern = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lexicon);

        return matcher.find();
    }

    /**
     * 获取词条中存在的讨论区图片标签
     *
     * @param lexicon 词条.
     * @return ArrayList<String>
     */
    public static ArrayList<String> getImageTags(String lexicon) {
        ArrayList<String> tags = new ArrayList<String>();
        if (lexicon == null) {
            return tags;
        }

        Pattern pattern = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lexicon);
        while (matcher.find()) {
            tags.add(matcher.group());
        }

        return tags;
    }

    /**
     * 解析存在的讨论区图片标签
     *
     * @param lexicon 词条.
     * @return ArrayList<String>
     */
    public static ArrayList<String> parseImage(String lexicon) {
        ArrayList<String> tags = new ArrayList<String>();
        if (lexicon == null) {
            return tags;
        }

        Pattern pattern = Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(lexicon);
        if (!matcher.find()) {
            tags.add(lexicon);
            return tags;
        }

        while (!"".equals(lexicon) && lexicon.length() != 0) {
            // The matcher is rebuilt on the shortened remainder each pass, so start and end are
            // always relative to the current lexicon.
            matcher = pattern.matcher(lexicon);
            int length = lexicon.length();
            if (matcher.find()) {
                int start = matcher.start();
                int end = matcher.end();
                if (start > 0) {
                    tags.add(lexicon.substring(0, start));
                }
                tags.add(matcher.group());
                lexicon = lexicon.substring(end);
                continue;
            }

            if (length > 0) {
                tags.add(lexicon);
            }
            break;
        }

        return tags;
    }

    /**
     * 获取讨论区图片标签Log-ID
     *
     * @param lexicon 词条.
     * @return logId
     */
    public static long getImageID(String lexicon) {
        long logId = 0;
        if (lexicon == null) {
            return logId;
        }

        int start = lexicon.indexOf("_");
        int end = lexicon.indexOf(".");

        if (start >= 0 && end >= 0) {
            String name = lexicon.substring(start + 1, end);
            logId = Long.valueOf(name);
        }

        return logId;
    }

    /**
     * 获取讨论区图片标签Server-ID
     *
     * @param lexicon 词条.
     * @return serverId
     */
    public static long getImageServerID(String lexicon) {
        long serverId = 0;
        if (lexicon == null) {
            return serverId;
        }

        // For "</image:101_1001.jpg>" this gives 101. The first ":" must come before the first
        // "_", or substring throws.
        int start = lexicon.indexOf(":");
        int end = lexicon.indexOf("_");

        if (start >= 0 && end >= 0) {
            String name = lexicon.substring(start + 1, end);
            serverId = Long.valueOf(name);
        }

        return serverId;
    }

    /**
     * 是否为文件标签
     *
     * @param lexicon 词条.
     * @return true;
     */
    public static boolean isFileType(String lexicon) {
        if (lexicon.indexOf("|") != lexicon.lastIndexOf("|")) {
            return false;
        }

        String[] str = TokenUtils.getStringArray(lexicon, "|");
        if ((str[0].trim().length() == 0) || (str[1].trim().length() == 0)) {
            return false;
        }

        return Pattern.compile(REGEX_FILE).matcher(String.valueOf(str[0].trim())).matches();
    }

    /**
     * 讨论区标签名称
     *
     * @return bundle，content
     */
    public static String getTagName(CharSequence chart, String mime) {
        if (chart == null) {
            return "";
        }

        String content = chart.toString();

        if ("image".equals(mime)) {
            // 删除前数据：mime:object_log_id.extensions>
            int start = content.indexOf("_");
            int end = content.indexOf(">");
            // start must be greater than 0, so a "_" or ">" at index 0 leaves content unchanged.
            if (start > 0 && end > 0) {
                content = content.substring(start + 1, end); // 输出：log_id.extensions
            }
        }

        if ("face".equals(mime)) {
            // 删除前数据：mime:object>
            int start = content.indexOf(":");
            int end = content.indexOf(">");
            if (start > 0 && end > 0) {
                content = content.substring(start + 1, end); // 输出：object
            }
        }

        return content;
    }

    /**
     * 生成文件标签名称
     *
     * @param file_id :file_id lib:log_id wsl:workshop_id
     * @return file_id|lib|wsl|file_name
     */
    public static String makeFile(long file_id, long lib, long wsl, String file_name) {
        // A zero wsl drops that field, giving three parts instead of four. Readers must accept
        // both lengths.
        if (wsl != 0) {
            return file_id + "|" + lib + "|" + wsl + "|" + file_name;
        }
        return file_id + "|" + lib + "|" + file_name;
    }

    /**
     * 获取文件标签名称
     *
     * @param chart 文件标签.
     * @return name
     */
    public static String getFileName(CharSequence chart) {
        if (chart == null)
            return "";

        String str = chart.toString();
        String[] arr = TokenUtils.getStringArray(str, "|");

        if (arr.length != 3 && arr.length != 4) {
            return "";
        }

        // The name is taken as the last part. A file name that itself contains "|" changes the
        // part count and returns "".
        return arr[arr.length - 1];
    }

    /**
     * 获取文件标签ID
     *
     * @param chart 文件标签.
     * @return file_id
     */
    public static long getFileId(CharSequence chart) {
        if (chart == null)
            return 0;

        String str = chart.toString();
        String[] arr = TokenUtils.getStringArray(str, "|");

        // 0 file_id
        // 1 log_id
        // 2 workshop_id
        // 3 file_name

        if (arr.length != 3 && arr.length != 4) {
            return 0;
        }

        // This returns part 1, the lib/log_id value, not part 0, which is file_id. A non-numeric
        // part throws NumberFormatException.
        return Long.valueOf(arr[1]);
    }

    /**
     * 字符串切割
     *
     * @param str 字符串
     * @return String[]
     */
    public static String[] toArray(String str) {
        return TokenUtils.getStringArray(str, "|");
    }

    /**
     * 替换表情和图片标签为字符
     *
     * @param message 字符串
     * @return CharSequence
     */
    public static CharSequence replace(String message, Context context) {
        // replaceAll treats the replacement as a pattern, so a "$" or "\\" in the string resource
        // would be read as a group reference.
        String content = message.replaceAll(REGEX_IMAGE, context.getString(R.string.pic)); // 图片
        content = content.replaceAll(REGEX_FACE, context.getString(R.string.face)); // 表情

        return content;
    }

    /**
     * 讨论区表情标签转成表情图片(原始大小)
     *
     * @param chart 带标签字符串
     * @return SpannableStringBuilder
     */
    public static SpannableStringBuilder makeTag(CharSequence chart, Context context) {
        return makeFaceTag(chart, 1, context, 0);
    }

    /**
     * 讨论区表情标签转成表情图片
     *
     * @param chart         带标签字符串
     * @param magnification 缩放倍数 1 - n
     * @param context       上下文
     * @param alignment     对齐方式
     * @return SpannableStringBuilder
     */
    public static SpannableStringBuilder makeFaceTag(CharSequence chart, int magnification, Context context, int alignment) {
        if (chart == null) {
            return new SpannableStringBuilder();
        }

        int id;
        SpannableStringBuilder builder = new SpannableStringBuilder(chart);
        Pattern pattern = Pattern.compile(REGEX_FACE);
        if (!pattern.matcher(chart).find()) {   // 不含表情标签
            return builder;
        }

        Matcher matcher = pattern.matcher(chart);
        // Unknown face names keep their tag text, because no span is set.
        while (matcher.find()) {
            String matched = getTagName(matcher.group(), "face");
            id = getFaceResourceId(matched);
            if (id == 0) {
                continue;
            }

            ImageSpan imageSpan;
            if (magnification == 1) {
                imageSpan = new ImageSpan(context, id, alignment);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                Matrix matrix = new Matrix();
                // The scale is (magnification - 1) × 1.5. For example, 2 gives 1.5×, 3 gives 3.0×.
                // A magnification of 0 gives a negative scale, which flips the image.
                float scaleWidth = (magnification - 1) * 1.5F;
                float scaleHeight = (magnification - 1) * 1.5F;
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageSpan = new ImageSpan(context, resizeBitmap, alignment);
            }
            // The span covers the whole tag, so the raw tag characters stay in the text and are
            // drawn as the image.
            builder.setSpan(imageSpan, matcher.start(), matcher.end(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        }

        return builder;
    }

    /**
     * 获取表情资源ID
     *
     * @param file 表情标签名称
     * @return resId
     */
    public static int getFaceResourceId(String file) {
        int id;

        if (file.equals("mt")) {
            id = R.drawable.f_mt;
        } else if (file.equals("ts")) {
            id = R.drawable.f_ts;
        } else if (file.equals("sq")) {
            id = R.drawable.f_sq;
        } else if (file.equals("lh")) {
            id = R.drawable.f_lh;
        } else if (file.equals("kh")) {
            id = R.drawable.f_kh;
        } else if (file.equals("fk")) {
            id = R.drawable.f_fk;
        } else if (file.equals("kq")) {
            id = R.drawable.f_kq;
        } else if (file.equals("dh")) {
            id = R.drawable.f_dh;
        } else if (file.equals("bgx")) {
            id = R.drawable.f_bgx;
        } else if (file.equals("jy")) {
            id = R.drawable.f_jy;
        } else if (file.equals("ka")) {
            id = R.drawable.f_ka;
        } else if (file.equals("mm")) {
            id = R.drawable.f_mm;
        } else if (file.equals("xh")) {
            id = R.drawable.f_xh;
        } else if (file.equals("zb")) {
            id = R.drawable.f_zb;
        } else if (file.equals("qq")) {
            id = R.drawable.f_qq;
        } else if (file.equals("jdl")) {
            id = R.drawable.f_jdl;
        } else if (file.equals("dx")) {
            id = R.drawable.f_dx;
        } else if (file.equals("bsh")) {
            id = R.drawable.f_bsh;
        } else if (file.equals("qkj")) {
            id = R.drawable.f_qkj;
        } else if (file.equals("tq")) {
            id = R.drawable.f_tq;
        } else if (file.equals("sdz")) {
            id = R.drawable.f_sdz;
        } else if (file.equals("bya")) {
            id = R.drawable.f_bya;
        } else if (file.equals("hd")) {
            id = R.drawable.f_hd;
        } else if (file.equals("fc")) {
            id = R.drawable.f_fc;
        } else if (file.equals("sb")) {
            id = R.drawable.f_sb;
        } else if (file.equals("wx")) {
            id = R.drawable.f_wx;
        } else if (file.equals("cpp")) {
            id = R.drawable.f_cpp;
        } else if (file.equals("bs")) {
            id = R.drawable.f_bs;
        } else if (file.equals("jin")) {
            id = R.drawable.f_jin;
        } else if (file.equals("yy")) {
            id = R.drawable.f_yy;
        } else if (file.equals("hsq")) {
            id = R.drawable.f_hsq;
        } else if (file.equals("zy")) {
            id = R.drawable.f_zy;
        } else if (file.equals("hc")) {
            id = R.drawable.f_hc;
        } else {
            id = 0;
        }

        return id;
    }

    /**
     * 拼接讨论区对象ID
     *
     * @return |id|id| ，文件和文件夹为 serverId_id
     */
    public static String makeWorkshopIdsString(ArrayList<?> ids) {

        // An empty list still gives "||". Otherwise ids are wrapped as "|1|2|", so each id can be
        // searched for as "|id|".
        if (ids == null || ids.isEmpty()) {
            return "||";
        }

        String[] idsArray = new String[ids.size()];

        for (int i = 0; i < idsArray.length; i++) {
            Object object = ids.get(i);

            if (object instanceof TalkBizServerInfo) {
                TalkBizServerInfo talkBizServerInfo = (TalkBizServerInfo) object;
                idsArray[i] = String.valueOf(talkBizServerInfo.getServerId());
            } else if (object instanceof TalkBizGroupInfo) {
                TalkBizGroupInfo talkBizGroupInfo = (TalkBizGroupInfo) object;
                idsArray[i] = String.valueOf(talkBizGroupInfo.getGroupId());
            } else if (object instanceof TalkBizParticipantInfo) {
                TalkBizParticipantInfo talkBizParticipantInfo = (TalkBizParticipantInfo) object;
                idsArray[i] = String.valueOf(talkBizParticipantInfo.getUserId());
            } else if (object instanceof TalkBizFileInfo) {
                TalkBizFileInfo talkBizFileInfo = (TalkBizFileInfo) object;
                idsArray[i] = talkBizFileInfo.getServerId() + "_" + talkBizFileInfo.getFileId();
            } else if (object instanceof TalkBizFolderInfo) {
                TalkBizFolderInfo talkBizFolderInfo = (TalkBizFolderInfo) object;
                idsArray[i] = talkBizFolderInfo.getServerId() + "_" + talkBizFolderInfo.getFolderId();
            }
        }

        String ids_String = TokenUtils.getTokenString(idsArray, "|");
        ids_String = "|" + ids_String + "|";

        return ids_String;
    }
}
