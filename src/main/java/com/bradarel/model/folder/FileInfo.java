package com.bradarel.model.folder;

import java.util.ArrayList;

public class FileInfo {
    public long emailId; //邮件文件文件夹ID
    public long fId; //文件ID
    public String fName; //文件名（不包含扩展名）
    public String extName; //文件扩展名
    public long fileSize; //文件大小（单位为Bytes）
    public String version; //文件版本
    public int fType; //文件类型：1-文件；2-文件夹；3-库；4-加密文件夹；5-邮件根目录；6-邮件子目录；7-电脑桌面；8-电脑文档
    public long createDate; //文件创建日期
    public long lastOperatorDate; //文件最后操作日期
    public int lastOperatorId; //最后操作人ID
    public String lastOperatorName; //最后操作人姓名
    public int rights; //用户对文件的权限
    public int order; //文件的显示顺序
    public String path; //文件在用户磁盘中的路径
    public String operateType; //文件最后操作类型
    public String operateTypeName; //文件最后操作类型名称
    public int ownerId; //文件的所属人
    public String serveCode; //大文件标识码
    public String pathString; //个人文件夹路径，如：A/B/C
    public long itemStatus; //文件状态：1-正常显示；2-逻辑删除
    public long linkId; //本文件所归属的文件夹

    public long logId; //文件日志ID
    public long lockTime; //锁定时间
    public long parentFolderId; //上级文件夹或库的ID
    public long processId; //审批流程ID
    public long serverId; //服务器ID

    /**
     * 字符串形式的itemId对象
     * <p>
     * eg：r0
     */
    public String itemIdStr;

    /**
     * pathItemId字符串
     * <p>
     * eg：r0|8888-0-0-0-9999|1-0-u0-0-u0|3-35-1-11-0|3-47-1-0-1:
     */
    public String pathItemIdStr;

    /**
     * parentItemIdStr字符串
     * <p>
     * eg：0
     */
    public String parentItemIdStr;

    /**
     * 最后一次运行Fragment时的类型：用于记录是在固定页面上运行还是文件夹中
     */
    public int androidListViewItemType;

    public ArrayList<Editor> editorList;
    public Secret secretInfo;

    /**
     * 编辑人用户信息
     */
    public static final class Editor {
        public int userId;
        public String name;
        public String groupName;
    }

    public static final class Secret {
        public String secretName;
        public int secretDuration;
        public int secretDurationUnit;
        public long secretSetTime;
        public long secretExpireTime;
    }
}
