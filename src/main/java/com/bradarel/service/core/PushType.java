package com.bradarel.service.core;

/**
 * Push Type.
 */
public final class PushType {
    /**
     * Exception exit.
     */
    public static final int PUSH_TYPE_EXCEPTION = 0;
    /**
     * Message push.
     */
    public static final int PUSH_TYPE_MSG = 2;
    /**
     * IM push.
     */
    public static final int PUSH_TYPE_TALK = 3;
    /**
     * Connect successful.
     */
    public static final int PUSH_TYPE_CONNECTION = 1;
    /**
     * Mail new.
     */
    public static final int PUSH_TYPE_MAIL_NEW = 23;
    /**
     * Mail login in client.
     */
    public static final int PUSH_TYPE_MAIL_LOGIN = 25;
    /**
     * Mail download.
     */
    public static final int PUSH_TYPE_MAIL_DOWNLOAD = 26;
    /**
     * Mail check ended.
     */
    public static final int PUSH_TYPE_MAIL_CHECK_END = 24;
    /**
     * Forced offline.
     */
    public static final int PUSH_TYPE_FORCE_OFFLINE = 5;
    /**
     * Attention pushes.
     */
    public static final int PUSH_TYPE_INTEREST_NOTIFY = 6;
    /**
     * Document share.
     */
    public static final int PUSH_TYPE_DOC_NOTIFY = 40;

    /**
     * Client update notice.
     */
    public static final int PUSH_TYPE_CLIENT_UPDATE = 10;
    /**
     * Erase device push.
     */
    public static final int PUSH_TYPE_ERASE_DEVICE = 9;
    /**
     * User deleted push notification.
     */
    public static final int PUSH_TYPE_DELETE_USER = 11;
    /**
     * File lock.
     */
    public static final int PUSH_TYPE_FILE_LOCK = 12;
    /**
     * File unlock.
     */
    public static final int PUSH_TYPE_FILE_UNLOCK = 13;
    /**
     * File unlocking requires consent.
     */
    public static final int PUSH_TYPE_FILE_UNLOCK_REQUEST = 14;
    /**
     * File unlock rejection.
     */
    public static final int PUSH_TYPE_FILE_UNLOCK_REJECT = 15;
    /**
     * Authorization result.
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_RESULT = 17;
    /**
     * Unauthorized requests.
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_APPLY = 16;
    /**
     * The user logs in successfully.
     */
    public static final int PUSH_TYPE_LOGIN_SUCCESS = 18;
    /**
     * The user failed to log in.
     */
    public static final int PUSH_TYPE_LOGIN_ERROR = 19;
    /**
     * Process node player.
     */
    public static final int PUSH_TYPE_PROCESS_NODE_PLAYER = 20;
    /**
     * Create a process.
     */
    public static final int PUSH_TYPE_PROCESS_LAUNCHER = 21;
    /**
     * Process cancellation.
     */
    public static final int PUSH_TYPE_PROCESS_DEL = 22;
    /**
     * Authorization status notification.
     */
    @Deprecated
    public static final int PUSH_TYPE_AUTHORIZATION_DONE = 28;
    /**
     * Authorization result push.
     */
    public static final int PUSH_TYPE_AUTHORIZATION_RESULT_2 = 36;
    /**
     * Unauthorized request push.
     */
    public static final int PUSH_TYPE_AUTHORIZATION_APPLY_2 = 35;
    /**
     * Authorization status push.
     */
    public static final int PUSH_TYPE_AUTHORIZATION_DONE_2 = 37;
    /**
     * TalkMsg Read Push.
     */
    public static final int PUSH_TYPE_TALK_MSG_READ = 27;
    /**
     * File Change Push.
     */
    public static final int PUSH_TYPE_FILE_CHANGE = 7;
    /**
     * Folder Change Push.
     */
    public static final int PUSH_TYPE_FOLDER_CHANGE = 8;
    /**
     * Extension message push.
     */
    public static final int PUSH_TYPE_EXTENSION_MSG = 33;
    /**
     * File corrupted.
     */
    public static final int PUSH_TYPE_FILE_BROKEN = 44;

    /**
     * Client type.
     */
    public static final int CLIENT_TYPE_ANDROID = 2;
    /**
     * Update.
     */
    public static final int VERSION_UPDATE_YES = 1;
    /**
     * No update.
     */
    public static final int VERSION_UPDATE_NO = 0;
}
