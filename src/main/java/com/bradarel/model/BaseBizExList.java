package com.bradarel.model;

import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;

/**
 * A server reply that lists the items of a folder: the result, the items, the folder's custom
 * order positions and the sort order the server keeps for it.
 */
public class BaseBizExList {
    private Result result;
    private ArrayList<BaseBizExInfo> list;
    private ArrayList<Index> indexList;
    private SortInfo order;

    public Result getResult() {
        return result;
    }

    public ArrayList<BaseBizExInfo> getList() {
        return list;
    }

    public ArrayList<Index> getIndexList() {
        return indexList;
    }

    public SortInfo getOrder() {
        return order;
    }

    /** The custom order position of one item (type 1 file, 2 folder) in its folder. */
    public static class Index {
        private int type;
        private long id;
        private int index;

        public int getType() {
            return type;
        }

        public long getId() {
            return id;
        }

        public int getIndex() {
            return index;
        }
    }

    /** How one folder of one server is sorted: custom order or a sort key and direction. */
    public static class SortInfo {
        private boolean hasCustomOrder;
        private int sort;
        private int order;
        private String code;
        private long folderId;

        public SortInfo(boolean hasCustomOrder, int sort, int order) {
            this.hasCustomOrder = hasCustomOrder;
            this.sort = sort;
            this.order = order;
        }

        public boolean isHasCustomOrder() {
            return hasCustomOrder;
        }

        public int getOrderType() {
            return sort;
        }

        public int getOrderState() {
            return order;
        }

        public String getCode() {
            return code;
        }

        public void setCode(String code) {
            this.code = code;
        }

        public long getFolderId() {
            return folderId;
        }

        public void setFolderId(long folderId) {
            this.folderId = folderId;
        }
    }
}
