/*
 * Upload reply: a result plus the ids of the uploaded files.
 */
package com.bradarel.model;

//[文件]上传返回类
public class UploadFileIdentity {
    public Result result;
    public long[] fileIdArray;
}
