/*
 * Holds only compile-time constants, grouped into nested static classes: string codes for chat
 * message types, commands and statuses, integer codes for document operations, states and sort
 * options, and bit masks for document rights, service features and document status. No class here
 * has methods, and the only mutable state is the elements of the Font array. All behaviour
 * therefore lives in code that compares these values with == or equals, or tests masks with &.
 * Many groups reuse the same numbers or strings for different meanings, so a value only makes
 * sense together with the group it was read from.
 */
package com.bradarel;

public class Constant {

    /**
     * Both broadcast names share one prefix and are matched as exact strings, so every sender and
     * receiver must use the same constant.
     */
    public static final String BROADCAST_AUTHORIZE_LOGIN = "com.bradarel.broadcast.authorize.login";
    public static final String BROADCAST_EXIT = "com.bradarel.broadcast.exit";

    /**
     * A charset name as a string, for APIs that take a name rather than a Charset object; every
     * Java runtime is required to support UTF-8, so a lookup by this name does not fail for lack
     * of support.
     */
    public static final String UTF_8 = "UTF-8";

    /**
     * String and int codes for the messaging side: message kinds, sort order, push targets,
     * commands, presence, gender, organization node types, avatar states and group roles.
     */
    public static final class IM {

        public static final long AVATAR_DEFAULT_USER_LENGTH  = 2322;
        public static final long AVATAR_DEFAULT_GROUP_LENGTH = 1100;

        /**
         * Message types are short lowercase strings compared by content; the image type is "img",
         * not "image", so code must use the constant rather than the spelled-out word.
         */
        public static final String MESSAGE_TYPE_TEXT = "text";
        public static final String MESSAGE_TYPE_IMAGE = "img";
        public static final String MESSAGE_TYPE_FILE = "file";
        public static final String MESSAGE_TYPE_LINK = "link";
        public static final String MESSAGE_TYPE_NOTIFY = "notify";
        public static final String MESSAGE_TYPE_SHARE = "share";

        /**
         * Upper-case direction words; Doc.Sort encodes the same idea as ints instead (ASC is 1,
         * DESC is 2), so the two cannot be mixed.
         */
        public static final String MESSAGE_SORT_ASC = "ASC";
        public static final String MESSAGE_SORT_DESC = "DESC";

        /**
         * Push targets are upper-case strings compared with equals.
         */
        public static final String PUSH_TYPE_USER = "USER";
        public static final String PUSH_TYPE_GROUP = "GROUP";

        /**
         * CMD_ONLINE and CMD_OFFLINE hold the same text as STATUS_ONLINE and STATUS_OFFLINE, so
         * equals cannot tell a command from a status. CMD_ACK_SEND holds "ACK", not "ACK_SEND", so
         * a value built from the constant's name would not match.
         */
        public static final String CMD_ONLINE = "ONLINE";
        public static final String CMD_OFFLINE = "OFFLINE";
        public static final String CMD_CREATE_USER = "CREATE_USER";
        public static final String CMD_UPDATE_USER = "UPDATE_USER";
        public static final String CMD_DELETE_USER = "DELETE_USER";
        public static final String CMD_CREATE_GROUP = "CREATE_GROUP";
        public static final String CMD_UPDATE_GROUP = "UPDATE_GROUP";
        public static final String CMD_DELETE_GROUP = "DELETE_GROUP";
        public static final String CMD_JOIN_GROUP = "JOIN_GROUP";
        public static final String CMD_EXIT_GROUP = "EXIT_GROUP";
        public static final String CMD_BIND_GROUP = "BIND_GROUP";
        public static final String CMD_UNBIND_GROUP = "UNBIND_GROUP";
        public static final String CMD_CREATE_ORGANIZATION = "CREATE_ORGANIZATION";
        public static final String CMD_UPDATE_ORGANIZATION = "UPDATE_ORGANIZATION";
        public static final String CMD_DELETE_ORGANIZATION = "DELETE_ORGANIZATION";
        public static final String CMD_CHAT = "CHAT";
        public static final String CMD_ACK_SEND = "ACK";
        public static final String CMD_ACK_RECEIVE = "ACK_RECEIVE";
        public static final String CMD_ACK_READ = "ACK_READ";
        public static final String CMD_HEARTBEAT = "HEARTBEAT";
        public static final String CMD_RECALL = "RECALL";

        public static final String STATUS_ONLINE = "ONLINE";
        public static final String STATUS_OFFLINE = "OFFLINE";

        /**
         * Male is 1 and female is 0. Because an int field defaults to 0, an unset gender reads as
         * female. User.GENDER_MALE and User.GENDER_FEMALE hold the same two values.
         */
        public static final int GENDER_MALE = 1; // 男
        public static final int GENDER_FEMALE = 0; // 女

        public static final int ORGANIZATION_PARTNER_ID = 100001;
        /**
         * A parent id of -1 is the same number as Doc.ROOT.COMPANY and Doc.DOC_ERROR_NOT_EXIST;
         * which meaning applies depends on the field being read.
         */
        public static final int ORGANIZATION_COMPANY_PARENT_ID = -1;

