package com.bradarel.model.im;

public class LatestMessageInfo {
    public String push; // 最新消息类型 GROUP USER
    public long id; // 会话对象id
    public boolean top; // true置顶 false不置顶
    public MessageInfo message; // 最新消息内容
}
