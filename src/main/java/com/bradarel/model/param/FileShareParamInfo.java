/*
 * Pairs one file id with a list of share entries, held as a plain bean with a getter and setter
 * for each.
 */
package com.bradarel.model.param;

import com.bradarel.model.param.ShareRightsDeprecatedParamInfo.ShareParamInfo;

import java.util.ArrayList;

public class FileShareParamInfo {

    private long fileId;
    private ArrayList<ShareParamInfo> shareParamList;

    public long getFileId() {
        return fileId;
    }

    public void setFileId(long fileId) {
        this.fileId = fileId;
    }

    public ArrayList<ShareParamInfo> getShareParamList() {
        return shareParamList;
    }

    /**
     * Stores the caller's list reference as is, so later changes to that list show through
     * getShareParamList.
     */
    public void setShareParamList(ArrayList<ShareParamInfo> shareParamList) {
        this.shareParamList = shareParamList;
    }
}
