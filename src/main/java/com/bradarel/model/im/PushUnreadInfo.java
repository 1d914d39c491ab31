package com.bradarel.model.im;

import java.util.ArrayList;

public class PushUnreadInfo {
    public long id; //会话对象id
    public String pushType; //最新消息类型 GROUP USER
    public ArrayList<String> unread;
}
