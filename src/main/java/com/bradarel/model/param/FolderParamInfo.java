/*
 * Paging request for a folder listing. The constructor is private, so instances come only from the
 * two factories.
 */
package com.bradarel.model.param;

public class FolderParamInfo {
    public String itemIdStr; //文件夹itemIdStr
    public String lang;
    public long from; //从第几条数据开始，默认0
    public long rows; //分页查询的数量，默认无限制

    private FolderParamInfo() {
    }

    /**
     * Points at itemIdStr "r0" and leaves from and rows at their default of 0.
     */
    public static FolderParamInfo newParamInfo(String lang) {
        FolderParamInfo paramInfo = new FolderParamInfo();
        paramInfo.itemIdStr = "r0";
        paramInfo.lang = lang;
        return paramInfo;
    }

    /**
     * Sets every field from the arguments. For example, from 20 with rows 10 asks for ten entries
     * starting at the twenty-first.
     */
    public static FolderParamInfo newParamInfo(String itemIdStr, long from, long rows, String lang) {
        FolderParamInfo paramInfo = new FolderParamInfo();
        paramInfo.itemIdStr = itemIdStr;
        paramInfo.lang = lang;
        paramInfo.from = from;
        paramInfo.rows = rows;
        return paramInfo;
    }
}
