package com.bradarel.model;

import com.bradarel.model.biz.RoleBizInfo;

import java.util.ArrayList;

/**
 * Reply of the role list: a result block and the roles of the organization.
 */
public class Role {
    public Result result;
    public ArrayList<RoleBizInfo> list;

    public ArrayList<RoleBizInfo> getList() {
        return list;
    }
}
