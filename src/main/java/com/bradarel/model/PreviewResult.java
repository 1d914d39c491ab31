/*
 * Holds preview data for a single file; unlike the list form, it has no fileId and no result code
 * of its own.
 */
package com.bradarel.model;

/**
 * <p>文件描述：预览状态返回值类。</p>
 */
public class PreviewResult {
    public int result;
    public Data data;

    /**
     * 预览状态数据。
     */
    public static class Data {
        public String previewKey;//预览码
        public String url;//预览地址
        public String uri;//预览地址,uri方式预览。
        public String type;//webView类型。
        public boolean newPage;//页面打开方式。
    }
}
