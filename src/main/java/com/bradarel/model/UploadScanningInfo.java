/*
 * Tracks scan state for four sources as parallel groups of six public fields, each group sharing
 * one prefix and the same shape, plus one overall time.
 */
package com.bradarel.model;

/**
 * 上传扫描目录信息
 */
public class UploadScanningInfo {

    /**
     * Plain int codes 0 to 4. Nothing here ties them to a field, but a new object's int fields
     * start at 0, which equals STATUS_NONE.
     */
    public static final int STATUS_NONE = 0;
    public static final int STATUS_AWAIT = 1;
    public static final int STATUS_SCANNING = 2;
    public static final int STATUS_PROGRESS = 3;
    public static final int STATUS_COMPLETE = 4;

    public long time;

    public int wechat_scanning;
    public int wechat_status;
    public int wechat_progress;
    public int wechat_count;
    public long wechat_time;
    public long wechat_folderId;

    public int qq_scanning;
    public int qq_status;
    public int qq_progress;
    public int qq_count;
    public long qq_time;
    public long qq_folderId;

    public int ding_scanning;
    public int ding_status;
    public int ding_progress;
    public int ding_count;
    public long ding_time;
    public long ding_folderId;

    public int dir_scanning;
    public int dir_status;
    public int dir_progress;
    public int dir_count;
    public long dir_time;
    public long dir_folderId;
}
