package com.bradarel.activity.utils;

import android.content.Context;

import com.bradarel.Constant;
import com.bradarel.model.LoginBiz;
import com.bradarel.model.Settings;
import com.bradarel.model.biz.BaseBizExInfo;
import com.bradarel.preferences.AuthorizationConfig;
import com.bradarel.preferences.BasicSetting;
import com.bradarel.preferences.Servers;
import com.bradarel.webservice.NetWorkValidator;

import java.util.ArrayList;
import java.util.Iterator;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class UIHelper {

    /**
     * 是否开启仅WiFi下使用且当前不是WiFi网络
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isWiFiOn(Context context) {
        // True only when WiFi-only is switched on and the current network is not WiFi.
        return BasicSetting.isSettingWifi(context) && !NetWorkValidator.isWifiNetWork(context);
    }

    /**
     * 是否开启外链
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isExternalOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        // Only the exact value 1 counts as enabled.
        return settings.getFeature().getExternal() == 1;
    }

    /**
     * 是否开启流程
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isProcessOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        // Process values 1 and 2 both count as enabled; any other value means off.
        return settings.getFeature().getProcess() == 1 || settings.getFeature().getProcess() == 2;
    }

    /**
     * 是否开启临时文件夹通知
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isNotifyOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isTemp_file_folder_notify();
    }

    /**
     * 是否开启邮件
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isEmailOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        // Any positive email value counts as enabled.
        return settings.getFeature().getEmail() > 0;
    }

    /**
     * 是否显示团队文档
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isTeamFilesOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isShow_company_root();
    }

    /**
     * 是否显示我的文档
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isMineFilesOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isShow_my_root();
    }

    /**
     * 是否开启 分享至第三方 图标
     *
     * @param context Context
     * @return boolean
     */
    public static boolean isShareToOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return !settings.getSetting().isDisable_social_app();
    }

    /**
     * 行业标签控制中的 权限申请
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isAuthorizationApplyOn(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isAuthorization_menu();
    }

    /**
     * 行业中是否开启 协作空间
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isCooperation(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isCooperation();
    }

    /**
     * 协作空间中-聊天分享文档
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isWorkshopShareFile(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isWorkshop_share_file();
    }

    /**
     * 即时聊天分享文档
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isTalkShareFile(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isTalk_share_file();
    }

    /**
     * 是否有聊天
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isTalk(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getFeature().getTalk() == 1;
    }

    /**
     * 是否显示在线列表
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isOnlineList(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isShow_online_list();
    }

    /**
     * 是否显示好友在线状态
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isOnlineState(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isShow_online_state();
    }

    /**
     * 开启pdf电子签章
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isOnSingPDF(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isSign_file();
    }

    /**
     * 是否开启预览内容安全
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isPreviewSecurity(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isPreview_content_security();
    }

    /**
     * 试用账号中(手机端)
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isTrailPhone(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.getSetting().isPhone_trail();
    }

    /**
     * 是否自动登录开关
     *
     * @param context Context 内容
     * @return boolean
     */
    public static boolean isAutoLogin(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        return settings.setting.show_auto_login;
    }

    /**
     * 登录提示信息
     *
     * @param context Context 内容
     * @return String
     */
    public static String loginRemindText(Context context) {
        Settings settings = Servers.getSettings(Servers.code(context), context);
        // Returns the text only when open_login_remind is exactly 1; otherwise the result is null,
        // and callers must handle that.
        if (settings.getSetting().getOpen_login_remind() == 1) {
            return settings.getSetting().getLogin_remind_content();
        }
        return null;
    }

    /**
     * 判断机密状态 true:机密状态  false:非机密状态
     *
     * @param rights 权限
     * @return boolean
     */
    public static boolean secret(int rights) {
        // Bit 0x100000 marks the confidential state independently of the other permission bits, so
        // callers strip it with secretFilter before comparing exact values.
        return (rights & 0x100000) == 0x100000;
    }

    /**
     * 获取工作区权限(过滤机密位)
     *
     * @param rights 权限
     * @return int
     */
    public static int secretFilter(int rights) {
        // Subtraction is only reached when bit 0x100000 is set, so the result never goes negative;
        // e.g. 0x100010 becomes 0x10.
        return UIHelper.secret(rights) ? rights - 0x100000 : rights;
    }

    /**
     * 上传权限
     *
     * @param pId     父容器Id
     * @param rights  权限
     * @param code    服务代码
     * @param context Context
     * @return boolean
     */
    public static boolean isUploadRights(long pId, int rights, String code, Context context) {
        // The confidential bit is removed first so that the exact match against 2048 below still
        // holds for confidential items.
        rights = UIHelper.secretFilter(rights);
        // Negative pIds are virtual roots and ignore the rights argument: -1 reads bit 1 of the
        // logged-in account's own rights, with no account meaning no upload; -2 always allows; -3
        // always denies.
        if (pId == -1L) {    //团队文档
            LoginBiz.LoginAccountInfo account = AuthorizationConfig.account(code, context);
            int access = account != null ? account.rights : 0;
            return (access & 1) != 0;
        } else if (pId == -2L) { //我的文档
            return true;
        } else if (pId == -3L) { //项目文档
            return false;
        } else if (rights == 2048) {
            return true;
        } else {
            return (rights & 0x10) == 0x10;
        }
    }

    /**
     * 是否只显示预览
     *
     * @param rights 权限
     * @return boolean
     */
    public static boolean onlyPreviewRights(int rights) {
        rights = UIHelper.secretFilter(rights);
        boolean result = false;
        // After the 0x100000 bit is removed, only the exact values 0, 1, 4 and 6 count as
        // preview-only; any other combination, such as 5, returns false.
        if (rights == 0) {
            result = true;
        } else if (rights == 1) {
            result = true;
        } else if (rights == 4) {
            result = true;
        } else if (rights == 6) {
            result = true;
        }
        return result;
    }

    /**
     * 复制权限
     *
     * @param biz 数据信息
     * @return boolean
     */
    public static boolean copyRights(ArrayList<BaseBizExInfo> biz) {
        // Passes only if every item passes; an empty list returns true. Each item needs the exact
        // value 2048, or both bit 8 and bit 0x20.
        boolean result = true;
        for (BaseBizExInfo t : biz) {
            int rights = UIHelper.secretFilter(t.getRights());
            boolean read = rights == 2048;
            boolean download = (rights & 8) == 8;
            boolean upload = (rights & 0x20) == 0x20;
            if (read || (download && upload)) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * 移动权限
     *
     * @param biz 数据信息
     * @return boolean
     */
    public static boolean moveRights(ArrayList<BaseBizExInfo> biz) {
        boolean result = true;
        for (BaseBizExInfo t : biz) {
            int rights = UIHelper.secretFilter(t.getRights());
            boolean read = rights == 2048;
            boolean download = (rights & 8) == 8;
            boolean upload = (rights & 0x20) == 0x20;
            boolean deleteRecycle = (rights & 0x80) == 0x80;
            if (read || (download && upload && deleteRecycle)) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * 删除权限(流入移动到回收站操作)
     *
     * @param biz 数据信息
     * @return boolean
     */
    public static boolean deleteRights(ArrayList<BaseBizExInfo> biz) {
        // An empty list returns true; the first item that is neither 2048 nor carrying bit 0x80
        // makes the result false.
        boolean result = true;
        for (BaseBizExInfo t : biz) {
            int rights = UIHelper.secretFilter(t.getRights());
            boolean read = rights == 2048;
            boolean deleteRecycle = (rights & 0x80) == 0x80;
            if (read || deleteRecycle) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * 下载权限
     *
     * @param biz 数据信息
     * @return boolean
     */
    public static boolean downloadRights(ArrayList<BaseBizExInfo> biz) {
        // An empty list returns true; each item needs the exact value 2048 or bit 8.
        boolean result = true;
        for (BaseBizExInfo t : biz) {
            int rights = UIHelper.secretFilter(t.getRights());
            boolean read = rights == 2048;
            boolean download = (rights & 8) == 8;
            if (read || download) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * 判断是否为文件
     *
     * @param biz 数据信息
     * @return boolean
     */
    public static boolean files(ArrayList<BaseBizExInfo> biz) {
        // An empty list is treated as "not files", unlike the rights checks above, which return
        // true when empty.
        if (biz.isEmpty()) {
            return false;
        }

        boolean result = true;
        for (BaseBizExInfo t : biz) {
            // Every item must have fType 1; one item of any other type makes the result false.
            if (t.getfType() == Constant.Doc.DOC_TYPE_FILE) {
                continue;
            }
            result = false;
            break;
        }
        return result;
    }

    /**
     * 是否是旧版权限
     *
     * @param code    服务代码
     * @param context Context
     * @return boolean
     */
    public static boolean isOldRights(String code, Context context) {
        Settings settings = Servers.getSettings(code, context);
        // A null Settings for this code counts as the new rights model.
        return settings != null && settings.getSetting().isOld_right();
    }

    /**
     * 适配旧版权限
     *
     * @param rights  权限
     * @param code    服务代码
     * @param context Context
     * @return int
     */
    public static int makeRights(int rights, String code, Context context) {
        Settings settings = Servers.getSettings(code, context);
        boolean isOldRights = settings != null && settings.getSetting().isOld_right();
        // Only the six listed old values are mapped; any other value, and every value when the old
        // model is off, is returned unchanged. E.g. old 16 becomes 2048 and old 8 becomes 1022.
        if (isOldRights) {
            switch (rights) {
                case 4:
                    return 1;
                case 32:
                    return 6;
                case 1:
                    return 270;
                case 2:
                    return 510;
                case 8:
                    return 1022;
                case 16:
                    return 2048;
                default:
                    break;
            }
        }
        return rights;
    }

    /**
     * 适配旧版权限
     *
     * @param rights 权限
     * @param isOld  是否旧版本
     * @return int
     */
    public static int makeRights(int rights, boolean isOld) {
        // Uses the same table as the overload above, but the caller decides whether the old model
        // applies. Keep the two tables in step.
        if (isOld) {
            switch (rights) {
                case 4:
                    return 1;
                case 32:
                    return 6;
                case 1:
                    return 270;
                case 2:
                    return 510;
                case 8:
                    return 1022;
                case 16:
                    return 2048;
                default:
                    break;
            }
        }
        return rights;
    }

    /**
     * 组装Html数据
     *
     * @param content 内容
     * @return String
     */
    public static String toHtml(String content) {
        Document doc = Jsoup.parse(content);
        Element head = doc.head();
        // A viewport meta tag is added to the head that Jsoup builds, so a WebView lays the page
        // out at device width.
        head.append("<meta name='viewport' content='width=device-width, initial-scale=1.0', charset='UTF-8'>");
        return doc.html();
    }

    /**
     * 组装Html数据
     *
     * @param html 内容
     * @return String
     */
    public static String makeHtml(String html) {
        // Newlines become <br>, then tabs and spaces become &nbsp;. This keeps plain-text layout
        // when the result is rendered as HTML. Any markup already in the input is left in place.
        html = html.replace("\n", "<br>");
        html = html.replace("\t", "&nbsp;");
        html = html.replace(" ", "&nbsp;");
        return "<div style='width:100%; text-align:left; margin-left:2px; color:#333333; font-size:16px'>" + html + "</div>";
    }

    /**
     * 是否有下载权限
     *
     * @param rights Rights
     * @return boolean
     */
    public static boolean isDownloadRights(int rights) {
        // 510 and 1022 are matched as exact values before the mask. Both have bit 8 clear, so the
        // bit test alone would reject them. These are the values makeRights produces from old
        // values 2 and 8.
        if (rights == 510) {
            return true;
        }
        if (rights == 1022) {
            return true;
        }
        if (rights == 2048) {
            return true;
        }
        return (rights & 8) == 8;
    }

    /**
     * 是否有编辑权限
     *
     * @param rights Rights
     * @return boolean
     */
    public static boolean isEditRights(int rights) {
        // 510, 1022 and 2048 are exact matches here as well. 510 and 1022 do carry bit 0x40, but
        // 2048 does not, so 2048 needs this explicit check.
        if (rights == 510) {
            return true;
        }
        if (rights == 1022) {
            return true;
        }
        if (rights == 2048) {
            return true;
        }
        return (rights & 0x40) == 0x40;
    }
}
