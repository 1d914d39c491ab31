package com.bradarel.utils;

/**
 * Activity跳转传递参数名称管理类
 */
public class ParamNames {
    /**
     * 节点或文档类型
     */
    public static final String DATA_TYPE = "data_type";

    /**
     * 节点或文档父zid
     */
    public static final String DATA_PARENT_ID = "data_parentId";

    /**
     * 文档版本号
     */
    public static final String DATA_VERSION = "data_version";

    /**
     * 文档名称
     */
    public static final String DATA_NAME = "data_name";

    /**
     * 业务参数
     */
    public static final String DATA_CODE = "data_code";

    /**
     * 安全距离路径
     */
    public static final String DATA_PATH = "data_path";

    /**
     * ZID
     */
    public static final String DATA_FID = "data_fId";
}
