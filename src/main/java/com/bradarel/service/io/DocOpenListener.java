/*
 * Watches one file path and, in edit mode, broadcasts once when the file is first changed, moved
 * or deleted. In edit mode it subscribes to all events; otherwise only to open events. On the
 * first attribute change, modify, self-delete or self-move while edit mode is on, it sets a
 * one-shot flag and broadcasts an intent with the file's ids, name, version and path. The
 * broadcast uses the action and extra keys defined in DocOpenService. Callers get instances from
 * getInstance, must call startWatching, and can use setEditSate to turn off later broadcasts.
 */
package com.bradarel.service.io;

import android.content.Context;
import android.content.Intent;
import android.os.FileObserver;

import com.bradarel.cache.Logs;

/**
 * 文件监听
 */
public class DocOpenListener extends FileObserver {
    /**
     * LAG
     */
    private static final String LAG = DocOpenListener.class.getName();

    /**
     * closeId
     */
    private static final int CLOSE_EDIT = 32768;

    /**
     * fileId
     */
    private long fileId;

    /**
     * serverId
     */
    private long serverId;

    /**
     * fileName
     */
    private String fileName;

    /**
     * version
     */
    private String version;

    /**
     * filePath
     */
    private String filePath;

    /**
     * isEdit
     */
    private boolean isEdit;

    /**
     * isEdited
     */
    private boolean isEdited;

    /**
     * context
     */
    private Context mContext;

    /**
     * 构造函数
     *
     * @param fileId   文件id
     * @param serverId 服务id
     * @param filepath 文件路径
     * @param context  context
     */
    private DocOpenListener(long fileId, long serverId, String fileName, String version, String filepath, boolean isEdit, Context context) {
        //使用全路径监视文件
        super(filepath, isEdit ? ALL_EVENTS : OPEN);
        this.fileId = fileId;
        this.serverId = serverId;
        this.fileName = fileName;
        this.version = version;
        this.filePath = filepath;
        this.isEdit = isEdit;
        this.mContext = context;
        // Starting false lets the first qualifying event broadcast; nothing resets it, so each
        // instance broadcasts at most once.
        isEdited = false;
        Logs.i(LAG, "开始监听文件      filePath = " + filepath);
    }

    /**
     * 改写onEvent方法实现监控具体处理逻辑
     */
    @Override
    public void onEvent(int event, String path) {
        //文件修改 移动 删除
        Logs.d(LAG, "eventId = " + event);
        // Events are matched exactly against single constants, so any value that equals none of
        // the listed cases goes to default and is ignored.
        switch (event) {
            case OPEN://打开文件
                Logs.i(LAG, "打开文件 ");
                break;
            case ACCESS:
                break;
            case ATTRIB://文件属性修改
                Logs.i(LAG, "文件属性修改");
                // The same guard appears in all four change cases. It fires only in edit mode and
                // only for the first such event; for example, a MODIFY after an ATTRIB that
                // already broadcast does nothing.
                if (isEdit && !isEdited) {
                    isEdited = true;
                    sendBroadcast();
                }
                break;
            case CLOSE_WRITE://可编辑文件关闭
                Logs.i(LAG, "可编辑文件关闭  ");
                break;
            case CLOSE_NOWRITE://不可编辑文件关闭
                Logs.i(LAG, "不可编辑文件关闭  ");
                break;
            case CREATE:
                break;
            case DELETE:
                break;
            case DELETE_SELF://文件自删除
                Logs.i(LAG, "文件自删除");
                if (isEdit && !isEdited) {
                    isEdited = true;
                    sendBroadcast();
                }
                break;
            case MODIFY://文件修改
                Logs.i(LAG, "文件修改 ");
                if (isEdit && !isEdited) {
                    isEdited = true;
                    sendBroadcast();
                }
                break;
            case MOVE_SELF://文件自移动
                Logs.i(LAG, "文件自移动");
                if (isEdit && !isEdited) {
                    isEdited = true;
                    sendBroadcast();
                }
                break;
            case MOVED_FROM:
                break;
            case MOVED_TO:
                break;
            // Only logged; this case never triggers a broadcast.
            case CLOSE_EDIT:
                Logs.i(LAG, "应用关闭 ");
                break;

            default:
                break;
        }
    }

    /**
     * Each call builds a new listener; no instance is cached or shared.
     */
    public static DocOpenListener getInstance(long fileId, long serverId, String fileName, String version, String filepath, boolean isEdit, Context context) {
        return new DocOpenListener(fileId, serverId, fileName, version, filepath, isEdit, context);
    }

    /**
     * Setting false stops later broadcasts, but the event mask chosen in the constructor stays the
     * same.
     */
    public void setEditSate(boolean isEdit) {
        this.isEdit = isEdit;
    }

    /**
     * The receiver reads the extras back with the DocOpenService key constants. The broadcast is
     * sent on whatever thread delivers the file event.
     */
    private void sendBroadcast() {
        //发送广播
        Intent editIntent = new Intent(DocOpenService.BROADCAST_ACTION_EDITED);
        editIntent.putExtra(DocOpenService.KEY_FILEID, fileId);
        editIntent.putExtra(DocOpenService.KEY_SERVERID, serverId);
        editIntent.putExtra(DocOpenService.KEY_FILENAME, fileName);
        editIntent.putExtra(DocOpenService.KEY_VERSION, version);
        editIntent.putExtra(DocOpenService.KEY_FILEPATH, filePath);
        mContext.sendBroadcast(editIntent);
    }

}
