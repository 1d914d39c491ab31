package com.bradarel.utils;

/**
 * String keys and values used to drive the office viewer app; keys appear to travel as extras, so
 * each string must match the receiving app's spelling exactly, including case and spaces.
 */
public class WpsModel {
    /**
     * Keys for restricting capture of the displayed document.
     */
    public static final class security {
        /**
         * Screen shot forbid.
         * 禁止截屏
         */
        public static final String is_screen_shot_forbid = "isScreenshotForbid";
    }

    /**
     * Keys naming where the document is opened from and where it is saved to.
     */
    public static final class path {
        /**
         * OpenFile Path.
         * 打开文件路径
         */
        public static final String open_file = "OpenFile";
        /**
         * Save Path.
         * 保存路径
         */
        public static final String save_path = "SavePath";
    }

    /**
     * Serial number keys, with a separate key for the PC edition.
     */
    public static final class key {
        /**
         * Serial Number Other、
         * WPS序列号
         */
        public static final String serial_number_other = "SerialNumberOther";
        /**
         * WPS序列号电脑版
         */
        public static final String serial_number_other_pc = "SerialNumberOtherPc";
    }

    /**
     * Key carrying the current user's name to the viewer.
     */
    public static final class user {
        /**
         * 当前用户名
         */
        public static final String user_name = "UserName";
    }

    /**
     * Watermark keys; the column and row counts apply to the dense watermark layout.
     */
    public static final class mask {
        /**
         * WaterMaskText
         * 用户水印内容
         */
        public static final String water_mask_text = "WaterMaskText";
        /**
         * WaterTypeface
         * 用户水印字体
         */
        public static final String water_type_face = "WaterTypeface";
        /**
         * WaterMaskColor
         * 用户水印颜色
         */
        public static final String water_mask_color = "WaterMaskColor";
        /**
         * WaterMaskColCount
         * 用户密集水印列数
         */
        public static final String water_mask_col_count = "WaterMaskColCount";
        /**
         * WaterMaskRowCount
         * 用户密集水印行数
         */
        public static final String water_mask_row_count = "WaterMaskRowCount";
    }

    /**
     * 修订参数
     */
    public static final class revise {
        /**
         * 进入修订模式
         */
        public static final String enter_revise_mode = "EnterReviseMode";
        /**
         * 内容跟随修订修改布局
         */
        public static final String show_revie_wing_pane_right_default = "ShowReviewingPaneRightDefault";
        /**
         * 显示最终状态，不显示标记
         */
        public static final String revision_no_markup = "RevisionNoMarkup";
    }

    /**
     * 初始化
     */
    public static final class init {
        /**
         * Screen Orientation
         * 屏幕方向
         */
        public static final String screen_orientation = "ScreenOrientation";

        /*
         * 文档播放相关
         */
        /**
         * PagePlay
         * 打开ppt文件时，开启文档播放
         */
        public static final String page_play = "PagePlay";
        /**
         * AutoPlayInternal
         * 设置文档播放时幻灯片播放间隔
         */
        public static final String auto_play_internal = "AutoPlayInternal";
        /**
         * AutoPlay
         * 控制ppt文档播放中时，是否自动播放
         */
        public static final String auto_play = "AutoPlay";
        /**
         * AutoJump
         * 控制ppt文档播放结束后是否自动退出
         */
        public static final String auto_jump = "AutoJump";

        /*
         * 缩放、定位相关
         */
        /**
         * View scale.
         * 缩放比例
         */
        public static final String view_scale = "ViewScale";
        /**
         * View scale X.
         * 缩放X
         */
        public static final String view_scale_x = "ViewScrollX";
        /**
         * View scale Y.
         * 缩放Y
         */
        public static final String view_scale_y = "ViewScrollY";
        /**
         * View progress.
         * 滚动比例
         */
        public static final String view_progress = "ViewProgress";
        /**
         * zoom
         * 缩放比例
         */
        public static final String zoom = "zoom";

        /**
         * Ignore Import Roaming
         * 忽略导入漫游的标志
         */
        public static final String ignore_import_roaming = "IgnoreImportRoaming";
    }

    /**
     * 保存、关闭参数
     */
    public static final class file {
        /**
         * Cache file invisible
         * 缓存文件
         */
        public static final String cache_file_invisible = "CacheFileInvisible";
        /**
         * Clear buffer after saving
         * 保存后清除缓存
         */
        public static final String clear_buffer = "ClearBuffer";
        /**
         * Clear file after saving
         * 保存后删除文件
         */
        public static final String clear_file = "ClearFile";
        /**
         * Clear trace after saving
         * 保存后恢复修订模式
         */
        public static final String clear_trace = "ClearTrace";
    }

