/*
 * Holds the string column names used to build SQL for the local cache, grouped into nested classes
 * per table or record type. The classes hold only static String constants and act as namespaces,
 * for example BaseBiz.fid in the document DAO. BaseBizEx, LogBiz and ExternalBiz extend another
 * group, so a reference such as BaseBizEx.serverCode resolves to the inherited constant with the
 * same string. Several groups repeat the same strings, such as talkId, code, serverCode and
 * userId, each naming a column in its own group.
 */
package com.bradarel.cache.dao;

/**
 * 数据库字段名称
 */
public class DataBaseField {

    /**
     * talkId here is repeated as the first field of every Talk group below.
     */
    public static class Talk {// 协作
        public static final String talkId = "talkId";
        public static final String talkName = "talkName";
        public static final String ownerId = "ownerId";
        public static final String code = "code";
    }

    /**
     * Pairs talkId with a server's id and name.
     */
    public static class TalkServer {// 协作相关服务器
        public static final String talkId = "talkId";
        public static final String serverId = "serverId";
        public static final String serverName = "serverName";
        public static final String code = "code";
    }

    /**
     * Pairs talkId with an organisation group's id and name.
     */
    public static class TalkGroup {// 协作参与组织
        public static final String talkId = "talkId";
        public static final String groupId = "groupId";
        public static final String groupName = "groupName";
        public static final String code = "code";
    }

    /**
     * Pairs talkId with a member's user id, name and sex.
     */
    public static class TalkParticipant {// 协作参与成员
        public static final String talkId = "talkId";
        public static final String userId = "userId";
        public static final String userName = "userName";
        public static final String sex = "sex";
        public static final String code = "code";
    }

    /**
     * TalkFile and TalkFolder share talkId, serverId, parentFolderId, isShared and code. They
     * differ only in fileId, version and fileName versus folderId and folderName.
     */
    public static class TalkFile {// 协作共享文件
        public static final String talkId = "talkId";
        public static final String serverId = "serverId";
        public static final String fileId = "fileId";
        public static final String version = "version";
        public static final String fileName = "fileName";
        public static final String parentFolderId = "parentFolderId";
        public static final String isShared = "isShared";
        public static final String code = "code";
    }

    public static class TalkFolder {// 协作共享文件夹
        public static final String talkId = "talkId";
        public static final String serverId = "serverId";
        public static final String folderId = "folderId";
        public static final String folderName = "folderName";
        public static final String parentFolderId = "parentFolderId";
        public static final String isShared = "isShared";
        public static final String code = "code";
    }

    /**
     * Unlike the other Talk groups, this one ends with serverCode rather than code.
     */
    public static class TalkMessage {// 协作发言
        public static final String talkId = "talkId";
        // 发言信息
        public static final String msgId = "msgId";
        public static final String msgType = "msgType";
        public static final String userName = "userName";
        public static final String userId = "userId";
        public static final String content = "content";
        public static final String sentTime = "sentTime";
        public static final String font = "font";
        public static final String color = "color";
        public static final String style = "style";
        public static final String msgState = "msgState";
        public static final String serverCode = "serverCode";
    }

    /**
     * Holds serverId and serverSourceId alongside each node's own itemId, itemName and parentId.
     */
    public static class UserTree {// 用户管理结构树
        public static final String serverId = "serverId";
        public static final String serverSourceId = "serverSourceId";
        public static final String itemId = "itemId";
        public static final String itemName = "itemName";
        public static final String parentId = "parentId";
        public static final String sourceId = "sourceId";// 组织或成员id
        public static final String sourceType = "sourceType";// 节点类型
    }

    /**
     * The 21 columns every document row begins with. BaseBizExDao.onCreate declares them first, in
     * this order, and its cursor reads index them 0 to 20; changing a string here changes the SQL
     * that DAO builds.
     */
    public static class BaseBiz {
        public final static String fid = "fid";
        public final static String fType = "fType";
        public final static String ownerId = "ownerId";
        public final static String fName = "fName";
        public final static String extName = "extName";
        public final static String version = "version";
        public final static String fileSize = "fileSize";
        public final static String lastOperatorId = "lastOperatorId";
        public final static String lastOperatorName = "lastOperatorName";
        public final static String lastOperateTime = "lastOperateTime";
        public final static String editorId = "editorId";
        public final static String editorName = "editorName";
        public final static String editTime = "editTime";
        public final static String rights = "rights";
        /**
         * BaseBizExDao stores the is-prefixed flags from here on as INTEGER and converts them to
         * booleans on read, while interestType stays a plain integer.
         */
        public final static String isConflict = "isConflict";
        public final static String isFavorite = "isFavorite";
        public final static String interestType = "interestType";
        public final static String isShareSetting = "isShareSetting";
        public final static String isDeleted = "isDeleted";
        public final static String serverId = "serverId";
        public final static String serverCode = "serverCode";
    }

