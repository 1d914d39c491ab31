package com.bradarel.model.param;

/**
 * Body of saveUserOrderColumn: a folder's sort column (1 created time, 2 name, 3 custom) and
 * direction (1 ascending, 2 descending).
 */
public class SortParamInfo {
    private long folderId;
    private int orderType;
    private int orderState;

    public long getFolderId() { return folderId; }
    public void setFolderId(long folderId) { this.folderId = folderId; }
    public int getOrderType() { return orderType; }
    public void setOrderType(int orderType) { this.orderType = orderType; }
    public int getOrderState() { return orderState; }
    public void setOrderState(int orderState) { this.orderState = orderState; }
}
