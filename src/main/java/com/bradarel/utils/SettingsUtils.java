/*
 * Answers feature and permission questions for a server connection by reading one field, or a
 * small combination of fields, from the Settings that Preferences.Connect stores per connection.
 * Methods taking only a Context use the connection whose code Preferences.Connect.code returns.
 * Methods that also take a code ask about that connection, so any stored server can be queried.
 * Nothing is kept here: every call looks the settings up again, so a change saved in Preferences
 * shows on the next call. Some answers are derived rather than read directly: bit tests, exact
 * numeric matches, file-name suffix matches and fallbacks for absent third-party login ids.
 */
package com.bradarel.utils;

import android.content.Context;

import com.bradarel.Constant;
import com.bradarel.app.Preferences;
import com.bradarel.core.http.ConnectInfo;
import com.bradarel.model.Settings;

import java.util.ArrayList;
import java.util.Locale;

public class SettingsUtils {

    /**
     * Settings of the connection currently selected in preferences. The code is resolved again on
     * each call, so a switch of connection is picked up at once.
     */
    private static Settings settings(Context context) {
        return settings(Preferences.Connect.code(context), context);
    }

    /**
     * Settings of the connection identified by code. Every code-taking query in this class goes
     * through this method or through the same Preferences call directly.
     */
    private static Settings settings(String code, Context context) {
        return Preferences.Connect.getSettings(code, context);
    }

    public static boolean isFreeServer(Context context) {
        String code = Preferences.Connect.code(context);
        Settings settings = settings(context);
        // True when the server marks itself as a demo server, or when the current connection code
        // equals one fixed code, whatever that connection's settings say.
        return (settings.setting.demo_server) || ("yhz".equals(code));
    }

    public static boolean isEnableAppWaterMark(Context context) {
        return settings(context).setting.show_app_watermark;
    }

    public static boolean isEnablePersistentPassword(Context context) {
        // Inverted because the server stores a disabling flag: a true disable_save_user_info means
        // the password is not kept.
        return !settings(context).setting.disable_save_user_info;
    }

    public static boolean isEnableAutoLogin(Context context) {
        return settings(context).setting.show_auto_login;
    }

    public static boolean isEnableCaptchaLogin(Context context) {
        return settings(context).setting.login_verify_img;
    }

    public static boolean isEnableSmsCaptchaLogin(Context context) {
        return settings(context).setting.login_sms_verify;
    }

    /**
     * Reads the settings of the given connection, not the current one.
     */
    public static boolean isEditOn(String code, Context context) {
        Settings settings = Preferences.Connect.getSettings(code, context);
        // Masks fileFeatures with FILE_EDIT_MOBILE and compares the result with the mask. The
        // answer is true only when every bit of that constant is set; other bits in fileFeatures
        // do not affect it.
        return (settings.feature.fileFeatures & Constant.Doc.ServiceFeature.FILE_EDIT_MOBILE) == Constant.Doc.ServiceFeature.FILE_EDIT_MOBILE;
    }

    public static boolean isPreviewOn(String code, Context context) {
        Settings settings = settings(code, context);
        // Both values must match exactly: feature.preview must be 1 and setting.preview must be 2.
        // Any other pair, such as 1 and 1, turns preview off.
        return settings.feature.preview == 1 && settings.setting.preview == 2;
    }

    public static boolean isInterestOn(Context context) {
        return settings(context).setting.show_followed_files;
    }

    public static boolean isFavoriteOn(Context context) {
        return settings(context).setting.show_my_favorite;
    }

    public static boolean isShareFilesOn(Context context) {
        return settings(context).setting.colleague_files;
    }

    public static boolean isExternalOn(Context context) {
        // Only the exact value 1 counts as on.
        return settings(context).feature.external == 1;
    }

    public static boolean isMineFilesOn(Context context) {
        return settings(context).setting.show_my_root;
    }

    public static boolean isTeamFilesOn(Context context) {
        return settings(context).setting.show_company_root;
    }

    public static boolean isProcessOn(Context context) {
        int process = settings(context).feature.process;
        // Either of two process values counts as on; any other value, including 0, is off.
        return process == Constant.Doc.ServiceFeature.PROCESS_DEMO || process == Constant.Doc.ServiceFeature.PROCESS_FUNCTION;
    }

