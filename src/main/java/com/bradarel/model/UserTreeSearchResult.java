/*
 * Carries a user tree search response: a status code and a list of matched items, each with the
 * fields of a tree node plus a list of ancestor entries. Parent repeats Item's fields except that
 * list, so the ancestor data goes one level deep and cannot nest further.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class UserTreeSearchResult {
    public int result;
    public ArrayList<Item> data;

    /**
     * Field for field the same as UserTreeResult.Item apart from parentList, so values copied
     * between them line up by name and type.
     */
    public static class Item {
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
         * 节点来源ID
         */
        public long serverSourceId;
        /**
         * 服务器ID
         */
        public long serverId;
        /**
         * 节点ID串
         */
        public String parentIdStr;
        /**
         * Null until assigned; each Parent has no list of its own, so walking up stops here.
         */
        public ArrayList<Parent> parentList;

        /**
         * 树层级
         */
        public int level;
    }

    /**
     * Same fields as Item without parentList.
     */
    public static class Parent {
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
         * 节点来源ID
         */
        public long serverSourceId;
        /**
         * 服务器ID
         */
        public long serverId;
        /**
         * 节点ID串
         */
        public String parentIdStr;


        /**
         * 树层级
         */
        public int level;
    }
}
