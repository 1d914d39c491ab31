/*
 * Names the actions of the intents that InternalReceiver re-broadcasts inside the app and that
 * screens such as ProcessActivity compare against in onReceive. Each value is the same text as its
 * constant's name, and matching is by string equality, so a sender and a receiver line up only
 * when both use the same constant. The process action, for instance, travels from the receiver's
 * process handlers to ProcessActivity, which forwards it to its pages.
 */
package com.bradarel.broadcast;

/**
 * Holds only public static final String constants, so it is used through the class name and needs
 * no instance.
 */
public class InternalAction {
    /**
     * 默认刷新intent
     */
    public static final String ACTION_BROADCAST_REFRESH_DOC = "ACTION_BROADCAST_REFRESH_DOC";
    /**
     * 发送在线更新intent
     */
    public static final String ACTION_BROADCAST_REFRESH_ONLINE = "ACTION_BROADCAST_REFRESH_ONLINE";

    /**
     * 文件夹出现变化
     */
    public static final String ACTION_BROADCAST_FOLDER_CHANGE = "ACTION_BROADCAST_FOLDER_CHANGE";
    /**
     * 文件出现变化
     */
    public static final String ACTION_BROADCAST_FILE_CHANGE = "ACTION_BROADCAST_FILE_CHANGE";
    /**
     * 文件有关授权有变化
     */
    public static final String ACTION_BROADCAST_FILE_RIGHTS = "ACTION_BROADCAST_FILE_RIGHTS";
    /**
     * 文件被解锁
     */
    public static final String ACTION_BROADCAST_FILE_UN_LOCK = "ACTION_BROADCAST_FILE_UN_LOCK";

    /**
     * 云桌面被修改
     */
    public static final String ACTION_BROADCAST_REFRESH_WORKSHOP = "ACTION_BROADCAST_REFRESH_WORKSHOP";
    /**
     * 拉取信息
     */
    public static final String ACTION_BROADCAST_REFRESH_MESSAGE = "ACTION_BROADCAST_REFRESH_MESSAGE";
    /**
     * 拉取审批
     */
    public static final String ACTION_BROADCAST_REFRESH_PROCESS = "ACTION_BROADCAST_REFRESH_PROCESS";
    /**
     * 拉取联系人
     */
    public static final String ACTION_BROADCAST_REFRESH_COLLEAGUE = "ACTION_BROADCAST_REFRESH_COLLEAGUE";
    /**
     * 刷新设置菜单
     */
    public static final String ACTION_BROADCAST_REFRESH_SETTING = "ACTION_BROADCAST_REFRESH_SETTING";

    /**
     * Doc 模拟文件夹变化
     */
    public static final String ACTION_BROADCAST_REFRESH_DOC_DIR = "ACTION_BROADCAST_REFRESH_DOC_DIR";

    /**
     * 刷新流转历史
     */
    public static final String ACTION_BROADCAST_REFRESH_FILES_LOG = "ACTION_BROADCAST_REFRESH_FILES_LOG";
    /**
     * 刷新处理日志
     */
    public static final String ACTION_BROADCAST_REFRESH_WORKS_LOG = "ACTION_BROADCAST_REFRESH_WORKS_LOG";

    /**
     * 拉取通信消息
     */
    public static final String ACTION_BROADCAST_PUSH_TALK_MESSAGE = "ACTION_BROADCAST_PUSH_TALK_MESSAGE";
    /**
     * 拉取通信消息阅读
     */
    public static final String ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ = "ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ";
}