    public static boolean isNotifyOn(Context context) {
        return settings(context).setting.temp_file_folder_notify;
    }

    public static boolean isEmailOn(Context context) {
        // Any positive value counts as on; 0 or a negative value is off.
        return settings(context).feature.email > 0;
    }

    public static boolean isEnableOffLineBrowser(String code, Context context) {
        boolean feature = settings(code, context).setting.offline_browser;
        boolean ldap = false;
        ConnectInfo connect = Preferences.Connect.getConnect(code, context);
        // Offline browsing is on when the setting allows it or when the connection's mode is
        // anything but 0. A connection not found in preferences counts as mode 0, so then only the
        // setting decides.
        if (connect != null && connect.mode != 0) {
            ldap = true;
        }
        return ldap || feature;
    }

    public static boolean isSecurityDocument(String code, Context context) {
        return settings(code, context).setting.document_security;
    }

    public static boolean isAuthorizationApplyOn(Context context) {
        return settings(context).setting.authorization_menu;
    }

    public static boolean isCooperation(Context context) {
        return settings(context).setting.cooperation_android_ios;
    }

    public static boolean isWorkshopShareFile(Context context) {
        return settings(context).setting.workshop_share_file;
    }

    public static boolean isOnSingPDF(Context context) {
        return settings(context).setting.sign_file;
    }

    public static boolean isEnableSigning(Context context) {
        // Checks the settings of all stored connections and returns true at the first one that
        // allows signing. With nothing stored, the loop does not run and the result is false. The
        // overload below asks about one connection only.
        for (Settings settings : Preferences.Connect.getSettings(context)) {
            if (settings.setting.signing) return true;
        }
        return false;
    }

    public static boolean isEnableSigning(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.signing;
    }

    public static boolean isPreviewSecurity(Context context) {
        return settings(context).setting.preview_content_security;
    }

    public static boolean isTrailPhone(Context context) {
        Settings setting = settings(context);
        return setting.setting.phone_trail;
    }

    public static String loginRemindText(Context context) {
        Settings setting = settings(context);
        // The text is returned only when open_login_remind is exactly 1; otherwise the result is
        // null, which callers must treat as no reminder.
        if (setting.setting.open_login_remind == 1) {
            return setting.setting.login_remind_content;
        }
        return null;
    }

    public static String getPreviewContext(String code, Context context) {
        Settings setting = settings(code, context);
        return setting.setting.preview_context;
    }

    public static boolean isNormalSearchDoc(String code, Context context) {
        Settings setting = settings(code, context);
        return setting.setting.old_search;
    }

    /** Searches through the server's search service unless its old search is on. */
    public static boolean isEsSearchDoc(String code, Context context) {
        return !isNormalSearchDoc(code, context);
    }

    /**
     * The match is a plain suffix test, so an entry without a dot also matches longer names ending
     * in the same letters.
     */
    public static boolean isSupportThumbnail(String filename, String code, Context context) {
        Settings setting = settings(code, context);
        ArrayList<String> list = setting.preview_format.thumbnail;
        // With no thumbnail formats configured, no file gets a thumbnail.
        if (list == null || list.isEmpty()) return false;
        // toLowerCase() uses the default locale, while postfixes are compared unchanged, so list
        // entries must be lowercase to match. Example: "Report.PDF" becomes "report.pdf", which
        // matches ".pdf" but never "PDF".
        filename = filename.toLowerCase();
        for (String postfix : list) {
            if (filename.endsWith(postfix)) return true;
        }
        return false;
    }

    public static boolean isOAuthLogin(Context context) {
        return settings(context).setting.use_oauth_in_client;
    }

    public static String getOAuthLoginUrl(Context context) {
        // Returns setting.detect exactly as stored, with no fallback when it is absent.
        return settings(context).setting.detect;
    }

