/*
 * Only namespaces two upload result holders; the outer class has no members of its own.
 */
package com.bradarel.model;

public class UploadBiz {

    public static class IdentityResult {
        public Result result;
        public long[] fileIdArray;
    }

    public static class UploadResult {
        public long fileId;
        public String fileVersion;
    }
}
