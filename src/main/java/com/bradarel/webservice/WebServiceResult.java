/*
 * Declares only static int constants: numeric result codes for web service calls, three
 * account-information bit flags, and a separate small set of rename message codes. There is no
 * state and no method. The code groups share values, so a number only has meaning within its own
 * group. Account flags are powers of two meant to be combined: missing mail plus mobile is 2 | 4 =
 * 6, and a flag is tested with (value & ACCOUNT_DEFICIENT_MAIL) != 0. Zero means nothing is
 * missing.
 */
package com.bradarel.webservice;

/**
 * Web服务接口调用结果。
 */
public class WebServiceResult {

    /**
     * Success is itself negative, so compare with == SUCCESS. A check such as result < 0 cannot
     * separate success from failure.
     */
    public static final int SUCCESS = -1;

    /**
     * Generic failure code, distinct from the specific negative codes below.
     */
    public static final int FAILED = -2;

    /**
     * Source order does not follow value order: -5 comes before -4 and -3, and later values jump
     * around (-69, -72, -67, -63). Values are sparse, for example -32 is not used. Before adding a
     * code, search the whole list for its value to avoid a duplicate.
     */
    public static final int EXIST = -5;

    /**
     * 非法操作||无权限。
     */
    public static final int NO_RIGHTS = -4;

    /**
     * 文件不存在。
     */
    public static final int NOT_EXIST = -3;

    /**
     * 名称非法。
     */
    public static final int ILLEGAL_NAME = -6;

    /**
     * 无法操作子文件。
     */
    public static final int MOVE_TO_SUB_FOLDER = -7;

    /**
     * 移动到相同的目录。
     */
    public static final int MOVE_TO_SAME_FOLDER = -8;

    /**
     * 上传被中断。
     */
    public static final int UPLOAD_INTERRUPTED = -9;

    /**
     * 功能受限制。
     */
    public static final int FUNCTION_LIMIT = -10;

    /**
     * 上传文件过大。
     */
    public static final int LIMIT_FILE_SIZE = -11;

    /**
     * 存储空间不足。
     */
    public static final int LIMIT_TOTAL_SIZE = -12;

    /**
     * 服务已失效。
     */
    public static final int SYNC_SERVICE_INVALID = -13;

    /**
     * 同步连接不存在。
     */
    public static final int SYNC_CONNECTION_NOT_EXIST = -14;

    /**
     * 同步服务无响应。
     */
    public static final int SYNC_SERVER_NO_RESPONSE = -15;

    /**
     * 同步服务异常。
     */
    public static final int SYNC_SERVER_ERROR = -16;

    /**
     * 用户不存在。
     */
    public static final int SYNC_USER_NOT_EXIST = -17;

    /**
     * 同步会话不存在。
     */
    public static final int SYNC_TALK_NOT_EXIST = -18;

    /**
     * 同步未启用。
     */
    public static final int SYNC_INVISIBLE = -19;

    /**
     * 操作的类型不允许。
     */
    public static final int UPLOAD_LIMIT_TYPE = -20;

    /**
     * 原密码错误。
     */
    public static final int ACCOUNT_PASSWORD = -21;

    /**
     * 系统限定上传文件最大（xx）。
     */
    public static final int SYS_LIMIT_FILE_SIZE = -22;

    /**
     * 系统限定企业文件夹总容量（xx）。
     */
    public static final int SYS_LIMIT_COMPANY_FOLDER_SPACE = -23;

    /**
     * 系统限定个人文件夹容量（xx）。
     */
    public static final int SYS_LIMIT_PERSONAL_SPACE = -24;

    /**
     * 系统限定上传文件夹容量（xx）。
     */
    public static final int SYS_LIMIT_FELLOW_SPACE = -25;

    /**
     * 外链密码错误。
     */
    public static final int EXTERNAL_PASSWORD_WRONG = -26;

    /**
     * 外链下载数超过限制。
     */
    public static final int EXTERNAL_OVER_DOWNLOAD_LIMIT = -27;

    /**
     * 外链有效期已过。
     */
    public static final int EXTERNAL_OVER_DEADLINE = -28;

    /**
     * 文件未上传完整。
     */
    public static final int UPLOAD_NOT_COMPLETE = -29;

    /**
     * 申请流程已发起。
     */
    public static final int PROCESS_LAUNCHED = -30;

    /**
     * 流程当前节点非自动处理。
     */
    public static final int PROCESS_NODE_NOT_PENDING = -31;

    /**
     * 流程文件夹异常。
     */
    public static final int PROCESS_FILE = -33;

    /**
     * 已加密文件无法添加外链。
     */
    public static final int EXTERNAL_ENCRYPTED = -34;

    /**
     * 文件内容无版本记录。
     */
    public static final int NO_VERSION = -35;

    /**
     * 归档文件夹信息不存在。
     */
    public static final int PROCESS_NO_ARCHIVE_FOLDER = -36;

    /**
     * 删除已存在于待处理流程。
     */
    public static final int DEPEND_BY_PROCESS = -37;

    /**
     * 无法上传大小为0的文件内容。
     */
    public static final int CONTENT_LENGTH = -38;

    /**
     * 文件存在相同名称冲突。
     */
    public static final int FILE_CONFLICT = -39;

    /**
     * 文件已锁定,无法编辑。
     */
    public static final int FILE_LOCK = -40;

    /**
     * 未找到编辑密钥。
     */
    public static final int NO_EDIT_KEY = -41;

    /**
     * 操作过于频繁。
     */
    public static final int TOO_FREQUENTLY = -42;

