/*
 * Pairs a result code with a list of Item entries. Each Item is a reduced file or folder record
 * holding ids, name, type, rights, order, status and the three item-id strings.
 */
package com.bradarel.model.folder;

import java.util.ArrayList;

public class ModuleResult {
    public int result;
    public ArrayList<Item> data;

    public static final class Item {
        public long fId; //文件ID
        public String fName; //文件名（不包含扩展名）
        public int fType; //文件类型：1-文件夹；2-文件；3-库；4-加密文件夹；5-邮件根目录；6-邮件子目录；7-电脑桌面；8-电脑文档
        public int rights; //用户对文件的权限
        public int order; //文件的显示顺序
        public long itemStatus; //文件状态：1-正常显示；2-逻辑删除
        public String itemIdStr;
        public String parentItemIdStr;
        public String pathItemIdStr;

        /**
         * 服务器ID
         */
        public long serverId;
    }
}
