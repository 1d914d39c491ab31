/*
 * Holds the server reply that lists the members of a contact group, each with a numeric id,
 * account, name, gender and department names.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：获取常用联系人中部门成员列表返回值类。</p>
 */
public class ContactGroupsAccountBiz {
    public int result;
    public String resultDesc;
    public ArrayList<ContactGroupsAccountInfo> data;

    /**
     * 部门成员信息类。
     */
    public static class ContactGroupsAccountInfo {
        public int accountId;
        public String account;//账号信息
        public String accountName;//姓名
        public int gender;//性别 0女1男
        public ArrayList<String> parentGroupNames;//所属部门名称集合
    }
}
