/*
 * Mutable holder of search parameters exposed as public fields with no checks, so callers set
 * whatever subset they need and any numeric field left unset stays 0.
 */
package com.bradarel.model.param;

public class EsSearchDocParamInfo {

    public long folderId;
    public long fellowId;
    public String scrollId;

    public int  rows;

    public long fromTime;
    public long endTime;

    public int  fileType;

    public String keyword;
    public int keywordType;

    /**
     * Lists every field; only keyword is wrapped in quotes, and a null scrollId or keyword prints
     * as null.
     */
    @Override
    public String toString() {
        return "EsSearchDocParamInfo{" +
                "folderId=" + folderId +
                ", fellowId=" + fellowId +
                ", scrollId=" + scrollId +
                ", rows=" + rows +
                ", fromTime=" + fromTime +
                ", endTime=" + endTime +
                ", fileType=" + fileType +
                ", keyword='" + keyword + '\'' +
                ", keywordType=" + keywordType +
                '}';
    }
}
