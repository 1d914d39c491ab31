/*
 * Parses, builds and renders the tags that talk messages embed: image tags such as
 * "</image:101_1001.jpg>", face tags such as "</face:mt>", and pipe-separated file tags and id
 * lists. The three patterns fixed in the static block drive most methods: checks and splitters run
 * them over message text, extractors cut a server id, log id or face name out of one tag, and
 * makeFaceTag swaps face tags for drawables looked up by getFaceResourceId. The later helpers turn
 * pushed messages and talk member lists into stored message and reminder rows, writing each id
 * list as "|a|b|" through pipes.
 */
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
        // Whole tag "</image:serverId_logId.ext>" with four groups: the prefix, the name such as
        // "101_1001.jpg", the extension alone and ">". Either digit run may be empty, and only the
        // listed extensions match.
        REGEX_IMAGE = "(</image:)([0-9]*_[0-9]*.(png|jpeg|jpg|gif|bmp|ico))(>)";
        // The name class takes lower-case letters, digits, underscores and spaces; wherever it is
        // compiled without CASE_INSENSITIVE, upper-case names are rejected.
        REGEX_FACE = "(</face:)([a-z 0-9 _]*)(>)";
        // Digits only, the empty string included, so callers must reject blank ids before
        // matching.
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

        // Any other mime leaves the pattern empty, which matches() accepts only for an empty
        // lexicon; matches() also demands the whole lexicon be one tag, so "x</face:mt>" gives
        // false.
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

        // serverId and logId land before and after the "_" at which getImageServerID and
        // getImageID later cut.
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

        // find() succeeds on a tag anywhere in the text, unlike isImage, which needs the whole
        // lexicon to be a tag.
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
        // Each find() resumes after the previous match, so tags come back in text order, with the
        // surrounding text dropped.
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
        // Text with no tag, the empty string included, comes back as a single element.
        if (!matcher.find()) {
            tags.add(lexicon);
            return tags;
        }

        // Each pass finds the first tag in what is left, emits any text before it and then the
        // tag, and drops everything through the tag. "a</image:1_2.jpg>b" yields "a", the tag,
        // then "b"; a tag at the very end empties the string and ends the loop.
        while (!"".equals(lexicon) && lexicon.length() != 0) {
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

            // The loop condition already guarantees a non-empty remainder here, so trailing text
            // after the last tag is always kept.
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

        // Cuts between the first "_" and the first ".": "</image:101_1001.jpg>" gives "1001". A
        // "." before the first "_" makes substring throw, and a non-numeric piece makes
        // Long.valueOf throw NumberFormatException.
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

        // Cuts between the first ":" and the first "_": "</image:101_1001.jpg>" gives 101, with
        // the same exceptions on bad input as getImageID.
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
        // lexicon must not be null. Two or more "|" give different first and last indexes and fail
        // at once; with no "|" both indexes are -1, and the split below must then supply the two
        // parts.
        if (lexicon.indexOf("|") != lexicon.lastIndexOf("|")) {
            return false;
        }

        String[] str = TokenUtils.getStringArray(lexicon, "|");
        // Both parts must be non-blank and the first must be all digits after trimming: "12|a.doc"
        // passes, while "ab|a.doc" and " |a.doc" do not.
        if (str.length < 2 || (str[0].trim().length() == 0) || (str[1].trim().length() == 0)) {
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
            // "</image:101_1001.jpg>" becomes "1001.jpg"; with no "_" or no ">" the input comes
            // back unchanged.
            if (start > 0 && end > 0) {
                content = content.substring(start + 1, end); // 输出：log_id.extensions
            }
        }

        if ("face".equals(mime)) {
            // 删除前数据：mime:object>
            int start = content.indexOf(":");
            int end = content.indexOf(">");
            // "</face:mt>" becomes "mt", the key getFaceResourceId expects.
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
        // wsl 0 writes three fields and any other value four, so readers tell the forms apart by
        // field count: (5, 9, 0, "a.txt") gives "5|9|a.txt", and (5, 9, 3, "a.txt") gives
        // "5|9|3|a.txt".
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

        // Only the three- and four-field forms of makeFile are accepted, and the name is the last
        // field either way; if the split cuts at every "|", a name containing "|" adds a field and
        // can give "".
        if (arr.length != 3 && arr.length != 4) {
            return "";
        }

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

        // Returns the second field, the one makeFile writes from lib, not the first: "5|9|a.txt"
        // gives 9. A non-numeric field there throws NumberFormatException.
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
        // message must not be null. These replaceAll calls compile the patterns without
        // CASE_INSENSITIVE, so an upper-case tag such as "</IMAGE:1_2.jpg>" stays in the text,
        // unlike in isImage or replaceImageTag.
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
        // Magnification 1 keeps drawables at resource size, and alignment 0 is
        // ImageSpan.ALIGN_BOTTOM.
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
        // Text without a face tag comes back as a plain copy, with no span built.
        if (!pattern.matcher(chart).find()) {   // 不含表情标签
            return builder;
        }

        Matcher matcher = pattern.matcher(chart);
        while (matcher.find()) {
            String matched = getTagName(matcher.group(), "face");
            id = getFaceResourceId(matched);
            // A face name with no drawable gets no span and stays visible as raw tag text.
            if (id == 0) {
                continue;
            }

            ImageSpan imageSpan;
            if (magnification == 1) {
                imageSpan = new ImageSpan(context, id, alignment);
            } else {
                Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), id);
                Matrix matrix = new Matrix();
                // Any magnification other than 1 scales by (m - 1) * 1.5, so 2 gives 1.5 and 3
                // gives 3.0, steps that are not proportional to m; the scaled copy is then drawn
                // through a bitmap span.
                float scaleWidth = (magnification - 1) * 1.5F;
                float scaleHeight = (magnification - 1) * 1.5F;
                matrix.postScale(scaleWidth, scaleHeight);
                Bitmap resizeBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                imageSpan = new ImageSpan(context, resizeBitmap, alignment);
            }
            // The span covers exactly the tag's characters, so the tag text stays in the builder
            // and is drawn as the image; matcher positions equal builder positions because the
            // builder starts as a copy of chart and setSpan changes no text.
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

        // Maps the short face names to drawables; any name not listed returns 0, which makeFaceTag
        // treats as no face. file must not be null.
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

        // Null or empty input gives "||", not the "|" that pipes gives for an empty list.
        if (ids == null || ids.isEmpty()) {
            return "||";
        }

        String[] idsArray = new String[ids.size()];

        for (int i = 0; i < idsArray.length; i++) {
            Object object = ids.get(i);

            // Servers, groups and participants contribute a bare id, files and folders
            // "serverId_id"; an element of any other type leaves its slot null.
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
        // Wraps the joined ids in outer pipes, as in "|3|1_7|" for group 3 and file 7 on server 1,
        // when getTokenString joins with the separator.
        ids_String = "|" + ids_String + "|";

        return ids_String;
    }

    // ---- The oldest generation's talk helpers (ui.main.message, db.TalkBizDao, service.io.MsgDService) ----

    /** Server id of an image tag, as "</image:101_1001.jpg>" gives 101. */
    public static int getServerID(String lexicon) {
        // The narrowing cast keeps only the low 32 bits, so a server id beyond int range comes
        // back changed.
        return (int) getImageServerID(lexicon);
    }

    /**
     * Splits a message around its tags of one kind ("image"): the text runs and the tags in
     * order, empty runs left out. "a</image:1_2.jpg>b" gives "a", the tag, "b".
     */
    public static java.util.List<String> getContents(String content, String mime) {
        java.util.List<String> list = new ArrayList<String>();
        if (content == null) {
            return list;
        }
        // Any mime other than "image" selects the face pattern. Unlike parseImage, empty content
        // returns an empty list rather than one empty string.
        String regex = "image".equals(mime) ? REGEX_IMAGE : REGEX_FACE;
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE).matcher(content);
        int last = 0;
        while (m.find()) {
            if (m.start() > last) list.add(content.substring(last, m.start()));
            list.add(m.group());
            last = m.end();
        }
        // Text after the last tag, or all of it when no tag is found, closes the list.
        if (last < content.length()) list.add(content.substring(last));
        return list;
    }

    /** A pushed message as the talk stores it, with its send state. */
    public static com.bradarel.model.TalkMsgInfo convertTalkMsg(com.bradarel.model.comm.SendInfoMsg msg, int state, String code) {
        com.bradarel.model.TalkMsgInfo info = new com.bradarel.model.TalkMsgInfo();
        info.setServerCode(code);
        info.setMsgId(msg.getMsgId());
        info.setTalkId(msg.getTalkId());
        info.setUserId(msg.getUserId());
        info.setUserName(msg.getUserName());
        info.setContent(msg.getContent());
        // The pushed sent time is read as epoch milliseconds by the Date constructor.
        info.setSentTime(new java.util.Date(msg.getSentTime()));
        info.setMsgType(msg.getMsgType());
        // state is the caller's send state; every other field is copied from msg, and code marks
        // which server the row belongs to.
        info.setMsgState(state);
        return info;
    }

    /** Ids between pipes, "|3|7|"; an empty or missing list gives "|". */
    private static String pipes(java.util.List<String> ids) {
        StringBuilder sb = new StringBuilder("|");
        for (String id : ids) sb.append(id).append('|');
        return sb.toString();
    }

    public static String getTalkBiz_ServerIdsStr(java.util.List<TalkBizServerInfo> list) {
        java.util.List<String> ids = new ArrayList<String>();
        if (list != null) for (TalkBizServerInfo i : list) ids.add(String.valueOf(i.getServerId()));
        return pipes(ids);
    }

    public static String getTalkBiz_GroupIdsStr(java.util.List<TalkBizGroupInfo> list) {
        java.util.List<String> ids = new ArrayList<String>();
        if (list != null) for (TalkBizGroupInfo i : list) ids.add(String.valueOf(i.getGroupId()));
        return pipes(ids);
    }

    public static String getTalkBiz_UserIdsStr(java.util.List<TalkBizParticipantInfo> list) {
        java.util.List<String> ids = new ArrayList<String>();
        if (list != null) for (TalkBizParticipantInfo i : list) ids.add(String.valueOf(i.getUserId()));
        return pipes(ids);
    }

    /** File ids of the talk; a file of another server than serverId is written serverId_fileId. */
    public static String getTalkBiz_FileIdsStr(java.util.List<TalkBizFileInfo> list, long serverId) {
        java.util.List<String> ids = new ArrayList<String>();
        if (list != null) {
            for (TalkBizFileInfo i : list) {
                // Ids on the talk's own server, or with server id 0, are written bare: with
                // serverId 5, files (5,7), (0,8) and (6,9) give "|7|8|6_9|".
                ids.add(i.getServerId() == serverId || i.getServerId() == 0 ? String.valueOf(i.getFileId())
                        : i.getServerId() + "_" + i.getFileId());
            }
        }
        return pipes(ids);
    }

    /** Folder ids of the talk, written as getTalkBiz_FileIdsStr writes files. */
    public static String getTalkBiz_FolderIdsStr(java.util.List<TalkBizFolderInfo> list, long serverId) {
        java.util.List<String> ids = new ArrayList<String>();
        if (list != null) {
            for (TalkBizFolderInfo i : list) {
                ids.add(i.getServerId() == serverId || i.getServerId() == 0 ? String.valueOf(i.getFolderId())
                        : i.getServerId() + "_" + i.getFolderId());
            }
        }
        return pipes(ids);
    }

    /**
     * The reminder row of a talk after message msg: the talk's last message, sender and members,
     * and its unread count (one more than before when countUp, else 0 as the talk is on
     * screen). A message the row already shows is a repeated delivery: the result then has
     * talkId 0 and must not be stored. A talk is a workshop when it has groups or other than two
     * participants.
     */
    public static com.bradarel.model.TalkRemindInfo getTalkRemindInfo(Context context, String code,
            com.bradarel.model.TalkRemindInfo old, com.bradarel.model.biz.TalkBizInfo talk,
            com.bradarel.model.comm.SendInfoMsg msg, boolean countUp) {
        com.bradarel.model.TalkRemindInfo info = new com.bradarel.model.TalkRemindInfo();
        // && binds before ||, so this returns the blank row both for a null msg and for an old row
        // that already holds this msg id.
        if (msg == null || old != null && old.getMsgId() == msg.getMsgId()) {
            return info;
        }
        info.setServerCode(code);
        info.setTalkId(msg.getTalkId());
        info.setMsgId(msg.getMsgId());
        // An existing row keeps its remind id across messages; a talk's first reminder takes the
        // message id.
        info.setRemindId(old != null ? old.getRemindId() : msg.getMsgId());
        info.setUserId(com.bradarel.logic.manage.LoginedUser.getId(context));
        info.setContent(msg.getContent());
        info.setMsgType(msg.getMsgType());
        info.setRemindTime(msg.getSentTime());
        // 0 marks the reminder unread; otherwise the current time records it as read now.
        info.setReadTime(countUp ? 0 : System.currentTimeMillis());
        info.setSenderId(msg.getUserId());
        info.setSenderName(msg.getUserName());
        // Counts up from the old row or from 0: an old count of 4 becomes 5 and a first message
        // gives 1, while countUp false resets the count to 0.
        info.setCount(countUp ? (old != null ? old.getCount() : 0) + 1 : 0);
        if (talk != null) {
            info.setTalkName(talk.getTalkName());
            info.setUsers(getTalkBiz_UserIdsStr(talk.getParticipantList()));
            info.setGroups(getTalkBiz_GroupIdsStr(talk.getGroupList()));
            java.util.List<String> names = new ArrayList<String>();
            if (talk.getParticipantList() != null) for (TalkBizParticipantInfo p : talk.getParticipantList()) names.add(p.getUserName());
            info.setUsersName(pipes(names));
            // The one names list is reused for each kind, so it is cleared before refilling; pipes
            // has already turned the previous contents into a string.
            names.clear();
            if (talk.getGroupList() != null) for (TalkBizGroupInfo g : talk.getGroupList()) names.add(g.getGroupName());
            info.setGroupsName(pipes(names));
            // Files and folders are set only when present, so an absent or empty list leaves those
            // fields at the new row's defaults rather than "|".
            if (talk.getFileList() != null && !talk.getFileList().isEmpty()) {
                info.setFiles(getTalkBiz_FileIdsStr(talk.getFileList(), talk.getServerId()));
                names.clear();
                for (TalkBizFileInfo f : talk.getFileList()) names.add(f.getFileName());
                info.setFilesName(pipes(names));
            }
            if (talk.getFolderList() != null && !talk.getFolderList().isEmpty()) {
                info.setFolders(getTalkBiz_FolderIdsStr(talk.getFolderList(), talk.getServerId()));
                names.clear();
                for (TalkBizFolderInfo f : talk.getFolderList()) names.add(f.getFolderName());
                info.setFoldersName(pipes(names));
            }
            int members = talk.getParticipantList() == null ? 0 : talk.getParticipantList().size();
            boolean groups = talk.getGroupList() != null && !talk.getGroupList().isEmpty();
            // Two participants and no groups make a one-to-one talk; one, three or more
            // participants, or any group, make a workshop.
            info.setWorkShop(groups || members != 2);
        } else {
            // Without talk data the row is named after the sender and lists the sender's id in
            // both member slots.
            info.setTalkName(msg.getUserName());
            info.setUsers("|" + msg.getUserId() + "|" + msg.getUserId() + "|");
        }
        return info;
    }

    /** Shows the text of image tags as a picture mark, so a reminder reads "[Picture]". */
    public static CharSequence replaceImageTag(String content, Context context) {
        if (content == null) {
            return "";
        }
        // quoteReplacement keeps a "$" or "\" in the localized mark literal instead of reading it
        // as a group reference; matching here ignores case.
        return Pattern.compile(REGEX_IMAGE, Pattern.CASE_INSENSITIVE).matcher(content)
                .replaceAll(Matcher.quoteReplacement(context.getString(R.string.talk_picture_mark)));
    }

    /**
     * A colleague's head icon by gender (2 male, 3 female) and online state (0 offline, drawn
     * faded; above 0 online).
     */
    public static void setUserHeader(int onlineState, int gender, android.widget.ImageView view) {
        // Any gender other than 3 gets the male icon. Both icons are the online drawables, so
        // offline is shown only through the 0.4 alpha, which a state of 0 or below triggers.
        view.setImageResource(gender == 3 ? R.drawable.account_female_online : R.drawable.account_male_online);
        view.setAlpha(onlineState > 0 ? 1f : 0.4f);
    }

    /** The same for a talk participant's sex (0 male, 1 female). */
    public static void setParticipantHeader(int onlineState, int sex, android.widget.ImageView view) {
        // sex 1 maps to gender 3, and any other value to 2.
        setUserHeader(onlineState, sex == 1 ? 3 : 2, view);
    }
}
