/*
 * Groups notification items with a total counter and an unread counter. The counters are set
 * separately from itemList, so nothing here ties them to its size. getItemList returns the stored
 * list, not a copy.
 */
package com.bradarel.model.biz.notify;

import java.util.ArrayList;

/**
 * 转发的文档列表
 */
public class DocNotifyLaunchListItemBizInfo {
    private int count; // 消息总数
    private int newStateNum; // 未读消息数
    private ArrayList<DocNotifyLaunchListItemInfo> itemList; // 项列表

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

    public ArrayList<DocNotifyLaunchListItemInfo> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<DocNotifyLaunchListItemInfo> itemList) {
        this.itemList = itemList;
    }
}
