/*
 * Defines the Intent action strings used for app broadcasts. Most share the
 * "com.bradarel.broadcast.action" prefix, and a sender and a receiver match only when both use the
 * same value.
 */
package com.bradarel.broadcast;

public class Broadcast {
    /**
     * The constant names do not always follow their values; this one ends in
     * "refresh.message.read". Always use the constant, not a typed string.
     */
    public static final String ACTION_BROADCAST_PUSH_TALK_MESSAGE_READ = "com.bradarel.broadcast.action.refresh.message.read";
    public static final String ACTION_BROADCAST_REFRESH_AUTHORIZE = "com.bradarel.broadcast.action.refresh.authorize";
    public static final String ACTION_BROADCAST_REFRESH = "com.bradarel.broadcast.action.refresh";
    public static final String ACTION_BROADCAST_REFRESH_MESSAGE = "com.bradarel.broadcast.action.refresh.message";
    public static final String ACTION_BROADCAST_REFRESH_DOC_SIGNING = "com.bradarel.broadcast.action.refresh.doc.signing";
    public static final String ACTION_BROADCAST_REFRESH_COLLEAGUE = "com.bradarel.broadcast.action.refresh.colleague";
    public static final String ACTION_BROADCAST_REFRESH_DOC_NOTIFY = "com.bradarel.broadcast.action.refresh.doc.notify";
    /**
     * The value ends in "refresh.rights", not "file.rights".
     */
    public static final String ACTION_BROADCAST_FILE_RIGHTS = "com.bradarel.broadcast.action.refresh.rights";
    public static final String ACTION_BROADCAST_REFRESH_DOC = "com.bradarel.broadcast.action.refresh.doc";
    public static final String ACTION_BROADCAST_REFRESH_WORKSHOP = "com.bradarel.broadcast.action.refresh.workshop";
    public static final String ACTION_BROADCAST_REFRESH_PROCESS = "com.bradarel.broadcast.action.refresh.process";
    public static final String ACTION_BROADCAST_REFRESH_ONLINE = "com.bradarel.broadcast.action.refresh.online";
    public static final String ACTION_BROADCAST_REFRESH_LINK = "com.bradarel.broadcast.action.refresh.link";
    public static final String ACTION_BROADCAST_REFRESH_EXCHANGE = "com.bradarel.broadcast.action.refresh.exchange";
    public static final String ACTION_BROADCAST_REFRESH_EXCHANGE_RULE = "com.bradarel.broadcast.action.refresh.exchange.rule";
    /**
     * The value sits under "refresh.doc", unlike the constant name.
     */
    public static final String ACTION_BROADCAST_INTEREST = "com.bradarel.broadcast.action.refresh.doc.interest";
    /**
     * This value is the bare constant name, without the shared prefix.
     */
    public static final String ACTION_BROADCAST_UPDATE = "ACTION_BROADCAST_UPDATE";

    public static final String ACTION_BROADCAST_REFRESH_MAIL = "com.bradarel.broadcast.action.refresh.mail";
    public static final String ACTION_BROADCAST_REFRESH_LOG = "com.bradarel.broadcast.action.refresh.log";
    public static final String ACTION_BROADCAST_EMAIL = "com.bradarel.broadcast.action.email"; // 邮件

    public static final String ACTION_BROADCAST_DELETE_MAIL = "com.bradarel.broadcast.action.delete.mail";
    public static final String ACTION_BROADCAST_REFRESH_EDIT_LOCK = "com.bradarel.broadcast.action.refresh.edit.lock";
}
