/*
 * Search request scoped to a folder or global. It filters by sender, time range, file type and
 * keyword, and also sets sort options, a page size and a scrollId, the same kind of value that
 * FileSearchResult returns.
 */
package com.bradarel.model.param;

public class FolderSearchParamInfo {
    public String scrollId;
    public long folderId; //搜索的根目录ID，全局搜索传入0，个人库传入库文件夹ID(logId)
    public long fellowId; //文件发送人
    public long fromTime; //有效时间：点开始时间
    public long endTime; //有效时间：点结束时间
    public int fileType; //文件类型：1.pdf 2.doc 3.xls 4.ppt 5.txt 6.png 7.dwg 8.mp4 9/0.全部文件
    public String keyword; //关键字
    public int keywordType; //关键字类型：1.文件名称 2.文件作者 3.全文检索
    public int orderType; //排序类型：1.按表达值的相关度排序 2.按关键字匹配字符长度排序
    public String order; //排序字段：文件排序：idx为asc或desc（不区分大小写，下同）；最后修改日期：mtm为asc或desc；作者：user.createByName为asc或desc
    public long rows; //分页参数：页条数

    /**
     * Lists all eleven fields under the label EsSearchDocParamInfo instead of this class name.
     * String fields are quoted, so a null keyword prints as keyword='null'.
     */
    @Override
    public String toString() {
        return "EsSearchDocParamInfo{" +
                "scrollId='" + scrollId + '\'' +
                ", folderId=" + folderId +
                ", fellowId=" + fellowId +
                ", fromTime=" + fromTime +
                ", endTime=" + endTime +
                ", fileType=" + fileType +
                ", keyword='" + keyword + '\'' +
                ", keywordType=" + keywordType +
                ", order='" + order + '\'' +
                ", orderType=" + orderType +
                ", rows=" + rows +
                '}';
    }
}
