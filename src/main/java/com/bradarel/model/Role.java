package com.bradarel.model;

import com.bradarel.model.biz.RoleBizInfo;

import java.util.ArrayList;

/**
 * A server reply that lists the roles of the signed-in user.
 */
public class Role {
    private ArrayList<RoleBizInfo> list;

    public ArrayList<RoleBizInfo> getList() {
        return list;
    }
}
