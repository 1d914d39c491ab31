/*
 * Holds the string constants that name SQLite columns, grouped into one nested class per table.
 * The DAOs build CREATE column lists, WHERE field arrays and ContentValues keys from them, so each
 * constant's value is the stored column name, and changing a value changes both the schema and the
 * queries. BaseBizEx extends BaseBiz, so BaseBizEx.fid and the other base names resolve to the
 * inherited constants, and BaseBiz's sort column is exposed as index while its stored name is
 * sortIndex. Several classes reuse the same strings, such as code or talkId, because each names a
 * column in a different table.
 */
package com.bradarel.dao;

/** 字段操作类 */
public class Field {
    /** 账户 */
    public static class UserTree {
        /**
         * Values are bare column names with no table prefix, so a query must use the constants of
         * the class whose table it targets.
         */
        public static final String accountType = "accountType";
        public static final String accountNum  = "accountNum";
        public static final String account    = "account";
        public static final String itemName    = "itemName";
        public static final String pinyin      = "pinyin";
        /*服务器端*/
        public static final String sourceType  = "sourceType";
        public static final String sourceId    = "sourceId";
        public static final String itemId      = "itemId";
        public static final String parentId    = "parentId";
        /*客户端*/
        public static final String serverId    = "serverId";
        public static final String serverSourceId = "serverSourceId";
    }

    /** 消息 */
    public static class Message {
        /*会话端*/
        public static final String userId      = "userId";
        /**
         * MessageDao creates its table from all 16 constants of this class, in its own order
         * starting with serverCode rather than in the order declared here.
         */
        public static final String userType    = "userType";
        public static final String userName    = "userName";
        public static final String userSex     = "userSex";
        /*消息服务器*/
        public static final String msgId       = "msgId";
        public static final String msgType     = "msgType";
        public static final String content     = "content";
        public static final String senderId    = "senderId";
        public static final String senderName  = "senderName";
        public static final String remindId    = "remindId";
        /**
         * MessageDao.exist compares remindTime with readTime column to column within the same row.
         */
        public static final String remindTime  = "remindTime";
        /*APP*/
        public static final String readTime    = "readTime";
        public static final String unread      = "unread";
        /*会话服务器*/
        public static final String talkId      = "talkId";
        public static final String talkName    = "talkName";
        /*客户端*/
        public static final String serverCode  = "serverCode";
    }

    /** 会话实体 */
    public static class TalkMessage {
        /*公共属性*/
        public static final String serverCode  = "serverCode";
        public static final String talkId      = "talkId";
        public static final String userId      = "userId";
        public static final String msgId       = "msgId";
        public static final String msgType     = "msgType";
        public static final String sentTime    = "sentTime";
        public static final String userName    = "userName";
        /*个人化属性*/
        public static final String content     = "content";
        public static final String msgState    = "msgState";
        /*格式属性*/
        public static final String style       = "style";
        public static final String color       = "color";
        public static final String font        = "font";
    }

    /** 云文件 */
    public static class TalkFile {
        /**
         * The talk classes call the server column code, while Message calls it serverCode, so the
         * two spellings are not interchangeable.
         */
        public static final String code        = "code";
        public static final String serverId    = "serverId";
        public static final String talkId      = "talkId";
        public static final String fileId      = "fileId";
        public static final String fileName    = "fileName";
        public static final String parentFolderId = "parentFolderId";
        public static final String isShared    = "isShared";
        public static final String version     = "version";
    }

    /** 云文件夹 */
    public static class TalkFolder {
        public static final String code        = "code";
        public static final String serverId    = "serverId";
        public static final String talkId      = "talkId";
        public static final String folderId    = "folderId";
        public static final String folderName  = "folderName";
        public static final String parentFolderId = "parentFolderId";
        public static final String isShared    = "isShared";
    }

    /** 参与者 */
    public static class TalkParticipant {
        public static final String code        = "code";
        public static final String talkId      = "talkId";
        public static final String userId      = "userId";
        public static final String userName    = "userName";
        public static final String sex         = "sex";
        public static final String accountType = "accountType";
    }

    /** 群组 */
    public static class TalkGroup {
        public static final String code        = "code";
        public static final String talkId      = "talkId";
        public static final String groupId     = "groupId";
        public static final String groupName   = "groupName";
    }

    /** 服务器 */
    public static class TalkServer {
        public static final String code        = "code";
        public static final String talkId      = "talkId";
        public static final String serverId    = "serverId";
        public static final String serverName  = "serverName";
    }

