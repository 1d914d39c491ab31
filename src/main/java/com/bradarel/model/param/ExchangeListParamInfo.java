package com.bradarel.model.param;

public class ExchangeListParamInfo {
    public int from; // 当前页数
    public int rows; // 一页多少条数据
    public int status; // 状态 0-查询所有 1-待我处理 2-我已处理 3-我申请的
    public String itemName; // 查询名字

}
