/*
 * Holds column and field name constants, one nested class per record kind, so queries and schemas
 * refer to each name through a single definition. Each value is the literal name that ends up in
 * SQL or data. DocCacheDao, for example, builds the DocCache table and its WHERE clauses from the
 * DocCache constants. The Biz classes form an inheritance chain, so a subclass also exposes every
 * name of its parents.
 */
package com.bradarel.dao;

public class DataBaseField {

    /**
     * Names for a record that maps a file suffix to a MIME type and to the package and class that
     * handle it.
     */
    public static final class Mime {
        public static final String suffix = "suffix";// 后缀名
        public static final String mime = "mime";// mime
        public static final String packageName = "packageName";// 应用程序包
        public static final String className = "className";// 应用程序类名
    }

    /**
     * Names for an edit-lock record; the user fields hold whoever locked or unlocked the file.
     */
    public static final class EditLock {
        public static final String id = "id";// 锁Id
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String fileId = "fileId";// 文件Id
        public static final String fileName = "fileName";// 文件名
        public static final String userId = "userId";// 加锁者或解锁者用户Id
        public static final String userName = "userName";// 加锁者或者解锁者用户名
        public static final String groupName = "groupName";// 组名
        public static final String pushTime = "pushTime";// 推送时间
        public static final String completeTime = "completeTime";// 完成修改时间
        public static final String state = "state";// 状态
    }

    /**
     * DocCacheDao creates its columns in exactly this order and reads rows by position. A new name
     * added here must also be added at the same place in its onCreate and in both make methods.
     */
    public static final class DocCache {
        public static final String id = "id";// 编号
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String fId = "fId";// 文件ID
        public static final String folderId = "folderId";// 文件所在目录ID
        public static final String fName = "fName";// 文件名
        public static final String version = "version";// 文件版本
        public static final String fSize = "fSize";// 文件尺寸
        /**
         * Bytes transferred so far, written by DocCacheDao.update; fSize holds the full file size.
         */
        public static final String length = "length";// 缓存长度
        public static final String path = "path";// 相对路径
        public static final String md5 = "md5";// MD5编码
        public static final String time = "time";// 缓存时间
        public static final String rights = "rights";// 用户权限
        public static final String type = "type";// 类型
        /**
         * Transfer state; DocCacheDao treats 5 as finished and -1 as failed.
         */
        public static final String status = "status";// 缓存状态
        /**
         * Upload retry count; DocCacheDao.undone counts a row as failed once status is -1 and this
         * reaches 3.
         */
        public static final String retry = "retry";// 上传重试次数。
    }

    /**
     * Names for a document version record; the update date is kept twice, as text and as a long.
     */
    @SuppressWarnings({"WeakerAccess", "unused"})
    public static class DocVersion {
        public static final String fileId = "fileId";// 文件id
        public static final String versionId = "versionId";// 版本id
        public static final String ownerId = "ownerId";
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String version = "version";// 版本
        public static final String baseVersion = "baseVersion";// 基础版本
        public static final String comment = "comment";// 注释
        public static final String fileSize = "fileSize";// 文件大小
        public static final String updateDate = "updateDate";// 更新时间
        public static final String updateDateLong = "updateDateLong";// 更新时间（long）
        public static final String userId = "userId";// 用户id
        public static final String userName = "userName";// 用户名
    }

    /**
     * Names for a document operation log entry. Like DocVersion it stores its date both as text
     * and as a long, and it ties each entry to a server through serverCode.
     */
    public static class DocLog {
        public static final String logId = "logId";// 日志id
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String userId = "userId";// 操作人id
        public static final String userName = "userName";// 操作人名称
        public static final String operate = "operate";// 操作类型（操作编号）
        public static final String operateName = "operateName";// 操作类型名称
        public static final String operateDate = "operateDate";// 操作时间（string）
        public static final String operateDateLong = "operateDateLong";// 操作时间（long）
        public static final String description = "description";// 操作描述
        public static final String folderId = "folderId";// 目录id
        public static final String fType = "fType";// 类型
        public static final String fileId = "fileId";// 文件id
        public static final String fileVersion = "fileVersion";// 文件版本
        public static final String itemName = "itemName";// 文件名称
        public static final String versionExist = "versionExist";// 文件版本存在
    }