        /**
         * Node types are codes 0 to 5 in sequence, not bit flags. Types 2 to 5 use the same
         * numbers as User.SourceType TYPE_FEMALE, TYPE_MALE, TYPE_GROUP and TYPE_PARTNER.
         */
        public static final int ORGANIZATION_TYPE_ROOT = 0;
        public static final int ORGANIZATION_TYPE_COMPANY = 1;
        public static final int ORGANIZATION_TYPE_FEMALE = 2;
        public static final int ORGANIZATION_TYPE_MALE = 3;
        public static final int ORGANIZATION_TYPE_DEPARTMENT = 4;
        public static final int ORGANIZATION_TYPE_PARTNER = 5;

        /**
         * Avatar states are upper-case strings compared with equals.
         */
        public static final String AVATAR_STATUS_NORMAL = "NORMAL";
        public static final String AVATAR_STATUS_DEFAULT = "DEFAULT";
        public static final String AVATAR_STATUS_EXPIRED = "EXPIRED";
        public static final String AVATAR_STATUS_UNKNOWN = "UNKNOWN";

        /**
         * 管理员
         */
        public static final String GROUP_ROLE_ADMIN = "ADMIN";
        /**
         * 普通成员
         */
        public static final String GROUP_ROLE_SIMPLE = "SIMPLE";

    }

    /**
     * Integer codes and masks for the document module; nested classes keep values such as 1 or 2
     * apart by topic, since the same number recurs in many of them.
     */
    public static final class Doc {

        /**
         * Error results are negative and document kinds run 1 to 6. DOC_TYPE_ERROR is 3, positive
         * and placed between FOLDER and USERS, so a test of value < 0 does not catch it.
         */
        public static final int DOC_ERROR_NOT_EXIST = -1;
        public static final int DOC_ERROR_NO_RIGHTS = -2;
        public static final int DOC_TYPE_ERROR = 3;
        public static final int DOC_TYPE_FILE = 1;
        public static final int DOC_TYPE_FOLDER = 2;
        public static final int DOC_TYPE_USERS = 4;
        public static final int DOC_TYPE_FILE_LINK = 5;
        public static final int DOC_TYPE_FOLDER_LINK = 6;

        /**
         * Two-letter language codes, whereas I18n uses locale forms such as "zh_CN"; values from
         * the two sets never compare equal.
         */
        public static final String LANG_ZH = "zh";
        public static final String LANG_EN = "en";

        public static final class Operate {

            /**
             * Each QUERY_* value is a single-bit mask, so a filter can OR several together, e.g.
             * QUERY_UPLOAD | QUERY_DOWNLOAD = 0x0003, and test one with (filter & QUERY_EDIT) !=
             * 0. QUERY_ALL is 0 and sets no bit, so any & test against it yields 0; it has to be
             * checked with ==.
             */
            public static final int QUERY_ALL = 0x0000;
            public static final int QUERY_UPLOAD = 0x0001;
            public static final int QUERY_DOWNLOAD = 0x0002;
            public static final int QUERY_EDIT = 0x0008;
            public static final int QUERY_DELETE = 0x0010;
            /**
             * Declared after QUERY_DELETE but holds bit 0x0004, between DOWNLOAD 0x0002 and EDIT
             * 0x0008; bits are not in declaration order.
             */
            public static final int QUERY_ADD = 0x0004;
            public static final int QUERY_RESTORE = 0x0020;
            public static final int QUERY_CONFLICT = 0x0200;
            public static final int QUERY_SOLVE_CONFLICT = 0x0400;
            public static final int QUERY_COPY = 0x0040;
            public static final int QUERY_MOVE = 0x0080;
            public static final int QUERY_RENAME = 0x0100;

            /**
             * 0x8000 is bit 15, leaving bits 0x0800 to 0x4000 unused between it and
             * QUERY_SOLVE_CONFLICT.
             */
            public static final int QUERY_CHANGE_SECRET = 0x8000;

            /**
             * Operation names as strings; several are abbreviated or differ from the English word,
             * such as "comp_del", "1_delete" and "resensitiv", so lookups must go through the
             * constants.
             */
            public static final String TYPE_DOWNLOAD = "download";
            public static final String TYPE_ADD = "add";
            public static final String TYPE_DELETE = "delete";
            public static final String TYPE_NAME_DELETE_1 = "1_delete";
            public static final String TYPE_NAME_DELETE_COMPLETE = "comp_del";
            public static final String TYPE_RESTORE = "restore";
            public static final String TYPE_EDIT = "edit";
            public static final String TYPE_PREVIEW = "preview";
            public static final String TYPE_COPY = "copy";
            public static final String TYPE_MOVE = "move";
            public static final String TYPE_RENAME = "rename";
            public static final String TYPE_CHANGE_RIGHTS = "rights";
            public static final String TYPE_SOLVE_CONFLICT = "solve";
            public static final String TYPE_CONFLICT = "conflict";
            public static final String TYPE_IP_GUARD_ENCRYPT = "ipgencrypt";
            public static final String TYPE_EXTERNAL_ADD = "share-link-add";
            public static final String TYPE_EXTERNAL_UPDATE = "share-link-update";
            public static final String TYPE_EXTERNAL_DEL = "share-link-delete";

            public static final String TYPE_SENSITIVE = "sensitive"; // 敏感检测
            public static final String TYPE_SENSITIVE_RESTORE = "resensitiv"; // 敏感文件还原
            public static final String TYPE_SECRET = "secret";

            public static final String TYPE_TAG_ADD = "add_tag";
            public static final String TYPE_TAG_DELETE = "del_tag";

            /* Unknown ID */
            public static final int TYPE_UNKNOWN_ID = -1;

