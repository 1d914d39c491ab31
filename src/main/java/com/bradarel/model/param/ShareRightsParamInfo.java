package com.bradarel.model.param;

import java.util.ArrayList;

/**
 * Share request for one folder or file: an inherit flag, a list of target entries and optional
 * authorization ids.
 */
public class ShareRightsParamInfo {
    public boolean inherit; //继承文档权限
    public long folderId; //文件夹ID
    public long fileId; //文件ID
    public ArrayList<Item> shareList;

    public static class Item {
        public long targetId; // 被赋权人id
        public int targetType; //用户＝0;组=1;组角色=2
        public int right; // 被赋权人权限
        public long expirationTime; // 有重复授权的情况下的最新最晚时间。
        /**
         * These restriction codes differ from ShareRightsDeprecatedParamInfo, where 0 covers both
         * internal and external users.
         */
        public int fileRestrict; // 限制：内部用户 = 0， //外部用户 = 1，//内部用户和外部用户 = 2
    }

    public ArrayList<String> authorizationIds; //在申请权限列表中直接赋权时，提交AuthorizationId对应列表的数据
}