    /**
     * WPS调用公共广播方式
     */
    public static final class broadcast {
        /**
         * 第三方包名。
         * {@link Package#NORMAL}、{@link Package#ENTERPRISE}、{@link Package#YOZO}
         */
        public static final String third_package = "ThirdPackage";
        /**
         * 发送保存成功广播。值为["true","false"]
         */
        public static final String send_save = "SendSaveBroad";
        /**
         * 发送关闭成功广播。值为["true","false"]
         */
        public static final String send_close = "SendCloseBroad";
        /**
         * 接收Home按键广播。值为["true","false"]
         */
        public static final String key_home = "HomeKeyDown";
        /**
         * 接收Back按键广播。值为["true","false"]
         */
        public static final String key_back = "BackKeyDown";
    }

    /**
     * 打开文档方式
     */
    public static final class open {
        /**
         * The value for this key must be one of the four mode strings below; note that the edit
         * value contains a space.
         */
        public static final String mode = "OpenMode";// Normal, Edit Mode, ReadMode, ReadOnly
        public static final String mode_normal = "Normal";
        /**
         * The space is part of the value, so trimming or camel-casing it would change the mode
         * sent.
         */
        public static final String mode_edit = "Edit Mode";
        public static final String mode_read = "ReadMode";
        public static final String mode_read_only = "ReadOnly";
    }

    /**
     * Package names of the supported office apps; the third package broadcast key refers to these.
     */
    public static class Package {
        public static final String NORMAL = "cn.wps.moffice_eng";
        public static final String ENTERPRISE = "com.kingsoft.moffice_pro";
        public static final String YOZO = "com.yozo.office";
    }


    /**
     * Entry activities matching the Package constants one to one; NORMAL and ENTERPRISE share the
     * same activity name under different packages.
     */
    public static class Class {
        public static final String NORMAL = "cn.wps.moffice.documentmanager.PreStartActivity2";
        public static final String ENTERPRISE = "cn.wps.moffice.documentmanager.PreStartActivity2";
        public static final String YOZO = "com.yozo.DispatchActivity";
    }

    /**
     * Keys and actions seen on the receiving side; the view scale, scroll and progress keys use
     * the same strings as the init keys, so a position read back can be passed in again unchanged.
     */
    public static class receiver {
        /**
         * package name.
         * 第三方包名
         */
        public static final String key_third_party_package = "ThirdPartyPackage";
        /**
         * Save the broadcast action.
         * 保存广播Action
         */
        public static final String action_save = "cn.wps.moffice.file.save";
        /**
         * Close the broadcast action.
         * 关闭广播Action
         */
        public static final String action_close = "cn.wps.moffice.file.close";
        /**
         * Save as.
         * 另存为
         */
        public static final String key_save_as = "SaveAs";
        /**
         * Current path.
         * 当前文档路径
         */
        public static final String key_current_path = "CurrentPath";
        /**
         * View zoom.
         * 当前缩放比例
         */
        public static final String key_view_scale = "ViewScale";
        /**
         * View zoom X
         * 当前缩放X
         */
        public static final String key_view_scale_x = "ViewScrollX";
        /**
         * View zoom Y
         * 当前缩放Y
         */
        public static final String key_view_scale_y = "ViewScrollY";
        /**
         * View scroll.
         * 当前滚动比例
         */
        public static final String key_view_progress = "ViewProgress";
        /**
         * After saving
         * action存盘
         */
        public static final String action_save_after = "cn.wps.moffice.broadcast.AfterSaved";
        /**
         * After closing
         * action关闭
         */
        public static final String action_close_after = "cn.wps.moffice.broadcast.AfterClosed";
        /**
         * Triggered.
         * WPS触发activity的onResume
         */
        public static final String action_wps_resume = "cn.wps.moffice.activity.onResume";
        /**
         * Triggered.
         * WPS触发activity的onPause
         */
        public static final String action_wps_pause = "cn.wps.moffice.activity.onPause";
        /**
         * When this moment the successful connection Mode, to see the status
         * 此时slave模式成功连接的时候，查看状态
         */
        public static final String action_third_agent_connected = "cn.wps.moffice.agent.connected";
        /**
         * Click the Home key will send a broadcast
         * 点击home键会发送的广播
         */
        public static final String action_home = "com.kingsoft.writer.home.key.down";
        /**
         * Press the Back key, send the broadcast
         * 点击Back键会发送的广播
         */
        public static final String action_back = "com.kingsoft.writer.back.key.down";
    }
}
