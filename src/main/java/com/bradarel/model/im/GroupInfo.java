package com.bradarel.model.im;

import java.util.ArrayList;

public class GroupInfo {
    public long id; // 群组id  logId 或 itemId
    public String name; // 群组名称
    public boolean mute; // 是否开启消息免打扰
    public long founderId; //群管理员id
    public ArrayList<Members> members; // 群成员明细

    public static class Status {
        public long id; // 群组id
        public boolean chat; // 群可用 1可用 0不可用
    }

    public static class Members {
        public long id; // 成员id
        public int gender; // 0女 1男
        public String name; // 成员名称
        public String role; //角色：manager,member
    }
}
