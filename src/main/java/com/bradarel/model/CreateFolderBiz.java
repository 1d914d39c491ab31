package com.bradarel.model;

/**
 * Reply of createFolderByPathList: result plus the id of each folder on the path, outermost first.
 */
public class CreateFolderBiz {
    private Result result;
    private long[] folderIdArray;

    public Result getResult() { return result; }

    public long[] getFolderIdArray() { return folderIdArray; }
}
