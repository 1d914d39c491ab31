package com.bradarel.model;

import com.bradarel.model.biz.UserTreeBizInfo;

import java.util.ArrayList;

/**
 * Reply of the organization sub-item list: a result block and the child nodes of one tree level.
 */
public class UserTree {
    public Result result;
    public ArrayList<UserTreeBizInfo> list;

    public Result getResult() {
        return result;
    }

    public ArrayList<UserTreeBizInfo> getList() {
        return list;
    }
}
