package com.bradarel.model.param;

public class XinGeForegroundRequestParamInfo {
    public String token;
    public boolean foreground; //前后台 true前台 false后台

}