            /**
             * Numeric operation ids run 1 to 13 in sequence, not as masks, and are declared out of
             * order (EDIT is 3, DELETE is 4). They do not line up with the QUERY_* bits:
             * TYPE_EDIT_ID is 3 but QUERY_EDIT is 0x0008.
             */
            public static final int TYPE_DOWNLOAD_ID = 1;
            public static final int TYPE_ADD_ID = 2;
            public static final int TYPE_DELETE_ID = 4;
            public static final int TYPE_RESTORE_ID = 5;
            public static final int TYPE_EDIT_ID = 3;
            public static final int TYPE_COPY_ID = 6;
            public static final int TYPE_MOVE_ID = 7;
            public static final int TYPE_RENAME_ID = 8;
            public static final int TYPE_CONFLICT_ID = 9;
            public static final int TYPE_SOLVE_CONFLICT_ID = 10;
            public static final int TYPE_CHANGE_RIGHTS_ID = 11;

            /* 目录 --> 子目录 */
            public static final int TYPE_REMOVE_SUB_FOLDER_ID = 12;
            /* 文档 --> 子文件 */
            public static final int TYPE_REMOVE_SUB_FILE_ID = 13;
        }

        public static final class Right {

            /**
             * RIGHT_COMPANY_DOCUMENT and RIGHT_ACCOUNT_MANAGER are 1 and 2, as are TYPE_NORMAL and
             * TYPE_APPLY; the two pairs use the same numbers for separate codes.
             */
            public static final int RIGHT_COMPANY_DOCUMENT = 1; // 企业文档
            public static final int RIGHT_ACCOUNT_MANAGER = 2; // 账号管理入口

            public static final int TYPE_NORMAL = 1; // 普通
            public static final int TYPE_APPLY = 2; // 申请

            /**
             * RIGHT_RESTRICT equals _DENY (0x0001), so a test on bit 0 alone cannot tell which of
             * the two a value was built from.
             */
            public static final int RIGHT_UN_RESTRICT = 0x0000;
            public static final int RIGHT_RESTRICT = 0x0001;

            /**
             * Rights are single-bit masks combined with | and tested with &. For example, rights =
             * _DISPLAY | _PREVIEW gives 0x0006, and (rights & _DOWNLOAD) != 0 is then false. The
             * bits run 0x0001 to 0x0040, then _DELETE 0x0080, _EXTERNAL 0x0100, _GRANT 0x0200,
             * _PRINT 0x0400 and _SECRET 0x100000 (bit 20).
             */
            public static final int _DENY = 0x0001; // 禁止查看
            public static final int _DISPLAY = 0x0002; // 显示目录
            public static final int _PREVIEW = 0x0004; // 在线预览
            public static final int _DOWNLOAD = 0x0008; // 下载
            public static final int _UPLOAD = 0x0010; // 上传
            public static final int _MOVE = 0x0020; // 移动、复制、删除、恢复
            public static final int _MODIFY = 0x0040; // 修改(新建文件夹、重命名、编辑)

            public static final int _EXTERNAL = 0x0100; // 外链
            public static final int _GRANT = 0x0200; // 授权

            public static final int _SECRET = 0x100000; // 加密

            public static final int _PRINT = 0x400; // 打印
            public static final int _DELETE = 0x80; // 彻底删除

            /**
             * RIGHT_NO is 0, with no bits set. The int literal 0xffffffff is -1 in Java, so
             * RIGHT_NONE has all 32 bits set and (RIGHT_NONE & x) == x for any mask x, _DENY
             * included.
             */
            public static final int RIGHT_NO = 0x0000;
            public static final int RIGHT_NONE = 0xffffffff;

            /* 分组可用权限 */
            public static final int GROUP_PREVIEW = 0x0002 | 0x0004;
            /**
             * The GROUP_* sets are built from raw hex rather than from the named _ bits, so
             * changing a _ value does not change them. GROUP_DENY is 0x0001, the _DENY bit, and
             * GROUP_PREVIEW is 0x0006, that is _DISPLAY | _PREVIEW.
             */
            public static final int GROUP_DENY = 0x0001;
            /**
             * 0x01FE sets _DISPLAY, _PREVIEW, _DOWNLOAD, _UPLOAD, _MOVE, _MODIFY, _DELETE and
             * _EXTERNAL, every bit from 0x0002 to 0x0100 but not _DENY.
             */
            public static final int GROUP_WRITE = 0x0002 | 0x0004 | 0x0008 | 0x0010 | 0x0020 | 0x0040 | 0x0080 | 0x0100;
            /**
             * 0x03FE is GROUP_WRITE plus _GRANT (0x0200).
             */
            public static final int GROUP_SHARE = GROUP_WRITE | 0x0200;
            /**
             * 0x010E sets _DISPLAY, _PREVIEW, _DOWNLOAD and _EXTERNAL with no upload bit, so
             * GROUP_DOWNLOAD & _UPLOAD is 0.
             */
            public static final int GROUP_DOWNLOAD = 0x0002 | 0x0004 | 0x0008 | 0x0100;

            /**
             * Each *_PRINT set adds _PRINT (0x400) to its base: GROUP_WRITE_PRINT is 0x05FE,
             * GROUP_SHARE_PRINT 0x07FE and GROUP_DOWNLOAD_PRINT 0x050E.
             */
            public static final int GROUP_WRITE_PRINT = 0x400 | GROUP_WRITE;
            public static final int GROUP_SHARE_PRINT = 0x400 | GROUP_SHARE;
            public static final int GROUP_DOWNLOAD_PRINT = 0x400 | GROUP_DOWNLOAD;

