/*
 * Holds the full detail of one exchange application: title, comment, password, apply and node
 * status, applicant and audit user. It also carries lists of receivers, documents and audit steps.
 * Receiver, Doc and Audit are declared beside Data rather than inside it, and Data's three lists
 * refer to them.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeDetailResult {

    public int result;

    public Data data;

    public static class Data {
        public String title;

        public long createTime;

        public String applyComment;

        public long applyId;

        public int applyStatus;

        public String exchangePwd;

        public long nodeId;

        public ArrayList<Receiver> receiverDetailList;

        public ArrayList<Doc> docList;

        public int nodeStatus;

        public int applyUserId;

        public String applyUserName;

        public int auditUserId;

        public ArrayList<Audit> auditDetailList;
    }

    public static class Receiver {
        public String name;

        public String secretName;

        public boolean deleted;

        public int userId;

        public String groupName;

        public int secretId;
    }

    public static class Doc {
        public long fid;

        public String version;

        public long fileSize;

        public int fType;

        public String secretName;

        /**
         * Read together with secretDurationUnit, which gives the unit of this number as an int
         * code.
         */
        public int secretDuration;

        public int secretDurationUnit;

        public long parentFolderId;

        /**
         * A long timestamp kept apart from the duration pair; nothing here derives one from the
         * other.
         */
        public long secretExpireTime;

        public int ownerId;

        public String parentFolderName;

        public String ownerName;

        public boolean modifySecret;

        public String path;

        public String fName;

        public boolean sensitive;

        public int rights;
    }

    public static class Audit {
        public long createTime;

        public int userId;

        public long nodeId;

        public String nodeComment;

        public String name;

        public int nodeOrder;

        public int status;
    }
}
