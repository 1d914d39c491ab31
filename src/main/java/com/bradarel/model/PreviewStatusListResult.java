/*
 * Holds a list of preview statuses, each a code and a description tied to a preview key.
 */
package com.bradarel.model;

import java.util.ArrayList;

/**
 * <p>文件描述：预览状态返回值类。</p>
 */
public class PreviewStatusListResult {
    public int result;
    public ArrayList<Data> data;

    /**
     * 预览状态数据。
     */
    public static class Data {
        public int result;//操作状态码
        public String resultDesc;//操作状态描述
        public String previewKey;//预览码
    }
}
