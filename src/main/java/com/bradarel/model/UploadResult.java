/*
 * One uploaded file: its id and its version string.
 */
package com.bradarel.model;

//[文件]上传文件类
public class UploadResult {
    public long   fileId;
    public String fileVersion;
}
