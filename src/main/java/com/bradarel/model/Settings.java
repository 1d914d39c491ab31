/*
 * Holds the configuration a server sends, split into nested groups: switches, preview formats,
 * licensed features, custom folder names, addresses, third-party app ids and sign-in methods.
 * newEmptySettings builds a Settings in which every group object and the sign-in list exist, so a
 * caller can read a group without first testing it for null; code still stays null. Several groups
 * pair public fields with getters that only return them, so either way of reading gives the same
 * value. A newly built Setting has three flags true and everything else false, zero or null.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：功能列表数据。</p>
 */
public class Settings {
    public String code;//服务器标志码
    public Setting setting;//功能配置
    public PreviewFormat preview_format;//预览配置
    public Feature feature;//附加功能。
    public CustomFolder custom_folder;//自定义目录名。
    public Address address;//地址信息。
    public ThirdPart third_part;//第三方应用配置。
    /**
     * On a Settings made with new rather than newEmptySettings, this and every other group field
     * here start null.
     */
    public ArrayList<AuthorizedLogin> oauth_list;//授权登录方式列表。

    /**
     * These getters return the group object as held, so on a plain new Settings they return null.
     */
    public Setting getSetting() { return setting; }

    public Feature getFeature() { return feature; }

    public CustomFolder getCustom_folder() { return custom_folder; }

    public static Settings newEmptySettings() {
        //有些配置需要初始化为空实例，不然使用时需要进行空判断。
        Settings settings = new Settings();
        // Each group gets its own fresh instance, so two empty Settings never share a nested
        // object, and changing one leaves the other as it was.
        settings.setting = new Setting();
        settings.feature = new Feature();
        // PreviewFormat is created, but its lists stay null, so format checks still need a null
        // test.
        settings.preview_format = new PreviewFormat();
        settings.custom_folder = new CustomFolder();
        settings.address = new Address();
        settings.third_part = new ThirdPart();

        // Starts as an empty list rather than null, so a loop over sign-in methods runs zero times
        // instead of failing.
        settings.oauth_list = new ArrayList<>();
        return settings;
    }

    /**
     * 授权登录方式。
     */
    public static class AuthorizedLogin {
        public String type;//类型
        public String url;//授权登录链接 其中 aliApp: 支付宝直接返回授权token， 其余的为授权跳转链接
        public boolean use_web;//是否在APP内进行登录
        public String default_address;//是否为默认登录方式
    }

    /**
     * 第三方应用配置数据。
     */
    public static class ThirdPart {
        public String fei_shu_app_id;//飞书
        public String ding_talk_app_id;//钉钉
        public String qq_app_id;//qq登录
        public String qq_app_key;//qq登录
        public String wechat_app_id;//微信登录
        public String wechat_work_app_id;//企业微信
        public String wechat_work_agent_id;//企业微信agentId为空则不使用第三方APP直接打开
        public String wechat_work_schema;//企业微信 schema

        /**
         * All app ids, keys and the schema start null, even in an empty Settings.
         */
        public ThirdPart() {
        }
    }

    /**
     * 地址信息数据。
     */
    public static class Address {
        public String detect;//获取内网穿透地址 存在则进行中枢切换
        public String control_url;//中枢服务器地址
        public String only_office_server;//OnlyOffice 服务器地址
        /**
         * The Address constructor does not create this, so it starts null even in an empty
         * Settings.
         */
        public List address_list;//中枢服务器地址 ip和端口 与后台对接

        public static class List {
            /**
             * Each of the three entries starts null and may be absent, so each needs its own null
             * check before use.
             */
            public Item local_address;//仅限私有云 地址url 权限url均为空时用这个地址 
            public Item hostname_address;//仅限公有云 地址url 用于内网穿透
            public Item proxy_address;//仅限公有云 地址url 权限url均为空时用这个地址 

