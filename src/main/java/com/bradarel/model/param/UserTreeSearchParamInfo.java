package com.bradarel.model.param;

public class UserTreeSearchParamInfo {
    public String searchKey; // 搜索关键字 最小长度为1
    public int searchType; // 搜索模式：0-精确；1-前序；2-后序；3-全字模糊；4-查询历史级别经办人
    public int showType; // 显示类型：1- 按照组显示；2- 按照角色显示；3-按照组织机构显示；4-按照项目成员显示；5-按照分发已显示用户分发记录定位到指定位置；9-显示所有
    public boolean showAll; // 是否显示全部：true 1:是 0:否
}