            /* 审批环节权限 */
            public static final int PROCESS_READ = 0x0002 | 0x0004 | 0x0008;
            /**
             * PROCESS_READ is 0x000E (display, preview, download). PROCESS_WRITE is 0x004E, the
             * same plus _MODIFY, with no upload, move or delete bit.
             */
            public static final int PROCESS_WRITE = 0x0002 | 0x0004 | 0x0008 | 0x0040;
        }

        /**
         * Period units 0 to 3; unlike its sibling classes this one is not declared final, so it
         * can be subclassed.
         */
        public static class Unit {
            public static final int NONE = 0;// 未知
            public static final int DATE = 1;// 天
            public static final int MONTH = 2;// 月
            public static final int YEAR = 3; // 年

        }

        /**
         * States 0 to 3 are distinct codes compared with ==, not flags.
         */
        public static final class EditLock {
            public static final int STATE_APPLY = 0; // 申请中
            public static final int STATE_PASS = 1; // 已通过
            public static final int STATE_REJECT = 2; // 已驳回
            public static final int STATE_AUTO = 3; // 自动审批
        }

        /**
         * Status values are long masks, each built as an int shift or a decimal literal. Up to bit
         * 30 both forms give the same positive long, but an int shift to bit 31 is negative before
         * widening, so a new flag at bit 31 or above needs 1L << n. A flag is tested with (status
         * & FLAG) != 0.
         */
        public static final class Status {

            /**
             * 0000 0000 0000 0000 0000 0000 0000 0001 外部通道只读
             */
            public static final long EXTERNAL_SINGLE = (1 << 0);
            /**
             * 0000 0000 0000 0000 0000 0000 0000 0010 外部通道可写
             */
            public static final long EXTERNAL_MULTIPLE = (1 << 1);
            /**
             * 0000 0000 0000 0000 0000 0000 0000 0100 外部通道授权
             */
            public static final long AUTHORIZE = (1 << 2);
            /**
             * 0000 0000 0000 0000 0000 0000 0000 1000 外部通道禁止别人使用加密文件
             */
            public static final long SECRET = (1 << 3);

            /**
             * 0000 0000 0000 0000 0000 0000 0001 0000 版本冲突
             */
            public static final long CONFLICT = (1 << 4);
            /**
             * 0000 0000 0000 0000 0000 0000 0010 0000 删除
             */
            public static final long DELETE = (1 << 5);
            /**
             * 0000 0000 0000 0000 0000 0000 0100 0000 我的收藏
             */
            public static final long FAVORITE = (1 << 6);
            /**
             * 0000 0000 0000 0000 0000 0000 1000 0000 容量限制
             */
            public static final long CAPACITY_LIMIT = (1 << 7);
            /**
             * 0000 0000 0000 0000 0000 0001 0000 0000 外部通道禁止新建文件夹及上传文件
             */
            public static final long EXTERNAL_DISABLED_CREATE = (1 << 8);
            /**
             * 0000 0000 0000 0000 0000 0010 0000 0000
             */
            public static final long SECRET_ENABLED_MODIFY = (1 << 9);
            /**
             * 0000 0000 0000 0000 0000 0100 0000 0000 敏感信息授权
             */
            public static final long SENSITIVE = (1 << 10);
            /**
             * 0000 0000 0000 0000 0000 1000 0000 0000
             */
            public static final long SENSITIVE_CHECK = (1 << 11);
            /**
             * 0000 0000 0000 0000 0010 0000 0000 0000
             */
            public static final long INTEREST_DOWNLOAD = (1 << 13);
            /**
             * 0000 0000 0000 0000 0001 0000 0000 0000
             */
            public static final long INTEREST_MODIFY = (1 << 12);
            /**
             * 0000 0000 0000 0000 0100 0000 0000 0000 流程流转中 (批量审核)
             */
            public static final long PROCESS_LAUNCH = (1 << 14);
            /**
             * 0000 0000 0000 0000 1000 0000 0000 0000 流程审核成功
             */
            public static final long PROCESS_SUCCESSFUL = (1 << 15);
            /**
             * 0000 0000 0000 0001 0000 0000 0000 0000 流程审核失败
             */
            public static final long PROCESS_FAILED = (1 << 16);
            /**
             * 0000 0000 0000 0010 0000 0000 0000 0000 审批回调
             */
            public static final long PROCESS_CALLBACK = (1 << 17);
            /**
             * 0000 0000 0000 0100 0000 0000 0000 0000
             */
            public static final long PROCESS_RUNNING = (1 << 18);
            /**
             * 0000 0000 0010 0000 0000 0000 0000 0000
             */

            public static final long SIGNING = (1 << 21);

            /**
             * 0000 0000 0001 0000 0000 0000 0000 0000 申请授权
             */
            public static final long APPLY_AUTHORIZE = 1048576L;
            /**
             * 0000 0000 0000 1000 0000 0000 0000 0000 版本文件——归档后不允许再编辑文件
             */
            public static final long ARCHIVE_SINGLE = 524288L;

