/*
 * Holds the sharing rights of an item: the grants from parent items, its own grants, and an
 * inherit flag. Each grant names its target, rights, expiry and limits. A grant can also carry a
 * contact group with its creator and member list.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ShareRightsDataResult {

    public int result;
    public String resultDesc;
    public Data data;

    public static class Data {
        public ArrayList<AuthorizeInfo> parentShareList;
        public ArrayList<AuthorizeInfo> shareList;
        public boolean inherit;
    }

    public static class AuthorizeInfo {
        public String authorizationId;
        public long targetId;
        public int targetType;
        public String targetName;
        /**
         * Set only for grants that have contact group data; it holds that group's member count and
         * accounts.
         */
        public ContactGroup contactInfo;
        public int rightsType;
        public long expirationTime;
        public String account;
        public int shareRight;
        public int restrict;
    }

    public static class ContactGroup {
        public int memberCount;
        public ArrayList<ContactGroupAccount> contactAccountList;
        public int creatorId;
        public String creatorName;
    }

    public static class ContactGroupAccount {
        public int accountId;
        public String name;
        public ArrayList<String> parentGroupNames;
    }
}