            public static class Item {
                public String host;//仅限私有云 地址url
                public int file_port;//仅限公有云
                public int push_port;//仅限公有云
                public int web_port;//仅限公有云
                /**
                 * Like the other ports, im_web_port and im_push_port are ints that read 0 when
                 * never set.
                 */
                public int im_web_port;
                public int im_push_port;
            }
        }

        public Address() {
        }
    }

    /**
     * 自定义目录数据。
     */
    public static class CustomFolder {
        // Getters as the middle generation (activity.utils.CustomNames) reads the names.
        public String getMy_files() { return my_files; }
        public String getMy_files_en() { return my_files_en; }
        public String getMy_favorite() { return my_favorite; }
        public String getMy_favorite_en() { return my_favorite_en; }
        public String getTeam_files() { return team_files; }
        public String getTeam_files_en() { return team_files_en; }
        public String getWorkshop() { return workshop; }
        public String getWorkshop_en() { return workshop_en; }
        public String getMobile_team_files() { return mobile_team_files; }
        public String getMobile_team_files_en() { return mobile_team_files_en; }
        public String getShare_files() { return share_files; }
        public String getShare_files_en() { return share_files_en; }
        public String getShared_links() { return shared_links; }
        public String getShared_links_en() { return shared_links_en; }
        public String getFollowed_files() { return followed_files; }
        public String getFollowed_files_en() { return followed_files_en; }
        public String getContacts() { return contacts; }
        public String getContacts_en() { return contacts_en; }
        /**
         * Twelve folder names, each with an _en twin below. The getters above cover nine pairs;
         * pc_disk, recycle_bin, exchange_files and their _en twins are reached only through the
         * fields. All start null, even in an empty Settings.
         */
        public String my_files;//我的文件 
        public String my_favorite;//我的收藏（新增）
        public String team_files;//团队文件 
        public String pc_disk;//pc承载盘 （新增）（桌面端分享简易或快速共享使用）
        public String workshop;//共享库 
        public String mobile_team_files;//分享团队文件 
        public String recycle_bin;//回收站 
        public String share_files;//共享文件 
        public String exchange_files;//交换文件
        public String shared_links;//外链 
        public String followed_files;//我的关注
        public String contacts;//常用联系人
        public String my_files_en;//我的文件 
        public String my_favorite_en;//我的收藏（新增）
        public String recycle_bin_en;//回收站 
        public String pc_disk_en;//pc承载盘 （新增）（桌面端分享简易或快速共享使用）
        public String workshop_en;//共享库 
        public String mobile_team_files_en;//分享团队文件 
        public String team_files_en;//团队文件 
        public String share_files_en;//共享文件 
        public String exchange_files_en;//交换文件
        public String shared_links_en;//外链 
        public String followed_files_en;//我的关注
        public String contacts_en;//常用联系人

        public CustomFolder() {
        }
    }

    /**
     * 附加功能数据。
     */
    public static class Feature {
        // Getters as the middle generation reads these features.
        public int getEmail() { return email; }
        public int getExternal() { return external; }
        public int getFileFeatures() { return fileFeatures; }
        public int getProcess() { return process; }
        public int getPreview() { return preview; }
        public int getTalk() { return talk; }
        /**
         * The getters above cover email, external, fileFeatures, process, preview and talk; every
         * other count, limit and time here is read straight from its field.
         */
        public int fileSize;//文件大小限制 
        public int preview;//文档预览(单位 M) 
        public int talk;//办公讨论(个) 
        public int talkReadState;//办公讨论读状态 为1表示服务器为私有云 
        public int talkWorkshopNum;
        public int external;//企业外链 
        public int email;//企业邮箱 
        public int task;//任务库 
        public int proxyDays;//代理余天数(天) 
        public int serviceDays;//服务余天数(天) 
        public int userNum;//用户数 
        public int partner;//伙伴数 
        public int isTrailVersion;//服务器类别，区分公有云和私有云 
        public int process;//审批流数量（如果是-1表示不限制）
        public long proxyTime;//代理到期时间 
        public long serviceTime;//服务到期时间 
        public int virtualDisk;//虚拟磁盘 
        public int statisticLog;//日志统计 
        public int externalRights;//外链权限 (1 [下载]；2 [下载][浏览]；3 [下载][浏览][上传])
        public int externalObject;//自定义外链对象数
        /**
         * An int switch rather than a boolean, so callers compare it with a number.
         */
        public int multiServer;//是否允许切换服务器 
        public long serverVersion; //服务器版本号
        public String serverVersionName; //服务器版本名

