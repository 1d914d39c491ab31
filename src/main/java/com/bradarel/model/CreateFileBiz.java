/*
 * Holds the reply to creating a file: a Result status and the new file id.
 */
package com.bradarel.model;

/**
 * <p>文件描述：创建模型返回值类。</p>
 */
public class CreateFileBiz {
    public Result result;
    public long fileId;
}
