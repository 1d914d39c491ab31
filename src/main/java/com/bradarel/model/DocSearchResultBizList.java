/*
 * Holds one page of document search results; scrollId and end are what the caller uses to page
 * onward until end is true.
 */
package com.bradarel.model;

import com.bradarel.model.biz.BaseBizExInfo;

import java.util.ArrayList;

/**
 * <p>文件描述：文档检索返回值类。</p>
 */
public class DocSearchResultBizList {
    public int result;
    public String resultDesc;
    public Data data;

    /**
     * 数据信息。
     */
    public static class Data {
        public boolean end;//结果是否结束
        public String scrollId;//内容分页id
        public ArrayList<BaseBizExInfo> docList;//文件信息集合
    }
}
