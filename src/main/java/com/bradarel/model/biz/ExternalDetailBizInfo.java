/*
 * Plain mutable record for the settings of one external share of a file, with nested holders for
 * the accounts, groups and contacts that are given access. The copy constructor builds a copy
 * whose lists can be changed without touching the source.
 */
package com.bradarel.model.biz;

import java.util.ArrayList;

public class ExternalDetailBizInfo {
    public long externalId;
    public String password;
    public int confidential;
    public int downloadNum;
    public int availableNum;
    public String createTimeString;
    public String startTimeString;
    public String availableDeadlineString;
    public long updateTime;
    public int status;
    public int rights;
    public int userId;
    public String userName;
    public long fileId;
    public String fileKey;
    public String fileName;
    public long fileSize;
    public int fileType;
    public String path;
    public String pathString;
    public long watermarkTemplateId;
    public String watermarkTemplateName;
    public ArrayList<Account> accessUserList;
    public ArrayList<Group> accessGroupList;
    public ArrayList<Contact> accessContactList;
    public boolean encryptDownload;
    public boolean openEncryptionOnline;
    public int openEncryptionNumber;

    public ExternalDetailBizInfo() {
    }

    /**
     * src must not be null, since the first line reads src.externalId and would throw a
     * NullPointerException.
     */
    public ExternalDetailBizInfo(ExternalDetailBizInfo src) {
        this.externalId = src.externalId;
        this.password = src.password;
        this.confidential = src.confidential;
        this.downloadNum = src.downloadNum;
        this.availableNum = src.availableNum;
        // The three time strings turn null into an empty string, so a source whose
        // createTimeString is null gives a copy holding "". The other strings, such as password
        // and userName, are copied as they are and may stay null.
        this.createTimeString = src.createTimeString == null ? "" : src.createTimeString;
        this.startTimeString = src.startTimeString == null ? "" : src.startTimeString;
        this.availableDeadlineString = src.availableDeadlineString == null ? "" : src.availableDeadlineString;
        this.updateTime = src.updateTime;
        this.status = src.status;
        this.rights = src.rights;
        this.userId = src.userId;
        this.userName = src.userName;
        this.fileId = src.fileId;
        this.fileKey = src.fileKey;
        this.fileName = src.fileName;
        this.fileSize = src.fileSize;
        this.fileType = src.fileType;
        this.path = src.path;
        this.pathString = src.pathString;
        this.watermarkTemplateId = src.watermarkTemplateId;
        this.watermarkTemplateName = src.watermarkTemplateName;
        // Each list becomes a new ArrayList: null gives an empty list, and a non-null one gives a
        // copy of its elements. The copy is shallow, so adding or removing entries in the copy
        // leaves src alone, but the Account, Group and Contact objects are shared and edits to
        // them show in both.
        this.accessUserList = src.accessUserList == null ? new ArrayList<>() : new ArrayList<>(src.accessUserList);
        this.accessGroupList = src.accessGroupList == null ? new ArrayList<>() : new ArrayList<>(src.accessGroupList);
        this.accessContactList = src.accessContactList == null ? new ArrayList<>() : new ArrayList<>(src.accessContactList);
        this.encryptDownload = src.encryptDownload;
        this.openEncryptionOnline = src.openEncryptionOnline;
        this.openEncryptionNumber = src.openEncryptionNumber;
    }

    public static final class Account {
        public int accountID;
        public String name;
        public int gender;
    }

    public static final class Group {
        public int groupId;
        public String groupName;
    }

    public static final class Contact {
        public long contactId;
        public String contactName;
    }
}
