/*
 * Holds the reply to a batch operation: an overall result code, plus a status for each affected
 * file, folder or link.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：批量操作返回值类。</p>
 */
public class BatchOperateBiz {
    public int result;//操作结果，0表示操作成功，非0则失败
    public String resultDesc;
    public ArrayList<FileResult> data;

    /**
     * 获取模型所带信息类
     */
    public static class FileResult {
        public long fileId;//模型id
        public long folderId;
        public long linkId;
        public int result;//操作状态，0：成功，非0：失败
    }
}
