package com.bradarel.model.param;

public class ExchangeVerifyParamInfo {
    public long approveId; // 流程节点的 ID
    public String pwd; // 短信验证码

}
