package com.bradarel.model.param;

public class PreviewImageParamInfo {
    public long fileId; //文件ID
    public String version; //文件版本
    public int height; //图片高
    public int width; //图片宽
}
