/*
 * Holds the action strings that the push receiver in this package sends as app broadcasts, so
 * screens can register for the refreshes they care about. Each value equals its constant's name,
 * which keeps actions unique by name.
 */
package com.bradarel.broadcast;

public class PushAction {
    public static final String ACTION_BROADCAST_REFRESH_WORKSHOP = "ACTION_BROADCAST_REFRESH_WORKSHOP";
    public static final String ACTION_BROADCAST_REFRESH_ONLINE = "ACTION_BROADCAST_REFRESH_ONLINE";
    public static final String ACTION_BROADCAST_REFRESH_DOC = "ACTION_BROADCAST_REFRESH_DOC";
    /**
     * The receiver puts the server code under "code" and the changed file's id under "fileId".
     */
    public static final String ACTION_BROADCAST_FILE_CHANGE = "ACTION_BROADCAST_FILE_CHANGE";//文件变化
    /**
     * Sent with "code" and "folderId" extras, then followed by a general document refresh.
     */
    public static final String ACTION_BROADCAST_FOLDER_CHANGE = "ACTION_BROADCAST_FOLDER_CHANGE";//文件夹变化
    public static final String ACTION_BROADCAST_FILE_RIGHTS = "ACTION_BROADCAST_FILE_RIGHTS";//文件权限

    public static final String ACTION_BROADCAST_PUSH_TALK_MESSAGE = "ACTION_BROADCAST_PUSH_TALK_MESSAGE";//服务推送消息数据
    /**
     * Carries "code" and a TalkMessageBizReadInfo under "info", and is sent whether or not the
     * read state was stored locally.
     */
    public static final String ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ = "ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ";//服务推送消息（已读）数据

    public static final String ACTION_BROADCAST_REFRESH_FILES_LOG = "ACTION_BROADCAST_REFRESH_FILES_LOG";
    public static final String ACTION_BROADCAST_REFRESH_WORKS_LOG = "ACTION_BROADCAST_REFRESH_WORKS_LOG";

    public static final String ACTION_BROADCAST_REFRESH_MESSAGE = "ACTION_BROADCAST_REFRESH_MESSAGE";
    public static final String ACTION_BROADCAST_REFRESH_COLLEAGUE = "ACTION_BROADCAST_REFRESH_COLLEAGUE";
    public static final String ACTION_BROADCAST_REFRESH_DOC_DIR = "ACTION_BROADCAST_REFRESH_DOC_DIR";
    /**
     * One action serves lock, unlock, unlock request and unlock reject, with the PushType constant
     * in the "type" extra and "code" and "fileId" beside it.
     */
    public static final String ACTION_BROADCAST_REFRESH_EDIT_LOCK = "ACTION_BROADCAST_REFRESH_EDIT_LOCK";//刷新文档锁
    public static final String ACTION_BROADCAST_REFRESH_DOC_NOTIFY = "ACTION_BROADCAST_REFRESH_DOC_NOTIFY";//刷新文档提醒
    public static final String ACTION_BROADCAST_REFRESH_AUTHORIZE = "ACTION_BROADCAST_REFRESH_AUTHORIZE";//刷新文档授权

    public static final String ACTION_BROADCAST_REFRESH_PROCESS = "ACTION_BROADCAST_REFRESH_PROCESS";//刷新工作流消息
    /**
     * Sent only after the core service has been stopped for update code 1.
     */
    public static final String ACTION_BROADCAST_UPDATE = "ACTION_BROADCAST_UPDATE";//强制更新
}
