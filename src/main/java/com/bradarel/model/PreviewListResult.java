/*
 * Holds preview data for several files at once; each entry carries its own result code and fileId,
 * so entries are judged one by one.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：预览状态返回值类。</p>
 */
public class PreviewListResult {
    public int result;
    public ArrayList<Data> data;

    /**
     * 预览状态数据。
     */
    public static class Data {
        public int result;//获取预览码状态码
        public long fileId;//模型id
        public String previewKey;//预览码
        public String url;//预览地址
        public String uri;//预览地址,uri方式预览。
        public String type;//webView类型。
        public boolean newPage;//页面打开方式。
    }
}