            /**
             * By this point APPLY_AUTHORIZE (1048576) is 1 << 20, ARCHIVE_SINGLE (524288) is 1 <<
             * 19 and SIGNING is bit 21. With UNKNOWN_1 and UNKNOWN_2 at bits 22 and 23, and the
             * flags below reaching bits 24 to 27 and 30, only bits 28 and 29 remain free below 31.
             */
            public static final long UNKNOWN_1 = (1 << 22);
            public static final long UNKNOWN_2 = (1 << 23);
            /**
             * 0000 0001 0000 0000 0000 0000 0000 0000 Bim文件——批量归档流程允许在多人回退修改 ，非归档节点回退后，有权人不一定有权
             */
            public static final long ARCHIVE_MULTIPLE = 16777216L;

            /**
             * 0000 0010 0000 0000 0000 0000 0000 0000 Bim文件——文件被当前人加锁，只允许当前人打开并编辑文件
             */
            public static final long EDITOR_SINGLE = 33554432L;

            /**
             * 0000 0100 0000 0000 0000 0000 0000 0000 Bim文件——批量多人打开编辑 发起文档是否允许所有人打开允许编辑
             */
            public static final long EDITOR_MULTIPLE = 67108864L;

            /**
             * 0000 1000 0000 0000 0000 0000 0000 0000 下载/上传时转为快捷方式
             */
            public static final long SHORTCUT = 134217728L;
            /**
             * 0100 0000 0000 0000 0000 0000 0000 0000 是否是文档管理员
             */
            public static final long DOCUMENT_MANAGER = 1073741824L;

        }

        /**
         * Root ids are negative longs in two ranges, -1 to -3 and -100 to -103, so a check such as
         * id < 0 treats all seven alike.
         */
        public static final class ROOT {

            public static final long COMPANY = -1;
            public static final long MINE = -2;
            public static final long SHARE = -3;
            public static final long FAVORITE = -100;
            public static final long VISIT = -101;
            public static final long COMPANY_HOME = -102;
            public static final long SHARE_HOME = -103;
        }

        /**
         * Sort keys 1 to 7 and a separate direction, ASC 1 or DESC 2; key and direction are two
         * values, and 0 is a named value in neither.
         */
        public static final class Sort {

            public static final int AUTO = 1;
            public static final int NAME = 2;
            public static final int SIZE = 3;
            public static final int TIME = 4;
            public static final int TYPE = 5;
            public static final int USER = 6;
            public static final int TITLE = 7;

            public static final int ASC = 1;
            public static final int DESC = 2;
        }

        public static final class View {
            public static final int NORMAL = 0;
            public static final int LARGE = 1;
        }

        /**
         * Codes 1 to 7 in sequence, compared with ==; none is a bit mask.
         */
        public static final class CLD {
            public static final int COPY_FILE = 1;
            public static final int COPY_FOLDER = 2;
            public static final int DRAG_FILE = 3;
            public static final int DRAG_FOLDER = 4;
            public static final int DRAG_USER_MAN = 5;
            public static final int DRAG_USER_WOMAN = 6;
            public static final int DRAG_WORKSHOP = 7;
        }

        public static final class Preview {
            public static final int EDIT = 3;
            public static final int READ = 2;
            public static final int PREVIEW = 1;

            public static final int TYPE_OPEN_OFFICE = 0;
            public static final int TYPE_OFFICE_ONLINE_SERVER = 1;
            public static final int TYPE_YQ_SERVER = 2;

            public static final int DWG_DEFAULT = 1; // 默认
            public static final int DWG_HAO_CHEN = 2; // 号晨

            public static final String type_page = "page";
            public static final String type_pdf = "pdf";
            public static final String type_image = "image";
            public static final String type_thumbnail = "thumbnail"; // 缩略

            /**
             * result_success is -1 and result_failed is 0, so success is neither the zero nor a
             * positive case. Other failures are negative, -2 to -4 and -200 to -206, with -203
             * unassigned, so callers must compare against result_success explicitly rather than
             * test the sign.
             */
            public static final int result_success = -1; // 转换成功的pdf预览
            public static final int result_failed = 0; // 转换失败，转换文件不支持
            public static final int result_no_exist = -3; // 未找到转换文件
            public static final int result_no_rights = -4; // 无转换权限
            public static final int result_exception = -2;
            public static final int result_transform_pending = -200;
            public static final int result_transform_failed = -201;
            public static final int result_transform_timeout = -202;
            public static final int result_no_support = -206;
            public static final int result_transform_limit = -204;
            public static final int result_transform_lock = -205;
        }

        public static final class Signing {

            /**
             * States after NONE are powers of two (1, 2, 4, 8), so they can be ORed, e.g.
             * STATE_PASSED | STATE_COMPLETE = 10. ORDER_NONE and ORDER_ASC are 0 and 1.
             */
            public static final int STATE_NONE = 0;
            public static final int STATE_LAUNCHED = 1;
            public static final int STATE_PASSED = 2;
            public static final int STATE_FAIL = 4;
            public static final int STATE_COMPLETE = 8;

            public static final int ORDER_NONE = 0;
            public static final int ORDER_ASC = 1;

            /**
             * Signing.LIST_LAUNCH is 256 while Notify.LIST_LAUNCH is 153, so the same name carries
             * different values in the two classes; Authorization uses 153 and 256 again under
             * other names.
             */
            public static final int LIST_SIGNING = 153;
            public static final int LIST_LAUNCH = 256;
        }

        public static final class Authorization {

