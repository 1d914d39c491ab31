/*
 * Carries a user tree response: a status code and a flat list of node items, each with both a
 * numeric and a string id, a parent id string and a level. Nothing here builds the tree, so any
 * nesting must be rebuilt from those fields.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class UserTreeResult {
    public int result;
    /**
     * Null until assigned.
     */
    public ArrayList<Item> data;

    /** 用户树节点 */
    public static class Item {
        /**
         * 节点ID串
         */
        public String parentIdStr;
        /**
         * 节点ID
         */
        public long itemId;

        /**
         * 节点ID
         */
        public String itemIdStr;

        /**
         * 节点名称
         */
        public String itemName;

        /**
         * 节点类型
         */
        public int itemType;

        /**
         * 兼职类型
         */
        public int spareType;

        /**
         * 职务
         */
        public String job;

        /**
         * 手机号码
         */
        public String phoneNum;

        /**
         * 邮箱地址
         */
        public String mailAddress;

        /**
         * 下级数量
         */
        public int accountNum;

        /**
         * 树层级
         */
        public int level;

        /**
         * 节点来源ID
         */
        public long serverSourceId;

        /**
         * 服务器ID
         */
        public long serverId;
    }
}
