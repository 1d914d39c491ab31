package com.bradarel.model.im;

import java.util.ArrayList;

public class OrganizationInfo {
    public long id; //组织、用户 id
    public String name; //组织或用户名称
    public int type; //1是组织 0是用户
    public ArrayList<OrganizationInfo> children; // 组织下数据，如果是用户就会没有
}
