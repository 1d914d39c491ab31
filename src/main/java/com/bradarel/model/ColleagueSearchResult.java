package com.bradarel.model;

import java.util.ArrayList;

/**
 * Reply of the colleague search: each hit carries the chain of its ancestors, nearest first.
 */
public class ColleagueSearchResult {
    private int result;
    private ArrayList<Item> data;

    public int getResult() {
        return result;
    }

    public ArrayList<Item> getData() {
        return data;
    }

    public static class Item {
        private String itemId;
        private String itemName;
        private int itemType;
        private int sourceType;
        private int sourceId;
        private int serverId;
        private int serverSourceId;
        private String account;
        private int accountType;
        private String job;
        private ArrayList<Item> parentList;

        public String getItemId() {
            return itemId;
        }

        public String getItemName() {
            return itemName;
        }

        public int getItemType() {
            return itemType;
        }

        public int getSourceType() {
            return sourceType;
        }

        public int getSourceId() {
            return sourceId;
        }

        public int getServerId() {
            return serverId;
        }

        public int getServerSourceId() {
            return serverSourceId;
        }

        public String getAccount() {
            return account;
        }

        public int getAccountType() {
            return accountType;
        }

        public String getJob() {
            return job;
        }

        public ArrayList<Item> getParentList() {
            return parentList;
        }
    }
}
