/*
 * Applies a secret level and a duration with its unit to the listed files and folders.
 */
package com.bradarel.model.param;

public class SecretSettingParamInfo {
    public int secretLevel;
    public int duration;
    public int unit;
    public long[] fileIdArray; //文件
    public long[] folderIdArray; //文件夹
}