    /**
     * 返回已授权的第三方登录列表（不含扫码登录）
     */
    public static ArrayList<Settings.AuthorizedLogin> getOAuthAuthorizedLoginList(Context context) {
        Settings settings = settings(context);
        ArrayList<Settings.AuthorizedLogin> list = new ArrayList<>();
        // Always returns a new list, empty rather than null when the server sends no logins, so
        // callers can iterate without a check.
        if (settings.oauth_list == null || settings.oauth_list.isEmpty()) {
            return list;
        }
        for (Settings.AuthorizedLogin oauth : settings.oauth_list) {
            // Entries without a type are dropped along with the scan-code entry; the remaining
            // entries keep the server's order.
            if (oauth.type == null || oauth.type.equals("scanCode")) continue;
            list.add(oauth);
        }
        return list;
    }

    /**
     * 是否支持扫码登录
     */
    public static boolean isLoginByQRCode(Context context) {
        return settings(context).setting.qr_code_login;
    }

    public static boolean isEnableModifyPassword(Context context) {
        return settings(context).setting.modify_password;
    }

    /**
     * 是否显示密级文件名称
     */
    public static boolean isDownloadSecretName(Context context) {
        return settings(context).setting.download_secret_name;
    }

    /**
     * 是否显示组织架构图
     */
    public static boolean isShowOrganizationTree(Context context) {
        return settings(context).setting.show_organization_tree;
    }

    /**
     * 是否启用角色
     */
    public static boolean isEnableRole(Context context) {
        return settings(context).setting.share_role;
    }

    /**
     * 是否启用联系人组
     */
    public static boolean isEnableContactGroup(Context context) {
        return settings(context).setting.use_contact;
    }

    /**
     * DWG预览类型，未设置时为 1
     */
    public static int getDWGPreviewType(String code, Context context) {
        Settings settings = settings(code, context);
        int type = settings.setting.dwg_preview_type;
        // Example: a stored 0 returns 1, and a stored 3 returns 3.
        return type == 0 ? 1 : type;
    }

    /**
     * 是否启用全文检索
     */
    public static boolean isSearchContent(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.search_content;
    }

    /**
     * Takes Context first and filename second, the reverse of the order in the code-taking
     * methods. A multi_edit_type of 0 turns multi-edit off whatever formats are listed. Otherwise
     * the lowercased name is tested against each listed suffix, so "Plan.DOCX" matches "docx".
     */
    public static boolean isSupportMultiEdit(Context context, String filename) {
        Settings settings = settings(context);
        if (settings.setting.multi_edit_type == 0 || settings.preview_format.multiEdit == null
                || settings.preview_format.multiEdit.isEmpty()) return false;
        for (String postfix : settings.preview_format.multiEdit) {
            if (filename.toLowerCase(Locale.getDefault()).endsWith(postfix)) return true;
        }
        return false;
    }

    /**
     * 是否启用加密下载
     */
    public static boolean isEnableEncryptionDownload(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.download_encryption;
    }

    /**
     * 外链是否禁止水印
     */
    public static boolean isDisabledExternalWatermark(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.external_setting_disabled_watermark;
    }

    /**
     * 外链是否禁止创建用户
     */
    public static boolean isDisabledExternalAccessUser(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.external_setting_disabled_access_user;
    }

    /**
     * 是否禁止第三方社交工具
     */
    public static boolean isDisableSocialApp(String code, Context context) {
        Settings settings = settings(code, context);
        return settings.setting.disable_social_app;
    }

    /**
     * 是否启用分享权限控制
     */
    public static boolean isEnableShareRightsRestriction(String code, Context context) {
        Settings settings = Preferences.Connect.getSettings(code, context);
        return settings.setting.show_share_restriction;
    }

    /**
     * 是否启用即时消息：任一地址同时配置了 web 与 push 端口
     */
    public static boolean isEnableIM(Context context) {
        Settings setting = settings(context);
        // Settings without an address block or without an address list mean no IM.
        if (setting.address == null) return false;
        if (setting.address.address_list == null) return false;
        int local_web_port = setting.address.address_list.local_address.im_web_port;
        int local_push_port = setting.address.address_list.local_address.im_push_port;
        // A port of 0 counts as unconfigured. Example: local web port 8080 with push port 0 makes
        // local false, and the result then rests on the hostname and proxy entries.
        boolean local = (local_web_port != 0 && local_push_port != 0);

        int hostname_web_port = setting.address.address_list.hostname_address.im_web_port;
        int hostname_push_port = setting.address.address_list.hostname_address.im_push_port;
        boolean hostname = (hostname_web_port != 0 && hostname_push_port != 0);

        int proxy_web_port = setting.address.address_list.proxy_address.im_web_port;
        int proxy_push_port = setting.address.address_list.proxy_address.im_push_port;
        boolean proxy = (proxy_web_port != 0 && proxy_push_port != 0);

        return local || hostname || proxy;
    }