    /**
     * Base names shared by file records; BaseBizEx, LogBiz and ExternalBiz inherit all of them.
     */
    public static class BaseBiz {
        public static final String fid = "fid";// 文件id
        public static final String editorId = "editorId";// 编辑人id
        public static final String editorName = "editorName";// 编辑人名称
        public static final String editTime = "editTime";// 编辑时间
        public static final String ownerId = "ownerId";// 创建者id
        public static final String extName = "extName";// 后缀名
        public static final String fName = "fName";// 名称
        public static final String fType = "fType";// 类型
        public static final String fileSize = "fileSize";// 文件大小
        public static final String version = "version";// 版本
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String serverId = "serverId";// 服务器ID
        public static final String rights = "rights";// 权限
        public static final String modifySecret = "modifySecret";// 是否改为保密文档
        public static final String disableShared = "disableShared";// 禁止分享状态
        public static final String isDeleted = "isDeleted";// 是否在回收站
        public static final String isFavorite = "isFavorite";// 是否收藏
        public static final String interestType = "interestType";
        public static final String lastOperateTime = "lastOperateTime";// 最后操作时间
        public static final String lastOperatorId = "lastOperatorId";// 最后操作人ID
        public static final String lastOperatorName = "lastOperatorName";// 最后操作人姓名
        public static final String isConflict = "isConflict";// 是否存在版本冲突
        public static final String isShareSetting = "isShareSetting";// 是否为共享设置
        /**
         * The field is called index but its value is sortIndex, so code must use the constant
         * rather than the field name as the column name; INDEX is also an SQL keyword.
         */
        public static final String index = "sortIndex";// 排列序号
    }

    /**
     * Adds approval, location, mail attachment and external-share names on top of every BaseBiz
     * name.
     */
    public static class BaseBizEx extends BaseBiz {
        public static final String processId = "processId";// 审批id
        public static final String processNodeName = "processNodeName";// 审批节点名
        public static final String processState = "processState";// 审批状态
        public static final String pathString = "pathString";// 所属路径字符串
        public static final String path = "path";// 所属路径
        public static final String emailId = "emailId";// 邮件附件id
        public static final String parentFolderId = "parentFolderId";// 所属目录id
        public static final String parentFolderName = "parentFolderName";// 所属目录名
        /**
         * 是否继承外发权限
         */
        public static final String isInheritExternal = "isInheritExternal";
        /**
         * Pairs with isInheritExternal above: the number of external shares an item has.
         */
        public static final String externalNum = "externalNum";// 外发个数
    }

    /**
     * Log view of a file: inherits the BaseBizEx and BaseBiz names and adds operator and operation
     * fields. Its type is a separate name from the inherited fType.
     */
    public static class LogBiz extends BaseBizEx {
        public static final String operate = "operate";// 操作
        public static final String operateName = "operateName";// 操作名
        public static final String operatorId = "operatorId";// 操作者id
        public static final String operatorName = "operatorName";// 操作者名称
        public static final String type = "type";// 类型
        public static final String operateTime = "operateTime";// 操作时间
    }

    /**
     * External-share view of a file, built directly on BaseBiz, so it lacks the BaseBizEx names.
     */
    public static class ExternalBiz extends BaseBiz {
        public static final String externalId = "externalId";// 外发id
        public static final String externalCreatorId = "externalCreatorId";// 外发创建者id
        /**
         * The value differs from the field name, and the value is what is used as the name, so
         * lookups must go through this constant.
         */
        public static final String externalCreatorName = "externalCreatorNamel";// 外发创建者名称
        public static final String externalRights = "externalRights";// 外发权限
        public static final String confidential = "confidential";// 保密编号
        public static final String availableNum = "availableNum";// 有效次数
        public static final String availableDeadlineString = "availableDeadlineString";// 有效截止日期
        public static final String createTimeString = "createTimeString";// 创建时间
        public static final String downloadNum = "downloadNum";// 下载次数

    }

    /**
     * Names for a node in a tree of users and departments: itemId and itemName hold either a user
     * or a department, and parentId links to the parent node.
     */
    public static class UserTree {

        public static final String sourceId = "sourceId";// 源id
        public static final String sourceType = "sourceType";// 源类型
        public static final String itemId = "itemId";// 用户id和部门id
        public static final String itemName = "itemName";// 用户名和部门名
        public static final String parentId = "parentId";// 父节点
        public static final String pinyin = "pinyin";// 拼音
        public static final String account = "account";
        public static final String accountNum = "accountNum";
        public static final String serverId = "serverId";// 服务器id
        public static final String serverSourceId = "serverSourceId";// 源服务器id
    }