            /**
             * STATE_PASSED is 1 and STATE_FAIL is 2, but the matching filters are QUERY_TYPE_PASS
             * 2 and QUERY_TYPE_REJECT 4, and STATE_ALL is -1 against QUERY_TYPE_ALL 0, so a state
             * value cannot be passed where a query type is expected. The non-zero query types are
             * powers of two, so WAIT | PASS is 3.
             */
            public static final int STATE_ALL = -1;
            public static final int STATE_PENDING = 0;
            public static final int STATE_PASSED = 1;
            public static final int STATE_FAIL = 2;

            public static final int QUERY_TYPE_ALL = 0;    // 全部
            public static final int QUERY_TYPE_WAIT = 1; // 待审批
            public static final int QUERY_TYPE_PASS = 2; // 已通过
            public static final int QUERY_TYPE_REJECT = 4; // 已驳回

            public static final int LIST_HANDLE = 153;
            public static final int LIST_APPLY = 256;
        }

        public static final class External {

            /**
             * Single-bit confidentiality flags with NONE at 0, e.g. CONFIDENTIAL_SECRET |
             * CONFIDENTIAL_FILE_NAME is 0x0005.
             */
            public static final int CONFIDENTIAL_NONE = 0x0000;
            public static final int CONFIDENTIAL_SECRET = 0x0001; // 禁止用户使用该加密文件
            public static final int CONFIDENTIAL_SESSION = 0x0002; // 软件绑定会话
            public static final int CONFIDENTIAL_FILE_NAME = 0x0004; // 文件名加密
            public static final int CONFIDENTIAL_NO_PASSWORD = 0x0008; // 不需要密码
        }

        public static final class Process {

            /**
             * Process states are 0, 1, 2, 3 and 5, with 4 unassigned. NODE_STATE_* run 0 to 4 and
             * give the same outcome another number: failure is PROCESS_FAIL 3 but NODE_STATE_FAIL
             * 2.
             */
            public static final int PROCESS_NOT_LAUNCH = 0; // 未发起
            public static final int PROCESS_LAUNCHED = 1; // 流转中
            public static final int PROCESS_PASSED = 2; // 已通过
            public static final int PROCESS_FAIL = 3; // 桉件审批失败
            public static final int PROCESS_BACK = 5; // 被已退回

            public static final int NODE_STATE_PENDING = 0; // 待审核
            public static final int NODE_STATE_PASSED = 1; // 已审核通过
            public static final int NODE_STATE_FAIL = 2; // 已驳回
            public static final int NODE_STATE_BACK = 3; // 已退回
            public static final int NODE_STATE_HANDLE = 4; // 正在审核

            /**
             * Node rights are single bits, so NODE_RIGHTS_USE_DC | NODE_RIGHTS_EDIT_FILE is 0x0003
             * and each is tested with &.
             */
            public static final int NODE_RIGHTS_USE_DC = 0x0001; // 该节点承办人具有【使用水印】权限
            public static final int NODE_RIGHTS_EDIT_FILE = 0x0002; // 该节点承办人具有【编辑文件】权限
            public static final int NODE_RIGHTS_AUTO_CHOICE = 0x0004; // 该节点可自动选择下一节点承办人

            public static final int NODE_ADD_LAST = 0; // 在最后一级文件夹生成文件
            /** 不归档 */
            public static final long PROCESS_ARCHIVE_NO_FOLDER_ID = 0;
        }

        public static final class ServiceFeature {

            /**
             * NOT_FEATURE 0 is the empty mask. ON is 1, the same value as FILE_LOCK and the first
             * bit of every group below.
             */
            public static final int NOT_FEATURE = 0x0000;

            public static final int ON = 1;

            /**
             * Feature flags are single bits tested with &, but the bit values restart at 0x0001 in
             * each group (FILE_*, EXTERNAL_FEATURE_*, EXTERNAL_OBJECT_*, EXTERNAL_RIGHT_*,
             * EMAIL_*, PREVIEW_*), so a value must only be masked with flags from its own group.
             */
            public static final int FILE_LOCK = 0x0001; // 文件加锁
            public static final int FILE_LOCK_APPLY = 0x0002; // 加锁需要申请
            public static final int FILE_EDIT_MOBILE = 0x0004; // 可以在手机上编辑
            public static final int FILE_PROTECT = 0x0008; // 禁止另存为和打印

            /**
             * PROCESS_* are levels 0 to 2 compared with ==, not bits.
             */
            public static final int PROCESS_NO = 0;
            public static final int PROCESS_DEMO = 1;
            public static final int PROCESS_FUNCTION = 2;

            public static final int EXTERNAL_FEATURE_PROTECT = 0x0001;
            public static final int EXTERNAL_FEATURE_LIMIT_TIME = 0x0002;
            public static final int EXTERNAL_FEATURE_LIMIT_READ = 0x0004;
            public static final int EXTERNAL_FEATURE_AUTO_NUMBERING = 0x0008;

            public static final int EXTERNAL_OBJECT_FILE = 0x0001;
            public static final int EXTERNAL_OBJECT_FOLDER = 0x0002;

            public static final int EXTERNAL_RIGHT_READ = 0x0001;
            public static final int EXTERNAL_RIGHT_WRITE = 0x0002;
            public static final int EXTERNAL_RIGHT_UPLOAD = 0x0004;

            public static final int EMAIL_FETCH = 0x0001; // 收取邮件
            public static final int EMAIL_SEND = 0x0002; // 邮件发送
            /**
             * 0x0001 | 0x0002 = 0x0003, so (x & EMAIL_ALL) == EMAIL_ALL holds only when both bits
             * are set, while (x & EMAIL_ALL) != 0 holds when either is.
             */
            public static final int EMAIL_ALL = EMAIL_FETCH | EMAIL_SEND; // 收发邮件

