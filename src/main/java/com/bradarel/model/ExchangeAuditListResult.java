/*
 * Holds one page of exchange audit items: a count and a list of items, each naming its file,
 * folder, apply request, audit node and node status, the applicant and two timestamps.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeAuditListResult {

    public int result;

    public Data data;

    public static class Data {
        /**
         * A separate field from itemList; nothing here keeps the two equal.
         */
        public int count;

        public ArrayList<Item> itemList;

        public static class Item {
            public long fileId;

            public long nodeId;

            public long applyId;

            public int nodeStatus;

            public int applyUserId;

            public long auditTime;

            public String itemName;

            public long createTime;

            public long folderId;

            public String applyUserName;
        }
    }
}
