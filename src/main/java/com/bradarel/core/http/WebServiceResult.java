/*
 * Integer result codes for web-service replies. Server results are negative: -1 is success and -2
 * is a general failure, followed by specific conditions for files, processes, accounts, sync,
 * external links and exchange. The codes are not listed in numeric order, and the numbering skips
 * values such as -32 and -51 to -54. Separate groups reuse small numbers with other meanings, so a
 * value has to be read within its group: rename messages use 0 to 3 and -1, and account-deficiency
 * values use 0, 1, 2 and 4.
 */
package com.bradarel.core.http;

public class WebServiceResult {

    /**
     * 服务器返回的消息 Result = Message(ErrorCode)
     */
    public static final int SUCCESS = -1;

    /**
     * Every server failure code is below -1, so a caller can tell success from failure by checking
     * for SUCCESS alone.
     */
    public static final int FAILED = -2;

    public static final int NOT_EXIST = -3;

    public static final int NO_RIGHTS = -4;

    public static final int EXIST = -5;

    public static final int ILLEGAL_NAME = -6;

    public static final int MOVE_TO_SUB_FOLDER = -7;

    public static final int MOVE_TO_SAME_FOLDER = -8;

    public static final int UPLOAD_INTERRUPTED = -9;

    public static final int FUNCTION_LIMIT = -10;

    public static final int LIMIT_FILE_SIZE = -11;

    public static final int LIMIT_TOTAL_SIZE = -12;

    public static final int SYNC_SERVICE_INVALID = -13;

    public static final int SYNC_CONNECTION_NOT_EXIST = -14;

    public static final int SYNC_SERVER_NO_RESPONSE = -15;

    public static final int SYNC_SERVER_ERROR = -16;

    public static final int SYNC_USER_NOT_EXIST = -17;

    public static final int SYNC_TALK_NOT_EXIST = -18;

    public static final int SYNC_INVISIBLE = -19;

    public static final int UPLOAD_LIMIT_TYPE = -20;

    public static final int ACCOUNT_PASSWORD = -21;

    public static final int SYS_LIMIT_FILE_SIZE = -22;

    public static final int SYS_LIMIT_COMPANY_FOLDER_SPACE = -23;

    public static final int SYS_LIMIT_PERSONAL_SPACE = -24;

    public static final int SYS_LIMIT_FELLOW_SPACE = -25;

    public static final int EXTERNAL_PASSWORD_WRONG = -26;

    public static final int EXTERNAL_OVER_DOWNLOAD_LIMIT = -27;

    public static final int EXTERNAL_OVER_DEADLINE = -28;

    public static final int UPLOAD_NOT_COMPLETE = -29;

    public static final int PROCESS_LAUNCHED = -30;

    public static final int PROCESS_NODE_NOT_PENDING = -31;

    /**
     * The numbering skips -32 between PROCESS_NODE_NOT_PENDING and this code.
     */
    public static final int PROCESS_FILE = -33;

    public static final int EXTERNAL_ENCRYPTED = -34;

    public static final int NO_VERSION = -35;

    public static final int PROCESS_NO_ARCHIVE_FOLDER = -36;

    public static final int DEPEND_BY_PROCESS = -37;

    public static final int CONTENT_LENGTH = -38;

    public static final int FILE_CONFLICT = -39;

    public static final int FILE_LOCK = -40;

    public static final int NO_EDIT_KEY = -41;

    public static final int TOO_FREQUENTLY = -42;

    public static final int NOT_PHONE_NUM = -43;

    public static final int LIMITATION = -44;

    public static final int NO_SUPPORT = -45;

    public static final int ACCOUNT_SERVER_EXPIRED = -46;

    public static final int ACCOUNT_LOCK = -47;

    public static final int ACCOUNT_PASSWORD_ILLEGAL = -48;

    public static final int ACCOUNT_DEVICE_ID = -49;

    public static final int ACCOUNT_ERASE_DEVICE = -50;

    public static final int FILE_IDENTITY_NOT_EXIST = -55;

