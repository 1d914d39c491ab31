/*
 * Pairs a list of DocNotifyListItemInfo items with a total count and an unread count. Neither
 * counter is derived from the list, and the getter and setter share the list reference rather than
 * copying it.
 */
package com.bradarel.model.biz.notify;

import java.util.ArrayList;

/**
 * 待办文档列表
 */
public class DocNotifyListItemBizInfo {
    private int count; // 消息总数
    private int newStateNum; // 未读消息数
    private ArrayList<DocNotifyListItemInfo> itemList; // 项列表

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getNewStateNum() {
        return newStateNum;
    }

    public void setNewStateNum(int newStateNum) {
        this.newStateNum = newStateNum;
    }

    public ArrayList<DocNotifyListItemInfo> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<DocNotifyListItemInfo> itemList) {
        this.itemList = itemList;
    }
}
