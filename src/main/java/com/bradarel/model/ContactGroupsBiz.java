/*
 * Holds the server reply that lists common contact groups; each group has counts, its creator and
 * a detail list of members with their department names.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：获取常用联系人列表返回值类。</p>
 */
public class ContactGroupsBiz {

    public int result;
    public String resultDesc;
    public ArrayList<ContactGroupsInfo> data;

    public ContactGroupsBiz() {
    }

    /**
     * 常用联系人信息类。
     */
    public static class ContactGroupsInfo {
        public long contactId;
        public String contactName;//部门名称
        /**
         * A separate field from memberDetailList; nothing here keeps the two in step.
         */
        public int memberCount;//成员个数
        public int creatorId;//创建者id
        public String creatorName;//创建者名称
        public ArrayList<ContactMemberInfo> memberDetailList;//成员详细信息列表
    }

    /**
     * 常用联系人成员信息类。
     */
    public static class ContactMemberInfo {
        public String accountName;//组成员名称
        public ArrayList<String> parentGroupNames;//所属部门名称集合
    }
}
