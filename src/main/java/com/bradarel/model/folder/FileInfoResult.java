/*
 * Pairs an integer result code with a single FileInfo record.
 */
package com.bradarel.model.folder;

public class FileInfoResult {
    public int result;
    public FileInfo data;
}
