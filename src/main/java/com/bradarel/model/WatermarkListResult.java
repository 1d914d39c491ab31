/*
 * Response with a status code and a list of watermark entries, each an account id, a watermark id
 * and a template name.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class WatermarkListResult {
    public int result;
    public ArrayList<Data> data;

    public static class Data {
        /**
         * 账号ID
         */
        public int accountId;

        /**
         * 水印ID
         */
        public long watermarkId;

        /**
         * 水印模板名称
         */
        public String templateName;
    }
}
