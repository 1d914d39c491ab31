package com.bradarel.model.param;

public class ExchangeNodeParamInfo {
    public long nodeId; //流程节点的 ID
    public String nodeComment; // 节点说明信息
    public int status; // 状态 0-拒绝 1-同意 2-修改

}
