package com.bradarel;

/**
 * 自动生成的构建配置类，用于在应用运行时访问构建时设置的常量和变量
 *
 * 该类包含关于构建过程、应用版本信息以及特定构建变体的元数据信息
 */
public final class BuildConfig {
    /** 用于判断应用是否在DEBUG模式下构建，在production构建时应为false */
    public static final boolean DEBUG = false;
    /**
     * 应用包名，用于唯一标识应用包
     * 与AndroidManifest.xml文件中的applicationId关联
     */
    public static final String APPLICATION_ID = "com.bradarel";
    /** 构建类型，在这里指定为release（发布）版本 */
    public static final String BUILD_TYPE = "release";
    /** 版本代码，是一个整数值，用于应用内部追踪和更新管理 */
    public static final int VERSION_CODE = 4540;
    /** 版本名称，用于用户界面显示和外部版本跟踪 */
    public static final String VERSION_NAME = "4.5.4.0";
}
