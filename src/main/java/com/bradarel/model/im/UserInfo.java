package com.bradarel.model.im;

public class UserInfo {
    public long id; //用户id
    public String name; // 成员名称
    public int gender; // 0女 1男
    public boolean mute; // 是否开启消息免打扰
}
