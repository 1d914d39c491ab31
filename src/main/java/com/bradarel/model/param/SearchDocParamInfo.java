package com.bradarel.model.param;

/**
 * Body of the paged search in a folder (getSearchListFromByFolderId): keywords, keyword and file
 * type filters, a time range, and the row offset and count.
 */
public class SearchDocParamInfo {
    private long folderId;
    private String[] keywordArray;
    private int keywordType;
    private int fileType;
    private long fromTime;
    private long endTime;
    private int from;
    private int rows;

    public void setFolderId(long folderId) { this.folderId = folderId; }
    public void setKeywordArray(String[] keywordArray) { this.keywordArray = keywordArray; }
    public void setKeywordType(int keywordType) { this.keywordType = keywordType; }
    public void setFileType(int fileType) { this.fileType = fileType; }
    public void setFromTime(long fromTime) { this.fromTime = fromTime; }
    public void setEndTime(long endTime) { this.endTime = endTime; }
    public void setFrom(int from) { this.from = from; }
    public void setRows(int rows) { this.rows = rows; }
}
