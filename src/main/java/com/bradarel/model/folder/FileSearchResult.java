/*
 * Holds a result code and a batch of FileInfo hits, with an end flag and a scrollId.
 */
package com.bradarel.model.folder;

import java.util.ArrayList;

public class FileSearchResult {
    public int result;
    public DataInfo data;

    public static class DataInfo {
        public boolean end;
        public String scrollId;
        public ArrayList<FileInfo> docList;
    }
}