    /** 会话 */
    public static class Talk {
        public static final String code        = "code";
        public static final String ownerId     = "ownerId";
        public static final String talkId      = "talkId";
        public static final String talkName    = "talkName";
    }

    /** 文件实体 */
    public static class BaseBiz {
        /**
         * BaseBizEx inherits these constants, so BaseBizExDao's references such as
         * Field.BaseBizEx.fid point here, and a change here also renames a BaseBizEx column.
         */
        public static final String fid               = "fid";
        public static final String fType             = "fType";
        public static final String ownerId           = "ownerId";
        public static final String fName             = "fName";
        public static final String extName           = "extName";
        public static final String version           = "version";
        public static final String fileSize          = "fileSize";
        public static final String lastOperatorId    = "lastOperatorId";
        public static final String lastOperatorName  = "lastOperatorName";
        public static final String lastOperateTime   = "lastOperateTime";
        public static final String editorId          = "editorId";
        public static final String editorName        = "editorName";
        public static final String editTime          = "editTime";
        public static final String rights            = "rights";
        /**
         * BaseBizExDao declares these flag columns INTEGER and passes their values through its
         * convert helpers in both directions.
         */
        public static final String isConflict        = "isConflict";
        public static final String isFavorite        = "isFavorite";
        /**
         * Not a flag: BaseBizExDao treats any non-zero value as a followed document.
         */
        public static final String interestType      = "interestType";
        public static final String isShareSetting    = "isShareSetting";
        public static final String isDeleted         = "isDeleted";
        public static final String disableShared     = "disableShared";
        public static final String modifySecret      = "modifySecret";
        public static final String serverId          = "serverId";
        /**
         * BaseBizExDao pairs serverCode with parentFolderId for folder lists and with fid for
         * single entries and replacements.
         */
        public static final String serverCode        = "serverCode";
        /*排序列*/
        public static final String index             = "sortIndex";
    }

    /** 文件业务扩展实体 */
    public static class BaseBizEx extends BaseBiz {
        /**
         * Together with the 24 inherited constants, these 10 make up the 34 columns of the
         * BaseBizEx table.
         */
        public static final String parentFolderId    = "parentFolderId";
        public static final String parentFolderName  = "parentFolderName";
        public static final String path              = "path";
        public static final String pathString        = "pathString";
        public static final String externalNum       = "externalNum";
        public static final String isInheritExternal = "isInheritExternal";
        public static final String processId         = "processId";
        public static final String processNodeName   = "processNodeName";
        public static final String processState      = "processState";
        public static final String emailId           = "emailId";
    }

    /** 编辑锁 */
    public static final class EditLock {
        public static final String id                = "id";
        public static final String serverCode        = "serverCode";
        public static final String fileId            = "fileId";
        public static final String fileName          = "fileName";
        public static final String userId            = "userId";
        public static final String userName          = "userName";
        public static final String groupName         = "groupName";
        public static final String pushTime          = "pushTime";
        public static final String completeTime      = "completeTime";
        public static final String state             = "state";
    }

    /** 传输任务 */
    public static final class Task {
        /**
         * These names are used by DocTaskDao for its table "DocTask".
         */
        public static final String id                = "id";
        /**
         * Holds the server code: every DocTaskDao method that takes a serverCode argument matches
         * it against this column.
         */
        public static final String code              = "code";
        public static final String fileId            = "fileId";
        public static final String folderId          = "folderId";
        public static final String fileName          = "fileName";
        public static final String version           = "version";
        public static final String rights            = "rights";
        /**
         * DocTaskDao.update rewrites length only, so size and length are stored and changed
         * independently.
         */
        public static final String size              = "size";
        public static final String length            = "length";
        public static final String path              = "path";
        public static final String md5               = "md5";
        /**
         * DocTaskDao sorts task lists ascending on this column.
         */
        public static final String time              = "time";
        /**
         * DocTaskDao.getUploadList filters on this column with the values 3 and 4.
         */
        public static final String type              = "type";
        public static final String status            = "status";
        public static final String retry             = "retry";
        public static final String open              = "open";
        public static final String json              = "json";
    }

    /** 打开方式 */
    public static final class Mime {
        public static final String className     = "className";
        public static final String packageName   = "packageName";
        public static final String suffix        = "suffix";
        public static final String mime          = "mime";
    }
}
