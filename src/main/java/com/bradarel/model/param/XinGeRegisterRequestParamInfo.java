package com.bradarel.model.param;

public class XinGeRegisterRequestParamInfo {
    public String token;
    public int client; //设备类型 1安卓 2iPAD 3iPhone 4Windows 5web
    public String deviceName; //设备名称
    public String deviceSerialNumber; //手机设备

}
