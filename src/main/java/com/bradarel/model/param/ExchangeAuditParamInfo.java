package com.bradarel.model.param;

public class ExchangeAuditParamInfo {
    public long fileId; // 外发文件的 ID
    public long folderId; // 外发文件夹的 ID
    public String targetServerCode; // 目标宙的 ID

}
