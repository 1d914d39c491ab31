/*
 * Pairs an integer result code with a list of FileInfo records.
 */
package com.bradarel.model.folder;

import java.util.ArrayList;

public class EditingListResult {
    public int result;
    public ArrayList<FileInfo> data;
}