    /**
     * Adds ten folder, path, process and email columns. BaseBizExDao declares them after the
     * BaseBiz ones, at cursor indices 21 to 30.
     */
    public static class BaseBizEx extends BaseBiz {
        public final static String parentFolderId = "parentFolderId";
        public final static String parentFolderName = "parentFolderName";
        public final static String path = "path";
        public final static String pathString = "pathString";
        public final static String externalNum = "externalNum";
        public final static String isInheritExternal = "isInheritExternal";
        public final static String processId = "processId";// 当前流程实例id
        public final static String processNodeName = "processNodeName";// 当前节点名称
        public final static String processState = "processState";
        public final static String emailId = "emailId"; // 邮箱id
    }

    /**
     * Extends BaseBizEx, so LogBiz reaches every BaseBiz and BaseBizEx constant as well as these
     * six.
     */
    public static class LogBiz extends BaseBizEx {
        public final static String type = "type"; // 自定义
        public final static String operatorId = "operatorId";
        public final static String operatorName = "operatorName";
        public final static String operateName = "operateName"; // 自定义
        public final static String operateTime = "operateTime";
        public final static String operate = "operate";

    }

    /**
     * Extends BaseBiz directly rather than BaseBizEx, so the folder and process names are not
     * reachable through ExternalBiz; it adds nine more.
     */
    public static class ExternalBiz extends BaseBiz {
        public final static String externalId = "externalId";
        public final static String confidential = "confidential";
        public final static String externalRights = "externalRights";
        public final static String availableNum = "availableNum";
        public final static String availableDeadlineString = "availableDeadlineString";
        public final static String externalCreatorId = "externalCreatorId";
        public final static String externalCreatorName = "externalCreatorNamel";
        public final static String createTimeString = "createTimeString";
        public final static String downloadNum = "downloadNum";
    }

    // 消息
    public static class Message {
        /**
         * A standalone group with no parent. It repeats several TalkMessage strings, such as
         * msgId, msgType, userId, content and serverCode, and adds reminder, read, unread-count
         * and sender fields.
         */
        public final static String msgId = "msgId";
        public final static String msgType = "msgType"; // 自定义
        public final static String userId = "userId";
        public final static String userName = "userName";
        public final static String talkId = "talkId";
        public final static String talkName = "talkName";
        public final static String content = "content";
        public final static String remindTime = "remindTime";
        public final static String serverCode = "serverCode"; // 自定义
        public final static String remindId = "remindId";
        public final static String readTime = "readTime";
        public final static String unReadCount = "unReadCount"; // 自定义
        public final static String senderId = "senderId"; // 自定义

        public final static String senderName = "senderName"; // 自定义

        public final static String isWorkShop = "isWorkShop"; // 自定义
    }

    /**
     * Repeats operate and operateName from LogBiz but does not extend it, so no BaseBiz name is
     * reachable through DocLog.
     */
    public static class DocLog {
        public final static String logId = "logId";
        public final static String operate = "operate";
        public final static String operateName = "operateName";
        public final static String operateDate = "operateDate";
        public final static String operateDateLong = "operateDateLong"; // 自定义
        public final static String userId = "userId";
        public final static String userName = "userName";
        public final static String description = "description";
        public final static String fileVersion = "fileVersion";
        public final static String versionExist = "versionExist";
        public final static String fType = "fType"; // 文件类型
        public final static String fileId = "fileId"; // 文档的id
        public final static String folderId = "folderId"; // 文件夹id
        public final static String itemName = "itemName"; // 自定义，名称
        public final static String serverCode = "serverCode"; // 自定义，根据code来查询本地数据库
    }

    /**
     * Like DocLog, pairs a date string with a custom long form, here updateDate and
     * updateDateLong.
     */
    public static class DocVersion {
        public final static String versionId = "versionId";
        public final static String fileId = "fileId";
        public final static String version = "version";
        public final static String baseVersion = "baseVersion";
        public final static String comment = "comment";
        public final static String updateDateLong = "updateDateLong"; // 自定义
        public final static String updateDate = "updateDate";
        public final static String userId = "userId";
        public final static String userName = "userName";
        public final static String ownerId = "ownerId";
        public final static String fileSize = "fileSize";
        public final static String serverCode = "serverCode"; // 自定义
    }

    /**
     * Declared final, so unlike BaseBiz and BaseBizEx no group can extend it; its fId and fSize
     * are separate constants from BaseBiz.fid and fileSize.
     */
    public static final class DocCache {// 内部文件浏览缓存信息
        public static final String fId = "fId";
        public static final String fName = "fName";
        public static final String version = "version";
        public static final String id = "id";
        public static final String type = "type";
        public static final String path = "path";
        public static final String md5 = "md5";// 内部云文档（文件的md5）
        public static final String fSize = "fSize";// 内部云文档（可用版本的文件大小）
        public static final String time = "time";// 内部云文档（文件在云服务器上的修改日期）
        public static final String serverCode = "serverCode";// 所属服务器编码
        public static final String folderId = "folderId";// 文件夹流水号
    }
}
