/*
 * Starts a signing on a file, with a title, comment, watermark template, archive folder, order
 * flag and signer list. Each signer has an index, optional email details and signature boxes.
 */
package com.bradarel.model.param;

import java.util.ArrayList;

public class SigningLaunchParamInfo {
    public long fileId;
    public long watermarkTemplateId;
    public long archiveFolderId;
    public String comment;
    public String title;
    public boolean order;
    public ArrayList<SingerInfo> singerList;

    /**
     * A box is given by its top-left corner plus width and height, on a numbered page of the file
     * with this fileId.
     */
    public static class SingerPositionInfo {
        public int topLeftX;
        public int topLeftY;
        public int width;
        public int height;
        public int page;
        public long fileId;
    }

    public static class SingerEmailInfo {
        public String address;
        public String comment;
    }

    public static class SingerInfo {
        public int userId;
        public int index;
        public ArrayList<SingerPositionInfo> positionList;
        public SingerEmailInfo mail;
    }
}