    /**
     * Names for a message list entry, including its unread count, reminder fields and the
     * conversation it belongs to.
     */
    public static class Message {
        public static final String msgId = "msgId";//消息Id
        public static final String userId = "userId";// 用户Id
        public static final String talkId = "talkId";// 聊天ID
        public static final String remindId = "remindId";// 提醒ID
        public static final String remindTime = "remindTime";// 提醒时间
        public static final String msgType = "msgType";// 消息类型
        public static final String senderId = "senderId";// 发送者Id
        public static final String content = "content";// 消息内容
        public static final String isWorkShop = "isWorkShop";// 是否协作
        public static final String userName = "userName";// 用户名
        public static final String userSex = "userSex";// 用户性别
        public static final String unReadCount = "unReadCount";// 未读数
        public static final String readTime = "readTime";// 阅读时间
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String senderName = "senderName";// 发送者名称
        public static final String talkName = "talkName";// 会话名称
    }

    /**
     * Names for one chat message, with its formatting (style, font, color) and its delivery state.
     */
    public static class TalkMessage {
        public static final String msgId = "msgId";// 消息ID
        public static final String talkId = "talkId";// 聊天ID
        public static final String userId = "userId";// 发送用户Id
        public static final String userName = "userName";// 发送用户名
        public static final String msgType = "msgType";// 消息类型
        public static final String sentTime = "sentTime";// 消息发送时间
        public static final String content = "content";// 消息内容
        public static final String style = "style";// 消息附加样式
        public static final String font = "font";// 字体
        public static final String color = "color";// 颜色
        public static final String serverCode = "serverCode";// 服务器编号
        public static final String msgState = "msgState";// 消息状态
    }

    /**
     * From TalkFolder through Talk the server code is named code, while the other groups name it
     * serverCode; use each group's own constant.
     */
    public static class TalkFolder {
        public static final String folderId = "folderId";// 目录Id
        public static final String parentFolderId = "parentFolderId";// 父目录Id
        public static final String folderName = "folderName";// 目录名
        public static final String isShared = "isShared";// 是否共享
        public static final String talkId = "talkId";// 会话Id
        public static final String serverId = "serverId";// 服务器id
        public static final String code = "code";// 服务器编号
    }

    /**
     * Names for a file shared in a conversation, placed under a TalkFolder through parentFolderId.
     */
    public static class TalkFile {
        public static final String fileId = "fileId";// 文件Id
        public static final String parentFolderId = "parentFolderId";// 父目录id
        public static final String fileName = "fileName";// 文件名
        public static final String talkId = "talkId";// 会话Id
        public static final String serverId = "serverId";// 服务器ID
        public static final String code = "code";// 服务器编号
        public static final String isShared = "isShared";// 是否共享
        public static final String version = "version";// 版本
    }

    /**
     * A participant of a conversation, linked by talkId.
     */
    public static class TalkParticipant {
        public static final String talkId = "talkId";// 会话Id
        public static final String userId = "userId";// 用户Id
        public static final String userName = "userName";// 用户名
        public static final String sex = "sex";// 性别
        public static final String code = "code";// 服务器编号
    }

    /**
     * A group attached to a conversation, linked by talkId.
     */
    public static class TalkGroup {
        public static final String groupId = "groupId";// 群组ID
        public static final String talkId = "talkId";// 会话Id
        public static final String groupName = "groupName";// 群组名
        public static final String code = "code";// 服务器编号
    }

    /**
     * A server taking part in a conversation, stored by id and name.
     */
    public static class TalkServer {
        public static final String talkId = "talkId";// 会话Id
        public static final String serverId = "serverId";// 服务器ID
        public static final String serverName = "serverName";// 服务器名
        public static final String code = "code";// 服务器编号
    }

    /**
     * Conversation header: id, name, owner and server code.
     */
    public static class Talk {
        public static final String talkId = "talkId";// 会话Id
        public static final String talkName = "talkName";// 会话名
        public static final String code = "code";// 服务器编号
        public static final String ownerId = "ownerId";// 创建者id
    }
}
