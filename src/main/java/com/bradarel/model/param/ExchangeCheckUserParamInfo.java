package com.bradarel.model.param;

import java.util.ArrayList;

public class ExchangeCheckUserParamInfo {
    public long fileId; // 外发文件的 ID
    public long folderId; // 外发文件夹的 ID
    public String targetServerCode; // 目标宙的 ID
    public ArrayList<Integer> receiverIds; // 外发的具体人员

}