            public static final int PREVIEW_LIST = 0x0001; // 列表预览
            public static final int PREVIEW_IMG = 0x0002; // 图片预览
            public static final int PREVIEW_DOC = 0x0004; // 文档预览
            public static final int PREVIEW_VIDEO = 0x0008; // 视频预览
        }

        /**
         * Range codes 0 to 3 compared with ==.
         */
        public static final class Email {
            public static final int TIME_ALL = 0;
            public static final int TIME_THIS_WEEK = 1;
            public static final int TIME_THIS_MONTH = 2;
            public static final int TIME_THIS_YEAR = 3;
        }

        public static final class Notify {

            public static final int TYPE_READ = 1;
            public static final int TYPE_SIGN = 2;

            /**
             * STATE_REMIND_* run 1 to 5 in sequence, not as bits: 0x0003 equals
             * STATE_REMIND_NOTIFY | STATE_REMIND_SIGN, so these are compared with == and not
             * masked.
             */
            public static final int STATE_REMIND_NOTIFY = 0x0001;
            public static final int STATE_REMIND_SIGN = 0x0002; // 签收
            public static final int STATE_REMIND_MESSAGE = 0x0003; // 发送消息
            public static final int STATE_REMIND_READ = 0x0004; // 已经阅读
            public static final int STATE_REMIND_COMPLETED = 0x0005;

            /**
             * STATE_NOTIFY_* are 1 and 8, while STATE_HANDLE_* are 1, 2 and 4; the value 1 appears
             * in all three state groups.
             */
            public static final int STATE_NOTIFY_PENDING = 0x0001; // 通知消息
            public static final int STATE_NOTIFY_COMPLETED = 0x0008; // 通知消息

            public static final int STATE_HANDLE_PENDING = 0x0001; // 待阅
            public static final int STATE_HANDLE_READ = 0x0002; // 已阅
            public static final int STATE_HANDLE_COMPLETED = 0x0004; // 已办

            /**
             * Query filters start at 0 for ALL, so a filter is not interchangeable with a state:
             * pending is 1 in both, but completed is 2 here and 8 or 4 as a state.
             */
            public static final int QUERY_NOTIFY_ALL = 0;
            public static final int QUERY_NOTIFY_PENDING = 1; // 未通知
            public static final int QUERY_NOTIFY_COMPLETED = 2; // 已通知

            public static final int QUERY_HANDLE_ALL = 0;
            public static final int QUERY_HANDLE_PENDING = 1; // 待阅
            public static final int QUERY_HANDLE_COMPLETED = 2; // 已阅

            public static final int LIST_LAUNCH = 153;
            public static final int LIST_NOTIFY = 256;
        }

        public static final class Interest {

            /**
             * Single-bit interest flags with TYPE_NONE at 0, e.g. TYPE_CHANGE | TYPE_READ is
             * 0x0003.
             */
            public static final int TYPE_NONE = 0x0000;
            public static final int TYPE_CHANGE = 0x0001; // 内容变更
            public static final int TYPE_READ = 0x0002; // 文档阅读
            public static final int TYPE_VERSION = 0x0004; // 文档被打开
            public static final int TYPE_ONETIME_PERSON = 0x0008; // 一次性结果

        }
    }

    public static final class User {

        public static final int GENDER_MALE = 1; // 男
        public static final int GENDER_FEMALE = 0; // 女

        public static final class Manager {
            /**
             * Role values are 0, 1, 2 and 4; the non-zero ones are single bits and can be combined
             * as a mask, e.g. DOCUMENT | ACCOUNT is 6, while NORMAL 0 sets no bit.
             */
            public static final int NORMAL = 0; // 普通用户
            public static final int SUPER = 1; // 超级管理员
            public static final int DOCUMENT = 2; // 文档管理员
            public static final int ACCOUNT = 4; // 账号管理员
        }

        public static final class SourceType {

            /**
             * Codes 1 to 6 and 8, with 7 unused. They are not bits: TYPE_MALE 3 equals TYPE_ALL |
             * TYPE_FEMALE.
             */
            public static final int TYPE_ALL = 1;
            public static final int TYPE_FEMALE = 2;
            public static final int TYPE_MALE = 3;
            public static final int TYPE_GROUP = 4;
            public static final int TYPE_PARTNER = 5;
            public static final int TYPE_ROLE = 6;
            public static final int TYPE_CONTACT = 8;

        }

        public static final class Client {
            /**
             * Client codes are sequential ids, not bits: IOS 3 equals PC | ANDROID, and 4 is
             * unassigned. OnLineType uses single bits instead, so a Client code must not be used
             * as an OnLineType mask.
             */
            public static final int PC = 0x0001;
            public static final int ANDROID = 0x0002;
            public static final int IOS = 0x0003;
            public static final int IPAD = 0x0005;
            public static final int WEB = 0x0006;
            public static final int IOS_2 = 0x0007;
            public static final int MAC = 0x0008;
            public static final int PC_DISK = 0x0009;

            /**
             * Authorization types are compared by exact text; AUTHORIZED_TYPE_YHZ holds
             * "scanCode".
             */
            public static final String AUTHORIZED_TYPE_WECHAT = "wechat";
            public static final String AUTHORIZED_TYPE_WECHAT_WORK = "wechat_work";
            public static final String AUTHORIZED_TYPE_DING_TALK = "dingtalk";
            public static final String AUTHORIZED_TYPE_QQ = "qq";
            public static final String AUTHORIZED_TYPE_YHZ = "scanCode";
            public static final String AUTHORIZED_TYPE_FEI_SHU = "feishu";

