/*
 * Holds folder, file and link id arrays plus a target folder.
 */
package com.bradarel.model.param;

/**
 * 批量操作参数
 */
public class BatchOperateParamInfo {
    public long[] folderIdArray;
    public long[] fileIdArray;
    public long[] linkIdArray;
    public long targetFolderId; //移动与复制需要设置此值
}
