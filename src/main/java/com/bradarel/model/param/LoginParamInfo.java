package com.bradarel.model.param;

public class LoginParamInfo {
    public String userName; //加密后的用户名
    public String password; //加密后的密码
    public int clientType; //1.安卓
    public long serverId; //单点登录指定服务器登录时使用服务器ID，非单点登录默认为0
    public boolean background; //true 后台登录
    public String hostname; //登录时的IP
    public String deviceName; //设备信息
    public String deviceToken; //推送令牌
    public String deviceSerialNumber; //手机设备
}
