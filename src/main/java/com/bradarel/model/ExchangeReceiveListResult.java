/*
 * Holds one page of received exchange items: a count, plus items with sender, item name, folder
 * name, file, folder and parent ids, status and creation time.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class ExchangeReceiveListResult {

    public int result;

    public Data data;

    public static class Data {
        public int count;

        public ArrayList<Item> itemList;

        public static class Item {
            public long fileId;

            public String senderName;

            public long approveId;

            public String itemName;

            public long createTime;

            public String folderName;

            public long parentId;

            public long folderId;

            public int status;
        }
    }
}
