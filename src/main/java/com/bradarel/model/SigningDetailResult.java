/*
 * Holds one signing activity's detail response as public fields with no behavior: a status code
 * plus a Data record that nests three lists of signer nodes, placement boxes and attached
 * documents. Code that fills or reads it works on the fields directly, so every reference field,
 * lists included, is null until something assigns it.
 */
package com.bradarel.model;

import java.util.ArrayList;

public class SigningDetailResult {
    public int result;

    /**
     * Null until assigned, while result beside it is an int that reads 0 when unset.
     */
    public Data data;

    public static class Data {
        /**
         * 签批活动ID
         */
        public long activityId;
        /**
         * 签批主题
         */
        public String signingTitle;
        /**
         * 启动人ID
         */
        public int launchUserId;
        /**
         * 启动人名称
         */
        public String launchUserName;
        /**
         * 签批时间
         */
        public long launchTime;
        /**
         * 签批状态
         */
        public int signingState;
        /**
         * 是否有水印
         */
        public boolean watermark;
        /**
         * 阅批意见（签批意见）
         */
        public String signingComment;
        /**
         * 是否为当前签批人
         */
        public boolean currentSigner;
        /**
         * Plain int with no label; like every primitive here it reads 0 when unset, never null.
         */
        public int order;
        /**
         * 归档位置ID
         */
        public long archiveFolderId;
        /**
         * 归档位置名称
         */
        public String archiveFolderName;
        /**
         * 归档位置路径
         */
        public String archiveFolderPathString;
        /**
         * The three lists are independent, and each may be null rather than empty, so check before
         * iterating.
         */
        public ArrayList<NodeInfo> nodeList;
        public ArrayList<PositionInfo> positionList;
        public ArrayList<FileInfo> fileList;
    }

    public static class NodeInfo {
        /**
         * 状态
         */
        public int nodeState;
        /**
         * 处理人ID
         */
        public int userId;
        /**
         * 处理人名称
         */
        public String username;
        /**
         * 处理人性别
         */
        public int gender;
        /**
         * 签批时间
         */
        public long signatureTime;
        /**
         * 签批意见
         */
        public String comment;
    }

    public static class PositionInfo {
        /**
         * 页码
         */
        public int page;
        /**
         * 顶点X坐标
         */
        public int topLeftX;
        /**
         * 顶点Y坐标
         */
        public int topLeftY;
        /**
         * 宽
         */
        public int width;
        /**
         * 高
         */
        public int height;
        /**
         * 文档ID
         */
        public long fileId;

        /**
         * Identifies the box itself, apart from fileId above, which has the same type and label as
         * FileInfo.fileId.
         */
        public long positionId;
    }

    public static class FileInfo {
        /**
         * 文档ID
         */
        public long fileId;
        /**
         * 文档名称
         */
        public String filename;
        /**
         * 文档路径ID
         */
        public long parentFolderId;
        /**
         * 文档路径名称
         */
        public String parentFolderName;
        /**
         * 文档路径字符串
         */
        public String pathString;
    }
}
