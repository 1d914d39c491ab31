/*
 * Same shape as the file variant but keyed by folder id: one id plus a list of share entries, with
 * a getter and setter for each.
 */
package com.bradarel.model.param;

import com.bradarel.model.param.ShareRightsDeprecatedParamInfo.ShareParamInfo;

import java.util.ArrayList;

public class FolderShareParamInfo {

    private long folderId;
    private ArrayList<ShareParamInfo> shareParamList;

    public long getFolderId() {
        return folderId;
    }

    public void setFolderId(long folderId) {
        this.folderId = folderId;
    }

    public ArrayList<ShareParamInfo> getShareParamList() {
        return shareParamList;
    }

    /**
     * Keeps the given list itself rather than a copy; null is accepted and handed back as is by
     * the getter.
     */
    public void setShareParamList(ArrayList<ShareParamInfo> shareParamList) {
        this.shareParamList = shareParamList;
    }
}
