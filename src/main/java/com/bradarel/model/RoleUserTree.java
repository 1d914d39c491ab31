/*
 * Holds a reply whose data is a list of user tree nodes, with a result code and description.
 */
package com.bradarel.model;

import com.bradarel.model.biz.UserTreeBizInfo;

import java.util.ArrayList;

public class RoleUserTree {

    public int result;
    public String resultDesc;
    public ArrayList<UserTreeBizInfo> data;

}
