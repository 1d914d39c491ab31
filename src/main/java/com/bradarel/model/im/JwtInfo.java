package com.bradarel.model.im;

public class JwtInfo {
    public String token; //token
    public String code; // 1信息
    public long time; // 失效时间
}