            /**
             * 0x000A and 0x000B continue the client id sequence after PC_DISK 0x0009.
             */
            public static final int WINDOWS_NET_DISK = 0x000A;
            public static final int LINUX_NET_DISK = 0x000B;
        }

        public static final class OnLineType {
            /**
             * Single bits, so several online clients can be ORed into one value, e.g. WEB |
             * ANDROID = 0x0005. PC_DISK is 0x0010 and MAC 0x0020, declared out of bit order;
             * DEFINE 0 sets no bit.
             */
            public static final int DEFINE = 0x0000;
            public static final int WEB = 0x0001;
            public static final int PC = 0x0002;
            public static final int ANDROID = 0x0004;
            public static final int IOS = 0x0008;
            public static final int MAC = 0x0020;
            public static final int PC_DISK = 0x0010;
        }

        public static final class Tree {

            public static final boolean SHOW_ALL_TRUE = true;
            public static final boolean SHOW_ALL_FALSE = false;

            public static final int SEARCH_TYPE_USER = 1;
            public static final int SEARCH_TYPE_GROUP = 2;

            /**
             * SHOW_TYPE_* are 1, 2 and 4, powers of two, while SEARCH_TYPE_* are plain codes 1 and
             * 2.
             */
            public static final int SHOW_TYPE_SERVER = 1;
            public static final int SHOW_TYPE_PARTNER = 2;
            public static final int SHOW_TYPE_SERVER_MULTI = 4;
        }

        public static final class Setting {
            /**
             * Result codes: 0 for success and a distinct positive value for each failure case.
             */
            public static final int SUCCESS = 0;
            public static final int OUT_OF_LENGTH = 1;
            public static final int EXIST = 2;
        }
    }

    public static final class I18n {
        /**
         * Locale forms with a region, distinct from Doc.LANG_ZH and Doc.LANG_EN.
         */
        public static final String EN = "en_US";
        public static final String ZH = "zh_CN";
    }

    public static final class LoginFast {
        /**
         * These strings are field names, "userName" and "loginKey", not credential values
         * themselves.
         */
        public static final String LOGIN_ACCOUNT = "userName"; // 快速登录账号
        public static final String LOGIN_KEY = "loginKey"; // 快速登录密码
    }

    public static final class Separator {
        /**
         * Separators are kept as String, not char. Used with String.split, "|" is a regex
         * metacharacter and has to be quoted, for example with Pattern.quote, or the split breaks
         * on every position.
         */
        public static final String LINE_VERTICAL = "|";
        public static final String LINE_UNDERLINE = "_";
    }

    public static final class Notify {
        /**
         * Ring modes 1 to 4; this is a different class from Doc.Notify despite the shared simple
         * name, so an import must pick the intended one.
         */
        public static final int TYPE_MUTE = 1; // 静音
        public static final int TYPE_VIBRATE = 2; // 震动
        public static final int TYPE_RING = 3; // 响铃
        public static final int TYPE_RING_VIBRATE = 4; // 响铃+震动
    }

    public static final class Font {
        /**
         * Five scale factors indexed 0 to 4, with 1.0f at index 1. final fixes only the array
         * reference, so a write to an element changes it for every reader.
         */
        public static final float[] SIZE = new float[]{0.8f, 1.0f, 1.2f, 1.6f, 2.0f
        };
    }

    public static final class OpenModel {
        /**
         * Open modes 0 to 3, declared out of numeric order.
         */
        public static final int app = 3; // app
        public static final int preview = 0; // preview
        public static final int wps = 1; // wps
        public static final int yozo = 2; // 永中
    }

    public static final class Exchange {
        /**
         * QUERY_LIST_STATUS_PENDING is 1 while the AUDIT, LAUNCH and NODE pending states are 0, so
         * a list filter cannot be reused as a status. AUDIT_STATUS_* and LAUNCH_STATUS_* hold
         * identical values 0 to 3; NODE_STATUS_* match them for 0 to 2 but use 4 for the launcher
         * and have no 3.
         */
        public static final int QUERY_LIST_STATUS_ALL = -1;
        public static final int QUERY_LIST_STATUS_PENDING = 1;

        public static final int AUDIT_STATUS_PASS = 1;
        public static final int AUDIT_STATUS_PENDING = 0;
        public static final int AUDIT_STATUS_REJECT = 2;
        public static final int AUDIT_STATUS_NO_APPROVAL = 3;

        public static final int LAUNCH_STATUS_PASS = 1;
        public static final int LAUNCH_STATUS_PENDING = 0;
        public static final int LAUNCH_STATUS_REJECT = 2;
        public static final int LAUNCH_STATUS_NO_APPROVAL = 3;

        public static final int NODE_STATUS_PASS = 1;
        public static final int NODE_STATUS_PENDING = 0;
        public static final int NODE_STATUS_REJECT = 2;
        public static final int NODE_STATUS_LAUNCHER = 4;

        /**
         * Receive states are 0 and 1, compared with ==.
         */
        public static final int RECEIVE_STATUS_DUMPED = 0;//发起人已转储
        public static final int RECEIVE_STATUS_PENDING = 1;
    }
}