    /**
     * Declaration order here does not follow numeric order: -63 is followed by -69, then -65 and
     * -66.
     */
    public static final int PROCESS_NOT_DIRECT_FORWARD = -63;

    public static final int ACCOUNT_LOGIN_INVALID = -69;

    public static final int PROCESS_NOT_CHOOSE_PLAYER = -65;

    public static final int ACCOUNT_LOGIN_LIMIT = -66;

    public static final int AUTHORIZE_PROCESS_COMPLETED = -67;

    public static final int ACCOUNT_LOGIN_INVALID_QR = -72;

    /**
     * The four password-reset codes run downward from -80 to -77 as they are declared.
     */
    public static final int ACCOUNT_PASSWORD_RESET = -80;

    public static final int ACCOUNT_PASSWORD_RESET_EMPTY = -79;

    public static final int ACCOUNT_PASSWORD_RESET_EQUAL_ACCOUNT = -78;

    public static final int ACCOUNT_PASSWORD_RESET_EQUAL_PASSWORD = -77;

    public static final int DATA_ENCRYPT = -81;

    public static final int SECRET_FAIL = -90;

    public static final int VIRUS_FILE = -98;

    /**
     * The account codes -115, -114 and -113 are declared in descending order, followed by -111.
     */
    public static final int ACCOUNT_CODE_ERROR = -115;

    public static final int ACCOUNT_EXPIRED = -114;

    public static final int ENCRYPT_ERROR = -113;

    public static final int REGISTER_LIMIT = -111;

    public static final int ACCOUNT_PASSWORD_EXPIRED = -137;

    public static final int ACCOUNT_ENTRUST_ERROR = -138;

    public static final int ACCOUNT_ENTRUST = -139;

    public static final int ACCOUNT_ENTRUST_WAIT = -140;

    public static final int ACCOUNT_DISABLED = -141;

    public static final int USER_SETTING_FAIL = -125;

    public static final int EXTERNAL_REVIEWING = -166;

    public static final int EXCHANGE_ERROR_FILE = -181;

    public static final int EXCHANGE_ERROR_USER = -182;

    public static final int EXCHANGE_ERROR_AUDIT = -183;

    public static final int EXCHANGE_APPLY = -186;

    public static final int EXCHANGE_ERROR_LIMIT = -185;

    public static final int ACCOUNT_SERVER_EXPIRED_MANAGER = -238;

    /**
     * These three codes sit in a separate range below -10000, away from the other account codes.
     */
    public static final int ACCOUNT_ERROR_NULL = -10001;

    public static final int ACCOUNT_ERROR_NETWORK = -10002;

    public static final int ACCOUNT_ERROR_CONNECT = -10003;

    /**
     * Rename results form their own scale starting at 0. Here 0 means success, not SUCCESS, which
     * is -1.
     */
    public static final int RENAME_MESSAGE_SUCCESS = 0;

    public static final int RENAME_MESSAGE_SAME_NAME = 1;

    public static final int RENAME_MESSAGE_ERROR = 2;

    public static final int RENAME_MESSAGE_EMPTY = 3;

    /**
     * Has the same value, -1, as SUCCESS, so a rename result must not be compared with the server
     * codes above.
     */
    public static final int RENAME_MESSAGE_DELETE = -1;

    /**
     * Account-deficiency values 1, 2 and 4 use distinct bits, so they can be OR-ed into one mask
     * and tested with "&". ACCOUNT_DEFICIENT_ID_CART has the same value, 1, as
     * RENAME_MESSAGE_SAME_NAME.
     */
    public static final int ACCOUNT_DEFICIENT_ID_CART = 1;

    public static final int ACCOUNT_DEFICIENT_MAIL = 2;

    public static final int ACCOUNT_DEFICIENT_MOBILE = 4;

    /**
     * 0 sets no bit, so it stands for a mask with nothing lacking.
     */
    public static final int ACCOUNT_DEFICIENT_NO = 0;
}
