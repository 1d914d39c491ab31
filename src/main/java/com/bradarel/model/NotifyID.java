/*
 * Pairs a notification id with a type and a value. The three negative constants are fixed ids, and
 * the type_ constants number the notification types from 0 to 9.
 */
package com.bradarel.model;

/**
 * 通知(离线、下载、上传)ID
 */
public class NotifyID {
    public static final int _OFFLINE = -99;
    public static final int _DOWNLOAD = -100;
    public static final int _UPLOAD = -101;

    public static final int type_state = 0;
    public static final int type_download_upload = 1;
    public static final int type_message = 2;
    public static final int type_edit_lock = 3;
    public static final int type_process = 4;
    public static final int type_authorize = 5;
    public static final int type_doc_notify = 6;
    public static final int type_mail = 7;
    public static final int type_interest = 8;
    public static final int type_extension = 9;

    /**
     * All three fields are set only by the constructor here, but stay public and writable.
     */
    public int id;
    public int type;
    public long value;
    public NotifyID(int id, int type, long value) {
        this.id = id;
        this.type = type;
        this.value = value;
    }
}
