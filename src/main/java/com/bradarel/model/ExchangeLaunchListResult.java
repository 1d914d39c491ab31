/*
 * Holds one page of launched exchange applications: a count and items with file, folder, apply id,
 * flag, status, two timestamps and auditor names.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeLaunchListResult {

    public int result;

    public Data data;

    public static class Data {
        public int count;

        public ArrayList<Item> itemList;

        public static class Item {
            public long fileId;

            public long applyId;

            public int applyFlag;

            public long auditTime;

            /**
             * A list, so a single item can carry several auditor names.
             */
            public ArrayList<String> auditNames;

            public String itemName;

            public long createTime;

            public long folderId;

            public int status;
        }
    }
}
