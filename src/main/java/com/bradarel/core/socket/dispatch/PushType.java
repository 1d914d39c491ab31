/*
 * Gathers int constants that name kinds of push message, as their Javadoc describes, plus two
 * update flags and one client-type code. The codes are plain ints rather than an enum, so any int
 * can stand where a code is expected and nothing here checks it. Values are not contiguous and are
 * not declared in numeric order: 31, 28, 27 and 33 follow 44. Several codes are marked reserved or
 * deprecated in their comments.
 */
package com.bradarel.core.socket.dispatch;

/**
 * Holds only static final int constants. These are compile-time constants, so the compiler copies
 * their values into the classes that use them, and changing a number here needs every user to be
 * recompiled.
 */
public final class PushType {

    /**
     * 绑定连接
     */
    public static final int PUSH_TYPE_CONNECTION = 1;

    /**
     * 服务器消息(保留，不能使用)
     */
    public static final int PUSH_TYPE_MSG = 2;

    /**
     * 群聊消息(保留，不能使用)
     */
    public static final int PUSH_TYPE_TALK = 3;

    /**
     * 0：原消息(保留，不能使用)
     */
    public static final int PUSH_TYPE_EXCEPTION = 0;

    /**
     * 用户上线消息
     */
    public static final int PUSH_TYPE_ONLINE = 4;

    /**
     * 所有重复登录的客户端退出
     */
    public static final int PUSH_TYPE_FORCE_OFFLINE = 5;

    /**
     * 文件关注通知
     */
    public static final int PUSH_TYPE_INTEREST_NOTIFY = 6;

    /**
     * 引用关联文件修改消息
     */
    public static final int PUSH_TYPE_FILE_CHANGE = 7;

    /**
     * 文件夹信息修改(保留，不能使用)
     */
    public static final int PUSH_TYPE_FOLDER_CHANGE = 8;

    /**
     * 擦除设备
     */
    public static final int PUSH_TYPE_ERASE_DEVICE = 9;

    /**
     * 客户端更新推送
     */
    public static final int PUSH_TYPE_CLIENT_UPDATE = 10;

    /**
     * 删除用户
     */
    public static final int PUSH_TYPE_DELETE_USER = 11;

    /**
     * 文件锁定
     */
    public static final int PUSH_TYPE_FILE_LOCK = 12;

    /**
     * 文件解锁
     */
    public static final int PUSH_TYPE_FILE_UNLOCK = 13;

    /**
     * 文件申请解锁
     */
    public static final int PUSH_TYPE_FILE_UNLOCK_REQUEST = 14;

    /**
     * 文件解锁被拒绝
     */
    public static final int PUSH_TYPE_FILE_UNLOCK_REJECT = 15;

    /**
     * 审批申请
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_APPLY = 16;

    /**
     * 审批结果推送
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_RESULT = 17;

    /**
     * 用户登录成功推送
     */
    public static final int PUSH_TYPE_LOGIN_SUCCESS = 18;

    /**
     * 用户登录失败推送
     */
    public static final int PUSH_TYPE_LOGIN_ERROR = 19;

    /**
     * 审批流状态
     */
    public static final int PUSH_TYPE_PROCESS_NODE_PLAYER = 20;

    /**
     * 启动流程实例
     */
    public static final int PUSH_TYPE_PROCESS_LAUNCHER = 21;

    /**
     * 流程删除
     */
    public static final int PUSH_TYPE_PROCESS_DEL = 22;

    /**
     * 邮件初始化提示
     */
    public static final int PUSH_TYPE_MAIL_NEW = 23;

    /**
     * 审批申请2
     */
    public static final int PUSH_TYPE_AUTHORIZATION_APPLY_2 = 35;

    /**
     * 审批结果推送2
     */
    public static final int PUSH_TYPE_AUTHORIZATION_RESULT_2 = 36;

    /**
     * 审批申请成功(推送失败审批通过)2
     */
    public static final int PUSH_TYPE_AUTHORIZATION_DONE_2 = 37;

    /**
     * 敏感文件打开提醒
     */
    public static final int PUSH_TYPE_SENSITIVE_FILE = 38;

    /**
     * 文档通知
     */
    public static final int PUSH_TYPE_DOC_NOTIFY = 40;

    /**
     * 下载审核
     */
    public static final int PUSH_TYPE_DOWNLOAD_AUDIT = 41;

    /**
     * 文件评论推送
     */
    public static final int PUSH_TYPE_COMMENT = 42;

    /**
     * 磁盘再空间阈值
     */
    public static final int PUSH_TYPE_DISK_SPACE_LIMIT = 43;

    /**
     * 文件损坏通知
     */
    public static final int PUSH_TYPE_FILE_BROKEN = 44;

    /**
     * 审核、审批结果通知
     */
    public static final int PUSH_TYPE_RECEIPT_NOTIFY = 31;

    /**
     * 文件下发完成
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_DONE = 28;

    /**
     * 读消息推送(保留，不能使用)
     */
    public static final int PUSH_TYPE_TALK_MSG_READ = 27;

    /**
     * 硬件推送信息
     */
    public static final int PUSH_TYPE_EXTENSION_MSG = 33;

    /**
     * 容量提示
     */
    public static final int PUSH_TYPE_CAPACITY = 47;

    /**
     * 共享提醒
     */
    public static final int PUSH_TYPE_SHARE_REMIND = 55;

    /**
     * 电子签章推送
     */
    public static final int PUSH_TYPE_SIGNING = 58;

    /**
     * 用户空间不足推送
     */
    public static final int PUSH_TYPE_USER_SPACE_LIMIT = 62;

    /**
     * 回收文件接口推送
     */
    public static final int PUSH_TYPE_EXCHANGE_FILE = 63;

    /**
     * 外发规则配置信息推送
     */
    public static final int PUSH_TYPE_EXCHANGE_RULE = 65;

    /**
     * 文件常驻解锁
     */
    public static final int PUSH_TYPE_FORCE_UN_LOCK = 66;

    /**
     * 聊天推送消息
     */
    public static final int PUSH_TYPE_INSTANT_MESSAGING = 10000;

    /**
     * The update flags 0 and 1 share values with PUSH_TYPE_EXCEPTION and PUSH_TYPE_CONNECTION, so
     * a bare int cannot tell which group it came from. Compare a value only against constants of
     * the group that matches the field it was read from.
     */
    public static final int VERSION_UPDATE_NO = 0;
    public static final int VERSION_UPDATE_YES = 1;

    /**
     * The value 2 equals PUSH_TYPE_MSG, but it is a client-type code unrelated to the push codes,
     * and no other client type is defined here.
     */
    public static final int CLIENT_TYPE_ANDROID = 2;

}