    /**
     * 禁止下载
     */
    public static boolean isDisabledDownload(Context context) {
        String download_disabled = settings(context).setting.download_disabled;
        if (download_disabled == null || download_disabled.isEmpty()) return false;
        // download_disabled is a string searched for the character '2' anywhere in it. For
        // example, "1,2" disables download, "1,3" does not, and null or empty never does.
        return download_disabled.contains(String.valueOf(2));
    }

    /**
     * 允许分享链接互传文件
     */
    public static boolean isEnableExchangeFile(Context context) {
        return settings(context).setting.exchange_file;
    }

    /**
     * 镜像同步是否设置
     */
    public static boolean isEnableMirror(Context context) {
        return settings(context).setting.mirror_sync_setting;
    }

    /**
     * 第三方登录：微信 AppId
     *
     * @return AppId
     */
    public static String getWechatAppId(Context context) {
        Settings setting = settings(context);
        // WeChat and DingTalk fall back to a fixed non-empty string when the server sends no id.
        // The QQ, WeChat Work and Feishu getters below fall back to an empty string instead, so an
        // emptiness test only detects the missing value for those.
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.wechat_app_id)) {
            return "YOUR_WECHAT_APP_ID";
        }
        return setting.third_part.wechat_app_id;
    }

    /**
     * 第三方登录：钉钉 AppId
     *
     * @return AppId
     */
    public static String getDingTalkAppId(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.ding_talk_app_id)) {
            return "YOUR_DINGTALK_APP_ID";
        }
        return setting.third_part.ding_talk_app_id;
    }

    /**
     * 第三方登录：QQ AppId
     *
     * @return AppId
     */
    public static String getQQAppId(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.qq_app_id)) {
            return "";
        }
        return setting.third_part.qq_app_id;
    }

    /**
     * 第三方登录：QQ AppKey
     *
     * @return AppKey
     */
    public static String getQQAppKey(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.qq_app_key)) {
            return "";
        }
        return setting.third_part.qq_app_key;
    }

    /**
     * 第三方登录：企业微信 AppId
     *
     * @return AppId
     */
    public static String getWechatWorkAppId(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.wechat_work_app_id)) {
            return "";
        }
        return setting.third_part.wechat_work_app_id;
    }

    /**
     * 第三方登录：企业微信 AgentId
     *
     * @return agentId
     */
    public static String getWechatWorkAgentId(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.wechat_work_agent_id)) {
            return "";
        }
        return setting.third_part.wechat_work_agent_id;
    }

    /**
     * 第三方登录：企业微信 Schema
     *
     * @return schema
     */
    public static String getWechatWorkSchema(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.wechat_work_schema)) {
            return "";
        }
        return setting.third_part.wechat_work_schema;
    }

    /**
     * 第三方登录：飞书 AppId
     *
     * @return AppId
     */
    public static String getFeiShuAppId(Context context) {
        Settings setting = settings(context);
        if (setting.third_part == null || TokenUtils.isEmpty(setting.third_part.fei_shu_app_id)) {
            return "";
        }
        return setting.third_part.fei_shu_app_id;
    }

    public static boolean isEnablePrintRights(String code, Context context) {
        // Reads the same stored settings as settings(code, context), through Preferences directly.
        Settings setting = Preferences.Connect.getSettings(code, context);
        return setting.setting.print_rights;
    }

    /**
     * 是否启用文件强制解锁
     */
    public static boolean isEnableForceUnlock(String code, Context context) {
        Settings setting = Preferences.Connect.getSettings(code, context);
        return setting.setting.force_unlock_file;
    }

}
