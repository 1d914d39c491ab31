/*
 * Groups two replies for preparing a batch operation: one for a file, with its id, and one for
 * folders, with an array of ids.
 */
package com.bradarel.model;

/**
 * <p>文件描述：批量操作准备返回值类。</p>
 */
public class PrepareResult {

    /**
     * 准备批量操作模型返回值数据。
     */
    public static class File {
        public Result result;//操作状态
        public long fileId;
    }

    /**
     * 准备批量操作文件夹返回值数据。
     */
    public static class Folder {
        public Result result;//操作状态
        public long[] folderIdArray;
    }
}