    /**
     * 非手机号。
     */
    public static final int NOT_PHONE_NUM = -43;

    /**
     * 无权限操作（无企业空间，无个人空间）。
     */
    public static final int LIMITATION = -44;

    /**
     * 不支持该操作（这个空间下新建企业文件夹）。
     */
    public static final int NO_SUPPORT = -45;

    /**
     * 生存期间没有登录，只能再登录。
     */
    public static final int ACCOUNT_SERVER_EXPIRED = -46;

    /**
     * 口令错误超过次数，已锁定。
     */
    public static final int ACCOUNT_LOCK = -47;

    /**
     * 密码不合法。
     */
    public static final int ACCOUNT_PASSWORD_ILLEGAL = -48;

    /**
     * 用户只能在绑定设备上登录。
     */
    public static final int ACCOUNT_DEVICE_ID = -49;

    /**
     * 解绑定未经过登录授权。
     */
    public static final int ACCOUNT_ERASE_DEVICE = -50;

    /**
     * 文件标识不存在。
     */
    public static final int FILE_IDENTITY_NOT_EXIST = -55;

    /**
     * 用户只能允许登录一个地点。
     */
    public static final int ACCOUNT_LOGIN_INVALID = -69;

    /**
     * 二维码已失效。
     */
    public static final int ACCOUNT_LOGIN_INVALID_QR = -72;

    /**
     * 授权需要处理的流程。
     */
    public static final int AUTHORIZE_PROCESS_COMPLETED = -67;

    /**
     * 流程不可直接转发。
     */
    public static final int PROCESS_NOT_DIRECT_FORWARD = -63;

    /**
     * 没有选择发送对象。
     */
    public static final int PROCESS_NOT_CHOOSE_PLAYER = -65;

    /**
     * 同时登录数超过限制。
     */
    public static final int ACCOUNT_LOGIN_LIMIT = -66;

    /**
     * 密码重置请求已过期。
     */
    public static final int ACCOUNT_PASSWORD_RESET = -80;

    /**
     * 密码重置不可为空。
     */
    public static final int ACCOUNT_PASSWORD_RESET_EMPTY = -79;

    /**
     * 口令不能和账号一样。
     */
    public static final int ACCOUNT_PASSWORD_RESET_EQUAL_ACCOUNT = -78;

    /**
     * 前后口令不可以一样。
     */
    public static final int ACCOUNT_PASSWORD_RESET_EQUAL_PASSWORD = -77;

    /**
     * 数据加密生产失败。
     */
    public static final int DATA_ENCRYPT = -81;

    /**
     * 密级授权失败。
     */
    public static final int SECRET_FAIL = -90;

    /**
     * 登录失败。
     */
    public static final int ACCOUNT_ERROR_NULL = -10001;

    /**
     * 检查网络。
     */
    public static final int ACCOUNT_ERROR_NETWORK = -10002;

    /**
     * 网络连接不畅通。
     */
    public static final int ACCOUNT_ERROR_CONNECT = -10003;

    /**
     * 上传的文件有病毒。
     */
    public static final int VIRUS_FILE = -98;

    /**
     * 用户已过期。
     */
    public static final int ACCOUNT_EXPIRED = -114;

    /**
     * 没有经过授权分配不到session。
     */
    public static final int ENCRYPT_ERROR = -113;

    /**
     * 委托口令错误。
     */
    public static final int ACCOUNT_ENTRUST_ERROR = -138;

    /**
     * 委托用户已锁定，无法登录。
     */
    public static final int ACCOUNT_ENTRUST = -139;

    /**
     * 已提交申请，等待委托用户确认。
     */
    public static final int ACCOUNT_ENTRUST_WAIT = -140;

    /**
     * 口令已过期，请更换口令。
     */
    public static final int ACCOUNT_PASSWORD_EXPIRED = -137;

    /**
     * 注册数量超过上限。
     */
    public static final int REGISTER_LIMIT = -111;

    /**
     * 用户设置失败。
     */
    public static final int USER_SETTING_FAIL = -125;

    /**
     * 账户信息无缺失。
     */
    public static final int ACCOUNT_DEFICIENT_NO = 0;

    /**
     * 未关联身份证号码。
     */
    public static final int ACCOUNT_DEFICIENT_ID_CART = 1 << 0x0;

    /**
     * 未关联邮件账户。
     */
    public static final int ACCOUNT_DEFICIENT_MAIL = 1 << 0x1;

    /**
     * 未关联手机号码。
     */
    public static final int ACCOUNT_DEFICIENT_MOBILE = 1 << 0x2;

    /**
     * The rename codes reuse values from the other groups. -1 equals SUCCESS, so a single switch
     * cannot list both groups, because Java rejects duplicate constant case labels.
     */
    public static final int RENAME_MESSAGE_DELETE = -1;

    /**
     * Same value as ACCOUNT_DEFICIENT_ID_CART.
     */
    public static final int RENAME_MESSAGE_SAME_NAME = 1;

    /**
     * Here success is 0 rather than -1, which is also the value of ACCOUNT_DEFICIENT_NO.
     */
    public static final int RENAME_MESSAGE_SUCCESS = 0;

    /**
     * Same value as ACCOUNT_DEFICIENT_MAIL.
     */
    public static final int RENAME_MESSAGE_ERROR = 2;

    /**
     * 3 equals ACCOUNT_DEFICIENT_ID_CART | ACCOUNT_DEFICIENT_MAIL, so it is only unambiguous when
     * read as a rename result.
     */
    public static final int RENAME_MESSAGE_EMPTY = 3;
}