        /**
         * Sets nothing itself, so every count, limit and switch in Feature starts at 0, and
         * serverVersionName starts null.
         */
        public Feature() {
        }

        public int emailFeatures;//文件权限 -启用邮件
        public int fileFeatures;//文件权限 -匿名登陆
        public int previewFeatures;//(文档预览内容)在线编辑，批注，远程协作，自动保存历史，多人编辑
        public int externalFeatures;//外链功能 1.下载；2.下载、浏览；3.下载、浏览、上传
    }

    /**
     * 文档预览数据。
     */
    public static class PreviewFormat {
        /**
         * Every list here starts null, even inside an empty Settings, since the PreviewFormat
         * constructor creates none of them.
         */
        public ArrayList<String> officeServer;//4 OnlyOffice服务器格式支持 
        public ArrayList<String> download;//3  
        public ArrayList<String> image;//0  
        public ArrayList<String> video;//1  
        public ArrayList<String> thumbnail;//2  
        public ArrayList<String> multiEdit;//5 多人编辑格式支持
        public ArrayList<String> yqServer;//6 云启支持格式，如：图纸预览等

        public PreviewFormat() {
        }
    }


    /**
     * 功能配置数据。
     */
    public static class Setting {
        public boolean cooperation; //协作空间
        // Getters as the middle generation reads these settings.
        public boolean isAuthorization_menu() { return authorization_menu; }
        public boolean isCooperation() { return cooperation; }
        public boolean isDisable_social_app() { return disable_social_app; }
        public boolean isOld_right() { return old_right; }
        public int getPreview() { return preview; }
        public boolean isPhone_trail() { return phone_trail; }
        public boolean isPreview_content_security() { return preview_content_security; }
        public boolean isShow_company_root() { return show_company_root; }
        public boolean isShow_my_root() { return show_my_root; }
        public boolean isShow_online_list() { return show_online_list; }
        public boolean isShow_online_state() { return show_online_state; }
        public boolean isSign_file() { return sign_file; }
        public boolean isTalk_share_file() { return talk_share_file; }
        public boolean isTemp_file_folder_notify() { return temp_file_folder_notify; }
        public boolean isWorkshop_share_file() { return workshop_share_file; }
        public boolean isShow_person_email() { return show_person_email; }
        public boolean isShow_phone() { return show_phone; }
        public boolean isShow_role() { return show_role; }
        public int getOpen_login_remind() { return open_login_remind; }
        public String getLogin_remind_content() { return login_remind_content; }
        public String getExternal_link_name() { return external_link_name; }
        public String getExternal_link_name_en() { return external_link_name_en; }
        /**
         * The getters above cover 22 of this group's fields; old_search and the rest are read
         * straight from the public fields.
         */
        public boolean old_right;//开启老权限
        public boolean old_search;//开启老检索
        public int preview;//预览功能
        public int dwg_preview_type;//dwg预览 0.原dwg，1.mxweb，2.onlyoffice
        public boolean demo_server;//演示服务器
        public boolean mirror_sync_setting;//镜像同步设置展示
        /**
         * Initialised to true, so it stays on unless something sets it false; most other flags
         * here start false.
         */
        public boolean cooperation_android_ios = true;//移动端和微信端壳使用外网地址
        public boolean client_heart_beat;//开启和服务器进行心跳检测，为PC端使用
        public boolean ext_control_url;//开启外置中枢管理服务器
        public boolean phone_trail;//外线模式移动端试用账号
        public boolean share_role;//开启共享角色
        public boolean show_company_root; //是否显示企业根目录
        public boolean show_my_root; //是否显示个人根目录
        public boolean show_my_favorite; //是否显示我的收藏
        public boolean show_followed_files; //是否显示我的关注
        public boolean show_share_restriction; //是否显示共享限制
        public boolean show_role; //是否显示角色
        public boolean show_online_state; //是否显示在线状态
        public boolean show_phone;
        public boolean disable_social_app; //关闭第三方社交工具绑定
        public boolean show_app_watermark; //显示app模式
        public boolean show_online_list; //是否展示在线列表
        public boolean show_person_email; //是否展示个人邮箱
        public boolean use_contact; //应用权限时，是否使用常用联系人
        public boolean download_secret_name; //下载文件重命名
        //密级设置
        public boolean document_security; //是否开启密级
        public boolean download_encryption; //下载加密
        public String download_disabled; //暂不可下载提示词
        public boolean external_security; //是否开启外发密级审查
        public boolean show_organization_tree = true; //显示组织树 true/false
        public String detect; //地址检测接口
        public boolean disable_save_user_info;//本地保存账户和密码
        public boolean offline_browser;//离线浏览
        public boolean file_identity;//文件身份标识
        public boolean signing; //手写签批
        public boolean temp_file_folder_notify; //临时文件夹是否提示
        public boolean use_oauth_in_client; //在客户端内使用多方登录
        public boolean preview_content_security; //开启预览内容密级权限
        public boolean sign_file; //开启数字签名
        public boolean authorization_menu; //显示授权管理 true/false
        public boolean colleague_files; //显示共享同事
        /**
         * Starts at 0, which is neither of the two values the note lists, until it is set.
         */
        public int multi_edit_type; //1云文档，2在线编辑器
        public String ext_url;//扩展功能url
        public String external_link_name;//外链下载设置页面简介
        public String external_link_name_en;
        public String im_web_url; //im web 地址
        public String im_push_url;//im push 地址
        public boolean ssl_login;//是否开启ssl登录
        public boolean qr_code_login;//是否启用二维码登录
        public boolean login_verify_img;//是否需要使用验证码登录
        public boolean login_sms_verify;//是否需要使用短信验证码省略密码直接进行登录
        public String login_remind_content; //登录需要同意用户协议
        /**
         * An int flag, not a boolean; the note gives 1 for on and 0 for off, and 0 is also its
         * default.
         */
        public int open_login_remind; //登录需要同意用户协议（1开启，0关闭）
        public String server_code;//默认服务器标志，如果不存在则使用权限地址进行同步
        public long server_id;//默认服务器id
        public String server_name; //默认服务器名称，用于显示
        public boolean menu_redirect;
        public String menu_url;
        public String role_name;
        /**
         * role_name pairs with an _en field, in the same way as the custom folder names.
         */
        public String role_name_en;
        public boolean search_content;
        public String preview_context; //预览内容
        @Deprecated
        public boolean preview_server; //使用yq预览服务器
        public boolean talk_share_file;
        public boolean workshop_share_file;
        public boolean exchange_file;
        public boolean link;
        public boolean modify_password;
        public boolean print_rights; //打印权限
        /**
         * Carry the same two switch names as ExternalBasicConfigResult.Data, held here as part of
         * the general settings.
         */
        public boolean external_setting_disabled_watermark;
        public boolean external_setting_disabled_access_user;
        /**
         * Along with show_organization_tree and cooperation_android_ios, this is one of the only
         * three fields in this group that start true.
         */
        public boolean show_auto_login = true;//is auto login
        public boolean force_unlock_file;


        /**
         * Adds nothing to the field initialisers, so a new Setting has exactly three true flags,
         * and the rest are false, 0 or null.
         */
        public Setting() {
        }
    }
}
